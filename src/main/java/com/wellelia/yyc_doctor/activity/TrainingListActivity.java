/*
 * Shows a paged list of trainings and opens the detail screen for a tapped item. Each query stores
 * its kind in requestFlag, sends page and limit to /doctor/getTrainList, and parseData turns the
 * response array into TrainingInfo objects in trainingsTemp before posting requestFlag as the
 * handler message. The handler then replaces or extends trainings from trainingsTemp, decides from
 * the batch size whether more pages exist, and empties trainingsTemp for the next response.
 * Because page, limit, requestFlag and trainingsTemp are shared by all these steps, the latest
 * request's kind decides how any response is applied.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRefreshListViewItemClick;
import com.wellelia.yyc_doctor.api.OnRefreshListener;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.TrainingInfo;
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

/**
 * 培训列表
 */
public class TrainingListActivity extends BaseActivity implements OnRespondListener, OnRefreshListener, OnRefreshListViewItemClick {

    // 布局
    private LinearLayout loadingLayout;
    private LinearLayout failedLayout;
    private LinearLayout contentLayout;
    private LayoutInflater layoutInflater;
    private TextView noDataLayout;

    // 分页加载
    private final int FIRST_REQUEST = 0;
    private final int REFRESH = 1;
    private final int LOAD_MORE = 2;
    private final int CHOOSE = 3;
    /**
     * page starts at 0; refresh and retry reset it to 0 and load-more adds one. limit is both the
     * page size sent and the threshold for detecting the last page.
     */
    private int page = 0;
    private int limit = 10;

    // 控件
    private RefreshListView listView;
    private TrainingListAdapter trainingListAdapter;
    private RequestService requestService = RequestService.getInstance();
    private int requestFlag = FIRST_REQUEST;

    // 加载动画
    private ImageView tooth, shadow;
    private Animation toothAnimation;
    private Animation shadowAnimation;

    // 数据
    private ArrayList<TrainingInfo> trainings = new ArrayList<>();
    private ArrayList<TrainingInfo> trainingsTemp = new ArrayList<>();

    // 更新UI
    private static final int QUERY_FAILED = 4;
    private static final int QUERY_NULL = 5;
    /**
     * Each data case reads trainingsTemp before clearing it, and judgeHasMoreData must run before
     * the clear because it measures the new batch.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case FIRST_REQUEST:
                    // First load replaces the data and builds a new adapter through showContent,
                    // which also puts the list view in place of the loading view.
                    trainings.clear();
                    trainings.addAll(trainingsTemp);
                    showContent();

                    // 判断是否有更多数据
                    judgeHasMoreData();

                    // 清空数据
                    trainingsTemp.clear();
                    break;

                case REFRESH:
                    // Refresh keeps the current adapter and list view, so it only swaps the data
                    // and notifies.
                    trainings.clear();
                    trainings.addAll(trainingsTemp);
                    updateList();

                    // 判断是否还有更多数据
                    judgeHasMoreData();

                    // 清空数据
                    trainingsTemp.clear();
                    break;

                case LOAD_MORE:
                    // An empty page appends nothing; judgeHasMoreData then sees 0 items, below
                    // limit, and marks the end of the list.
                    if (trainingsTemp.size() > 0) {
                        for (int i = 0; i < trainingsTemp.size(); i++) {
                            trainings.add(trainingsTemp.get(i));
                        }
                        updateList();
                    }
                    // 判断是否还有更多数据
                    judgeHasMoreData();

                    // 清空数据
                    trainingsTemp.clear();
                    break;

                case CHOOSE:
                    trainings.clear();
                    trainings.addAll(trainingsTemp);
                    showContent();

                    // 判断是否有更多数据
                    judgeHasMoreData();

                    // 清空数据
                    trainingsTemp.clear();
                    break;

                case QUERY_FAILED:
                    loadFailed();
                    break;

                case QUERY_NULL:
                    noData();
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_list);
        setTitleView();
        initLayout();
        startLoading();
        queryTrainingList(FIRST_REQUEST);
    }

    private void setTitleView() {
        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText("培训信息");
    }

    /**
     * 初始化布局
     */
    private void initLayout() {
        layoutInflater = LayoutInflater.from(this);

        // 加载失败
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);

        // 数据为空
        noDataLayout = (TextView) layoutInflater.inflate(R.layout.loading_null, null);

