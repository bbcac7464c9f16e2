/*
 * A resumdiari whose php field is assistencia.php, set before onCreate runs.
 */
package com.zaltenor.tdins;

public class assistencia extends resumdiari {
    {
        php = "assistencia.php";
    }
}
