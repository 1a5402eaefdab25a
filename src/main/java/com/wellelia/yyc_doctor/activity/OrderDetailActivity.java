/*
 * Shows the detail of one order whose id comes from the launching intent. A single container swaps
 * between four inflated views: loading, failed, no-record and content. The order is requested from
 * "/user/showOrderDetail" with this activity as the listener. parseData reads the reply's status
 * code, keeps the order JSON in tempData and posts a handler message that picks the view to show.
 * For message 0, showContent must run before putData, because putData writes to the TextViews that
 * showContent looks up; a flag in TaskManager is held true from onStart until onDestroy.
 */
package com.wellelia.yyc_doctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DateHandler;
import com.wellelia.yyc_doctor.util.TaskManager;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情
 * @ClassName: OrderDetailActivity
 */
public class OrderDetailActivity extends BaseActivity implements OnRespondListener {
    /**
     * Shared instance; each query passes this activity as the OnRespondListener, so replies come
     * back through onSuccess or onFailed.
     */
    private RequestService requestService = RequestService.getInstance();//请求网络服务类实例
    /**
     * getBundle overwrites the empty default, and the result is null when the intent has no
     * "orderId" extra, so onCreate checks for both null and "".
     */
    private String orderId = "";//订单Id
    private LinearLayout containerLayout;//显示加载，失败页面的容器
    private LayoutInflater layoutInflater;//加载布局类实例
    private LinearLayout loadingLayout;//加载中页面
    private ScrollView contentLayout;//订单详情内容页面
    private LinearLayout failedLayout;//加载失败页面
    private LinearLayout noRecord;//没有记录页面
    private ImageView tooth;//加载中牙齿图标
    private ImageView shadow;//加载中阴影图标
    private Animation toothAnimation;//牙齿动画
    private Animation shadowAnimation;//阴影动画
    /**
     * Set in parseData just before message 0 is sent; putData reads it only after that message
     * arrives.
     */
    private JSONObject tempData;//缓存订单数据
    private TextView hosName;//医院名称
    private TextView serviceName;//服务名称
    private TextView price;//诊金
    private TextView orderNum;//订单号
    private TextView time;//订单时间
    private TextView totalPrice;//总价
    private TextView coupon;//优惠价格
    private TextView realPrice;//实际款项
    private TextView status;//订单状态
    private TextView visTime;//就诊时间
    private TextView reVisTime;//复诊时间
    private TextView reVisDes;//复诊项目
    private TextView reVisCount;//复诊次数
    private TextView userName;//就诊人姓名
    private TextView updateTime;//更新时间
    private RelativeLayout totalPriceLayout;//总价布局
    private RelativeLayout couponLayout;//优惠价格布局
    private RelativeLayout realPriceLayout;//实付款布局
    private LinearLayout visLayout;//就诊时间布局
    private LinearLayout reVisLayout;//复诊时间布局
    /**
     * Formatted local creation time; it is written only by putData.
     */
    private String date;//订单日期

