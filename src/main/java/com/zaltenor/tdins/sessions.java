/*
 * Is resumdiari with php set to sessions.php before onCreate runs.
 */
package com.zaltenor.tdins;

public class sessions extends resumdiari {
    {
        php = "sessions.php";
    }
}
