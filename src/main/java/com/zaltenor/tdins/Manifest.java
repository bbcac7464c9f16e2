/*
 * Holds the fully qualified C2D_MESSAGE permission name as a constant.
 */
package com.zaltenor.tdins;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.zaltenor.tdins.permission.C2D_MESSAGE";
    }
}
