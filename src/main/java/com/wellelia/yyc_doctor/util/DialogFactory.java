package com.wellelia.yyc_doctor.util;

import android.app.Dialog;
import android.content.Context;

import com.wellelia.yyc_doctor.R;

/**
 * Builds the loading dialog the screens show while a request runs.
 */
public class DialogFactory {

    /**
     * @return a new dialog showing layout loading_dialog, not yet shown
     */
    public static Dialog createLoadingDialog(Context context) {
        Dialog dialog = new Dialog(context, R.style.dialog);
        dialog.setContentView(R.layout.loading_dialog);
        return dialog;
    }
}
