package com.wellelia.yyc_doctor.api;

/**
 * Date picked in BirthDateDialog: "所有" or "yyyy-MM-dd".
 */
public interface ConfirmDateListener {

    void confirm(String date);
}
