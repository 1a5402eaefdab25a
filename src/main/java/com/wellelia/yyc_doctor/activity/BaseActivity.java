package com.wellelia.yyc_doctor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 1 is portrait, so every subclass is locked to portrait.
        setRequestedOrientation(1);
    }

    public void toastInfo(String info) {
        // 0 is Toast.LENGTH_SHORT.
        Toast.makeText(getApplicationContext(), info, 0).show();
    }

    public void finish(View v) {
        finish();
    }
}
