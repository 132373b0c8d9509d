package com.belritra.android;

/**
 * The C2D_MESSAGE permission name is prefixed with this package name, com.belritra.android.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.belritra.android.permission.C2D_MESSAGE";
    }
}
