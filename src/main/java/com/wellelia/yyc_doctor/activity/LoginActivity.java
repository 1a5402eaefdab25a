/*
 * Logs a doctor in through a chain of requests whose replies all come back to this activity as the
 * listener. login checks both fields, shows the loading dialog and posts the phone number with the
 * encrypted password. parseData copies the returned profile into fields and posts SUCCESS, which
 * sends the push registration ID and requests a Rong IM token. A token reply with code 200 posts
 * GET_TOKEN_SUCCESS, which stores profile and token in PersonalInfo, connects the IM client,
 * caches the info, opens the main screen and finishes. A layout listener scrolls the root so the
 * login button stays above the soft keyboard.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import cn.jpush.android.api.JPushInterface;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DataCache;
import com.wellelia.yyc_doctor.util.DataEncrypt;
import com.wellelia.yyc_doctor.util.DialogFactory;
import com.wellelia.yyc_doctor.util.LogInfo;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 持久化的信息
 * hid  direct
 * did
 * type  role
 * category 医生身份（创药纳新）
 * integral 积分
 * name
 * level  医生等级
 * title  医生职位
 * phoneNumber 医生电话号码
 * photo  医生头像（头像的地址）
 * description  医生简介
 * birthday 出生日期
 * workday 加入工作时间
 * sex 0：女 1：男
 * <p>
 * <p>
 * 融云的信息：
 * id   name  photo address
 */


public class LoginActivity extends BaseActivity implements OnRespondListener{

    private EditText et_username;
    private EditText et_password;

    private Dialog loadingDialog;
    private RequestService requestService = RequestService.getInstance();

    /**
     * Message codes that drive the login chain through the handler.
     */
    private final int SUCCESS = 2;
    private final int FAILED = 3;
    private final int GET_TOKEN_SUCCESS = 4;

    /**
     * Profile values held between the login reply and savePersonalInfo; any field the reply lacks
     * keeps its default.
     */
    private int sex = 0;
    private int hid = 0;
    private String workDay = "";
    private int userID = 0;
    private String photoUrl = "";
    private int type = 0;
    private String password = "";
    private int integral = 0;
    private int category = 0;
    private String title = "";
    private int level = 0;
    private String phoneNumber = "";
    private String description = "";
    private String birthday = "";
    private String name = "";
    /**
     * Set from the token reply and read by both savePersonalInfo and connectToRong.
     */
    private String token = "";
    private Button mSubmit;
    private RelativeLayout mRoot;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SUCCESS:
                    // Both requests use userID and name, so they must only run after the login
                    // reply has set those fields.
                    sendJPushId();
                    getRongToken();

                    break;

                case FAILED:
                    toastInfo("网络异常");
                    break;


