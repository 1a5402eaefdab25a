/*
 * Collects a feedback title and body, shows a live character count for the body, and posts both
 * with the user id to "/user/addFeedback". A runnable that reposts itself keeps the count current
 * until onDestroy removes it. The handler shows a loading dialog while the request runs and
 * dismisses it on any reply, and a status of "1" closes the screen.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DialogFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OpinionFeedbackActivity extends BaseActivity implements OnRespondListener{

    private final int SHOW_DIALOG = 1;
    /**
     * Code 0 dismisses the dialog and code 1 shows it.
     */
    private final int DISMISS_DIALOG = 0;
    private Dialog loadingDialog;

    private EditText content = null;
    private EditText title = null;
    private TextView textCount = null;

    private RequestService requestService = RequestService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opinion_feedback);
		setTitleView();
        // Posted rather than called, so its first run comes after onCreate returns, once initView
        // has bound textCount and content.
        handler.post(r_countText);
        initView();
        initDialog();
	}
	
	private void setTitleView(){
		((TextView)findViewById(R.id.titleText)).setText("意见反馈");
	}

    public void initView() {
        title = (EditText) findViewById(R.id.title);
        content = (EditText) findViewById(R.id.content);
        textCount = (TextView) findViewById(R.id.textCount);
    }

    private void initDialog(){
        loadingDialog = DialogFactory.createLoadingDialog(this);
    }

	Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SHOW_DIALOG:
                    showDialog();
                    break;
                case DISMISS_DIALOG:
                    dismissDialog();
                    break;
            }
        }
    };

    /**
     * Posts itself again every 50 ms, so the count follows typing with at most that delay, until
     * onDestroy removes it.
     */
    Runnable r_countText = new Runnable() {

        @Override
        public void run () {
            // Counts only the characters of the body; the title is not counted.
            textCount.setText(content.getText().length() + "");
            handler.postDelayed(r_countText, 50);
        }
    };
	
	private boolean checkInput(){
		// Only empty fields are rejected; a field holding just spaces passes.
		if(title.getText().toString().equals("") || content.getText().toString().equals("")){
			return false;
		}else{
			return true;
		}
	}

    private void dismissDialog(){
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showDialog(){
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Its View parameter fits the click-handler signature; input is checked before any request is
     * sent.
     */
    public void submit(View view){
        if(checkInput()){
            sendOpinion();
        }else{
            toastInfo("亲，您输入的信息不完整哟");
        }
    }

    private void sendOpinion(){
        handler.sendEmptyMessage(SHOW_DIALOG);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uid", PersonalInfo.getInstance().getUserId()+"");
        map.put("title", title.getText().toString());
        map.put("content", content.getText().toString());
        requestService.request(map, "/user/addFeedback", this);
    }

    private void parseData(JSONObject response, String url){
        if(url.equals("/user/addFeedback")){
            // The dialog is dismissed before the status is read; on a JSON error only a stack
            // trace is logged and the screen stays open.
            handler.sendEmptyMessage(DISMISS_DIALOG);
            try{
            if(response.getString("status").equals("1")){
                toastInfo("发送成功");
                finish();
            }else{
                toastInfo("发送失败");
            }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the runnable before super.onDestroy stops the 50 ms loop from touching views of
        // a destroyed activity.
        handler.removeCallbacks(r_countText);
        super.onDestroy();
    }

    @Override
    public void onSuccess(JSONObject response, String url) {
        parseData(response, url);
    }

    @Override
    public void onFailed(String url) {
        handler.sendEmptyMessage(DISMISS_DIALOG);
        toastInfo("网络异常，请重试");
    }
}
