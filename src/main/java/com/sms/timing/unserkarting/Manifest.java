/*
 * Holds the permission name string used for cloud-to-device messages by this package.
 */
package com.sms.timing.unserkarting;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.sms.timing.unserkarting.permission.C2D_MESSAGE";
    }
}
