/*
 * Holds the custom push-message permission name as a string constant.
 */
package com.wellelia.yyc_doctor;

public final class Manifest {

    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.wellelia.yyc_doctor.permission.JPUSH_MESSAGE";
    }
}
