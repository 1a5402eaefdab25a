/*
 * Builds a home screen fragment with an ad carousel on top and, below it, one of two lists chosen
 * by PersonalInfo's type: type 1 shows orders filtered by a picked day, and type 2 shows
 * recommended patients filtered by two tabs. onCreateView sends the ad request and the list
 * request through RequestService, then shows a loading animation. Each answer comes back through
 * onSuccess or onFailed and is parsed in parseData, which mostly posts a message code to the
 * handler so the view swaps run there. containerLayout holds one of the loading, list, failure or
 * no-data views at a time. The isOrderListLoad and isPatientListShow flags record whether a list
 * view is already attached, so a filter change only has to refresh the adapter. Both inner
 * adapters read the shared orderInfosTemp and tempPatients lists directly, so filtering rewrites
 * those lists in place and then notifies the adapter.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.ConfirmDateListener;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.ImportPatientInfo;
import com.wellelia.yyc_doctor.info.OrderInfo;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DateHandler;
import com.wellelia.yyc_doctor.weight.adbar.AdBarController;
import com.wellelia.yyc_doctor.weight.dialog.BirthDateDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network answers arrive through the OnRespondListener callbacks, and the date dialog hands its
 * pick back through confirm from ConfirmDateListener.
 */
public class FragmentHomepage extends Fragment implements OnRespondListener, ConfirmDateListener{
    /**
     * Slot inside the inflated foot view where the loading, list, failure and no-data layouts
     * replace one another; it is set only in addFootView, so every swap method needs that call to
     * have run first.
     */
    private LinearLayout containerLayout;
    private LinearLayout adBar;
    private LinearLayout loadAdFailed;
    /**
     * These layouts are inflated once in initLayout and then reused; a view that already has a
     * parent can't be added again, so every swap calls removeAllViews on the target before
     * addView.
     */
    private LinearLayout loadingLayout;
    private LinearLayout privateContent;      //快金钥匙部分
    private LinearLayout publicContent;       //推荐部分
    private LinearLayout failedLayout;
    private LinearLayout noDataLayout;
    /**
     * Holds either adBar with the running carousel or the loadAdFailed retry view.
     */
    private LinearLayout adLayout;            //换Layout的广告部分
    private LinearLayout footLayout;

    private LayoutInflater layoutInflater;

    private ImageView shadow;
    private ImageView tooth;
    private Animation shadowAnimation;
    private Animation toothAnimation;

    private ListView listView;
    private ListAdapter listAdapter;
    private PatientListAdapter patientListAdapter;
    /**
     * patients keeps every row of the last recommend-list answer; tempPatients is the subset for
     * the current tab, and it is the very list PatientListAdapter reads.
     */
    private ArrayList<ImportPatientInfo> patients = new ArrayList<ImportPatientInfo>();
    private ArrayList<ImportPatientInfo> tempPatients = new ArrayList<ImportPatientInfo>();
    /**
     * True while publicContent is attached with a live adapter; chooseType attaches the list and
     * builds a new adapter only when this is false.
     */
    private boolean isPatientListShow = false;

    private LinearLayout dateChoose;
    private TextView date;
    private ImageView arrow;

    /**
     * Shared request client; answers for all three paths come back to this fragment as the
     * listener.
     */
    private RequestService requestService = RequestService.getInstance();

    /**
     * Tab codes for chooseType: ALL keeps every patient, EFFECTIVE keeps only rows whose user id
     * is not 0.
     */
    private static final int ALL = 0;
    private static final int EFFECTIVE = 1;

    /**
     * Message codes that parseData posts to the handler; each code picks one view swap in
     * handleMessage.
     */
    private static final int REQUEST_IMAGE_SUCCESS = 0;
    private static final int REQUEST_IMAGE_FAILED = 1;
    private static final int REQUEST_ORDER_SUCCESS = 2;
    private static final int REQUEST_ORDER_FAILED = 3;
    private static final int REQUEST_ORDER_NOTHING = 4;
    private static final int REQUEST_PATIENT_SUCCESS = 5;
    private static final int REQUEST_PATIENT_FAILED = 6;
    private static final int REQUEST_PATIENT_NOTHING = 7;

