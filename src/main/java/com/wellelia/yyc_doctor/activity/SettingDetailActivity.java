/*
 * Lets the user turn JPush notifications on or off with one toggle button. The starting image
 * comes from JPushInterface.isPushStopped; a tap posts a Runnable that flips the push state and
 * records it in isJPushEnable. The Runnable then sends CHANGE_STATUS, and the Handler redraws the
 * toggle from that flag and confirms with a toast.
 */
package com.wellelia.yyc_doctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.wellelia.yyc_doctor.R;

public class SettingDetailActivity extends BaseActivity implements
		View.OnClickListener {

	private ImageButton pushButton;
	private static final int CHANGE_STATUS = 0;
	/**
	 * Holds the push state that the last toggle set; the Handler reads it to pick the toggle
	 * image.
	 */
	private boolean isJPushEnable = false;
	/**
	 * Created on the UI thread, so both the toggle Runnable and the CHANGE_STATUS redraw run there
	 * in order.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case CHANGE_STATUS:
				setPushChecked(isJPushEnable);
				toastInfo("设置成功");
				break;

			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_detail);
		setTitleView();
		pushButton = (ImageButton) findViewById(R.id.pushButton);
		// The toggle starts unchecked when push is stopped and checked otherwise.
		if (JPushInterface.isPushStopped(getApplicationContext()) == true) {
			setPushChecked(false);
		} else {
			setPushChecked(true);
		}
		pushButton.setOnClickListener(this);
	}

	private void setTitleView() {
		((TextView) findViewById(R.id.titleText)).setText("设置");
	}

	private void setPushChecked(boolean checked) {
		if (checked) {
			pushButton.setImageDrawable(getResources().getDrawable(
					R.drawable.toggle_btn_checked));
		} else {
			pushButton.setImageDrawable(getResources().getDrawable(
					R.drawable.toggle_btn_unchecked));
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pushButton:
			changeJPushStatus();
			break;
		}
	}

	/**
	 * Reads the current push state at run time, not a cached flag, so each tap moves to the
	 * opposite of what the library reports.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			if (JPushInterface.isPushStopped(getApplicationContext()) == true) {// 从被禁用到打开
				JPushInterface.resumePush(getApplicationContext());
				isJPushEnable = true;
			} else {// 从打开到禁用
				if (JPushInterface.isPushStopped(getApplicationContext()) == false) {
					JPushInterface.stopPush(getApplicationContext());
					isJPushEnable = false;
				}
			}
			// Sent whichever branch ran, so the image and toast always follow the tap.
			handler.sendEmptyMessage(CHANGE_STATUS);
		}
	};

	private void changeJPushStatus() {
		// Queues the toggle on the Handler's thread instead of running it inside the click
		// handler.
		handler.post(runnable);
	}

}
