/*
 * Holds the app's custom cloud-to-device messaging permission name.
 */
package com.bravedex.instasaver;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.bravedex.instasaver.permission.C2D_MESSAGE";
    }
}
