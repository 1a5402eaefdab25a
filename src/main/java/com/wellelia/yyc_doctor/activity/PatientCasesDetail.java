/*
 * Shows the detail screen for a patient case: it names three reused section blocks, sizes five
 * blocks with MyApplication.initLinearLayoutLayoutParams, and closes when the back control is
 * tapped.
 */
package com.wellelia.yyc_doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;

public class PatientCasesDetail extends BaseActivity
{

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mine_cases_detail);
        initView();
    }

    public void initView()
    {
        // Each section contains a child with the same id, so the lookup is scoped to each section
        // container to reach its own title view.
        TextView content_diagnoses_name = (TextView) findViewById(R.id.my_cases_detail_content_diagnoses).findViewById(R.id.my_cases_detail_content_name);
        content_diagnoses_name.setText("诊断");
        TextView content_pic_name = (TextView) findViewById(R.id.my_cases_detail_content_pic).findViewById(R.id.my_cases_detail_content_name);
        content_pic_name.setText("影像");
        TextView content_history_name = (TextView) findViewById(R.id.my_cases_detail_content_history).findViewById(R.id.my_cases_detail_content_name);
        content_history_name.setText("病史");

        // The three content sections share the same fraction, 0.045F, and last argument 1; the
        // info and picture blocks use 0.
        MyApplication.initLinearLayoutLayoutParams(getApplicationContext(),findViewById(R.id.my_cases_detail_info),0.156F,0);
        MyApplication.initLinearLayoutLayoutParams(getApplicationContext(),findViewById(R.id.my_cases_detail_content_diagnoses),0.045F,1);
        MyApplication.initLinearLayoutLayoutParams(getApplicationContext(),findViewById(R.id.my_cases_detail_content_pic),0.045F,1);
        MyApplication.initLinearLayoutLayoutParams(getApplicationContext(),findViewById(R.id.my_cases_detail_pic),0.180F,0);
        MyApplication.initLinearLayoutLayoutParams(getApplicationContext(),findViewById(R.id.my_cases_detail_content_history),0.045F,1);

        findViewById(R.id.my_cases_detail_top_back).setOnClickListener(clickListener);
    }

    /**
     * Closing the activity returns to the screen that opened it.
     */
    View.OnClickListener clickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            finish();
        }
    };

}
