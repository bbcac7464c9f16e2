/*
 * Is resumdiari with php set to tutorial.php before onCreate runs.
 */
package com.zaltenor.tdins;

public class tutorial extends resumdiari {
    {
        php = "tutorial.php";
    }
}