                case GET_TOKEN_SUCCESS:
                    // savePersonalInfo runs before the IM connection, the cache call and the jump,
                    // so PersonalInfo already holds the new profile and token for them.
                    dismissDialog();
                    savePersonalInfo();
                    connectToRong();
                    DataCache.savePersonalInfoInCache(getApplicationContext());
                    jump2Homepage();
                    finish();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        initView();
        createDialog();
        reSizeScreen();
    }

    private void reSizeScreen() {
        mRoot = (RelativeLayout) findViewById(R.id.root);
        mSubmit = (Button) findViewById(R.id.login);
        controlKeyboardLayout(mRoot, mSubmit);
    }

    /**
     * 创建dialog
     */
    private void createDialog() {
        loadingDialog = DialogFactory.createLoadingDialog(this);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        et_username = (EditText) findViewById(R.id.username);
        et_password = (EditText) findViewById(R.id.password);
    }

    private void connectToRong() {
        // The result is only logged and kept as a flag in PersonalInfo; the handler moves on to
        // the main screen without waiting for it.
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            @Override
            public void onTokenIncorrect() {
                Log.e("rong", "onTokenIncorrect");
            }

            @Override
            public void onSuccess(String s) {
                Log.e("rong", "onSuccess");
                PersonalInfo.getInstance().setConnectRongSuccess(true);
            }

            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.e("rong", "onFailed");
                PersonalInfo.getInstance().setConnectRongSuccess(false);
            }
        });
    }

    /**
     * 调用底层加密方法
     *
     * @param data 原始信息
     * @return 加密后的信息
     */
    private String encryptData(String data) {
        return DataEncrypt.encrypt(data);
    }

    /**
     * 跳转到首页
     */
    private void jump2Homepage() {
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        startActivity(intent);
    }

    /**
     * 消除对话框
     */
    private void dismissDialog() {
        // Show and dismiss are guarded by isShowing, so the several error paths can call them
        // repeatedly without harm.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * 显示对话框
     */
    private void showDialog() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * 检查是否输入了用户名和密码
     *
     * @return 用户名和密码都不为空时返回true
     */
    private boolean checkInput() {
        // Both fields must be non-empty; whitespace alone still counts as input.
        return !(TextUtils.isEmpty(et_username.getText().toString()) ||
                TextUtils.isEmpty(et_password.getText().toString()));
    }

    /**
     * 点击登录
     *
     * @param view 点击的控件
     */
    public void login(View view) {
        if (checkInput()) {
            showDialog();
            loginIn();
        } else {
            toastInfo("请输入用户名和密码");
        }
    }

    /**
     * 发送极光推送的Id
     */
    private void sendJPushId() {
        HashMap<String, String> map = new HashMap<>();
        map.put("platformType", "1");
        map.put("did", "" + userID);
        // Sends the push registration ID for this app, with platformType fixed to "1".
        map.put("jpushId", JPushInterface.getRegistrationID(this.getApplicationContext()));
        requestService.request(map, "/doctor/setJpushid", this);
    }

    /**
     * 获取融云Token
     */
    private void getRongToken() {
        // Sends no parameter map; the id and name travel in the query string. parseData rebuilds
        // this same string to recognise the reply, so the two must stay identical.
        requestService.request(null, "/rongcloudToken?userId=" + userID + "&userName=" + name, this);
    }


    /**
     * 解析请求的数据
     * @param response 请求的数据
     */
    private void parseData(JSONObject response, String requestUrl) {
        // Replies are told apart by their exact request URL; the setJpushid reply matches neither
        // branch and is ignored.
        if (requestUrl.equals("/doctor/login")) {
            LogInfo.e(response.optString("status"));

            // Status 1 means success, 1004 means wrong phone number or password, and anything else
            // is a generic error.
            int statusCode = Integer.parseInt(response.optString("status"));
            switch (statusCode) {
                case 1:
                    toastInfo("登录成功");
                    JSONObject jsonObject;
                    try {
                        // If "db" is missing, the exception is caught, the fields keep their
                        // previous values, and SUCCESS is still sent.
                        jsonObject = response.getJSONObject("db");
                        sex = jsonObject.optInt("sex");
                        hid = jsonObject.optInt("hid");
                        workDay = jsonObject.optString("workDay");
                        userID = jsonObject.optInt("did");
                        type = jsonObject.optInt("type");
                        password = jsonObject.optString("password");
                        integral = jsonObject.optInt("integral");
                        category = jsonObject.optInt("category");
                        title = jsonObject.optString("title");
                        phoneNumber = jsonObject.optString("mobilePhone");
                        // The photo URL is only built when "filename" is non-empty; otherwise it
                        // stays "".
                        if (!jsonObject.optString("filename").equals("")) {
                            photoUrl = "http://images.example/" + jsonObject.optString("filename") + "@500-1ci.png";
                        }
                        description = jsonObject.optString("description");
                        birthday = jsonObject.optString("age");
                        name = jsonObject.optString("name");
                        level = jsonObject.optInt("level");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handler.sendEmptyMessage(SUCCESS);

                    break;

                case 1004:
                    dismissDialog();
                    toastInfo("用户名或密码错误");
                    break;
                default:
                    dismissDialog();
                    toastInfo("请求错误");
                    break;
            }

        } else if (requestUrl.equals("/rongcloudToken?userId=" + userID + "&userName=" + name)) {

            // Only code 200 counts as a token; any other code ends the chain with an error toast.
            if (response.optInt("code") == 200) {
                token = response.optString("token");
                handler.sendEmptyMessage(GET_TOKEN_SUCCESS);
            } else {
                dismissDialog();
                toastInfo("请求错误");
            }
        }
    }

    /**
     * 发送登录的请求
     */
    private void loginIn() {
        HashMap<String, String> map = new HashMap<>();
        map.put("tel", et_username.getText().toString());
        // The password is passed through DataEncrypt before sending; the phone number goes as
        // typed.
        map.put("password", encryptData(et_password.getText().toString()));
        requestService.request(map, "/doctor/login", this);

    }


    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // A failure at any step of the chain (login, push id or token) closes the dialog and shows
        // the network-error toast through FAILED.
        dismissDialog();
        handler.sendEmptyMessage(FAILED);
    }



    /**
     * 保存个人信息
     */
    private void savePersonalInfo() {
        PersonalInfo personalInfo = PersonalInfo.getInstance();
        personalInfo.setIntegral(integral);
        personalInfo.setHid(hid);
        personalInfo.setBirthday(birthday);
        personalInfo.setCategory(category);
        personalInfo.setDescription(description);
        personalInfo.setLevel(level);
        personalInfo.setName(name);
        personalInfo.setPassword(password);
        personalInfo.setUserId(userID);
        personalInfo.setPhoneNumber(phoneNumber);
        personalInfo.setSex(sex);
        personalInfo.setTitle(title);
        personalInfo.setType(type);
        personalInfo.setRongToken(token);
        personalInfo.setWorkDay(workDay);
        personalInfo.setPhoto(photoUrl);
    }

    /**
     * 键盘弹出时滚动root，使scrollToView保持可见
     */
    private void controlKeyboardLayout(final View root, final View scrollToView) {
        root.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {

                        // The hidden height is the root view's height minus the bottom of the
                        // visible frame. Example: root 1920 and rect.bottom 1100 give 820, which
                        // is over 100, so the keyboard counts as shown.
                        Rect rect = new Rect();
                        // 获取root在窗体的可视区域
                        root.getWindowVisibleDisplayFrame(rect);
                        // 获取root在窗体的不可视区域高度(被遮挡的高度)
                        int rootInvisibleHeight = root.getRootView()
                                .getHeight() - rect.bottom;
                        // 若不可视区域高度大于100，则键盘显示
                        if (rootInvisibleHeight > 100) {
                            int[] location = new int[2];
                            // 获取scrollToView在窗体的坐标
                            scrollToView.getLocationInWindow(location);
                            // 计算root滚动高度，使scrollToView在可见区域的底部
                            int srollHeight = (location[1] + scrollToView.getHeight()) - rect.bottom;
                            // Example: a button at y 1000 with height 150 gives 1150 - 1100 = 50,
                            // scrolled to 60. scrollTo is absolute, so repeated layout passes do
                            // not add up.
                            root.scrollTo(0, srollHeight + 10);
                        } else {
                            // 键盘隐藏
                            root.scrollTo(0, 0);
                        }
                    }
                });
    }
}
