/*
 * Declares one permission name constant inside a nested permission class.
 */
package com.dratavel.truthordare;

public final class Manifest {

    public static final class permission {
        public static final java.lang.String C2D_MESSAGE = "com.samplestudio.truthordare.permission.C2D_MESSAGE";
    }

}
