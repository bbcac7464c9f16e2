/*
 * Is resumdiari with php set to wiki.php before onCreate runs.
 */
package com.zaltenor.tdins;

public class wiki extends resumdiari {
    {
        php = "wiki.php";
    }
}
