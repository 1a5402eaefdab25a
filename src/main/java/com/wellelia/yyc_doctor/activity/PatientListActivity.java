/*
 * Shows the logged-in doctor's patients. It sends the doctor's id to "/doctor/showUserList" and
 * turns the JSON reply into PatientInfo objects, then posts a status code to a Handler that swaps
 * the container between the loading, failed, empty and content layouts. The content views, adapter
 * and filter box are wired up in initViews only after a success message arrives. Rows are sorted
 * by a pinyin initial letter; a side bar jumps to a letter and a text box filters by name. The
 * same patient list answers Rong IM user lookups, and an unread-message map from
 * MyReceiveMessageListener drives each row's dot.
 */
package com.wellelia.yyc_doctor.activity;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.PatientInfo;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.receiver.MyReceiveMessageListener;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.util.LogInfo;
import com.wellelia.yyc_doctor.weight.sortlistview.CharacterParser;
import com.wellelia.yyc_doctor.weight.sortlistview.PinyinComparator;
import com.wellelia.yyc_doctor.weight.sortlistview.SideBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import io.rong.imkit.RongIM;
import io.rong.imlib.model.UserInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientListActivity extends BaseActivity implements
		OnRespondListener {
	/**
	 * Results of requests come back through onSuccess and onFailed on this activity, which is the
	 * listener passed in queryDoctor.
	 */
	private RequestService requestService = RequestService.getInstance();
	private ImageView clearImage;
	private TextView dialog;
	private SideBar sideBar;
	private ListView sortListView;
	private EditText mEditText;

	private PinyinComparator pinyinComparator;

	/**
	 * Filled by parseData, searched by the Rong user info provider and sorted in place by
	 * initViews. The adapter holds this same list until a non-empty filter hands it a new one.
	 */
	private List<PatientInfo> patients = new ArrayList<PatientInfo>();

	private CharacterParser characterParser;
	private MinePatientListAdapter adapter;
	private LayoutInflater layoutInflater;
	private LinearLayout containerLayout, loadingLayout, contentLayout,
			failedLayout, noData;

	private ImageView tooth;
	private ImageView shadow;

	private Animation toothAnimation, shadowAnimation;

	/**
	 * initLayout must run before queryDoctor because every reply path swaps children of
	 * containerLayout. The pinyin parser must also exist before a reply reaches parseData.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_patient);
		setTitleView();
		setUserProvider();
		initLayout();
		initPinyinParser();
		queryDoctor();
	}

	private void setTitleView() {
		((TextView) findViewById(R.id.titleText)).setText("我的病人");

		Button button = (Button) findViewById(R.id.titleRightButton);
		button.setVisibility(View.VISIBLE);
		button.setText("聊天历史");

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 跳转到聊天会话列表
				if (RongIM.getInstance() != null)
					RongIM.getInstance().startConversationList(PatientListActivity.this);
			}
		});
	}

	/**
	 * Rong asks this provider for names and avatars by id. The doctor's own id, compared as a
	 * string, is answered from PersonalInfo. Any other id is matched against patients and yields
	 * null when it is unknown or the list has not loaded yet.
	 */
	private void setUserProvider() {
		RongIM.setUserInfoProvider(new RongIM.UserInfoProvider() {

					@Override
					public UserInfo getUserInfo(String userId) {
						// 获取Rong UserInfo
						if (!userId.equals(""+PersonalInfo.getInstance().getUserId())) {
							for (int i = 0; i < patients.size(); i++) {
								if (userId.equals("" + patients.get(i).getUserId())) {
									return new UserInfo(userId, patients.get(i).getName(), Uri.parse(patients.get(i).getImageUrl()));
								}
							}
							return null;
						}
						else {
							return new UserInfo("" + PersonalInfo.getInstance()
									.getUserId(), PersonalInfo.getInstance().getName(),
									Uri.parse(PersonalInfo.getInstance().getPhoto()));
						}
					}
				}, true);
	}

	private void initPinyinParser() {
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
	}

	/**
	 * Runs on every successful load through showContent, so the listeners and adapter are created
	 * again each time.
	 */
	private void initViews() {

		clearImage = (ImageView) findViewById(R.id.clear);

		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);

		// 设置右侧触摸监听
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = adapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					sortListView.setSelection(position);
				}

			}
		});

		sortListView = (ListView) findViewById(R.id.listView);
		sortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 这里要利用adapter.getItem(position)来获取当前position所对应的对象
				PatientInfo patientInfo = (PatientInfo) adapter.getItem(position);
				if (RongIM.getInstance() != null)
					RongIM.getInstance().startPrivateChat(PatientListActivity.this, "" + patientInfo.getUserId(), patientInfo.getName());

				// Removing the patient's id from the shared unread map hides the row's dot once
				// onResume refreshes the adapter.
				HashMap<String,Integer> map = MyReceiveMessageListener.getMsgList();
				if (map.containsKey(""+patientInfo.getUserId()))
					map.remove(""+patientInfo.getUserId());
			}
		});

		// Sorting before binding keeps rows with the same letter contiguous. The header logic
		// depends on this, because it shows a letter only on its first row.
		Collections.sort(patients, pinyinComparator);
		adapter = new MinePatientListAdapter(patients);
		sortListView.setAdapter(adapter);

		mEditText = (EditText) findViewById(R.id.filter_edit);
		mEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * An empty string restores the full list. Otherwise a patient is kept when the raw name
	 * contains the text or its pinyin from getSelling starts with it. Both tests are
	 * case-sensitive.
	 */
	private void filterData(String filterStr) {
		List<PatientInfo> filterpatients = new ArrayList<PatientInfo>();

		if (TextUtils.isEmpty(filterStr)) {
			filterpatients = patients;
			clearImage.setVisibility(View.GONE);
		} else {
			clearImage.setVisibility(View.VISIBLE);
			// The list was just created, so clearing it has no effect.
			filterpatients.clear();
			for (PatientInfo patientInfo : patients) {
				String name = patientInfo.getName();
				if (name.indexOf(filterStr.toString()) != -1
						|| characterParser.getSelling(name).startsWith(
								filterStr.toString())) {
					filterpatients.add(patientInfo);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterpatients, pinyinComparator);
		// On an empty filter this sorts and rebinds the full patients list itself, not a copy.
		adapter.updateListView(filterpatients);
	}

	/**
	 * Each state layout is inflated once with no parent and reused. The state methods remove every
	 * child of containerLayout and add back exactly one of these.
	 */
	private void initLayout() {
		layoutInflater = LayoutInflater.from(this);
		loadingLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.loading, null);
		contentLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.mine_patient_content, null);
		containerLayout = (LinearLayout) findViewById(R.id.contentLayout);
		failedLayout = (LinearLayout) layoutInflater.inflate(
				R.layout.load_failed, null);
		noData = (LinearLayout) layoutInflater.inflate(
				R.layout.mine_patient_null, null);
	}

	/**
	 * The animations are reloaded from resources and restarted on every call.
	 */
	private void startLoading() {
		containerLayout.removeAllViews();
		containerLayout.addView(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);

		// 牙齿旋转和阴影移动
		tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
		shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
		toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.loading_animation);
		shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.translate_animation);
		tooth.startAnimation(toothAnimation);
		shadow.startAnimation(shadowAnimation);
	}

	private void loadFailed() {
		containerLayout.removeAllViews();
		containerLayout
				.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * Takes a View, so it can serve as a layout onClick target. It shows the loading state and
	 * sends the request again.
	 */
	public void loadingAgain(View view) {
		startLoading();
		queryDoctor();
	}

	public void noDatas() {
		containerLayout.removeAllViews();
		containerLayout.addView(noData, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void showContent() {
		containerLayout.removeAllViews();
		containerLayout.addView(contentLayout,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		initViews();
	}

	/**
	 * Message codes posted by parseData and handled by the Handler below.
	 */
	private final static int REQUEST_SUCCESS = 0;
	private final static int REQUEST_FAILED = 1;
	private final static int REQUEST_NOTHING = 2; // 没有数据

	/**
	 * Created during activity construction, so it is bound to the main looper, where the layout
	 * swaps run.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REQUEST_SUCCESS:
				showContent();
				break;
			case REQUEST_FAILED:
				loadFailed();
				break;
			case REQUEST_NOTHING:
				noDatas();
				break;
			}
		};
	};

	// 查询病人列表
	private void queryDoctor() {
		HashMap<String, String> requestDatas = new HashMap<String, String>();
		requestDatas.put("did", PersonalInfo.getInstance().getUserId() + "");
		requestService.request(requestDatas, "/doctor/showUserList",
				PatientListActivity.this);
	}

	/**
	 * Only a status of 1 counts as success; any other status, or a JSONException while reading,
	 * shows the failed layout. An empty "data" array shows the no-patients layout instead of the
	 * list.
	 */
	private void parseData(JSONObject response, String requestUrl) {
		if (requestUrl.equals("/doctor/showUserList")) {
			LogInfo.e(response.toString());
			try {
				int statusCode = Integer.parseInt(response.getString("status"));
				switch (statusCode) {
				case 1:
					JSONArray jsonArray = response.getJSONArray("data");
					if (jsonArray.length() == 0) {
						// 没有病人
						handler.sendEmptyMessage(REQUEST_NOTHING);
					} else
					// 返回病人
					{
						for (int i = 0; i < jsonArray.length(); i++) {
							PatientInfo patientInfo = new PatientInfo();
							String patientName = jsonArray.getJSONObject(i)
									.optString("name");
							patientInfo.setName(patientName);
							patientInfo.setBirthday(jsonArray.getJSONObject(i)
									.optString("birthday"));
							patientInfo.setUserId(jsonArray.getJSONObject(i)
									.optInt("uid"));

							// An image URL is built only when the server sends a non-empty
							// filename. Otherwise PatientInfo keeps whatever default it has.
							String filename = jsonArray.getJSONObject(i)
									.optString("filename", "");
							if (!filename.equals(""))
								patientInfo
										.setImageUrl("http://images.example/"
												+ filename + "@500-1ci.jpg");
							patientInfo.setSex(jsonArray.getJSONObject(i)
									.optInt("sex"));
							patientInfo.setPhoneNumber(jsonArray
									.getJSONObject(i).optString("tel"));

							// 汉字转换成拼音
							String selling = characterParser.getSelling(patientName);
							// 没有名字时归入#
							String pinyin = selling.equals("") ? "#" : selling.substring(0, 1).toUpperCase();
							// 正则表达式，判断首字母是否是英文字母
							if (pinyin.matches("[A-Z]")) {
								patientInfo.setSortLetters(pinyin.toUpperCase());
							} else {
								patientInfo.setSortLetters("#");
							}
							// Entries are appended to the shared list, not to a fresh one.
							patients.add(patientInfo);
						}
						// The layout change is left to the Handler rather than done here.
						handler.sendEmptyMessage(REQUEST_SUCCESS);
					}
					break;
				default:
					loadFailed();
					break;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				loadFailed();
			}
		}
	}

	@Override
	public void onSuccess(JSONObject response, String requestUrl) {
		parseData(response, requestUrl);
	}

	@Override
	public void onFailed(String requestUrl) {
		loadFailed();
	}

	/**
	 * Adapter that also serves as the side bar's index. A section is the character code of a row's
	 * sort letter, and getSections returns null, so only the two position/section lookups are
	 * used.
	 */
	class MinePatientListAdapter extends BaseAdapter implements
			SectionIndexer {
		private List<PatientInfo> patients = null;
		/**
		 * Fetched once when the adapter is built. A row shows its dot while that patient's id, as
		 * a string, is a key in this map.
		 */
		private HashMap<String, Integer> map = MyReceiveMessageListener.getMsgList();

		public MinePatientListAdapter(List<PatientInfo> patients) {
			this.patients = patients;
		}

		public void updateListView(List<PatientInfo> patients) {
			this.patients = patients;
			notifyDataSetChanged();
		}

		public int getCount() {
			return this.patients.size();
		}

		public Object getItem(int position) {
			return patients.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the ViewHolder stored in the tag of a recycled view, so findViewById runs only
		 * when a new row is inflated.
		 */
		public View getView(final int position, View view, ViewGroup arg2) {
			final PatientInfo mContent = patients.get(position);
			final ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(
						R.layout.mine_patient_list_layout, null);
				viewHolder.name = (TextView) view.findViewById(R.id.name);
				viewHolder.letter = (TextView) view.findViewById(R.id.catalog);
				viewHolder.age = (TextView) view.findViewById(R.id.age);
				viewHolder.sex = (TextView) view.findViewById(R.id.sex);
				viewHolder.phoneNumber = (TextView) view
						.findViewById(R.id.phoneNumber);
				viewHolder.dot = (ImageView) view.findViewById(R.id.dot);
				viewHolder.image = (ImageView) view.findViewById(R.id.image);

				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}

			if (map.containsKey(""+patients.get(position).getUserId()))
				viewHolder.dot.setVisibility(View.VISIBLE);
			else
				viewHolder.dot.setVisibility(View.GONE);

			// 根据position获取分类的首字母的Char ascii值
			int section = getSectionForPosition(position);
			// 如果当前位置等于该分类首字母的Char的位置 ，则认为是第一次出现
			if (position == getPositionForSection(section)) {
				viewHolder.letter.setVisibility(View.VISIBLE);
				viewHolder.letter.setText(mContent.getSortLetters());
			} else {
				viewHolder.letter.setVisibility(View.GONE);
			}

			viewHolder.name.setText(patients.get(position).getName());
			// getUserAge returns 0 when the birthday can't be parsed, so such rows show age 0.
			viewHolder.age.setText(""
					+ getUserAge(patients.get(position).getBirthday()));

			// Sex code 1 is shown as male and 2 as female. Any other value shows no sex.
			switch (patients.get(position).getSex()) {
			case 1:
				viewHolder.sex.setText("男");
				break;
			case 2:
				viewHolder.sex.setText("女");
				break;
			default:
				viewHolder.sex.setText("");
				break;
			}
			viewHolder.phoneNumber.setText(patients.get(position)
					.getPhoneNumber());
			// An empty URL shows the bundled patient drawable through the image loader's drawable
			// scheme, so both paths use the same display options.
			if (patients.get(position).getImageUrl().equals(""))
				ImageLoader.getInstance().displayImage(
						ImageDownloader.Scheme.DRAWABLE
								.wrap(String.valueOf(R.drawable.patient)),
						viewHolder.image, ImageOption.getDisplayImageOptions());
			else
				ImageLoader.getInstance().displayImage(
						patients.get(position).getImageUrl(),
						viewHolder.image, ImageOption.getDisplayImageOptions());
			return view;

		}

		/**
		 * 根据ListView的当前位置获取分类的首字母的Char ascii值
		 */
		public int getSectionForPosition(int position) {
			// parseData always sets exactly one character, so charAt(0) has a value for every
			// loaded patient.
			return patients.get(position).getSortLetters().charAt(0);
		}

		/**
		 * 根据分类的首字母的Char ascii值获取其第一次出现该首字母的位置
		 */
		public int getPositionForSection(int section) {
			// Linear scan from the top, so the first matching row wins. getView calls this once
			// for each row it binds.
			for (int i = 0; i < getCount(); i++) {
				String sortStr = patients.get(i).getSortLetters();
				int firstChar = sortStr.toUpperCase().charAt(0);
				if (firstChar == section) {
					return i;
				}
			}
			return -1;
		}

		public Object[] getSections() {
			return null;
		}

		class ViewHolder {
			TextView letter;
			TextView name;
			TextView age;
			TextView sex;
			TextView phoneNumber;
			ImageView image;
			ImageView dot;
		}
	}

	/**
	 * Setting empty text fires the TextWatcher, so filterData("") restores and re-sorts the full
	 * list.
	 */
	public void clearText(View view) {
		mEditText.setText("");
		clearImage.setVisibility(View.GONE);
	}

	/**
	 * Expects an ISO timestamp with milliseconds and a trailing "Z", which is rewritten to " UTC"
	 * so the pattern's zone field can read it. Age is the difference in calendar years only. For
	 * example, a birthday late in 1990 gives the current year minus 1990 even before that day
	 * comes round. Any exception, including a null date, leaves the age at 0.
	 */
	private int getUserAge(String date) {
		int age = 0;
		try {
			System.out.println("ts = " + date);
			date = date.replace("Z", " UTC");
			System.out.println("ts = " + date);
			SimpleDateFormat sdf = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS Z");
			sdf.parse(date);
			Calendar c = sdf.getCalendar();
			age = Calendar.getInstance().get(Calendar.YEAR)
					- c.get(Calendar.YEAR);
		} catch (Exception pe) {
			System.out.println("Error offset");
			pe.printStackTrace();
		}
		return age;
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Rebinding on return lets row dots reflect changes to the unread map, such as the removal
	 * done when a chat was opened.
	 */
	protected void onResume() {
		super.onResume();
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

}
