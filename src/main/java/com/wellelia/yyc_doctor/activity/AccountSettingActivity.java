/*
 * Shows account settings. On creation it binds the layout's views, fills the name and masked phone
 * number from the PersonalInfo singleton, and routes the password and logout buttons to onClick.
 * The name is read again in onResume, so changes made while another screen was open appear on
 * return. Logging out sends an empty push id to the server, clears the personal info in memory and
 * in storage, and closes the screen, with the reply coming back through onSuccess or onFailed.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DataCache;

import java.util.HashMap;

import org.json.JSONObject;

public class AccountSettingActivity extends BaseActivity implements View.OnClickListener, OnRespondListener {
    private TextView phoneNumber;
    /**
     * Shared request client; this activity passes itself as the listener, so replies arrive
     * through its OnRespondListener callbacks.
     */
    private RequestService requestService = RequestService.getInstance();
    private TextView username;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_setting);
        setTitleView();
        initView();
        // Must run after initView, since it writes into the views that initView looks up.
        getPersonalInfo();
    }

    private void setTitleView() {
        ((TextView) findViewById(R.id.titleText)).setText("账户设置");
    }

    private void initView() {
        findViewById(R.id.modifyPassword).setOnClickListener(this);
        findViewById(R.id.exitLogin).setOnClickListener(this);
        this.username = (TextView) findViewById(R.id.username);
        this.phoneNumber = (TextView) findViewById(R.id.phoneNumber);
    }

    private void getPersonalInfo() {
        modifyName();
        // The number must be non-null and at least 11 characters long, or the substring calls
        // below throw; for example, 13812345678 is shown as 138****5678.
        String phoneNum = PersonalInfo.getInstance().getPhoneNumber();
        // Mask the middle digits of the phone number
        this.phoneNumber.setText(phoneNum.substring(0, 3) + "****" + phoneNum.substring(7, 11));
    }

    private void modifyName() {
        String name = PersonalInfo.getInstance().getName();
        // A null name would throw here; an empty one shows a prompt to complete the profile
        // instead.
        if (name.equals("")) {
            this.username.setText("请完善信息");
        } else {
            this.username.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.modifyPassword:
                Intent intent = new Intent(this, ModifyPasswordActivity.class);
                startActivity(intent);
                return;
            case R.id.exitLogin:
                // Runs before the cache is cleared because it reads the user id from PersonalInfo.
                sendJPushId();
                DataCache.clearPersonalInfo();
                DataCache.deletePersonalInfoInCache(getApplicationContext());
                finish();
                return;
            case R.id.top_back:
                // Returns RESULT_OK to the caller, just as a back-key press does in onKeyDown.
                setResult(RESULT_OK);
                finish();
                return;
            default:
                return;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        modifyName();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled here; repeats and other keys go to the
        // default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getRepeatCount() != 0) {
            return super.onKeyDown(keyCode, event);
        }
        setResult(RESULT_OK);
        finish();
        return true;
    }

    // Clears the push id on the server when logging out
    private void sendJPushId() {
        HashMap<String, String> params = new HashMap<>();
        params.put("platformType", "1");
        // The user id becomes a string through concatenation; the empty jpushId value is what
        // clears the id on the server.
        params.put("did", "" + PersonalInfo.getInstance().getUserId());
        params.put("jpushId", "");
        this.requestService.request(params, "/doctor/setJpushid", this);
    }

    private void parseData(JSONObject json, String url) {
        if (url.equals("/doctor/setJpushid")) {
        }
    }

    @Override
    public void onSuccess(JSONObject json, String url) {
        parseData(json, url);
    }

    @Override
    public void onFailed(String url) {
    }
}
