package com.wellelia.yyc_doctor.util;

import java.util.Locale;

/**
 * File name checks.
 */
public class FileHandler {

    /**
     * True for jpg, jpeg and png names, in any case.
     */
    public static boolean isImage(String fileName) {
        if (fileName == null) {
            return false;
        }
        String name = fileName.toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png");
    }
}