    private AdBarController adBarController;

    /**
     * Full image URLs for the carousel, rebuilt on each successful ad answer before
     * REQUEST_IMAGE_SUCCESS is posted, so loadImage always sees a filled list.
     */
    private  ArrayList<String> images_ad;

    //快金钥匙
    private ArrayList<OrderInfo> orderInfosTemp = new ArrayList<OrderInfo>();
    /**
     * Orders from the last answer that passed the status and time filter; orderInfosTemp above
     * holds the day-filtered subset that ListAdapter shows.
     */
    private ArrayList<OrderInfo> orderInfos = new ArrayList<OrderInfo>();

    /**
     * Set by showPrivateContent and cleared by noData, startLoading and loadPrivateFailed;
     * chooseOrder reattaches the order list only when it is false.
     */
    private boolean isOrderListLoad = false;    //订单列表是否已显示
    /**
     * Set when an order load fails and cleared by the next order answer with status 1; the date
     * header reads it before opening the picker.
     */
    private boolean orderLoadFailed = false;  //默认为没有加载失败的

    /**
     * Tab headers and their divider lines for the patient view; they exist only after
     * initSelectors runs for type 2.
     */
    private TextView selector1;
    private TextView selector2;
    private View lineTop1;
    private View lineTop2;
    private View lineBottom1;
    private View lineBottom2;


