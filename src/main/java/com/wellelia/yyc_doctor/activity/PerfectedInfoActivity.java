/*
 * Lets a user edit name, birthday and sex, checks the name, sends the values to the server and, on
 * a success status, stores them in PersonalInfo and the cache before closing. onCreate fills the
 * option lists, builds the loading dialog, binds the spinners to those lists, then preselects the
 * stored values. One shared listener copies spinner selections into yearValue, monthValue,
 * dayValue and sexValue, and a year or month change rebuilds the day list in place. submit checks
 * the name, shows the dialog and posts the request. The reply passes through parseData to a
 * Handler that saves and finishes.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DataCache;
import com.wellelia.yyc_doctor.util.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善个人信息
 */
public class PerfectedInfoActivity extends BaseActivity implements
		OnRespondListener {
	private EditText editor;
	private Spinner year, month, day, sex;
	private ArrayList<String> yearArray = new ArrayList<String>();
	private ArrayList<String> monthArray = new ArrayList<String>();
	private ArrayList<String> dayArray = new ArrayList<String>();
	private ArrayList<String> sexArray = new ArrayList<String>();
	/**
	 * Defaults that hold until the spinners report a selection; the listener overwrites them with
	 * the picked strings, so the birthday sent is unpadded, e.g. 1990-3-7.
	 */
	private String yearValue = "2015";
	private String monthValue = "1";
	private String dayValue = "1";
	/**
	 * Server code for sex: 0 while nothing is picked, otherwise spinner position plus one, so 男 is
	 * 1 and 女 is 2.
	 */
	private int sexValue = 0;
	/**
	 * Kept as a field because resetDatArray notifies it after refilling dayArray, the list it
	 * wraps.
	 */
	private ArrayAdapter<String> dayAdapter;
	private RequestService requestService = RequestService.getInstance();
	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.perfected_info);

		// The lists must be filled before initView wraps them in adapters, and setOrgValue must
		// run last because it moves the spinners and editor that initView looks up.
		getDateArray();
		initDialog();
		initView();
		setOrgValue();
	}

	/**
	 * @category 初始化View
	 */
	private void initView() {
		editor = (EditText) findViewById(R.id.editor);
		if (PersonalInfo.getInstance().getName().equals("null")) {
			editor.setText("");
		}
		year = (Spinner) findViewById(R.id.year);
		month = (Spinner) findViewById(R.id.month);
		day = (Spinner) findViewById(R.id.day);
		sex = (Spinner) findViewById(R.id.sex);

		setSpinnerAdapter(year, yearArray);
		// Index 25 in the descending year list is 1990 (2015 minus 25), the default before stored
		// values are applied.
		year.setSelection(25);

		setSpinnerAdapter(month, monthArray);

		setSpinnerAdapter(sex, sexArray);

		// The day spinner gets its own adapter, kept in dayAdapter, because its list changes with
		// year and month.
		dayAdapter = new ArrayAdapter<String>(getApplicationContext(),
				R.layout.simple_spinner_item, dayArray);
		dayAdapter
				.setDropDownViewResource(R.layout.simple_spinner_item);
		day.setAdapter(dayAdapter);

		year.setOnItemSelectedListener(itemSelectedListener);
		month.setOnItemSelectedListener(itemSelectedListener);
		day.setOnItemSelectedListener(itemSelectedListener);
		sex.setOnItemSelectedListener(itemSelectedListener);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PerfectedInfoActivity.this.finish();
			}
		});
	}

	/**
	 * @category 设置原始值
	 */
	private void setOrgValue() {
		String birthday = PersonalInfo.getInstance().getBirthday();
		String nameValue = PersonalInfo.getInstance().getName();
		int sexValue = PersonalInfo.getInstance().getSex();

		// Birthday is expected as year-month-day; a value that splits into other than three parts
		// ends the method here, so sex and name are not applied either.
		if (!birthday.equals("")) {
			String[] dateValue = birthday.split("-");
			if (dateValue.length != 3) {
				return;
			}
			// Years run from 2015 downwards, so the index is 2015 minus the year, e.g. 1980 maps
			// to 35; months and days map to their value minus one.
			year.setSelection(Integer.parseInt(yearArray.get(0))
					- Integer.parseInt(dateValue[0]));

			month.setSelection(Integer.parseInt(dateValue[1]) - 1);

			day.setSelection(Integer.parseInt(dateValue[2]) - 1);

		}
		// A stored sex of 1 or 2 maps back to spinner position 0 or 1.
		if (sexValue != 0) {
			sex.setSelection(PersonalInfo.getInstance().getSex() - 1);
		}
		if (!nameValue.equals("") && !nameValue.equals("null")) {
			editor.setText(nameValue);
		}
	}

	/**
	 * Called only after the server reports success, copying the values that were sent into the
	 * shared PersonalInfo.
	 */
	private void savePersonalInfo() {
		PersonalInfo.getInstance().setSex(sexValue);
		PersonalInfo.getInstance().setName(editor.getText().toString());
		PersonalInfo.getInstance().setBirthday(
				yearValue + "-" + monthValue + "-" + dayValue);
	}

	/**
	 * @category 创建等待框
	 */
	private void initDialog() {
		loadingDialog = DialogFactory.createLoadingDialog(this);
	}

	/**
	 * @category 更新day的值
	 */
	private void resetDatArray() {
		int year = Integer.parseInt(yearValue);
		int month = Integer.parseInt(monthValue);
		dayArray.clear();

		if (month == 2) {
			if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
				for (int i = 1; i <= 29; i++) {
					dayArray.add(i + "");
				}
			} else {
				for (int i = 1; i <= 28; i++) {
					dayArray.add(i + "");
				}
			}
		} else if (month == 1 || month == 3 || month == 5 || month == 7
				|| month == 8 || month == 10 || month == 12) {
			for (int i = 1; i <= 31; i++) {
				dayArray.add(i + "");
			}
		} else {
			for (int i = 1; i <= 30; i++) {
				dayArray.add(i + "");
			}
		}
		dayAdapter.notifyDataSetChanged();
	}

	private void setSpinnerAdapter(Spinner spinner, ArrayList<String> data) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				getApplicationContext(), R.layout.simple_spinner_item, data);
		adapter.setDropDownViewResource(R.layout.simple_spinner_item);
		spinner.setAdapter(adapter);
	}

	/**
	 * @category 获取数组
	 */
	private void getDateArray() {
		// 70 years, 2015 down to 1946; 1945 is excluded.
		for (int i = 2015; i > 1945; i--) {
			yearArray.add(i + "");
		}

		for (int i = 1; i <= 12; i++) {
			monthArray.add(i + "");
		}

		// Starts with 31 days; resetDatArray resizes it once a year or month is selected.
		for (int i = 1; i <= 31; i++) {
			dayArray.add(i + "");
		}

		sexArray.add("男");
		sexArray.add("女");

	}

	/**
	 * Shared by all four spinners and told apart by view id; it also fires after the setSelection
	 * calls in initView and setOrgValue, which is how the stored values reach these fields.
	 */
	AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View v,
				int position, long id) {

			switch (parent.getId()) {
			case R.id.year:
				PerfectedInfoActivity.this.yearValue = PerfectedInfoActivity.this.yearArray
						.get(position);
				resetDatArray();
				break;
			case R.id.month:
				PerfectedInfoActivity.this.monthValue = PerfectedInfoActivity.this.monthArray
						.get(position);
				resetDatArray();
				break;
			case R.id.day:
				PerfectedInfoActivity.this.dayValue = PerfectedInfoActivity.this.dayArray
						.get(position);
				break;
			case R.id.sex:
				PerfectedInfoActivity.this.sexValue = position + 1;
				Log.e("tag", sexValue + "");
				break;
			default:
				break;
			}

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	};

	/**
	 * Sends only when the trimmed name is 1 to 4 characters long and contains none of the listed
	 * symbols; each failure shows its own message.
	 */
	public void submit(View view) {
		if (checkLength()) {
			if (!checkOutput()) {
				showLoadingDialog();
				sendInfoToServer();
				
			} else {
				toastInfo("亲，你输入的名称不能包含特殊字符哦，再想一个吧~~");
			}
		} else {
			toastInfo("亲，您输入的名称长度不符合哟");
		}
	}

	private boolean checkOutput() {

		// A character class of punctuation; find() is true on the first match anywhere, e.g.
		// "Li.Ming" matches at '.', so a true result means the name is rejected.
		String regEx = "[~!/@#$%^&*()\\-_=+\\|[{}];:\'\",<.>/?]+";
		String name = editor.getText().toString();
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(name);
		return m.find();
	}

	private boolean checkLength() {
		String name = editor.getText().toString().trim();

		// True only for trimmed lengths 1 to 4, so an empty name and a five-character name both
		// fail; only the checked copy is trimmed, not the one sent.
		return !(name.length() >= 5 || name.length() <= 0);
	}

	/**
	 * @category 显示等待框
	 */
	private void showLoadingDialog() {
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	/**
	 * @category 销毁等待框
	 */
	private void dismissLoadingDialog() {
		if (loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	private void sendInfoToServer() {
		HashMap<String, String> map = new HashMap<String, String>();

		// Birthday and sex come from the spinner-backed fields, not from PersonalInfo; the empty
		// URL string is the tag that parseData matches on.
		map.put("uid", PersonalInfo.getInstance().getUserId() + "");
		map.put("name", editor.getText().toString());
		map.put("birthday", yearValue + "-" + monthValue + "-" + dayValue);
		map.put("sex", sexValue + "");

		requestService.request(map, "", this);
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);

	}

	@Override
	public void onFailed(String requestUrl) {
		toastInfo("网络异常，请重试");
		dismissLoadingDialog();
	}

	private static final int SUCCESS = 1;
	/**
	 * Created during construction, so it runs on the looper of the thread that built the activity;
	 * the SUCCESS branch saves, caches and finishes there.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case SUCCESS:
				toastInfo("修改成功");
				savePersonalInfo();
				DataCache
						.savePersonalInfoInCache(getApplicationContext());
				finish();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * @category 解析服务器数据
	 * @param response
	 *            响应数据对象
	 * @param requestUrl
	 *            区分数据来源，此处为""
	 */
	private void parseData(JSONObject response, String requestUrl) {

		// Only the empty tag from sendInfoToServer is handled. The dialog closes for any status,
		// but only status 1 saves and finishes; other statuses leave the screen open with no
		// message.
		if (requestUrl.equals("")) {
			dismissLoadingDialog();
			try {
				int statusCode = Integer.parseInt(response.getString("status"));
				if (statusCode == 1) {
					handler.sendEmptyMessage(SUCCESS);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

}
