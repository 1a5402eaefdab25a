/*
 * Shows the details of one training article. onCreate reads the senseId extra, builds the
 * swappable views, sends one request to /user/getArticle and puts the loading animation into
 * contentLayout. The answer comes back through onSuccess or onFailed: parseData copies the article
 * fields into the text fields and posts QUERY_SUCCESS or QUERY_FAILED to the handler, which swaps
 * contentLayout to the content or the failure view. The text fields are the only state shared
 * between parsing and display. loadingAgain repeats the loading and request steps from the failure
 * view.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.network.RequestService;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 培训信息详细
 */
public class TrainingDetailActivity extends BaseActivity implements OnRespondListener {

    // 布局
    private RelativeLayout content;
    private LinearLayout loadingLayout;
    private LinearLayout failedLayout;
    private LinearLayout contentLayout;
    private LayoutInflater layoutInflater;

    // 内容控件
    private TextView title, instructor, time;
    private WebView article;

    // 加载动画
    private ImageView tooth, shadow;
    private Animation toothAnimation;
    private Animation shadowAnimation;

    /**
     * Filled by parseData from the response and read by showContent only when QUERY_SUCCESS is
     * handled.
     */
    private String titleText = "";
    private String instructorText = "";
    private String senseId = "";
    private String articleText = "";
    private String timeText = "";

    private RequestService requestService = RequestService.getInstance();

    private static final int QUERY_FAILED = 0;
    private static final int QUERY_SUCCESS = 1;

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and the view swaps happen on the UI thread, whatever thread delivers the request
     * callback.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_FAILED:
                    loadFailed();
                    break;
                case QUERY_SUCCESS:
                    showContent();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_detail);
        setTitleView();
        // getBundle and initLayout must come before the request and startLoading, since
        // querySenseDetail reads senseId and startLoading uses contentLayout and loadingLayout.
        getBundle();
        initLayout();
        querySenseDetail();
        startLoading();
    }

    private void setTitleView() {
        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText("培训信息详细");
    }

    private void getBundle() {
        Intent intent = getIntent();
        senseId = intent.getStringExtra("senseId");
    }

    private void initLayout() {
        // The loading, content and failure views are inflated once with no parent and kept, so
        // each state switch only re-attaches an existing view.
        layoutInflater = LayoutInflater.from(this);

        // 服务器返回信息布局
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);

        // 加载中布局
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);

        // 正文布局
        content = (RelativeLayout) layoutInflater.inflate(R.layout.training_detail_content, null);

        // 加载失败布局
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
    }

    /**
     * 开始加载
     */
    private void startLoading() {
        // Removing every child first keeps exactly one state view in contentLayout; the animations
        // are reloaded on each call, so a retry restarts them.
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
     * 展示正文
     */
    public void showContent() {
        // The content view must be attached before the findViewById calls below, because those
        // lookups search the activity's window, which holds content only once it sits in
        // contentLayout.
        contentLayout.removeAllViews();
        contentLayout.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // 标题
        title = (TextView) findViewById(R.id.title);

        // 教授
        instructor = (TextView) findViewById(R.id.instructor);

        // 时间
        time = (TextView) findViewById(R.id.time);

        // 设置数据
        title.setText(titleText);
        instructor.setText(instructorText);
        time.setText(timeText);

        // 文章
        article = (WebView) findViewById(R.id.article);
        // JavaScript is enabled for the loaded HTML; single-column layout and overview mode fit it
        // to the screen width, and the transparent background lets the layout behind show through.
        article.getSettings().setJavaScriptEnabled(true);
        article.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        article.getSettings().setLoadWithOverviewMode(true);
        article.setVerticalScrollBarEnabled(false);
        article.setBackgroundColor(this.getResources().getColor(R.color.transparent));
        article.loadDataWithBaseURL(null, articleText, "text/html", "utf-8", null);
    }

    /**
     * 加载失败
     */
    private void loadFailed() {
        contentLayout.removeAllViews();
        contentLayout.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * 加载失败再次请求
     *
     * @param view
     */
    public void loadingAgain(View view) {
        startLoading();
        querySenseDetail();
    }

    /**
     * 查询培训详细信息
     */
    private void querySenseDetail() {
        HashMap<String, String> params = new HashMap<String, String>();
        // Concatenating with an empty string turns a null senseId into the text "null" rather than
        // throwing.
        params.put("senseId", "" + senseId);
        requestService.request(params, "/user/getArticle", this);
    }

    /**
     * 解析后台数据
     */
    private void parseData(JSONObject jsonObject, String requestUrl) {
        Log.e(requestUrl, jsonObject.toString());
        // 根据请求地址来区分数据
        if (requestUrl.equals("/user/getArticle")) {
            // 判断是否成功
            try {
                // status is read as a string and then parsed, so both "1" and 1 in the JSON give
                // 1; any other integer, or a missing status or data object, ends in QUERY_FAILED.
                int status = Integer.parseInt(jsonObject.getString("status"));
                if (status == 1) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // optString returns an empty string for a missing key, so an absent field
                    // shows as blank instead of failing the parse.
                    articleText = data.optString("article");
                    titleText = data.optString("title");
                    timeText = data.optString("trainTime");
                    instructorText = data.optString("trainDoctor");
                    handler.sendEmptyMessage(QUERY_SUCCESS);
                } else {
                    handler.sendEmptyMessage(QUERY_FAILED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                handler.sendEmptyMessage(QUERY_FAILED);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject jsonObject, String requestUrl) {
        parseData(jsonObject, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Failures for other paths are ignored, since this screen only sends /user/getArticle.
        if (requestUrl.equals("/user/getArticle")) {
            handler.sendEmptyMessage(QUERY_FAILED);
        }
    }
}
