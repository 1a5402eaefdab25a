/*
 * Shows a paged, category-filtered list of discussion cases fetched from the
 * "/doctor/selectDiscussList" endpoint, with a tab strip of categories, loading/failed/empty
 * placeholders, pull-to-refresh and load-more. queryCaseList stores the request flag, numbers the
 * request and sends the category, type, limit and page; only the newest callback reaches
 * parseData, which fills caseInfosTemp and posts the flag to the handler. The handler merges
 * caseInfosTemp into caseInfos, which the adapter shares by reference, and swaps the view shown in
 * contentLayout. judgeHasMoreData reads caseInfosTemp, so each handler branch calls it before
 * clearing that buffer. Taps open the case detail, the publish screen or a full-size image viewer.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.AsyncTask;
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
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRefreshListViewItemClick;
import com.wellelia.yyc_doctor.api.OnRefreshListener;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.CaseInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.util.LogInfo;
import com.wellelia.yyc_doctor.weight.refresh.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CasesListActivity extends BaseActivity implements View.OnClickListener, OnRespondListener, OnRefreshListener, OnRefreshListViewItemClick {

    /**
     * Index i is both the view id given to the i-th selector tab and the category value sent to
     * the server, so the order here must match the server's category numbering and the adapter's
     * label switch.
     */
    private final String[] categorys = {"全部", "洗牙", "种植", "正畸", "牙周病", "智齿", "修复"};
    private LayoutInflater layoutInflater;
    private LinearLayout textSelector;
    private RefreshListView listView;
    ////加载动画
    private ImageView tooth;
    private ImageView shadow;
    private Animation toothAnimation;
    private Animation shadowAnimation;
    private LinearLayout loadingLayout;
    private LinearLayout contentLayout;
    private LinearLayout failedLayout;
    private TextView noDataLayout;
    ////网络请求
    private final int FIRST_REQUEST = 0;
    private final int REFRESH = 1;
    private final int LOAD_MORE = 2;
    private final int CHOOSE = 3;

    private final int QUERY_FAILED = 4;
    private final int QUERY_NULL = 5;
    private final int PUBLISH_CASE = 100;
    private RequestService requestService = RequestService.getInstance();
    private HardCaseListAdapter hardCaseListAdapter;
    /**
     * Page size sent as "limit", and also the threshold judgeHasMoreData uses to decide whether
     * another page may exist.
     */
    private int limit = 10;
    /**
     * Page index sent to the server; fresh loads reset it to 0 and load-more adds 1.
     */
    private int page = 0;
    private int requestFlag = 0;
    /**
     * Incremented by each queryCaseList call; each callback compares its captured number against
     * this value.
     */
    private int requestCount = 0;//只处理最近一次请求的结果
    //几种病例列表
    private ArrayList<CaseInfo> caseInfos = new ArrayList<>();
    private ArrayList<CaseInfo> caseInfosTemp = new ArrayList<>();
    //选择器布局
    private ArrayList<TextView> textViews = new ArrayList<>();
    private ArrayList<View> lineViews = new ArrayList<>();
    /**
     * Selected tab index; 0 is the first tab and is the initial selection.
     */
    private int category = 0;

    /**
     * Zone type taken from the launching intent; it picks the title and is passed on to the
     * request, publish and detail screens.
     */
    private int type = 0;

    private int screenHeight = 0;
    private int screenWidth = 0;

    /**
     * Created on the main thread with no looper argument, so its messages run there; msg.what is
     * either a request flag or QUERY_FAILED/QUERY_NULL.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case FIRST_REQUEST:
                    //首次请求
                    caseInfos.clear();
                    caseInfos.addAll(caseInfosTemp);
                    showContent();
                    judgeHasMoreData();
                    caseInfosTemp.clear();
                    break;
                case REFRESH:
                    // A pull-to-refresh also replaces the list but keeps the current adapter, only
                    // notifying it and hiding the refresh header.
                    caseInfos.clear();
                    caseInfos.addAll(caseInfosTemp);
                    updateList();
                    judgeHasMoreData();
                    caseInfosTemp.clear();
                    break;
                case LOAD_MORE:
                    // New rows are appended after the rows already shown; an empty page skips
                    // updateList, and judgeHasMoreData then sees 0 < limit and marks the end of
                    // the list.
                    if (caseInfosTemp.size() > 0) {
                        for (int i = 0; i < caseInfosTemp.size(); i++) {
                            caseInfos.add(caseInfosTemp.get(i));
                        }
                        updateList();
                    }
                    judgeHasMoreData();
                    caseInfosTemp.clear();
                    break;
                case CHOOSE:
                    caseInfos.clear();
                    caseInfos.addAll(caseInfosTemp);
                    showContent();
                    judgeHasMoreData();
                    caseInfosTemp.clear();
                    break;

                case QUERY_FAILED:
                    //请求失败
                    loadFailed();
                    break;
                case QUERY_NULL:
                    //无数据
                    noData();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.case_list);
        // type must be read before setTitleView, which uses it for the title and the publish
        // intent.
        getBundle();
        setTitleView();
        // initLayout creates layoutInflater, which initSelectors and startLoading rely on.
        initLayout();
        initSelectors();
        queryCaseList(FIRST_REQUEST);
        startLoading();
    }

    private void setTitleView() {
        //设置标题
        switch (type) {
            case 1:
                ((TextView) findViewById(R.id.titleText)).setText("疑难病例专区");
                break;
            case 2:
                ((TextView) findViewById(R.id.titleText)).setText("新技术专区");
                break;
            case 3:
                ((TextView) findViewById(R.id.titleText)).setText("病例分享专区");
                break;
        }
        //设置发布按钮
        Button rightButton = (Button) findViewById(R.id.titleRightButton);
        rightButton.setVisibility(View.VISIBLE);
        rightButton.setText("发布");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CasesListActivity.this, PublishHardCase.class);
                intent.putExtra("type", type);
                // A RESULT_OK from this screen triggers a reload from page 0 in onActivityResult.
                startActivityForResult(intent, PUBLISH_CASE);
            }
        });
    }

    private void getBundle() {
        type = getIntent().getIntExtra("type", 0);
    }

    /**
     * The state views are inflated without a parent and later placed into contentLayout one at a
     * time by startLoading, showContent, loadFailed and noData.
     */
    private void initLayout() {
        layoutInflater = LayoutInflater.from(this);
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
        listView = (RefreshListView) layoutInflater.inflate(R.layout.case_list_content, null);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
        noDataLayout = (TextView) layoutInflater.inflate(R.layout.loading_null, null);
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Screen width later sizes each image thumbnail to a sixth of it.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Replaces whatever contentLayout holds with the loading view and restarts both animations on
     * it.
     */
    private void startLoading() {
        contentLayout.removeAllViews();
        contentLayout.addView(loadingLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation);

        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }

    private void loadFailed() {
        //加载失败
        contentLayout.removeAllViews();
        contentLayout.addView(failedLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Its single View parameter matches the shape of a layout click handler; it shows the loading
     * view and requests page 0 again with the current category.
     */
    public void loadingAgain(View view) {
        startLoading();
        setPage(0);
        queryCaseList(FIRST_REQUEST);
    }


    /**
     * Builds a new adapter over caseInfos on each call and reattaches the refresh and item-click
     * callbacks to the list.
     */
    public void showContent() {
        //有内容
        contentLayout.removeAllViews();
        contentLayout.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        hardCaseListAdapter = new HardCaseListAdapter(caseInfos);
        listView.setAdapter(hardCaseListAdapter);
        listView.setOnRefreshListener(this);
        listView.setCallback(this);
    }

    public void noData() {
        contentLayout.removeAllViews();
        contentLayout.addView(noDataLayout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    }

    //文字选择器//////////////
    public void initSelectors() {
        textSelector = (LinearLayout) findViewById(R.id.textSelector);
        //将内容填入selector
        for (int i = 0; i < categorys.length; i++) {
            LinearLayout selectorItem = (LinearLayout) layoutInflater.inflate(R.layout.case_list_text_selector_item, null);
            TextView selectorText = (TextView) selectorItem.findViewById(R.id.selectorText);
            selectorText.setOnClickListener(this);
            // The view id set here is the index onClick switches on to learn which category was
            // chosen.
            selectorText.setId(i);
            View selectorLine = selectorItem.findViewById(R.id.selectorLine);
            selectorText.setText(categorys[i]);
            textSelector.addView(selectorItem, (int) (getResources().getDisplayMetrics().widthPixels * 0.25), LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i != categorys.length - 1) {
                addLine();
            }
            textViews.add(selectorText);
            // textViews and lineViews are filled in the same order, so index i in both lists
            // refers to the same tab.
            lineViews.add(selectorLine);
        }
        changeSelector(0);
    }

    private void addLine() {
        View view = new View(getApplicationContext());
        // Separator is 2 by 30 pixels and gets no background color.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(2, 30);
        view.setLayoutParams(layoutParams);
        textSelector.addView(view);
    }

    /**
     * Colors the tab at pos and its underline green and resets every other tab to the default text
     * and line colors.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == PUBLISH_CASE) {
            //发布成功后刷新
            setPage(0);
            queryCaseList(FIRST_REQUEST);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case 0:
                changeSelector(0);
                setCategory(0);
                break;
            case 1:
                changeSelector(1);
                setCategory(1);
                break;
            case 2:
                changeSelector(2);
                setCategory(2);
                break;
            case 3:
                changeSelector(3);
                setCategory(3);
                break;
            case 4:
                changeSelector(4);
                setCategory(4);
                break;
            case 5:
                changeSelector(5);
                setCategory(5);
                break;
            case 6:
                changeSelector(6);
                setCategory(6);
                break;
        }
        setPage(0);
        queryCaseList(FIRST_REQUEST);
        startLoading();
    }

    /******
     * list进行刷新与加载所需的方法
     *********/
    private void updateList() {
        hardCaseListAdapter.notifyDataSetChanged();
        listView.hideFooterView();//隐藏加载更多
        listView.hideHeaderView();//隐藏下拉刷新
    }

    /**
     * With limit 10, a page of 7 rows marks the end of the list; a page of exactly 10 leaves
     * load-more on even if no rows remain, and the next empty page then turns it off.
     */
    private void judgeHasMoreData() {
        if (caseInfosTemp.size() < limit) {
            listView.noMoreData();
            listView.setHasMoreData(false);
        } else {
            listView.setHasMoreData(true);
        }
    }


    //网络部分///////////
    private void queryCaseList(int requestFlag) {
        // Stored on the field so parseData knows how to merge the response it receives.
        this.requestFlag = requestFlag;
        HashMap<String, String> map = new HashMap<>();
        map.put("category", category + "");//category即病例所属的分类
        map.put("discussType", type + "");//discussType代表2.新技术专区 1.疑难专区 3.病例分享专区
        map.put("limit", limit + "");
        map.put("page", page + "");
        // Captured per request so a late reply, for example from an earlier tab, is dropped once a
        // newer request has started.
        final int request = ++requestCount;
        requestService.request(map, "/doctor/selectDiscussList", new OnRespondListener() {
            @Override
            public void onSuccess(JSONObject response, String requestUrl) {
                if (request == requestCount) {
                    CasesListActivity.this.onSuccess(response, requestUrl);
                }
            }

            @Override
            public void onFailed(String requestUrl) {
                if (request == requestCount) {
                    CasesListActivity.this.onFailed(requestUrl);
                }
            }
        });
    }

    //解析数据
    private void parseData(JSONObject response, String requestUrl) {
        LogInfo.e(response.toString());
        if (requestUrl.equals("/doctor/selectDiscussList")) {
            //***********病例列表查询***************
            try {
                // The status arrives as a string and is parsed to an int; 1 is handled as success,
                // 1004 as no content and any other value as failure.
                int statusCode = Integer.parseInt(response.getString("status"));
                switch (statusCode) {
                    case 1:
                        //1.成功
                        JSONArray jsonArray = response.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            CaseInfo caseInfo = new CaseInfo();
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // opt* getters return 0 or an empty string for missing keys, so a row
                            // with absent fields is still added.
                            caseInfo.setCategory(jsonObject.optInt("category"));//病例所属的分类
                            caseInfo.setTitle(jsonObject.optString("title"));//病例标题
                            caseInfo.setCommentCount(jsonObject.optInt("count"));//评论总个数
                            caseInfo.setPublishTime(jsonObject.optString("createTime"));//发布时间
                            caseInfo.setContent(jsonObject.optString("content"));//文章内容
                            caseInfo.setCaseId(jsonObject.optInt("id"));//文章id
                            caseInfo.setPublishDoctorId(jsonObject.optInt("did"));//医生id即发表人id
                            caseInfo.setPublishDoctor(jsonObject.optString("name"));//发表人
                            caseInfo.setDoctorImageUrl("http://images.example/" + jsonObject.optString("headImg") + "@500-1ci.jpg");//发布医生的头像图片路径
                            // filenames is a comma-separated list, and each non-empty entry becomes
                            // one full image URL.
                            String[] images = jsonObject.optString("filenames").split(",");
                            for (String image : images) {
                                if (!image.equals("")) {
                                    caseInfo.getImageUrls().add("http://images.example/" + image);
                                }
                            }
                            caseInfosTemp.add(caseInfo);
                        }
                        // Only the answer to the latest queryCaseList call gets here, so the field
                        // requestFlag is its flag. The flag values 0 to 3 double as handler message
                        // codes, which is why they must stay distinct from QUERY_FAILED and
                        // QUERY_NULL.
                        handler.sendEmptyMessage(requestFlag);
                        break;
                    case 1004:
                        //无内容
                        if (requestFlag != LOAD_MORE) {
                            handler.sendEmptyMessage(QUERY_NULL);
                        } else {
                            handler.sendEmptyMessage(requestFlag);
                        }
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_FAILED);
            }

        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // A network failure replaces the list with the failed view whichever request flag was
        // pending.
        if (requestUrl.equals("/doctor/selectDiscussList")) {
            loadFailed();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        //点击跳转到详情界面
        Intent intent = new Intent(CasesListActivity.this, CaseDetailActivity.class);
        // List positions are shifted by one here, so position 1 opens caseInfos[0].
        intent.putExtra("cid", caseInfos.get(i - 1).getCaseId());
        intent.putExtra("doctorName", caseInfos.get(i - 1).getPublishDoctor());
        intent.putExtra("type", type);
        startActivity(intent);
    }

    //下拉刷新
    @Override
    public void onDownPullRefresh() {
        // The page reset and request run inside doInBackground; the merged result still reaches
        // the UI through the handler.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                LogInfo.i("refresh");
                setPage(0);
                queryCaseList(REFRESH);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.execute();
    }

    //加载更多
    @Override
    public void onLoadingMore() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // Moves to the next page before requesting, so the response is appended as page +
                // 1.
                setPage(page + 1);
                queryCaseList(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.execute();
    }

    /**
     * Holds the activity's caseInfos by reference, so changes made by the handler appear after
     * notifyDataSetChanged without passing a new list.
     */
    class HardCaseListAdapter extends BaseAdapter {
        private ArrayList<CaseInfo> hardCaseStructures;

        public HardCaseListAdapter(ArrayList<CaseInfo> hardCaseStructures) {
            this.hardCaseStructures = hardCaseStructures;
        }

        @Override
        public int getCount() {
            return hardCaseStructures.size();
        }

        @Override
        public Object getItem(int position) {
            return hardCaseStructures.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just positions, so ids do not follow a case when the list changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder = null;
            // Recycled rows reuse the cached view lookups in ViewHolder instead of searching the
            // layout again.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.case_list_layout, null);
                viewHolder.commentCount = (TextView) convertView.findViewById(R.id.commentCount);
                viewHolder.doctorName = (TextView) convertView.findViewById(R.id.doctorName);
                viewHolder.category = (TextView) convertView.findViewById(R.id.category);
                viewHolder.publishTime = (TextView) convertView.findViewById(R.id.time);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.description = (TextView) convertView.findViewById(R.id.description);
                viewHolder.doctorImage = (ImageView) convertView.findViewById(R.id.doctorImage);
                viewHolder.gridLayout = (GridLayout) convertView.findViewById(R.id.imageContainer);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.commentCount.setText(hardCaseStructures.get(position).getCommentCount() + "");
            viewHolder.doctorName.setText(hardCaseStructures.get(position).getPublishDoctor());
            // Category values 1 to 6 map to the same labels as tabs 1 to 6; other values set no
            // label.
            switch (hardCaseStructures.get(position).getCategory()) {
                case 1:
                    viewHolder.category.setText("洗牙");
                    break;
                case 2:
                    viewHolder.category.setText("种植");
                    break;
                case 3:
                    viewHolder.category.setText("正畸");
                    break;
                case 4:
                    viewHolder.category.setText("牙周病");
                    break;
                case 5:
                    viewHolder.category.setText("智齿");
                    break;
                case 6:
                    viewHolder.category.setText("修复");
                    break;
            }
            viewHolder.publishTime.setText(hardCaseStructures.get(position).getPublishTime());
            viewHolder.title.setText(hardCaseStructures.get(position).getTitle());
            viewHolder.description.setText(hardCaseStructures.get(position).getContent());
            ImageLoader.getInstance().displayImage(hardCaseStructures.get(position).getDoctorImageUrl(), viewHolder.doctorImage, ImageOption.getDisplayImageOptions());
            //将图片加入Grid
            viewHolder.gridLayout.removeAllViews();
            // Exactly four images are laid out two per row as a 2 by 2 block; any other count uses
            // three columns.
            if (hardCaseStructures.get(position).getImageUrls().size() == 4) {
                viewHolder.gridLayout.setColumnCount(2);
            } else {
                viewHolder.gridLayout.setColumnCount(3);
            }
            addImageIntoContainer(hardCaseStructures.get(position).getImageUrls(), viewHolder.gridLayout);
            return convertView;
        }

        public void addImageIntoContainer(final ArrayList<String> imageUrls, final GridLayout imageContainer) {
            for (int i = 0; i < imageUrls.size(); i++) {
                // The loop index is copied to a final local so each click listener opens the
                // viewer at its own image.
                final int count = i;
                ImageView imageView = new ImageView(getApplicationContext());
                imageView.setPadding(2, 2, 2, 2);
                imageView.setBackgroundResource(R.drawable.pic_bg);
                ImageLoader.getInstance().displayImage(imageUrls.get(i) + "@200h_200w_1c_1e", imageView, ImageOption.getDisplayImageOptions());
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CasesListActivity.this, ImageSwitcherActivity.class);
                        // The viewer gets the full URL list of the case plus the tapped index, not
                        // only one image.
                        intent.putExtra("picArray", imageUrls);
                        intent.putExtra("current", count);
                        startActivity(intent);
                    }
                });
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageContainer.addView(imageView);
                // The cast works because addView has just given the image GridLayout layout
                // params; reading them before addView would not give that type.
                GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) imageView.getLayoutParams();
                // Thumbnails are square; on a 1080-pixel-wide screen each is 180 by 180 pixels
                // with 15-pixel margins at the top, right and bottom.
                layoutParams.width = screenWidth / 6;
                int margin = 15;
                layoutParams.height = layoutParams.width;
                layoutParams.setMargins(0, margin, margin, margin);
                imageView.setLayoutParams(layoutParams);
                imageContainer.invalidate();
            }
        }

        /**
         * Caches the eight views of one row so getView can fill them without new lookups.
         */
        private class ViewHolder {
            TextView commentCount;
            TextView doctorName;
            TextView category;
            TextView publishTime;
            TextView title;
            TextView description;
            ImageView doctorImage;
            GridLayout gridLayout;
        }
    }

    //getter-setter//

    public void setCategory(int category) {
        this.category = category;
    }

    /**
     * Only stores the value; the next queryCaseList sends it as "page".
     */
    public void setPage(int page) {
        this.page = page;
    }

}