        // 加载页面布局
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);

        // 内容布局
        listView = (RefreshListView) layoutInflater.inflate(R.layout.training_list_content, null);

        // 服务器返回信息布局
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
    }

    /**
     * 开始加载
     */
    private void startLoading() {
        contentLayout.removeAllViews();
        contentLayout.addView(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 加载动画
        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }

    /**
     * 展示数据
     */
    private void showContent() {
        contentLayout.removeAllViews();
        contentLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // A new adapter wraps the trainings list itself, so later changes to trainings only need
        // notifyDataSetChanged; the refresh, load-more and tap listeners are attached here, once
        // data is shown.
        trainingListAdapter = new TrainingListAdapter(trainings);
        listView.setOnRefreshListener(this);
        listView.setCallback(this);
        listView.setAdapter(trainingListAdapter);
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        contentLayout.removeAllViews();
        contentLayout.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败，重新请求
     *
     * @param view
     */
    public void loadingAgain(View view) {
        startLoading();
        setPage(0);
        setLimit(10);
        // A retry rebuilds the whole list from the first page with the default limit.
        queryTrainingList(FIRST_REQUEST);
    }

    /**
     * 没有数据
     */
    public void noData() {
        contentLayout.removeAllViews();
        contentLayout.addView(noDataLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 判断是否有更多数据
     */
    private void judgeHasMoreData() {
        // A batch smaller than limit means no further page. With limit 10, a response of 7 items
        // ends paging, while exactly 10 keeps load-more on even if the next page is empty, which
        // the LOAD_MORE case then closes.
        if (trainingsTemp.size() < limit) {
            listView.noMoreData();
            listView.setHasMoreData(false);
        } else {
            listView.setHasMoreData(true);
        }
    }

    /**
     * 更新List列表
     */
    private void updateList() {
        // The header and footer are hidden after the redraw so the refresh or load-more indicator
        // closes once new data is in.
        trainingListAdapter.notifyDataSetChanged();
        listView.hideFooterView();
        listView.hideHeaderView();
    }

    /**
     * 获取培训列表
     *
     * @param request
     */
    private void queryTrainingList(int request) {
        // The kind is stored before sending because the response callback has no other way to know
        // which kind of request it answers; a newer call overwrites it.
        requestFlag = request;

        HashMap<String, String> params = new HashMap<>();
        params.put("category", "10");
        params.put("page", "" + page);
        params.put("limit", "" + limit);
        requestService.request(params, "/doctor/getTrainList", this);
    }

    /**
     * 解析后台数据
     */
    private void parseData(JSONObject jsonObject, String requestUrl) {
        LogInfo.e(jsonObject.toString());
        // 根据请求地址来区分数据
        if (requestUrl.equals("/doctor/getTrainList")) {
            // 判断是否成功
            try {
                int status = Integer.parseInt(jsonObject.getString("status"));
                if (status == 1) {
                    // An empty array on first load or refresh shows the no-data view in place of
                    // the list.
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    // 加载更多时空数据交给列表处理，不替换整个页面
                    if (jsonArray.length() == 0 && requestFlag != LOAD_MORE) {
                        handler.sendEmptyMessage(QUERY_NULL);
                    } else {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            TrainingInfo training = new TrainingInfo();
                            // The image URL is a fixed host prefix, the item's filename and a
                            // fixed suffix.
                            training.setImageUrl("http://img.example/" + jsonArray.getJSONObject(i).optString("filename") + "@500h_500w_1c_1e");
                            // optInt gives 0 for a missing senseId, which then becomes the id
                            // handed to the detail screen.
                            training.setTid(jsonArray.getJSONObject(i).optInt("senseId"));
                            training.setInstructor(jsonArray.getJSONObject(i).optString("trainDoctor"));
                            training.setTitle(jsonArray.getJSONObject(i).optString("title"));
                            training.setTime(jsonArray.getJSONObject(i).optString("trainTime"));
                            trainingsTemp.add(training);
                        }
                        // requestFlag becomes the message code, selecting how the handler merges
                        // trainingsTemp.
                        handler.sendEmptyMessage(requestFlag);
                    }
                } else {
                    handler.sendEmptyMessage(QUERY_FAILED);
                }
            } catch (JSONException e) {
                // A parse error during refresh or load-more also replaces the whole list with the
                // failure view.
                handler.sendEmptyMessage(QUERY_FAILED);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject jsonObject, String requestUrl) {
        parseData(jsonObject, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        if (requestUrl.equals("/doctor/getTrainList")) {
            handler.sendEmptyMessage(QUERY_FAILED);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Intent intent = new Intent(this, TrainingDetailActivity.class);
        // The clicked position is shifted down by one before indexing trainings, so position 1
        // opens the first training; the id goes as a string because TrainingDetailActivity reads
        // it with getStringExtra.
        intent.putExtra("senseId", "" + trainings.get(i - 1).getTid());
        startActivity(intent);
    }

    @Override
    public void onDownPullRefresh() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // setPage runs before the query so the request carries page 0; onPostExecute does
                // nothing because results arrive through onSuccess or onFailed.
                setPage(0);
                queryTrainingList(REFRESH);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();
    }

    @Override
    public void onLoadingMore() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                // page advances by one before sending, so the first load-more after the initial
                // load asks for page 1.
                setPage(page + 1);
                queryTrainingList(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.execute();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setPage(int page) {
        this.page = page;
    }

    /**
     * 适配器
     */
    class TrainingListAdapter extends BaseAdapter {

        /**
         * Holds the same list object it was given, the activity's trainings, not a copy.
         */
        ArrayList<TrainingInfo> trainings;

        public TrainingListAdapter(ArrayList<TrainingInfo> trainings) {
            this.trainings = trainings;
        }

        @Override
        public int getCount() {
            return trainings.size();
        }

        @Override
        public Object getItem(int position) {
            return trainings.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; the rows carry no stable id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            // A row is inflated only when no recycled view is offered, and the holder kept in its
            // tag saves repeating the lookups. Every field is set on each call so a reused row
            // never keeps an earlier item's text or image.
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.training_list_layout, parent, false);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.image);
                viewHolder.title = (TextView) convertView.findViewById(R.id.title);
                viewHolder.instructor = (TextView) convertView.findViewById(R.id.instructor);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            ImageLoader.getInstance().displayImage(trainings.get(position).getImageUrl(), viewHolder.image, ImageOption.getDisplayImageOptions());
            viewHolder.title.setText(trainings.get(position).getTitle());
            viewHolder.instructor.setText(trainings.get(position).getInstructor());
            viewHolder.time.setText(trainings.get(position).getTime());
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView title;
            TextView instructor;
            TextView time;
        }
    }
}
