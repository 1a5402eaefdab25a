/*
 * Shows one training article: reads senseId from the launching intent, shows an animated loading
 * view, requests /user/getArticle and, through a handler, swaps the single child of contentLayout
 * to either the filled article view or a failure view. The three views are inflated once and
 * reused, so a retry through loadingAgain repeats the loading and request steps against the same
 * views.
 */
package com.wellelia.yyc_doctor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

public class MeetingDetailActivity extends BaseActivity implements OnRespondListener{

    /**
     * Codes posted by the request callbacks; handler turns them into the matching view swap.
     */
    private static final int QUERY_FAILED = 0;
    private static final int QUERY_SUCCESS = 1;
    private TextView title;
    private TextView instructor;
    private TextView time;
    private WebView article;
    /**
     * Article fields filled by parseData and copied into the views by showContent.
     */
    private String titleText = "";
    private String instructorText = "";
    private String senseId = "";
    private String articleText = "";
    private String timeText = "";
    private LinearLayout contentLayout;
    private LinearLayout loadingLayout;
    private LinearLayout failedLayout;
    private RelativeLayout content;
    private LayoutInflater layoutInflater;
    private Animation shadowAnimation;
    private Animation toothAnimation;
    private ImageView tooth;
    private ImageView shadow;
    private RequestService requestService = RequestService.getInstance();
    /**
     * Created on the main thread during construction, so view swaps posted from the request
     * callbacks run there.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case QUERY_FAILED:
                    loadFailed();
                    break;
                case QUERY_SUCCESS:
                    showContent();
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.training_detail);
        // getBundle must precede querySenseDetail, and initLayout must precede startLoading, which
        // attaches the inflated loading view.
        setTitleView();
        getBundle();
        initLayout();
        querySenseDetail();
        startLoading();
    }

    private void setTitleView(){
        ((TextView)findViewById(R.id.titleText)).setText("培训信息详细");
    }

    private void getBundle(){
        senseId = getIntent().getStringExtra("senseId");
    }

    private void initLayout(){
        layoutInflater = LayoutInflater.from(this);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        // Inflated without a parent so each can be attached to contentLayout later; the same
        // instances are reused on every swap.
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading,null);
        content = (RelativeLayout)layoutInflater.inflate(R.layout.meeting_detail_content,null);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed,null);
    }

    private void startLoading(){
        // Removing all children first detaches whichever view was shown; adding a view that still
        // has a parent would throw IllegalStateException.
        contentLayout.removeAllViews();
        contentLayout.addView(loadingLayout,LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        tooth = (ImageView)loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        // Animations are reloaded and restarted on each call, so a retry shows a running loader
        // again.
        toothAnimation = AnimationUtils.loadAnimation(
                this.getApplicationContext(),R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(),
                R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }

    public void showContent(){
        contentLayout.removeAllViews();
        contentLayout.addView(content,LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        // These lookups only succeed after content is attached above, since findViewById searches
        // the activity's current hierarchy.
        title = (TextView)findViewById(R.id.title);
        instructor = (TextView)findViewById(R.id.instructor);
        time = (TextView)findViewById(R.id.time);
        title.setText(titleText);
        instructor.setText(instructorText);
        time.setText(timeText);
        article = (WebView)findViewById(R.id.article);
        article.getSettings().setJavaScriptEnabled(true); //设置webView支持JavaScipt
        article.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        article.getSettings().setLoadWithOverviewMode(true); //用WebView显示图片，可使用这个属性
        article.setVerticalScrollBarEnabled(false);
        article.setBackgroundColor(getResources().getColor(R.color.transparent));
        // The article HTML is loaded from the string with no base URL.
        article.loadDataWithBaseURL(null,articleText, "text/html", "utf-8", null);

    }

    private void loadFailed(){
        contentLayout.removeAllViews();
        contentLayout.addView(failedLayout,LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Repeats the onCreate loading sequence, e.g. after the failure view is shown.
     */
    public void loadingAgain(View view){
        startLoading();

        querySenseDetail();
    }

    private void querySenseDetail(){
        HashMap<String,String> map = new HashMap<>();
        map.put("senseId",""+senseId);
        requestService.request(map, "/user/getArticle", this);
    }

    private void parseData(JSONObject response,String requestUrl){
        // Logs the full response at error level, with the request path as tag.
        Log.e(requestUrl, response.toString());
        if(requestUrl.equals("/user/getArticle")) {
            try {
                int statusCode = Integer.parseInt(response.getString("status"));

                // Only status 1 is success; a missing data object throws JSONException and ends in
                // the failure view, while missing fields inside data do not fail because optString
                // is used.
                if(statusCode == 1){
                    JSONObject data = response.getJSONObject("data");
                    articleText = data.optString("article");
                    titleText = data.optString("title");
                    timeText = data.optString("trainTime");
                    instructorText = data.optString("trainDoctor");
                    handler.sendEmptyMessage(QUERY_SUCCESS);
                }else{
                    handler.sendEmptyMessage(QUERY_FAILED);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                handler.sendEmptyMessage(QUERY_FAILED);
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response,requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Only failures of the article request swap in the failure view.
        if(requestUrl.equals("/user/getArticle"))
        handler.sendEmptyMessage(QUERY_FAILED);
    }
}
