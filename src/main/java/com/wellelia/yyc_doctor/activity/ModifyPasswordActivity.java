/*
 * Lets the user change their password through the confirm button in the title bar, which runs four
 * checks in order and, if all pass, posts the encrypted new password to "/doctor/updPassword". The
 * old password is checked locally by encrypting the input and comparing it with the value held in
 * PersonalInfo. A loading dialog stays up while the request runs and is dismissed on any reply. On
 * status 1 the handler stores the encrypted password, saves the profile to the cache and closes
 * the screen.
 */
package com.wellelia.yyc_doctor.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DataCache;
import com.wellelia.yyc_doctor.util.DataEncrypt;
import com.wellelia.yyc_doctor.util.DialogFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener, OnRespondListener {
	
	private Dialog loadingDialog;
	
	private EditText orgPassword;
	private EditText newPassword;
	private EditText repeatNewPassword;
	
	private final int SAVE_INFO = 3;
	private final int SHOW_DIALOG = 1;
	private final int DISMISS_DIALOG = 2;
	/**
	 * The encrypted new password is kept from sending until SAVE_INFO, so the value stored locally
	 * is exactly the one the server received.
	 */
	private String sentPassword;
	
	private RequestService requestService = RequestService.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modify_password);
		setTitleView();
		initView();
		initDialog();
	}
	
	private void setTitleView(){
		((TextView)findViewById(R.id.titleText)).setText("修改密码");
		Button rightButton = (Button)findViewById(R.id.titleRightButton);
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setText("确定");
		rightButton.setOnClickListener(this);
	}
	
	private void initView(){
		orgPassword = (EditText)findViewById(R.id.orgPassword);
		newPassword = (EditText)findViewById(R.id.newPassword);
		repeatNewPassword = (EditText)findViewById(R.id.repeatNewPassword);
	}

	private void initDialog() {
		loadingDialog = DialogFactory.createLoadingDialog(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.titleRightButton:
			// The checks run in a fixed order and stop at the first that fails, so only one
			// message shows; an empty field is reported even if the old password would also be
			// wrong.
			if (checkEmpty()) {
				if (checkOrgPassword()) {
					if (checkPasswordLength()) {
						if (checkTwiceInputSame()) {
							sendInfoToServer();
						} else {
							toastInfo("亲，你两次输入的密码不一致哟");
						}
					} else {
						toastInfo("亲，您输入的新密码太长啦~");
					}
				} else {
					toastInfo("亲，您输入的旧密码不正确~");
				}
			} else {
				toastInfo("亲，您输入的信息不完整~");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 判断输入框是否为空
	 * 
	 * @return 输入框是否都不为空
	 */
	private boolean checkEmpty() {
		boolean isNotEmpty = false;
		if (orgPassword.getText().length() > 0
				&& newPassword.getText().length() > 0
				&& repeatNewPassword.getText().length() > 0) {
			isNotEmpty = true;
		}
		return isNotEmpty;
	}

	/**
	 * 验证旧密码是否正确
	 * 
	 * @return 旧密码是否正确
	 */
	private boolean checkOrgPassword() {
		boolean isTrue = false;
		// The stored password is kept in encrypted form, so the input is encrypted with the same
		// function before the comparison.
		String enPassword = encryptData(orgPassword.getText().toString());
		if (enPassword.equals(PersonalInfo.getInstance().getPassword())) {
			isTrue = true;
		}
		return isTrue;
	}

	/**
	 * 验证新密码是否少于12位
	 * 
	 * @return 新密码是否少于12位
	 */
	private boolean checkPasswordLength() {
		boolean isShort = false;
		// Accepts at most 11 characters: 11 passes and 12 fails; there is no lower bound beyond
		// the non-empty check.
		if (newPassword.getText().toString().length() < 12) {
			isShort = true;
		}
		return isShort;
	}

	/**
	 * 验证两次输入的新密码是否一致
	 * 
	 * @return 两次输入的新密码是否一致
	 */
	private boolean checkTwiceInputSame() {
		boolean isSame = false;
		if (newPassword.getText().toString()
				.equals(repeatNewPassword.getText().toString())) {
			isSame = true;
		}
		return isSame;
	}

	/**
	 * 返回加密过的数据
	 * 
	 * @return 加密过的数据
	 */
	private String encryptData(String info) {
		return DataEncrypt.encrypt(info);
	}

	private Handler handler = new Handler() {
		@SuppressLint("NewApi")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SHOW_DIALOG:
				showDialog();
				break;
			case DISMISS_DIALOG:
				dismissDialog();
				break;
			case SAVE_INFO:
				// The password that was sent is stored only after the server reports success.
				PersonalInfo.getInstance().setPassword(sentPassword);
                DataCache.savePersonalInfoInCache(getApplicationContext());
				finish();
				break;
			}
		};
	};
	
	private void dismissDialog() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void showDialog() {
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}
	
	private void sendInfoToServer(){
		// The dialog is shown through the handler, so it goes through the same message queue as
		// the later dismiss.
		handler.sendEmptyMessage(SHOW_DIALOG);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("did", PersonalInfo.getInstance().getUserId()+"");
		sentPassword = encryptData(newPassword.getText().toString());
		map.put("password", sentPassword);
		requestService.request(map, "/doctor/updPassword", this);
	}

	private void parseData(JSONObject response, String url) {
		if (url.equals("/doctor/updPassword")) {
			// The dismiss is queued before the status is read, so the dialog closes whatever the
			// status.
			handler.sendEmptyMessage(DISMISS_DIALOG);
			try {
				String status = response.getString("status");
				// Status is compared as a string; "1003" gets its own message, and every other
				// value shows a generic server error.
				if (status.equals("1")) {
					handler.sendEmptyMessage(SAVE_INFO);
					toastInfo("修改成功");
				} else if (status.equals("1003")) {
					toastInfo("亲，用户名不存在");
				} else {
					toastInfo("服务器错误");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				toastInfo("服务器错误");
			}
		}
	}

	@Override
	public void onSuccess(JSONObject response, String url) {
		parseData(response, url);
	}

	@Override
	public void onFailed(String url) {
		// Dismisses the dialog and shows the network message for any request path.
		handler.sendEmptyMessage(DISMISS_DIALOG);
		toastInfo("网络异常，请重试");
	}
}
