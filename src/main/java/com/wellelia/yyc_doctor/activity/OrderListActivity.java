/*
 * Shows a doctor's patient orders, fetched once from the server and filtered locally by a row of
 * seven status tabs. onCreate builds the reusable state views, builds the tabs, shows the loading
 * view and sends the request. onSuccess passes the response to parseData, which fills orderInfos
 * and posts a message to handler; handler then swaps the container to the list or the empty view.
 * A failure path shows the failed view instead. Each tab maps to a half-open range of status
 * codes, and isListViewLoad records whether the list view is the one currently shown.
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
import com.wellelia.yyc_doctor.util.LogInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderListActivity extends BaseActivity implements OnRespondListener,View.OnClickListener
{
    private RequestService requestService = RequestService.getInstance();
    private ListView listView;
    /**
     * Full set of parsed orders; tabs never replace it, they only hand the adapter filtered copies
     * built by chooseOrder.
     */
    private ArrayList<OrderInfo> orderInfos = new ArrayList<OrderInfo>();

    private MyOrderListAdapter myOrderListAdapter;

    private LinearLayout textSelector;

    /**
     * Status range of the selected tab, start inclusive and end exclusive; the default 0..10
     * matches the first tab, which is highlighted in initView.
     */
    private int startCategory = 0;
    private int endCategory = 10;

    /**
     * True only while contentLayout is in the container; every other state switcher resets it, so
     * onClick knows it must call showContent before it can update the adapter.
     */
    private boolean isListViewLoad = false;

    // 请求成功、请求错误、无数据
    private static final int REQUEST_SUCCESS = 0;
    private static final int REQUEST_FAILED = 1;
    private static final int REQUEST_NOTHING = 2;

    private LayoutInflater layoutInflater;
    private LinearLayout containerLayout;
    private LinearLayout contentLayout;
    private LinearLayout loadingLayout;
    private LinearLayout failedLayout;
    private TextView noOrderLayout;

    private ImageView tooth;
    private ImageView shadow;
    private Animation toothAnimation;
    private Animation shadowAnimation;

    private ArrayList<TextView> textViews = new ArrayList<>();
    private ArrayList<View> lineViews = new ArrayList<>();

    /**
     * Tab labels; each array index also becomes the tab's view id, which onClick switches on.
     */
    private String[] categorys = new String[]{"全部","待派单","待就诊","已付款","病例上传","待复诊","已完成"};

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.patient_order);
        setTitleView();
        // initLayout must run first: initView needs layoutInflater, and startLoading needs
        // containerLayout and loadingLayout.
        initLayout();
        initView();
        startLoading();
        queryPatientOrder();
    }

    private void setTitleView()
    {
        ((TextView)findViewById(R.id.titleText)).setText("病人订单");
    }

    public void initView()
    {
        textSelector = (LinearLayout) findViewById(R.id.textSelector);
        for (int  i=0;i<categorys.length;i++)
        {
            LinearLayout selectorItem = (LinearLayout) layoutInflater.inflate(R.layout.patient_order_text_selector_item,null);
            TextView selectorText = (TextView) selectorItem.findViewById(R.id.selectorText);
            selectorText.setOnClickListener(this);
            // The id equals the tab index, 0 to 6, so onClick can map a tapped tab straight to its
            // status range.
            selectorText.setId(i);
            View selectorLine = selectorItem.findViewById(R.id.selectorLine);
            selectorText.setText(categorys[i]);
            // Each tab is a quarter of the screen width, so seven tabs make the row wider than the
            // screen.
            textSelector.addView(selectorItem,(int)(getResources().getDisplayMetrics().widthPixels*0.25),ViewGroup.LayoutParams.WRAP_CONTENT);
            // Dividers go only between tabs, so seven tabs get six dividers; they are added to
            // textSelector directly and are not kept in lineViews.
            if (i != (categorys.length-1))
            {
                addLine();
            }
            // Both lists are filled in the same order, so index i in each refers to tab i, which
            // changeSelector relies on.
            textViews.add(selectorText);
            lineViews.add(selectorLine);
        }
        changeSelector(0);
    }

    /**
     * 添加分隔线
     */
    private void addLine()
    {
        View view = new View(getApplicationContext());
        // Fixed divider size of 2 by 30 pixels.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(2,30);
        view.setLayoutParams(layoutParams);
        textSelector.addView(view);
    }

    /**
     * 开始加载中
     */
    private void startLoading()
    {
        // The state views are inflated once and reused, and a view that already has a parent
        // cannot be added again, so the container is always emptied before one state view is
        // attached.
        containerLayout.removeAllViews();
        containerLayout.addView(loadingLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        // The animations are loaded afresh on each call, so a retry restarts them from the
        // beginning.
        toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
        isListViewLoad = false;
    }

    /**
     * 加载失败
     */
    private void loadFailed()
    {
        containerLayout.removeAllViews();
        containerLayout.addView(failedLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        isListViewLoad = false;
    }

    /**
     * 重试加载
     * @param view
     */
    public void loadingAgain(View view)
    {
        // Repeats the loading steps that onCreate runs, showing the spinner and sending the same
        // request again.
        startLoading();
        queryPatientOrder();
    }

    /**
     * 显示listview数据
     */
    public void showContent()
    {
        containerLayout.removeAllViews();
        containerLayout.addView(contentLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        // This lookup goes through the activity, so it can only find the list after contentLayout
        // has been attached to the container on the line above.
        listView = (ListView) findViewById(R.id.my_order_list_view);
        myOrderListAdapter = new MyOrderListAdapter(orderInfos);
        listView.setAdapter(myOrderListAdapter);
        // The adapter is created with the full list and then switched at once to the current tab's
        // subset, so a tab chosen before the data arrived is respected.
        myOrderListAdapter.setOrderInfos(chooseOrder(startCategory,endCategory));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // 取当前分类列表中的订单
                OrderInfo orderInfo = (OrderInfo) myOrderListAdapter.getItem(i);
                Intent intent = new Intent(OrderListActivity.this,OrderDetailActivity.class);
                // Both ids are sent to the detail screen as strings.
                intent.putExtra("orderId","" + orderInfo.getId());
                intent.putExtra("uid","" + orderInfo.getUid());
                startActivity(intent);
            }
        });
        isListViewLoad = true;
    }

    /**
     * 无订单数据
     */
    public void noOrder()
    {
        containerLayout.removeAllViews();
        containerLayout.addView(noOrderLayout,ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        isListViewLoad = false;
    }

    private void initLayout()
    {
        layoutInflater = LayoutInflater.from(this);
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading,null);
        contentLayout = (LinearLayout) layoutInflater.inflate(R.layout.patient_order_content, null);
        containerLayout = (LinearLayout) findViewById(R.id.contentLayout);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed,null);
        noOrderLayout = (TextView) layoutInflater.inflate(R.layout.loading_null,null);
    }


    /**
     * Highlights tab pos in green, text and underline, and resets every other tab to the default
     * colours; a pos outside 0..6 leaves no tab highlighted.
     */
    public void changeSelector(int pos)
    {
        for (int  i=0;i<textViews.size();i++)
        {
            if (pos == i)
            {
                textViews.get(i).setTextColor(getResources().getColor(R.color.green));
                lineViews.get(i).setBackgroundColor(getResources().getColor(R.color.green));
            }
            else
            {
                textViews.get(i).setTextColor(getResources().getColor(R.color.black_level1));
                lineViews.get(i).setBackgroundColor(getResources().getColor(R.color.gray_line));
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case 0:
                changeSelector(0);
                // Each case sets a half-open range; for example, tab 2 covers statuses 1 and 2
                // because its range is start 1 up to but not including 3.
                startCategory = 0;
                endCategory = 10;
                break;
            case 1:
                changeSelector(1);
                startCategory = 0;
                endCategory = 1;
                break;
            case 2:
                changeSelector(2);
                startCategory = 1;
                endCategory = 3;
                break;
            case 3:
                changeSelector(3);
                startCategory = 3;
                endCategory = 5;
                break;
            case 4:
                changeSelector(4);
                startCategory = 5;
                endCategory = 7;
                break;
            case 5:
                changeSelector(5);
                startCategory = 7;
                endCategory = 9;
                break;
            case 6:
                changeSelector(6);
                startCategory = 9;
                endCategory = 10;
                break;
        }
        // Example: if tab 3 is chosen and no order has status 3 or 4, the subset is empty, so
        // noOrder runs and clears isListViewLoad. A later tab that has orders then rebuilds the
        // list through showContent.
        ArrayList<OrderInfo> newOrderInfos = chooseOrder(startCategory,endCategory);
        if (newOrderInfos.size() != 0)
        {
            if (!isListViewLoad)
            {
                // showContent creates a new adapter, so it has to run before the subset is set on
                // myOrderListAdapter.
                showContent();
            }
            myOrderListAdapter.setOrderInfos(newOrderInfos);
            myOrderListAdapter.notifyDataSetChanged();
        }
        else
        {
            noOrder();
        }
    }

    /**
     * Keeps orders whose status is at least startStatus and below endStatus; with 3 and 5, status
     * 4 is kept and status 5 is not.
     */
    private ArrayList<OrderInfo> chooseOrder(int startStatus, int endStatus)
    {
        ArrayList<OrderInfo> orderInfosNew = new ArrayList<>();
        for (int i =0;i<orderInfos.size();i++)
        {
            int status = orderInfos.get(i).getStatus();
            if (status >= startStatus && status < endStatus)
                orderInfosNew.add(orderInfos.get(i));
        }
        return orderInfosNew;
    }

    private void parseData(JSONObject response, String requestUrl)
    {
        // Only the order-list endpoint is parsed; a response for any other path just shows an
        // error toast.
        if (requestUrl.equals("/user/showOrder"))
        {
            LogInfo.e(response.toString());
            try
            {
                // The status field is read as a string and then parsed; 1 means success, and any
                // other code shows the failed view.
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode)
                {
                    case 1:
                        JSONArray jsonArray = response.getJSONArray("data");
                        // An empty data array leads to the no-order view rather than an empty
                        // list.
                        if (jsonArray.length() == 0)
                        {
                            handler.sendEmptyMessage(REQUEST_NOTHING);
                            break;
                        }else
                        {
                            for (int i =0;i<jsonArray.length();i++)
                            {
                                OrderInfo orderInfo = new OrderInfo();
                                // The opt readers return 0 or an empty string for missing keys, so
                                // an incomplete entry still becomes an order and does not throw.
                                orderInfo.setStatus(jsonArray.getJSONObject(i).optInt("status"));
                                orderInfo.setHosName(jsonArray.getJSONObject(i).optString("hName"));
                                orderInfo.setServiceName(jsonArray.getJSONObject(i).optString("sName"));
                                orderInfo.setId(jsonArray.getJSONObject(i).optInt("id"));
                                orderInfo.setUid(jsonArray.getJSONObject(i).optInt("uid"));
                                orderInfo.setHid(jsonArray.getJSONObject(i).optInt("hid"));
                                orderInfo.setSid(jsonArray.getJSONObject(i).optInt("sid"));
                                orderInfo.setName(jsonArray.getJSONObject(i).optString("uName"));
                                // The reservation time arrives in UTC and is converted with
                                // DateHandler before it is stored for display.
                                orderInfo.setNextTime(DateHandler.UTC2Local(jsonArray.getJSONObject(i).optString("reservationTime"), false));
                                // The image path is built from the entry's category and filename
                                // under a fixed 720x346 size folder.
                                String imageUrl = "http://203.0.113.10/uploads/"+jsonArray.getJSONObject(i).optString("category")+"/720x346/"+jsonArray.getJSONObject(i).optString("filename");
                                orderInfo.setHosImage(imageUrl);
                                orderInfos.add(orderInfo);
                            }
                            // The view switch is posted through handler, so it runs in
                            // handleMessage on the thread whose looper the handler was created
                            // with.
                            handler.sendEmptyMessage(REQUEST_SUCCESS);
                        }
                        break;
                    default:
                        loadFailed();
                        break;
                }
            } catch (JSONException e)
            {
                e.printStackTrace();
                loadFailed();
            }
        }else
        {
            toastInfo("请求错误");
        }
    }

    private void queryPatientOrder()
    {
        HashMap<String,String> map = new HashMap<>();
        // The request carries the current user's id as "did"; the reply comes back through
        // onSuccess or onFailed, because this activity is passed as the listener.
        map.put("did","" + PersonalInfo.getInstance().getUserId());
        requestService.request(map,"/user/showOrder",this);
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl)
    {
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl)
    {
        loadFailed();
    }

    /**
     * Maps each result code to its state view, so the container is switched in one place once the
     * parsing has finished.
     */
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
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
        }
    };

    /**
     * Renders whatever list it currently references; setOrderInfos only swaps that reference, so
     * callers call notifyDataSetChanged themselves, as onClick does.
     */
    class MyOrderListAdapter extends BaseAdapter
    {
        private ArrayList<OrderInfo> orderInfos;
        private LayoutInflater layoutInflater;

        public MyOrderListAdapter(ArrayList<OrderInfo> orderInfos)
        {
            this.orderInfos = orderInfos;
            layoutInflater = LayoutInflater.from(OrderListActivity.this);
        }

        @Override
        public int getCount()
        {
            return orderInfos.size();
        }

        @Override
        public Object getItem(int position)
        {
            return orderInfos.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is simply the position in the current subset.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
           ViewHolder viewHolder;
           // A new row is inflated only when no recycled view is offered; its child views are
           // cached in a ViewHolder stored as the tag, so reused rows skip the lookups.
           if (convertView == null)
           {
               viewHolder = new ViewHolder();
               convertView = layoutInflater.inflate(R.layout.patient_order_list_layout,null);
               viewHolder.name = (TextView) convertView.findViewById(R.id.name);
               viewHolder.time = (TextView) convertView.findViewById(R.id.time);
               viewHolder.serviceName = (TextView) convertView.findViewById(R.id.serviceName);
               viewHolder.category = (TextView) convertView.findViewById(R.id.category);
               convertView.setTag(viewHolder);
           }else
           {
               viewHolder = (ViewHolder) convertView.getTag();
           }
           int status = orderInfos.get(position).getStatus();
           // The status bands match the tab ranges up to 9; 9..14 shows as completed, and any
           // other value, negative or 15 and up, falls to the cancelled label. For example, status
           // 8 is in 7..8 and gets the follow-up visit label.
           if (status>=0 && status<1)
           {
               viewHolder.category.setText("待派单");
               viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_dri));
           }else if (status>=1 && status<3)
           {
               viewHolder.category.setText("待就诊");
               viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_vis));
           }else if (status>=3 && status<5)
           {
               viewHolder.category.setText("已付款");
               viewHolder.category.setTextColor(getResources().getColor(R.color.already_pay));
           }else if (status>=5 && status<7)
           {
               viewHolder.category.setText("病历上传");
               viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_upload));
           }else if (status>=7 && status<9)
           {
               viewHolder.category.setText("待复诊");
               viewHolder.category.setTextColor(getResources().getColor(R.color.waiting_reVis));
           }else if (status>=9 && status<15)
           {
               viewHolder.category.setText("已完成");
               viewHolder.category.setTextColor(getResources().getColor(R.color.complete));
           }else
           {
               viewHolder.category.setText("订单取消");
               viewHolder.category.setTextColor(getResources().getColor(R.color.cancel));
           }
           viewHolder.name.setText(orderInfos.get(position).getName());
           viewHolder.time.setText(orderInfos.get(position).getNextTime());
           viewHolder.serviceName.setText(orderInfos.get(position).getServiceName());
           return convertView;
        }

        class ViewHolder
        {
            TextView name;
            TextView time;
            TextView serviceName;
            TextView category;
        }

        public void setOrderInfos(ArrayList<OrderInfo> orderInfos)
        {
            this.orderInfos = orderInfos;
        }
    }
}
