/*
 * Shows the orders of one patient, whose id comes from the "userId" intent extra, by querying
 * "/doctor/treatmentList" and swapping one of four pre-inflated layouts (loading, list, failure,
 * empty) into containerLayout. onCreate starts the request and then shows the loading animation;
 * onSuccess hands the reply to parseData, which fills orderInfos and posts REQUEST_SUCCESS or
 * REQUEST_NOTHING to the handler, while onFailed posts REQUEST_FAILED. showContent binds
 * orderInfos to the list through the inner adapter, which maps numeric status ranges to a label
 * and colour, and a row tap opens OrderDetailActivity for that order. loadingAgain restarts the
 * animation and the query.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.OrderInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DateHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImportPatientDetail extends BaseActivity implements OnRespondListener {

	/**
	 * The only slot on screen; each state method clears it before adding its layout, so exactly
	 * one of the four layouts below is attached at a time.
	 */
	private LinearLayout containerLayout;
	private LinearLayout contentLayout;
	/**
	 * These are inflated once in initLayout and reused on every state change.
	 */
	private LinearLayout failedLayout;
	private LinearLayout loadingLayout;
	private LinearLayout noOrderLayout;
	
	private ListView listView;
	private PatientOrderListAdapter patientOrderListAdapter;
	
	private LayoutInflater layoutInflater;
	
	private ImageView tooth;
	private ImageView shadow;
	private Animation toothAnimation;
	private Animation shadowAnimation;
	
	private int userId;
	

	private RequestService requestService = RequestService.getInstance();

	/**
	 * The adapter keeps this same list reference, so rows and item clicks read the same entries by
	 * position.
	 */
	private ArrayList<OrderInfo> orderInfos = new ArrayList<OrderInfo>();
	
	private static final int REQUEST_SUCCESS = 0;
	private static final int REQUEST_FAILED = 1;
	private static final int REQUEST_NOTHING = 2;
	
	/**
	 * Bound to the main looper, so layout swaps triggered from parseData or onFailed run on the UI
	 * thread.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			switch(msg.what){
				case REQUEST_SUCCESS:
					showContent();
					break;
				case REQUEST_FAILED:
					loadFailed();
					break;
				case REQUEST_NOTHING:
					noOrder();
					break;
			}
		};
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.import_detail);
		
		setTitleView();
		getUserID();
		initLayout();
		queryImportDetail();
		startLoading();
	}
	
	private void setTitleView() {
		TextView titleTextView = (TextView)findViewById(R.id.titleText);
		titleTextView.setText("病人完成订单");		
	}
	
	private void getUserID() {
		Intent intent = getIntent();
		// Falls back to 0 when the extra is absent, and that 0 is sent as the "uid" parameter.
		userId = intent.getIntExtra("userId", 0);
	}
	
	private void initLayout() {
		layoutInflater = LayoutInflater.from(this);
		containerLayout = (LinearLayout)findViewById(R.id.contentLayout);
		// Inflated without a parent, so the fill-parent sizes are supplied later in addView.
		contentLayout = (LinearLayout)layoutInflater.inflate(R.layout.import_detail_content, null);
		failedLayout = (LinearLayout)layoutInflater.inflate(R.layout.load_failed, null);
		loadingLayout = (LinearLayout)layoutInflater.inflate(R.layout.loading,null);
		noOrderLayout = (LinearLayout)layoutInflater.inflate(R.layout.import_detail_null, null);
	}

	
	private void startLoading() {
		containerLayout.removeAllViews();
		containerLayout.addView(loadingLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		// The two image views live inside loadingLayout; both animations are reloaded and
		// restarted on every call, including retries.
		tooth = (ImageView)loadingLayout.findViewById(R.id.tooth);
		shadow = (ImageView)loadingLayout.findViewById(R.id.shadow);
		toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
		shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate_animation);
		tooth.startAnimation(toothAnimation);
		shadow.startAnimation(shadowAnimation);
	}
	
	private void loadFailed() {
		containerLayout.removeAllViews();
		containerLayout.addView(failedLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	}
	
	/**
	 * Public with a View parameter so it can act as a click handler; shows the loading state and
	 * reissues the same query.
	 */
	public void loadingAgain(View view) {
		startLoading();
		queryImportDetail();
	}
	
	public void noOrder() {
		containerLayout.removeAllViews();
		containerLayout.addView(noOrderLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
	}
	
	private void showContent() {
		containerLayout.removeAllViews();
		containerLayout.addView(contentLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
		
		// listView lives inside contentLayout and can only be found through the activity once that
		// layout is attached just above; a new adapter is created each time.
		listView = (ListView)findViewById(R.id.listView);
		patientOrderListAdapter = new PatientOrderListAdapter(orderInfos);
		listView.setAdapter(patientOrderListAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(ImportPatientDetail.this,OrderDetailActivity.class);
				// Both ids are sent as Strings, built by concatenation with "".
				intent.putExtra("orderId", orderInfos.get(position).getId()+ "");
				intent.putExtra("uid", orderInfos.get(position).getUid()+ "");
				startActivity(intent);
			}
		});
	}
	
	private void queryImportDetail() {
		HashMap<String,String> map = new HashMap<String,String>();
    	map.put("uid", userId+"");
    	requestService.request(map, "/doctor/treatmentList", this);
	}
	
	/**
	 * Status 1 with an empty "data" array shows the empty layout, a non-empty array is parsed and
	 * shows the list, any other status or a JSONException shows the failure layout, and a reply
	 * for another URL only toasts.
	 */
	private void parseData(JSONObject jsonObject, String url) {
		if (url.equals("/doctor/treatmentList")) {
			try {
				int status = Integer.parseInt(jsonObject.getString("status"));
				switch (status) {
				case 1:
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					if (jsonArray.length() == 0) {
						handler.sendEmptyMessage(REQUEST_NOTHING);
						break;
					}
					
					for (int i = 0; i < jsonArray.length(); i++) {
						OrderInfo orderInfo = new OrderInfo();
						// optInt and optString give 0 and "" for missing keys, so one incomplete
						// entry does not abort the loop.
						orderInfo.setStatus(jsonArray.getJSONObject(i).optInt("status"));
						orderInfo.setHosName(jsonArray.getJSONObject(i).optString("hName"));
						orderInfo.setServiceName(jsonArray.getJSONObject(i).optString("sName"));
						orderInfo.setId(jsonArray.getJSONObject(i).optInt("id"));
						orderInfo.setUid(jsonArray.getJSONObject(i).optInt("uid"));
						orderInfo.setHid(jsonArray.getJSONObject(i).optInt("hid"));
						orderInfo.setName(jsonArray.getJSONObject(i).optString("uName"));
						
						orderInfo.setCreateTime(jsonArray.getJSONObject(i).optString("createTime"));
						// The update time is taken from "createTime" converted by
						// DateHandler.UTC2Local, not from a separate field; "createTime" itself is
						// kept raw above.
						orderInfo.setUpdateTime(DateHandler.UTC2Local(jsonArray.getJSONObject(i).optString("createTime"), false));
						// nextTime comes from "reservationTime" and is the time each row displays.
						orderInfo.setNextTime(DateHandler.UTC2Local(jsonArray.getJSONObject(i).optString("reservationTime"), false));
						orderInfo.setSid(jsonArray.getJSONObject(i).optInt("sid"));
						// The image path is built from the entry's "category" and "filename", with
						// a fixed 720x346 size segment between them.
						String imageUrl = "http://203.0.113.10/uploads/" + jsonArray.getJSONObject(i).optString("category") + "/720x346/"
								+ jsonArray.getJSONObject(i).optString("filename");
						orderInfo.setHosImage(imageUrl);
						
						orderInfos.add(orderInfo);
					}
					handler.sendEmptyMessage(REQUEST_SUCCESS);
					break;
				default:
					loadFailed();
					break;
			}
			} catch (JSONException e) {
				e.printStackTrace();
				loadFailed();
			}
		} else {
			toastInfo("请求错误");
		}
	}
	
	@Override
	public void onSuccess(JSONObject response, String url) {
		parseData(response, url);	
	}

	@Override
	public void onFailed(String url) {
		handler.sendEmptyMessage(REQUEST_FAILED);
	}
	
	/**
	 * Inner, not static, so it can use the activity's layoutInflater and getResources().
	 */
	class PatientOrderListAdapter extends BaseAdapter {
		
		private ArrayList<OrderInfo> orderInfos;

		public PatientOrderListAdapter(ArrayList<OrderInfo> orderInfos) {
			this.orderInfos = orderInfos;
		}

		@Override
		public int getCount() {
			return orderInfos.size();
		}

		@Override
		public Object getItem(int position) {
			return orderInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Row views are inflated once and their TextViews cached in a ViewHolder tag, so
			// recycled rows skip the lookups.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.import_detail_list_layout, null);
				viewHolder.category = (TextView)convertView.findViewById(R.id.category);
				viewHolder.time = (TextView)convertView.findViewById(R.id.time);
				viewHolder.name = (TextView)convertView.findViewById(R.id.name);
				viewHolder.serviceName = (TextView)convertView.findViewById(R.id.serviceName);
				viewHolder.number = (TextView)convertView.findViewById(R.id.number);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			int status = orderInfos.get(position).getStatus();
			// Ranges: 0; 1-2; 3-4; 5-6; 7-8; 9-14; any negative value or 15 and above falls to the
			// cancelled label. For example, status 4 lands in 3-4 and gets the already_pay colour.
			if (status >= 0 && status < 1) {
				viewHolder.category.setText("待派单");
				viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_dri));
			} else if (status >= 1 && status < 3) {
				viewHolder.category.setText("待就诊");
				viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_vis));
			} else if (status >= 3 && status < 5) {
				viewHolder.category.setText("已付款");
				viewHolder.category.setTextColor(getResources().getColor(R.color.already_pay));
			} else if (status >= 5 && status < 7) {
				viewHolder.category.setText("病历上传");
				viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_upload));
			} else if (status >= 7 && status < 9) {
				viewHolder.category.setText("待复诊");
				viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_reVis));
			} else if (status >= 9 && status < 15) {
				viewHolder.category.setText("已完成");
				viewHolder.category.setTextColor(getResources().getColor(R.color.complete));
			} else {
				viewHolder.category.setText("订单取消");
				viewHolder.category.setTextColor(getResources().getColor(R.color.cancel));
			}
			
			// Concatenating with "" turns each value into a String for setText.
			viewHolder.name.setText(orderInfos.get(position).getName()+"");
			viewHolder.serviceName.setText(orderInfos.get(position).getServiceName()+"");
			viewHolder.time.setText(orderInfos.get(position).getNextTime()+"");
			// The shown number is the 1-based row position, so the first row shows "1".
			viewHolder.number.setText((position+1)+"");
			return convertView;
		}
		
		private class ViewHolder {
			TextView category;
			TextView time;
			TextView name;
			TextView serviceName;
			TextView number;
		}
	}
}
