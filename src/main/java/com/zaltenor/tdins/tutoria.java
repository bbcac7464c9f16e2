/*
 * Is resumdiari with php set to tutoria.php before onCreate runs.
 */
package com.zaltenor.tdins;

public class tutoria extends resumdiari {
    {
        php = "tutoria.php";
    }
}
