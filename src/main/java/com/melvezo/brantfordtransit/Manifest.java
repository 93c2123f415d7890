/*
 * Holds one permission name string as a compile-time constant for code to reference.
 */
package com.melvezo.brantfordtransit;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.melvezo.brantfordtransit.permission.C2D_MESSAGE";
    }
}
