/*
 * Shows a doctor's patient orders, fetched from the "/user/showOrder" request, under a row of five
 * status tabs. onCreate builds the layouts and tabs, shows a loading animation and sends the
 * request with this activity as the listener. A successful parse fills orderInfos and posts a
 * message to the handler, which swaps in the list and filters it. Each tab click copies the orders
 * whose status falls in that tab's half-open range into tempOrderInfos. The list adapter holds
 * that same list object, so refiltering in place and notifying the adapter refreshes the rows.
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
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DateHandler;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PatientOrderActivity extends BaseActivity implements OnRespondListener, View.OnClickListener{

    private RequestService requestService = RequestService.getInstance();
    /**
     * Message codes posted to handler by parseData; handleMessage maps each one to a screen state.
     */
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = 1;
    private static final int REQUEST_NOTHING = 2;
    /**
     * Every parsed order; parseData keeps only statuses from 1 to 8, so this never holds others.
     */
    private ArrayList<OrderInfo> orderInfos = new ArrayList<>();
    /**
     * Filtered subset shown on screen. The adapter keeps a reference to this exact list, so it
     * must be cleared and refilled, never reassigned.
     */
    private ArrayList<OrderInfo> tempOrderInfos = new ArrayList<>();
    private PatientOrderListAdapter patientOrderListAdapter;
    /**
     * Half-open status range [startCategory, endCategory) of the selected tab; onClick overwrites
     * both before any filtering uses them, so the initial 0 and 10 are never applied.
     */
    private int startCategory = 0;
    private int endCategory = 10;
    /**
     * True only while contentLayout is in the container with an adapter attached; chooseOrder
     * reads it to decide whether showContent must run first.
     */
    private boolean isListViewLoad = false;
    /**
     * Parallel lists indexed by tab position, filled in initView and read by changeSelector.
     */
    private ArrayList<TextView> textViews = new ArrayList<>();
    private ArrayList<View> lineViews = new ArrayList<>();
    private LinearLayout textSelector;

    // 布局
    private LinearLayout containerLayout, loadingLayout, contentLayout, failedLayout;
    private TextView noOrderLayout;

    // 加载动画
    private LayoutInflater layoutInflater;
    private ImageView tooth;
    private ImageView shadow;
    private Animation toothAnimation;
    private Animation shadowAnimation;

    private ListView listView;
    /**
     * Tab labels; each label's index becomes its TextView id, which onClick switches on.
     */
    private String[] categorys = {"全部", "待就诊", "已付款", "病例上传", "待复诊"};

    /**
     * Created during field initialisation, so it is bound to the looper of the thread that
     * constructs the activity.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case REQUEST_SUCCESS :
                    showContent();
                    // Filters to statuses 1 to 8, the same range the first tab uses, so every
                    // parsed order is listed; if none survived parsing, chooseOrder falls through
                    // to noOrder.
                    chooseOrder(1, 9);
                    break;
                case REQUEST_FAILED :
                    loadFailed();
                    break;
                case REQUEST_NOTHING :
                    noOrder();
                    break;
            };
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_order);
        setTitleView();
        // initLayout must run before initView, which inflates tabs with layoutInflater, and before
        // startLoading, which writes into containerLayout.
        initLayout();
        initView();
        startLoading();
        queryPatientOrder();
    }

    private void setTitleView() {
        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText("病人订单");
    }

    public void initView() {
        textSelector = (LinearLayout) findViewById(R.id.textSelector);
        for (int i = 0; i < categorys.length; i++) {
            LinearLayout selectorItem =  (LinearLayout)layoutInflater.inflate(R.layout.patient_order_text_selector_item, null);
            TextView selectorText = (TextView) selectorItem.findViewById(R.id.selectorText);
            selectorText.setOnClickListener(this);
            // The id is the tab index 0 to 4, which onClick maps to a status range.
            selectorText.setId(i);
            View selectorLine = selectorItem.findViewById(R.id.selectorLine);
            selectorText.setText(categorys[i]);
            // Each tab is a quarter of the screen width with wrap-content height. With five
            // tabs the row is 125% of the screen width.
            textSelector.addView(selectorItem, (int)(getResources().getDisplayMetrics().widthPixels * 0.25), ViewGroup.LayoutParams.WRAP_CONTENT);

            // Separators go only between tabs: five tabs give four separators.
            if (i != categorys.length - 1) {
                addLine();
            }

            textViews.add(selectorText);
            lineViews.add(selectorLine);
        }
        // Highlights the first tab before any data arrives.
        changeSelector(0);
    }

    private void addLine() {
        View view = new View(getApplicationContext());
        // A fixed 2 by 30 pixel divider added straight after the preceding tab.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(2, 30);
        view.setLayoutParams(layoutParams);
        textSelector.addView(view);
    }


    // 启动加载提示
    private void startLoading() {
        // containerLayout shows exactly one of the loading, content, failed or empty views at a
        // time. Every state switch first removes whatever is there.
        containerLayout.removeAllViews();
        containerLayout.addView(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The views and animations are looked up and reloaded on every call, so a retry restarts
        // both animations from the beginning.
        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
        // Clearing the flag makes the next chooseOrder rebuild the content view, since the list
        // was removed from the container.
        isListViewLoad = false;
    }

    // 联网失败
    private void loadFailed(){
        containerLayout.removeAllViews();
        containerLayout.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        isListViewLoad = false;
    }

    // 重新加载
    public void loadingAgain(View view) {
        startLoading();
        queryPatientOrder();
    }

    // 显示ListView
    public void showContent() {
        containerLayout.removeAllViews();
        containerLayout.addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The list view is found only after contentLayout is attached, because it lives inside
        // that inflated layout.
        listView = (ListView) findViewById(R.id.my_order_list_view);
        // A new adapter is created each time the content is shown, wrapping the shared
        // tempOrderInfos list.
        patientOrderListAdapter = new PatientOrderListAdapter(tempOrderInfos);
        listView.setAdapter(patientOrderListAdapter);
        patientOrderListAdapter.setOrderInfos(tempOrderInfos);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(PatientOrderActivity.this, OrderDetailActivity.class);
                // Position i indexes tempOrderInfos directly because the adapter shows that same
                // list in the same order; the id is passed as a string.
                intent.putExtra("orderId", tempOrderInfos.get(i).getId() + "");
                startActivity(intent);
            }
        });

        isListViewLoad = true;
    }

    // 暂无订单
    public void noOrder() {
        containerLayout.removeAllViews();
        containerLayout.addView(noOrderLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        isListViewLoad = false;
    }

    private void initLayout() {
        layoutInflater = LayoutInflater.from(this);
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
        contentLayout = (LinearLayout) layoutInflater.inflate(R.layout.patient_order_content, null);
        containerLayout = (LinearLayout) findViewById(R.id.contentLayout);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
        noOrderLayout = (TextView) layoutInflater.inflate(R.layout.loading_null, null);
    }

    /**
     * Colours the tab at pos green with a green underline and resets all others to the default
     * text and gray line colours; a pos outside 0 to 4 leaves every tab unselected.
     */
    public void changeSelector(int pos) {
        for (int i = 0; i < textViews.size(); i++) {
            if (pos == i) {
                textViews.get(i).setTextColor(getResources().getColor(R.color.green));
                lineViews.get(i).setBackgroundColor(getResources().getColor(R.color.green));
            } else {
                textViews.get(i).setTextColor(getResources().getColor(R.color.black_level1));
                lineViews.get(i).setBackgroundColor(getResources().getColor(R.color.gray_line));
            }

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Tab ranges: all [1,9), then [1,3), [3,5), [5,7), [7,9); for example a status 4 order
            // appears under "全部" and the third tab only.
            case 0 :
                changeSelector(0);
                startCategory = 1;
                endCategory = 9;
                break;
            case 1 :
                changeSelector(1);
                startCategory = 1;
                endCategory = 3;
                break;
            case 2 :
                changeSelector(2);
                startCategory = 3;
                endCategory = 5;
                break;
            case 3 :
                changeSelector(3);
                startCategory = 5;
                endCategory = 7;
                break;
            case 4 :
                changeSelector(4);
                startCategory = 7;
                endCategory = 9;
                break;
            // An unknown id keeps the previous range, so the call below simply reapplies the
            // current filter.
            default:
                break;
        }
        chooseOrder(startCategory, endCategory);
    }

    // 根据点击筛选出相应的订单
    private void chooseOrder(int startStatus, int endStatus) {
        // Cleared in place rather than replaced so the adapter, which holds this list, sees the
        // new contents.
        tempOrderInfos.clear();
        for (int i = 0; i < orderInfos.size(); i++) {
            int status = orderInfos.get(i).getStatus();
            if (status >= startStatus && status < endStatus) {
                tempOrderInfos.add(orderInfos.get(i));
            }
        }
        // When the content view was swapped out (after an empty tab, a failure or a reload),
        // showContent must reattach the list and create the adapter before it is notified.
        if (tempOrderInfos.size() != 0) {
            if (!isListViewLoad) {
                showContent();
            }
            patientOrderListAdapter.notifyDataSetChanged();
        } else {
            noOrder();
        }
    }

    private void parseData(JSONObject response, String requestUrl) {
        if (requestUrl.equals("/user/showOrder")) {
            JSONArray jsonArray;
            try {
                // The status field is read as a string and parsed to an int; only 1 is treated as
                // success.
                final int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        jsonArray = response.getJSONArray("data");
                        // An empty data array shows the empty view and leaves the previous
                        // orderInfos untouched.
                        if (jsonArray.length() == 0) {
                            handler.sendEmptyMessage(REQUEST_NOTHING);
                        } else {
                            orderInfos.clear();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                int status = jsonArray.getJSONObject(i).optInt("status");
                                // Orders outside statuses 1 to 8 are dropped here, so a response
                                // of only such orders posts success and then ends in the empty
                                // view.
                                if (status >= 1 && status < 9) {
                                    OrderInfo orderInfo = new OrderInfo();
                                    orderInfo.setStatus(status);
                                    orderInfo.setHosName(jsonArray.getJSONObject(i).optString("hName"));
                                    orderInfo.setServiceName(jsonArray.getJSONObject(i).optString("sName"));
                                    orderInfo.setId(jsonArray.getJSONObject(i).optInt("id"));
                                    orderInfo.setUid(jsonArray.getJSONObject(i).optInt("uid"));
                                    orderInfo.setHid(jsonArray.getJSONObject(i).optInt("hid"));
                                    orderInfo.setName(jsonArray.getJSONObject(i).optString("uName"));
                                    orderInfo.setCreateTime(jsonArray.getJSONObject(i).optString("createTime"));
                                    // Update and reservation times are converted from UTC to local
                                    // text by DateHandler before storing; the creation time is
                                    // stored as received.
                                    orderInfo.setUpdateTime(DateHandler.UTC2Local(jsonArray.getJSONObject(i).optString("updateTime"), false));
                                    orderInfo.setNextTime(DateHandler.UTC2Local(jsonArray.getJSONObject(i).optString("reservationTime"), false));
                                    orderInfo.setSid(jsonArray.getJSONObject(i).optInt("sid"));

                                    // Image path is built from the order's category, a fixed
                                    // 720x346 size segment and its filename.
                                    String imageUrl = "http://203.0.113.10/uploads/" + jsonArray.getJSONObject(i).optString("category") + "/720x346/" + jsonArray.getJSONObject(i).optString("filename");
                                    orderInfo.setHosImage(imageUrl);
                                    orderInfos.add(orderInfo);
                                }
                            }
                            handler.sendEmptyMessage(REQUEST_SUCCESS);
                        }
                        break;
                    default:
                        // Any non-1 status, and any JSON parsing error below, shows the failure
                        // view directly instead of posting to handler.
                        loadFailed();
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                loadFailed();
            }
        } else {
            // Responses for any other request path only show an error toast and leave the screen
            // state unchanged.
            toastInfo("请求错误");
        }
    }

    private void queryPatientOrder() {
        HashMap<String, String> map = new HashMap<String, String>();
        // The doctor's user id is sent as a string under "did"; the reply arrives in onSuccess or
        // onFailed with the same path.
        map.put("did", "" + PersonalInfo.getInstance().getUserId());
        requestService.request(map, "/user/showOrder", this);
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
     * Backs the ListView with whatever list it was given; in this activity that is always
     * tempOrderInfos, so rows change whenever chooseOrder refills it.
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
            // Ids are row positions, so they shift whenever the filter changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Rows are inflated once and recycled; the ViewHolder stored as the tag avoids
            // repeated findViewById calls on reused views.
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.homepage_private_list_layout, null);
                viewHolder.category = (TextView) convertView.findViewById(R.id.category);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.serviceName = (TextView) convertView.findViewById(R.id.serviceName);
                viewHolder.number = (TextView) convertView.findViewById(R.id.number);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // 设置订单状态
            int status = orderInfos.get(position).getStatus();
            // Maps the status to a label and colour by half-open ranges; for example status 4
            // falls in [3,5) and shows "已付款" in the already_pay colour. Anything below 0 or from
            // 15 upward gets the cancelled label.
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
            } else if(status >=7 && status <9){
                viewHolder.category.setText("待复诊");
                viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_reVis));
            } else if (status >= 9 && status < 15) {
                viewHolder.category.setText("已完成");
                viewHolder.category.setTextColor(getResources().getColor(R.color.complete));
            } else {
                viewHolder.category.setText("订单取消");
                viewHolder.category.setTextColor(getResources().getColor(R.color.cancel));
            }

            viewHolder.name.setText("" + orderInfos.get(position).getName());
            viewHolder.serviceName.setText("" + orderInfos.get(position).getServiceName());
            viewHolder.time.setText("" + orderInfos.get(position).getNextTime());
            // Row numbers are 1-based positions within the current filter, not order ids.
            viewHolder.number.setText((position + 1) + "");
            return convertView;
        }

        /**
         * Replaces the held list reference; the caller must notify the adapter afterwards for the
         * list to redraw.
         */
        public void setOrderInfos(ArrayList<OrderInfo> orderInfos) {
            this.orderInfos = orderInfos;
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