    //Handler刷新UI
    private Handler handler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                // Order matters: on the first load the content fields are still null until
                // showContent looks them up.
                case 0:
                    showContent();
                    putData();
                    break;
                case 1:
                    loadFailed();
                    break;
                case 2:
                    noRecords();
                    break;
            }
        }
    };

    /**
     * initLayout must run before loadFailed or startLoading, since both use containerLayout.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);
        setTitleView();
        getBundle();
        initLayout();
        // With no usable id, no request is sent and the failure view is shown at once.
        if (orderId == null || orderId.equals("")) {
            loadFailed();
            toastInfo("查询错误");
        } else {
            startLoading();
            queryOrderDetail();
        }
    }

    /**
     * 设置标题
     */
    private void setTitleView() {
        ((TextView) findViewById(R.id.titleText)).setText("订单详情");
    }

    /**
     * 获取传递的订单Id
     */
    private void getBundle() {
        orderId = getIntent().getStringExtra("orderId");
    }

    /**
     * 初始化界面
     */
    private void initLayout() {
        layoutInflater = LayoutInflater.from(this);
        // Each view is inflated once with no parent, so the root's XML layout params are ignored;
        // that is why every addView call passes MATCH_PARENT sizes explicitly.
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
        contentLayout = (ScrollView) layoutInflater.inflate(R.layout.order_detail_content, null);
        containerLayout = (LinearLayout) findViewById(R.id.contentLayout);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
        noRecord = (LinearLayout) layoutInflater.inflate(R.layout.order_detail_null, null);
    }

    /**
     * 加载中
     */
    private void startLoading() {
        // Animations are reloaded and restarted on every call, so a retry from loadingAgain
        // animates again.
        containerLayout.removeAllViews();
        containerLayout.addView(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        containerLayout.removeAllViews();
        containerLayout.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败重新加载
     *
     * @param view
     */
    public void loadingAgain(View view) {
        startLoading();
        queryOrderDetail();
    }

    /**
     * 没有结果页面
     */
    public void noRecords() {
        // Same swap pattern as the other states: the container always holds exactly one child.
        containerLayout.removeAllViews();
        containerLayout.addView(noRecord, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 订单信息
     */
    public void showContent() {
        containerLayout.removeAllViews();
        containerLayout.addView(contentLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Activity.findViewById finds these ids only because contentLayout was just attached
        // inside the activity's view tree.
        hosName = (TextView) findViewById(R.id.hosName);
        serviceName = (TextView) findViewById(R.id.serviceName);
        price = (TextView) findViewById(R.id.price);
        orderNum = (TextView) findViewById(R.id.orderNum);
        time = (TextView) findViewById(R.id.time);
        totalPrice = (TextView) findViewById(R.id.totalPrice);
        coupon = (TextView) findViewById(R.id.coupon);
        realPrice = (TextView) findViewById(R.id.realPrice);
        status = (TextView) findViewById(R.id.status);
        visTime = (TextView) findViewById(R.id.visTime);
        reVisTime = (TextView) findViewById(R.id.reVisTime);
        reVisDes = (TextView) findViewById(R.id.reVisDes);
        reVisCount = (TextView) findViewById(R.id.reVisCount);
        userName = (TextView) findViewById(R.id.userName);
        updateTime = (TextView) findViewById(R.id.updateTime);
        totalPriceLayout = (RelativeLayout) findViewById(R.id.totalPriceLayout);
        couponLayout = (RelativeLayout) findViewById(R.id.couponLayout);
        realPriceLayout = (RelativeLayout) findViewById(R.id.realPriceLayout);
        visLayout = (LinearLayout) findViewById(R.id.visLayout);
        reVisLayout = (LinearLayout) findViewById(R.id.reVisLayout);
    }

    /**
     * 赋值
     */
    private void putData() {
        // optString and optInt fall back to "" and 0 for missing keys, so an absent field shows as
        // blank or 0 instead of throwing.
        hosName.setText(tempData.optString("hName"));
        serviceName.setText(tempData.optString("sName"));
        price.setText(tempData.optInt("price") + "");
        int category = tempData.optInt("status");
        orderNum.setText(tempData.optString("id"));
        userName.setText(tempData.optString("uName"));
        updateTime.setText(DateHandler.UTC2Local(tempData.optString("updateTime"), false));
        date = DateHandler.UTC2Local(tempData.optString("createTime"), false);
        time.setText(date);
        // Status 0 to 2 hide the three price rows; any other value, negatives included, fills
        // them. Example: status 4, price 200, couponPrice 50 gives total 200, coupon 50, paid 150.
        if (category >= 0 && category < 3) {
            totalPriceLayout.setVisibility(View.GONE);
            couponLayout.setVisibility(View.GONE);
            realPriceLayout.setVisibility(View.GONE);
        } else {
            coupon.setText(tempData.optInt("couponPrice") + "");
            // The amount paid is computed on the client as price minus couponPrice, not read from
            // the reply.
            realPrice.setText(((tempData.optInt("price")) - (tempData.optInt("couponPrice"))) + "");
            totalPrice.setText(tempData.optInt("price") + "");
        }
        // Status ranges map to labels and colours; anything below 0 or at 15 and above falls
        // through to the cancelled label.
        if (category >= 0 && category < 1) {
            status.setText("待派单");
            status.setTextColor(getResources().getColor(R.color.waiting_dri));
        } else if (category >= 1 && category < 3) {
            status.setText("待就诊");
            status.setTextColor(getResources().getColor(R.color.waiting_vis));
        } else if (category >= 3 && category < 5) {
            status.setText("已付款");
            status.setTextColor(getResources().getColor(R.color.already_pay));
        } else if (category >= 5 && category < 7) {
            status.setText("病历上传");
            status.setTextColor(getResources().getColor(R.color.waiting_upload));
        } else if (category >= 7 && category < 9) {
            status.setText("待复诊");
            status.setTextColor(getResources().getColor(R.color.waiting_reVis));
        } else if (category >= 9 && category < 15) {
            status.setText("已完成");
            status.setTextColor(getResources().getColor(R.color.complete));
        } else {
            status.setText("订单取消");
            status.setTextColor(getResources().getColor(R.color.cancel));
        }
        // Only status 1 makes the visit row visible; for other values its visibility is not
        // changed here.
        if (category == 1) {
            visLayout.setVisibility(View.VISIBLE);
            visTime.setText(DateHandler.UTC2Local(tempData.optString("reservationTime"), false));
        }
        // Only status 7 shows the follow-up row. The last entry of "recheck" is taken as the
        // latest, and the array length is the follow-up count; with 3 entries index 2 is read and
        // the count text is 第3次复诊. An empty or missing array throws JSONException, which is
        // caught, so the row stays visible with blank text.
        if (category == 7) {
            reVisLayout.setVisibility(View.VISIBLE);
            try {
                JSONArray jsonArray = tempData.getJSONArray("recheck");
                JSONObject jsonObject = jsonArray.getJSONObject(jsonArray.length() - 1);
                reVisTime.setText(jsonObject.optString("reexamDate"));
                reVisDes.setText(jsonObject.optString("item"));
                reVisCount.setText("第" + jsonArray.length() + "次复诊");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询订单详情
     */
    private void queryOrderDetail() {
        // The order id is the only request parameter.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("orderId", orderId);
        requestService.request(params, "/user/showOrderDetail", this);
    }

    /**
     * 解析服务器端数据
     *
     * @param response
     * @param requestUrl
     */
    private void parseData(JSONObject response, String requestUrl) {
        int statusCode;
        // Replies for any other URL are ignored.
        if (requestUrl.equals("/user/showOrderDetail")) {
            try {
                // A missing "status" key makes getString throw JSONException, which leads to the
                // failure view.
                statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    // Code 1 carries the order in "data"; if that key is missing, the exception
                    // path shows the failure view and no message is sent.
                    case 1:
                        tempData = response.getJSONObject("data");
                        handler.sendEmptyMessage(0);
                        break;
                    // Code 1004 means no record and shows the no-record view; every other code
                    // shows the failure view.
                    case 1004:
                        handler.sendEmptyMessage(2);
                        break;
                    default:
                        loadFailed();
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
        // Any request failure shows the failure view, from which loadingAgain can resend the
        // query.
        loadFailed();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // The flag goes true on every start and is cleared only in onDestroy, so it stays true
        // while the activity is stopped but not yet destroyed.
        TaskManager.getInstance().setIsOrderDetailActivityRunning(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaskManager.getInstance().setIsOrderDetailActivityRunning(false);
    }
}
