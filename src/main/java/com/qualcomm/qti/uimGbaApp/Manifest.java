/*
 * Publishes a single permission name as a public constant string.
 */
package com.qualcomm.qti.uimGbaApp;

public final class Manifest {
    public static final class permission {
        public static final String USE_UIM_GBA_SERVICE="com.qualcomm.qti.permission.USE_UIM_GBA_SERVICE";
    }
}
