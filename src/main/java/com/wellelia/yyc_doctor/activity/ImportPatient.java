/*
 * Collects a new patient's name, description, phone number and sex, checks them, and posts them
 * with the signed-in doctor's id to "/doctor/recommendUser". submit runs checkInput, which copies
 * the text fields into name, description and phoneNumber only when they are valid;
 * sendInfoToServer then reads those fields plus sex, which the radio listener keeps current. The
 * reply comes back through onSuccess or onFailed; parseData hides the loading dialog and, on
 * status 1, posts SUCCESS to the handler, which toasts and closes the screen. A layout listener
 * scrolls the root so the submit button stays above the soft keyboard.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DialogFactory;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ImportPatient extends BaseActivity implements OnRespondListener{
	
	private EditText etName;
	private EditText etDescription;
	private EditText etPhoneNumber;
	private RadioGroup sexRadioGroup;
	private String name = "";
	private String phoneNumber = "";
	private String description = "";
	/**
	 * Starts at 1, the value the male button sets, so a form sent without touching the radio group
	 * reports 1.
	 */
	private int sex=1;
	private Dialog loadingDialog;
	private RequestService requestService = RequestService.getInstance();
	private LinearLayout mRoot;
	private Button mSubmit;
	
	private static final int SUCCESS = 1;

	/**
	 * Created during activity construction, so it is bound to the main looper and the toast and
	 * finish in handleMessage run on the UI thread.
	 */
	private Handler handler = new Handler(){

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
				case SUCCESS:
					toastInfo("导入成功");
					finish();
					break;
			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_patient);
		
		setTitleView();
		// initView must run first because the views it finds are used later; initDialog must run
		// before any submit, since showLoadingDialog dereferences loadingDialog.
		initView();
		reSizeScreen();
		initDialog();
	}
	
	private void setTitleView(){
		TextView titleTextView = (TextView)findViewById(R.id.titleText);
		titleTextView.setText("导入病人");
	}
	
	private void reSizeScreen(){
		mRoot = (LinearLayout)findViewById(R.id.root);
		mSubmit = (Button)findViewById(R.id.submit);
		controlKeyboardLayout(mRoot, mSubmit);
	}
	
	private void initView(){
		etName = (EditText)findViewById(R.id.name);
		etDescription = (EditText)findViewById(R.id.description);
		etPhoneNumber = (EditText)findViewById(R.id.phoneNumber);
		sexRadioGroup = (RadioGroup)findViewById(R.id.radioGroup);
		sexRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's current selection rather than the checkedId argument; any id
				// other than the two buttons leaves sex unchanged.
				int radioButtonId = group.getCheckedRadioButtonId();
				switch(radioButtonId){
				case R.id.radioMale:
					sex = 1;
					break;
				case R.id.radioFemale:
					sex = 2;
					break;
				default:
					break;
				}
			}
		});
	}
	
	private void initDialog(){
		loadingDialog = DialogFactory.createLoadingDialog(this);
	}
	
	private void showLoadingDialog(){
		// The isShowing guards make repeated show or dismiss calls harmless.
		if(!loadingDialog.isShowing()){
			loadingDialog.show();
		}
	}
	
	private void dismissLoadingDialog(){
		if(loadingDialog.isShowing()){
			loadingDialog.dismiss();
		}
	}
	
	/**
	 * Returns true only when all three fields are non-empty and the phone is exactly 11 digits;
	 * for example "12345" fails with the incomplete-phone toast and leaves the stored fields as
	 * they were.
	 */
	private boolean checkInput(){
		boolean success = false;
		if(!TextUtils.isEmpty(etName.getText().toString()) && !TextUtils.isEmpty(etDescription.getText().toString())
				&& !TextUtils.isEmpty(etPhoneNumber.getText().toString())){
			// Only exactly 11 digits pass. isNumeric alone would also accept an empty string, but
			// emptiness is already rejected by the outer check.
			if(isNumeric(etPhoneNumber.getText().toString()) && etPhoneNumber.getText().toString().length() == 11)
			{
				name = etName.getText().toString();
				description = etDescription.getText().toString();
				phoneNumber = etPhoneNumber.getText().toString();
				success = true;
			}
			else
			{
				toastInfo("您输入的电话号码不完整");
			}
		} 
		else
		{
			toastInfo("您输入的信息不完整");
		}
		return success;
	}
	
	public static boolean isNumeric(String str){
		// matches() needs the whole string to fit, so "123" passes, "12a" fails and "" passes; the
		// pattern is recompiled on every call.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}
	
	private void sendInfoToServer(){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("tel", phoneNumber);
		map.put("name", name);
		// The doctor id comes from the PersonalInfo singleton and is turned into a String by
		// concatenation, as is sex below.
		map.put("did", PersonalInfo.getInstance().getUserId() + "");
		map.put("description", description);
		map.put("sex", sex + "");
		requestService.request(map, "/doctor/recommendUser", this);
	}
	
	private void parseData(JSONObject jsonObject,String url){
		 // Replies for other URLs are ignored; the dialog is dismissed before parsing so it closes
		 // even when "status" is missing and a JSONException is caught.
		 if(url.equals("/doctor/recommendUser")){
			 dismissLoadingDialog();
			 try {
				int status = Integer.parseInt(jsonObject.getString("status"));
				 if(status == 1){
					 handler.sendEmptyMessage(SUCCESS);
				 }
				else{
					toastInfo("导入失败");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	@Override
	public void onSuccess(JSONObject response, String url) {
		parseData(response, url);
	}
	
	@Override
	public void onFailed(String url) {
		dismissLoadingDialog();
		toastInfo("请求错误");
	}

	public void submit(View v){
		if(checkInput()){
			sendInfoToServer();
			// The dialog is shown after the request is started; onSuccess or onFailed dismisses
			// it.
			showLoadingDialog();
		}
	}
	
	// Scrolls the root so that scrollToView stays visible above the soft keyboard
	private void controlKeyboardLayout(final View root,final View scrollToView) {
		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
 
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				root.getWindowVisibleDisplayFrame(rect);
 
				// Height hidden below the visible frame; more than 100 px is treated as the
				// keyboard being open. Example: root 1920, rect.bottom 1100 gives 820; with the
				// button bottom at 1300 the root scrolls 1300 - 1100 + 10 = 210.
				int rootInvisibleHeight = root.getRootView().getHeight()- rect.bottom;
				
				if(rootInvisibleHeight>100){
					int[] location = new int[2];
					scrollToView.getLocationInWindow(location);
					int srollHeight = (location[1]+scrollToView.getHeight())- rect.bottom;
					root.scrollTo(0, srollHeight+10);
				}else{
					root.scrollTo(0, 0);
				}

			}
		});
	}
}