    /**
     * Order matters: initLayout creates layoutInflater, which addFootView needs, and addFootView
     * sets containerLayout, which startLoading fills. Both requests are sent before startLoading,
     * and their answers replace the loading view once the handler runs them.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.homepage, container, false);
        initLayout(view);
        addFootView();

        // The ad request goes out for every user type, apart from the list request.
        queryImage();

        // The request chosen here must match the foot layout that addFootView picked for the same
        // type, since the answer fills that layout's container.
        switch (PersonalInfo.getInstance().getType()){
            case 1:
                queryOrder();
                break;
            case 2:
                queryImportUser();
                break;
        }

        startLoading();

        return view;
    }

    //初始化布局
    private void initLayout(View view) {
        layoutInflater = LayoutInflater.from(getActivity());
        footLayout = (LinearLayout) view.findViewById(R.id.footLayout);
        adBar = (LinearLayout) layoutInflater.inflate(R.layout.ad_bar_controller_layout, null);
        loadAdFailed = (LinearLayout) layoutInflater.inflate(R.layout.load_ad_failed, null);
        adLayout = (LinearLayout) view.findViewById(R.id.adLayout1);
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);

        //主要内容部分布局
        privateContent = (LinearLayout) layoutInflater.inflate(R.layout.homepage_private_content, null);
        publicContent = (LinearLayout) layoutInflater.inflate(R.layout.homepage_public_content, null);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
        noDataLayout = (LinearLayout) layoutInflater.inflate(R.layout.homepage_null, null);
    }

    //在切换tag的时候和初始化listView，填充tempList
    private void chooseType(int code){
        // Rebuilds tempPatients from patients for the given tab. Example: patients with user ids
        // 5, 0 and 7 give three rows for ALL and two rows, ids 5 and 7, for EFFECTIVE.
        tempPatients.clear();
        switch (code){
            case ALL:       //点取全部
                tempPatients.addAll(patients);
                break;
            case EFFECTIVE:      //点取有效用户
                for (int i = 0;i < patients.size();i++){
                    if(patients.get(i).getUserId() != 0){
                        tempPatients.add(patients.get(i));
                    }
                }
                break;
        }
        // If the list is already shown, the existing adapter reads tempPatients and only needs a
        // refresh; after noData or a failure the flag is false, so the next non-empty pick
        // attaches the list and builds a new adapter first.
        if(tempPatients.size() != 0){       //不为0时显示列表
            if(!isPatientListShow){        //每个显示都要更换布局，这里判断应该处于何种显示状态
                showPublicContent();
            }
            patientListAdapter.notifyDataSetChanged();      //每次调用都要更新一下显示
        }else{                   //为0代表需要显示暂无数据
            // A tab with no matching rows shows the no-data view and clears the flag, so switching
            // back to a non-empty tab reattaches the list.
            noData();
        }
    }

    //当请求数据回复为0时的显示界面和当listView为0时交替所显示的界面
    public void noData(){
        // Clears both flags so that, whichever list type is in use, the next non-empty filter
        // reattaches its list view instead of refreshing one that is no longer on screen.
        containerLayout.removeAllViews();
        containerLayout.addView(noDataLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        isOrderListLoad = false;
        isPatientListShow = false;
    }

    //主体内容布局填充函数
    private void addFootView(){
        // Picks the foot layout by user type and wires its header: type 1 gets the date selector
        // and type 2 gets the two tabs; containerLayout is taken from that foot view.
        View footView = null;
        switch (PersonalInfo.getInstance().getType()){
            case 1:
                footView =  layoutInflater.inflate(R.layout.homepage_private_foot, null);
                footLayout.addView(footView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                initTimeSelector();
                break;
            case 2:
                footView = layoutInflater.inflate(R.layout.homepage_public_foot, null);
                footLayout.addView(footView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                initSelectors();
                break;
        }
        containerLayout = (LinearLayout) footView.findViewById(R.id.contentLayout);
    }

    //显示快金逻辑
    public void showPrivateContent(){
        //此处不再进行队列设值了，因为chooseOrder的时候已经更新了
        containerLayout.removeAllViews();
        // A new ListAdapter is made on each call, bound to the orderInfosTemp list itself, so
        // later clear and addAll calls on that list show up after notifyDataSetChanged.
        containerLayout.addView(privateContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        listView = (ListView) privateContent.findViewById(R.id.listView);     //私金成功
        listAdapter = new ListAdapter(orderInfosTemp);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click reads orderInfosTemp, the same list the adapter shows, so position i
                // is the visible row; the order id and uid go out as strings.
                Intent intent = new Intent(getActivity(), OrderDetailActivity.class);
                intent.putExtra("orderId",""+orderInfosTemp.get(i).getId());
                intent.putExtra("uid",""+orderInfosTemp.get(i).getUid());
                startActivity(intent);
            }
        });
        isOrderListLoad = true;
    }

    //私金顶栏逻辑
    private void initTimeSelector(){
        // The date and arrow views kept here are tinted by createDialog while the picker is open
        // and reset when it closes.
        dateChoose = (LinearLayout) footLayout.findViewById(R.id.dateChoose);
        dateChoose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // loadPrivateFailed sets this flag and the next successful order load clears it;
                // until then the date picker gives way to a toast.
                if(!orderLoadFailed){
                    createDialog();
                }else{
                    toastInfo("网络异常");
                }
            }
        });
        date = (TextView) footLayout.findViewById(R.id.date);
        arrow = (ImageView) footLayout.findViewById(R.id.arrow);
    }

    //推荐界面显示函数
    private void showPublicContent(){
        // Attaches the patient list and builds a fresh PatientListAdapter over tempPatients;
        // callers fill or refresh tempPatients after this call.
        containerLayout.removeAllViews();
        containerLayout.addView(publicContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        listView = (ListView) publicContent.findViewById(R.id.listView);          //推荐功能成功
        patientListAdapter = new PatientListAdapter(tempPatients);
        listView.setAdapter(patientListAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with user id 0 have no detail page: their arrow is hidden in the adapter
                // and their clicks do nothing here.
                if(tempPatients.get(position).getUserId()!=0){
                    Intent intent = new Intent(getActivity(),ImportPatientDetail.class);
                    intent.putExtra("userId",tempPatients.get(position).getUserId());   //按照点击的是临时存储的就是让临时存储的值被点击的实现
                    startActivity(intent);
                }
            }
        });
        isPatientListShow = true;
    }

    //初始化顶栏选择器逻辑
    private void initSelectors(){
        // Each tab click turns its own top divider green and the other white, swaps the bottom
        // divider colors, then refilters; the active tab is shown only through these colors.
        lineTop1 = (View) footLayout.findViewById(R.id.dividerTop1);
        lineTop2 = (View) footLayout.findViewById(R.id.dividerTop2);
        lineBottom1 = (View) footLayout.findViewById(R.id.dividerBottom1);
        lineBottom2 = (View) footLayout.findViewById(R.id.dividerBottom2);
        selector1 = (TextView) footLayout.findViewById(R.id.selector1);
        selector2 = (TextView) footLayout.findViewById(R.id.selector2);
        selector1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineTop1.setBackgroundColor(getResources().getColor(R.color.green));
                lineTop2.setBackgroundColor(getResources().getColor(R.color.white));
                lineBottom1.setBackgroundColor(getResources().getColor(R.color.white));
                lineBottom2.setBackgroundColor(getResources().getColor(R.color.gray_line));

                chooseType(ALL);
            }
        });
        selector2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineTop2.setBackgroundColor(getResources().getColor(R.color.green));
                lineTop1.setBackgroundColor(getResources().getColor(R.color.white));
                lineBottom2.setBackgroundColor(getResources().getColor(R.color.white));
                lineBottom1.setBackgroundColor(getResources().getColor(R.color.gray_line));

                chooseType(EFFECTIVE);
            }
        });

    }
    //开始加载逻辑
    private void startLoading(){
        // Shows the loading animation in containerLayout and restarts both animations on each
        // call. Only isOrderListLoad is cleared here, because the order list is no longer
        // attached; isPatientListShow is left as it was.
        containerLayout.removeAllViews();
        containerLayout.addView(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        toothAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.translate_animation);

        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);

        isOrderListLoad = false;
    }
    /**
     * Runs from the handler after a successful ad answer. The carousel controller gets adLayout
     * and the URL list and starts scrolling; onPause, onResume and onDestroy later stop and
     * restart it through the same field.
     */
    private void loadImage(){
        // An empty carousel, or an answer that arrives once the fragment has left its activity,
        // leaves the ad area as it was: no bar and no failure view.
        if(images_ad.size() != 0 && getActivity() != null) {
            adLayout.removeAllViews();
            adLayout.addView(adBar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            adBarController = new AdBarController(getActivity(), adLayout, images_ad);
            adBarController.startScroll();
        }
    }
    /**
     * Shows the retry view in the ad area; a tap sends the ad request again, and the view stays
     * until an answer with at least one image replaces it.
     */
    private void loadAdFailed(){
        adLayout.removeAllViews();
        adLayout.addView(loadAdFailed,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadAdFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadAdAgain();
            }
        });
    }

    //异常错误逻辑
    private void loadPublicFailed(){
        // Shows the shared failure view; its retry button is bound here to reload patients, which
        // replaces any order-reload listener set earlier, since both flows use the same
        // failedLayout instance.
        containerLayout.removeAllViews();
        containerLayout.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        failedLayout.findViewById(R.id.load_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryImportUser();
                startLoading();
            }
        });

        isPatientListShow = false;
    }
    /**
     * Same as loadPublicFailed but for orders, and it also sets orderLoadFailed, so the date
     * picker stays blocked until an order answer with status 1 arrives.
     */
    private void loadPrivateFailed(){
        containerLayout.removeAllViews();
        containerLayout.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        failedLayout.findViewById(R.id.load_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                queryOrder();               //这两个是再次加载的实现操作
                startLoading();
            }
        });

        isOrderListLoad = false;
        orderLoadFailed = true;
    }

    /**
     * Entry point for the ad retry view; it repeats the same request that onCreateView makes.
     */
    public void loadAdAgain(){
        queryImage();
    }

    //请求Image，qOrd或qImport函数
    private void queryImage(){
        // Sent with no parameters; the path string is also the key that parseData and onFailed use
        // to route the answer, so the same literal has to match in all three places.
        requestService.request(null,"/doctor/homePage", this);
    }
    /**
     * did carries the signed-in user id from PersonalInfo, turned into a string.
     */
    private void queryOrder(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("did", ""+PersonalInfo.getInstance().getUserId());    //确定数据字符串
        requestService.request(map,"/user/showOrder", this);
    }
    private void queryImportUser(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("did", ""+PersonalInfo.getInstance().getUserId());    //确定数据字符串
        requestService.request(map,"/doctor/recommendList", this);
    }

    //用于parseData，处理handler中对应的数据
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The handler was built with the thread that created the fragment, so the swaps below
            // run on that thread whatever thread parseData was called on; each message code maps
            // to one swap.
            switch (msg.what){
                case REQUEST_IMAGE_SUCCESS:
                    loadImage();
                    break;
                case REQUEST_IMAGE_FAILED:
                    loadAdFailed();
                    break;

                case REQUEST_ORDER_SUCCESS:
                    // showPrivateContent attaches the list and sets isOrderListLoad first, so
                    // chooseOrder only fills orderInfosTemp and refreshes instead of attaching
                    // again.
                    showPrivateContent();
                    chooseOrder("所有");
                    break;
                case REQUEST_ORDER_NOTHING:
                    noData();
                    break;
                case REQUEST_ORDER_FAILED:
                    loadPrivateFailed();
                    break;

                case REQUEST_PATIENT_SUCCESS:
                    // Same order as for orders: attach the list first, then chooseType(ALL) fills
                    // tempPatients and refreshes the new adapter.
                    showPublicContent();
                    chooseType(ALL);
                    break;
                case REQUEST_PATIENT_FAILED:
                    // Dropping the adapter goes with loadPublicFailed clearing isPatientListShow;
                    // the next non-empty chooseType builds a new one.
                    patientListAdapter = null;
                    loadPublicFailed();
                    break;
                case REQUEST_PATIENT_NOTHING:
                    noData();
                    break;
            }
        }
    };

    //json数据处理
    private void parseData(JSONObject response, String requestUrl){
        // Routes on requestUrl, and a status of 1 means success. The ad branch returns at once;
        // the order branch runs on into the patient check below, which does not match its path.
        try {
            if(requestUrl.equals("/doctor/homePage")){
                int status = Integer.parseInt(response.getString("status"));
                switch (status){
                    case 1:
                        int category_ad = response.optInt("category");
                        JSONArray jsonArray_ad = response.getJSONArray("carousel");
                        images_ad = new ArrayList<String>();

                        for(int i = 0;i < jsonArray_ad.length();i++){
                            // Each carousel entry is appended to a fixed image host prefix to form
                            // a full URL.
                            images_ad.add("http://img-host.example/"+jsonArray_ad.get(i));
                        }
                        handler.sendEmptyMessage(REQUEST_IMAGE_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(REQUEST_IMAGE_FAILED);
                        break;
                }
                return;
            }
            if(requestUrl.equals("/user/showOrder")){
                int status = Integer.parseInt(response.getString("status"));
                switch (status){
                    case 1:
                        // Cleared on any status-1 answer, even an empty one, so the date picker
                        // opens again after a successful reload.
                        orderLoadFailed = false;
                        JSONArray jsonArray = response.getJSONArray("data");
                        if(jsonArray.length()==0){
                            handler.sendEmptyMessage(REQUEST_ORDER_NOTHING);
                            return;
                        }else{
                            // Rebuilt from scratch on each answer. A row is kept only if its
                            // status is 1 to 8 and its reservation time, converted by DateHandler,
                            // is not past. Example: a row with status 9 is dropped, and so is a
                            // row with status 3 whose reservation is past.
                            orderInfos.clear();
                            for(int i = 0;i < jsonArray.length();i++){
                                int orderStatus = jsonArray.getJSONObject(i).optInt("status");
                                String nextTime = DateHandler.UTC2Local(jsonArray.getJSONObject(i).optString("reservationTime"),false);

                                if(orderStatus >=1 && orderStatus < 9 && !DateHandler.isTimePast(nextTime)){            //first step is temp filter to filter all of the status you don't need
                                    OrderInfo orderInfo = new OrderInfo();
                                    orderInfo.setStatus(jsonArray.getJSONObject(i).optInt("status"));
                                    orderInfo.setHosName(jsonArray.getJSONObject(i).optString("hName"));
                                    orderInfo.setServiceName(jsonArray.getJSONObject(i).optString("sName"));
                                    orderInfo.setId(jsonArray.getJSONObject(i).optInt("id"));
                                    orderInfo.setUid(jsonArray.getJSONObject(i).optInt("uid"));
                                    orderInfo.setName(jsonArray.getJSONObject(i).optString("uName"));
                                    orderInfo.setSid(jsonArray.getJSONObject(i).optInt("sid"));
                                    orderInfo.setCreateTime(jsonArray.getJSONObject(i).optString("createTime"));
                                    orderInfo.setUpdateTime(DateHandler.UTC2Local(jsonArray.getJSONObject(i).optString("updateTime"),false));
                                    orderInfo.setNextTime(DateHandler.UTC2Local(jsonArray.getJSONObject(i).optString("reservationTime"),false));

                                    orderInfos.add(orderInfo);
                                }
                            }
                            // An answer whose rows all fail the filter counts as no data, the same
                            // as an empty array.
                            if(orderInfos.size() == 0){
                                handler.sendEmptyMessage(REQUEST_ORDER_NOTHING);
                            }else{
                                handler.sendEmptyMessage(REQUEST_ORDER_SUCCESS);
                            }
                        }
                        break;
                    default:
                        // A non-1 status shows the failure view from here directly, without going
                        // through the handler.
                        loadPrivateFailed();
                        break;
                }
            }
            if(requestUrl.equals("/doctor/recommendList")){
                int status = Integer.parseInt(response.getString("status"));
                switch (status){
                    case 1:
                        JSONArray jsonArray = response.getJSONArray("db");
                        // The rows replace those of an earlier answer, and every row is kept,
                        // including those with uid 0.
                        patients.clear();
                        for(int j = 0;j < jsonArray.length();j++){     //动态添加listView的行
                            ImportPatientInfo patientInfo = new ImportPatientInfo();
                            patientInfo.setAddTime(jsonArray.getJSONObject(j).optString("createTime"));
                            patientInfo.setName(jsonArray.getJSONObject(j).optString("name"));
                            patientInfo.setPhoneNumber(jsonArray.getJSONObject(j).optString("tel"));
                            // A missing uid becomes 0, which marks the row as having no detail
                            // page and leaves it out of the EFFECTIVE tab.
                            patientInfo.setUserId(jsonArray.getJSONObject(j).optInt("uid",0));

                            patients.add(patientInfo);
                        }
                        if(patients.size() !=0 ){                //不为0只传递出信号量
                            handler.sendEmptyMessage(REQUEST_PATIENT_SUCCESS);
                        }else{                        //为0显示暂无数据
                            handler.sendEmptyMessage(REQUEST_PATIENT_NOTHING);
                        }
                        break;
                    // Status 1004 is treated as an empty list, not as a failure.
                    case 1004:
                        handler.sendEmptyMessage(REQUEST_PATIENT_NOTHING);    //无数据
                        break;
                    default:
                        loadPublicFailed();
                        break;
                }
            }
        } catch (JSONException e) {
            // A malformed answer shows the failure view for the order and patient paths; for the
            // ad path only the trace is printed, and the ad area keeps its current view.
            e.printStackTrace();


            if(requestUrl.equals("/user/showOrder")){
                loadPrivateFailed();
            }
            if(requestUrl.equals("/doctor/recommendList")){
                loadPublicFailed();
            }
        }
    }
    /**
     * Opens the date picker at the bottom of the screen with this fragment as listener, so the
     * pick comes back through confirm. The arrow and label switch to the open look after show, and
     * the dismiss listener switches them back, whether the dialog is confirmed or cancelled.
     */
    public void createDialog(){
        BirthDateDialog dateDialog = new BirthDateDialog(getActivity(), this);
        Window window = dateDialog.getWindow();
        window.setGravity( Gravity.BOTTOM );
        window.setWindowAnimations(R.style.dialogstyle);
        dateDialog.setCancelable(true);
        dateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {     //当dialog消失的时候
                arrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_down));   //设置字体反应逻辑
                date.setTextColor(getResources().getColor(R.color.black_level2));
            }
        });
        dateDialog.show();
        arrow.setImageDrawable(getResources().getDrawable(R.drawable.arrow_up));
        date.setTextColor(getResources().getColor(R.color.green));
    }


    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        // Forwards every answer to parseData; most view changes then happen when the handler
        // processes the posted message.
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Network failures are routed by the same path strings, and here the failure views are
        // shown directly.
        if(requestUrl.equals("/doctor/homePage")){
            loadAdFailed();
        }
        if(requestUrl.equals("/user/showOrder")){
            loadPrivateFailed();
        }
        if(requestUrl.equals("/doctor/recommendList")){
            loadPublicFailed();
        }
    }

    @Override
    public void confirm(String date) {
        // The picked string is shown as it is and used as the day filter, so it has to use the
        // same ten-character form that chooseOrder compares against.
        this.date.setText(date);
        chooseOrder(date);
    }

    private void chooseOrder(String date){
        // The value 所有 is the all-orders key that the handler sends after a load; any other value
        // is matched against the first ten characters of each order's nextTime, which must be at
        // least that long or substring throws.
        orderInfosTemp.clear();
        if(date.equals("所有")){
            orderInfosTemp.addAll(orderInfos);
        }else{
            for(int i = 0;i < orderInfos.size();i++){
                if(orderInfos.get(i).getNextTime().substring(0,10).equals(date)){
                    orderInfosTemp.add(orderInfos.get(i));
                }
            }
        }
        //更换逻辑
        if(orderInfosTemp.size()==0){
            // An empty result shows the no-data view and clears isOrderListLoad, so a later pick
            // with matching orders reattaches the list.
            noData();
        }else {
            // ListAdapter is built inside showPrivateContent, so it exists once the list has been
            // attached.
            if(!isOrderListLoad ){
                showPrivateContent();        //初始化配置
            }
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Stops the carousel, if one was ever started, when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(adBarController!=null){
            adBarController.stopScroll();
        }
    }

    /**
     * Scrolling pauses while the fragment is not in the foreground; before the first successful ad
     * load the controller is null and nothing happens.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(adBarController!=null){
            adBarController.stopScroll();
        }
    }

    /**
     * Restarts scrolling when the fragment returns to the foreground, using the controller from
     * the last loadImage.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(adBarController!=null){
            adBarController.startScroll();
        }
    }

    //快金钥匙的listView部分
    class ListAdapter extends BaseAdapter{

        /**
         * Holds the list that was passed in, which the fragment passes as orderInfosTemp, so the
         * fragment's later edits appear after notifyDataSetChanged.
         */
        private ArrayList<OrderInfo> orderInfos;

        public ListAdapter(ArrayList<OrderInfo> orderInfos){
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
            return position;
        }

        /**
         * Reuses recycled rows through the ViewHolder stored as each row's tag, so the
         * findViewById lookups run only when a row is first inflated.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if(convertView == null){
                viewHolder = new ViewHolder();

                convertView = layoutInflater.inflate(R.layout.homepage_private_list_layout,null);
                viewHolder.category = (TextView) convertView.findViewById(R.id.category);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.serviceName = (TextView) convertView.findViewById(R.id.serviceName);
                viewHolder.number = (TextView) convertView.findViewById(R.id.number);
                convertView.setTag(viewHolder);
            }else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Maps status ranges to labels: 0 gives 待派单, 1 and 2 give 待就诊, 3 and 4 give 已付款, 5 and
            // 6 give 病历上传, 7 and 8 give 待复诊, and any other value gives 已完成. Example: status 4
            // falls in the 3 and 4 range. parseData keeps only statuses 1 to 8, so loaded orders
            // take one of the middle four labels.
            int status = orderInfos.get(position).getStatus();
            if(status >=0 && status < 1){
                viewHolder.category.setText("待派单");
            }else if(status >=1 && status < 3){
                viewHolder.category.setText("待就诊");
            }else if(status >= 3 && status < 5){
                viewHolder.category.setText("已付款");
            }else if(status >=5 && status < 7){
                viewHolder.category.setText("病历上传");
            }else if(status >= 7 && status < 9){
                viewHolder.category.setText("待复诊");
            }else {
                viewHolder.category.setText("已完成");
            }
            viewHolder.name.setText(""+orderInfos.get(position).getName());
            viewHolder.serviceName.setText(""+orderInfos.get(position).getServiceName());
            viewHolder.time.setText(""+orderInfos.get(position).getNextTime());
            // The number is the row's position in the current filtered list plus one, so numbering
            // starts again from 1 after each filter.
            viewHolder.number.setText(""+(position+1));
            return convertView;
        }

        private class ViewHolder{
            TextView category;
            TextView time;
            TextView name;
            TextView serviceName;
            TextView number;
        }

        /**
         * Replaces the list reference the adapter reads; after this call, edits to orderInfosTemp
         * no longer reach this adapter.
         */
        public void setOrderInfos(ArrayList<OrderInfo> orderInfos) {
            this.orderInfos = orderInfos;
        }
    }
    //推荐listView部分
    class PatientListAdapter extends BaseAdapter{

        /**
         * The list that was passed in, which the fragment passes as tempPatients; each tab change
         * edits it in place.
         */
        private ArrayList<ImportPatientInfo> patients;

        class ViewHolder{
            TextView name;
            TextView phoneNumber;
            TextView time;
            ImageView arrow;
        }

        public PatientListAdapter(ArrayList<ImportPatientInfo> patients){
            this.patients = patients;
        }

        @Override
        public int getCount() {
            return patients.size();
        }

        @Override
        public Object getItem(int position) {
            return patients.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same recycling scheme as ListAdapter: the ViewHolder rides on the row's tag.
            ViewHolder viewHolder;
            if(convertView == null){
                viewHolder = new ViewHolder();

                convertView = layoutInflater.inflate(R.layout.import_patient_list_layout, null);
                viewHolder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
                viewHolder.name = (TextView) convertView.findViewById(R.id.name);
                viewHolder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(viewHolder);
            }else{
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(patients.get(position).getName());
            viewHolder.phoneNumber.setText(patients.get(position).getPhoneNumber());
            viewHolder.time.setText(patients.get(position).getAddTime());
            // The arrow is set in both branches because a recycled row keeps the visibility left
            // by whatever position it showed before.
            if(patients.get(position).getUserId()==0){        //用userId判断是否是有效数分辨
                viewHolder.arrow.setVisibility(View.GONE);
            }else{
                viewHolder.arrow.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }
    /**
     * Uses getActivity() as the context, so the fragment has to be attached when this is called.
     */
    private void toastInfo(String info){
        Toast.makeText(getActivity(),info,Toast.LENGTH_SHORT).show();
    }
}
