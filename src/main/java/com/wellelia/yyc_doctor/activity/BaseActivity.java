/*
 * Base for the app's activities: it locks the screen to portrait and adds a short toast helper and
 * a finish method that takes a view.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every subclass is locked to portrait.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    public void toastInfo(String info) {
        Toast.makeText(getApplicationContext(), info, Toast.LENGTH_SHORT).show();
    }

    /**
     * The view argument is ignored; the signature lets this method serve as a click handler.
     */
    public void finish(View v) {
        finish();
    }
}
