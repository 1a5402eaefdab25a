/*
 * Settings menu that opens one of three sub-screens (push settings, feedback, about) depending on
 * which row the user taps.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_set);
		initView();
	}

	private void setTitleView() {
		((TextView) findViewById(R.id.titleText)).setText("设置");
	}

	public void initView() {
		setTitleView();
		findViewById(R.id.about).setOnClickListener(this);
		findViewById(R.id.remember).setOnClickListener(this);
		findViewById(R.id.feedBack).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Each row id maps to one screen; a click from any other view does nothing.
		switch (v.getId()) {
		case R.id.remember:
			startActivity(new Intent(this, SettingDetailActivity.class));
			break;
		case R.id.feedBack:
			startActivity(new Intent(this, OpinionFeedbackActivity.class));
			break;
		case R.id.about:
			startActivity(new Intent(this, AboutYYCActivity.class));
			break;

		}

	}
}
