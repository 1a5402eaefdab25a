/*
 * Shows one video's detail page: it loads the video's metadata, then a paged list of comments, and
 * lets the user play the video, reply to comments and post new ones. Each request goes through
 * RequestService with this activity as listener. onSuccess and onFailed turn replies into message
 * codes, and the Handler applies those codes to the views and the shared comment lists. The
 * comment request is only issued after the video detail succeeds, because it uses the id stored by
 * that parse. Layout-size callbacks, orientation changes and the player callback adjust the input
 * row and the player size, and a DLNA service is started with the player and stopped in onDestroy.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tedcoder.wkvideoplayer.dlna.engine.DLNAContainer;
import com.android.tedcoder.wkvideoplayer.dlna.service.DLNAService;
import com.android.tedcoder.wkvideoplayer.model.Video;
import com.android.tedcoder.wkvideoplayer.model.VideoUrl;
import com.android.tedcoder.wkvideoplayer.util.DensityUtil;
import com.android.tedcoder.wkvideoplayer.view.MediaController;
import com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer;
import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRefreshListViewItemClick;
import com.wellelia.yyc_doctor.api.OnRefreshListener;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.api.OnSizeChangeListener;
import com.wellelia.yyc_doctor.info.CommentInfo;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.info.VideoInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DateHandler;
import com.wellelia.yyc_doctor.util.DateTranslate;
import com.wellelia.yyc_doctor.util.DialogFactory;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.util.LogInfo;
import com.wellelia.yyc_doctor.weight.MyRelativeLayout;
import com.wellelia.yyc_doctor.weight.refresh.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as listener for clicks, root-layout size changes, network replies, pull-to-refresh and list
 * item clicks, so every callback meets in this one object and its shared fields.
 */
public class VideoDetailActivity extends Activity implements View.OnClickListener,OnSizeChangeListener,OnRespondListener,OnRefreshListener,OnRefreshListViewItemClick{

    private MyRelativeLayout rootLayout;
    private LinearLayout contentLayout;
    private LayoutInflater layoutInflater;
    private LinearLayout failedLayout;
    private TextView noDataLayout;
    private LinearLayout loadingLayout;
    private RelativeLayout content;
    private RefreshListView listView;
    private CommentListAdapter commentListAdapter;
    private LinearLayout listHead;
    private ImageView praiseImage;//点赞

    private ImageView tooth, shadow;
    private Animation toothAnimation, shadowAnimation;//加载动画
    /**
     * FIRST_REQUEST, REFRESH and LOAD_MORE are both request modes and Handler message codes:
     * parseData sends requestFlag back as the message's what, so the three values must stay
     * distinct from the other codes below.
     */
    private final int FIRST_REQUEST = 0;//第一次请求
    private final int REFRESH = 1;//刷新
    private final int LOAD_MORE = 2;//加载更多

    private final int QUERY_VIDEO_FAILED = 4;//查询视频信息失败
    private final int QUERY_VIDEO_SUCCESS = 5;//查询视频信息成功

    private final int QUERY_COMMENT_FAILED = 6;//查询评论列表失败
    private final int SEND_COMMENT_SUCCESS = 7;//发送评论成功
    private final int SEND_COMMENT_FAILED = 8;//发送评论失败

    private final int LAYOUT_TO_BIG = 9;//布局变大，隐藏输入布局
    private final int LAYOUT_TO_SMALL = 10;//布局变小，显示输入布局

    /**
     * Zero-based page index sent to the comment endpoint; a refresh resets it to 0 and each
     * load-more adds 1.
     */
    private int page = 0;// 当前的页数
    private int limit = 10;//每页个数
    private RequestService requestService = RequestService.getInstance();
    /**
     * Mode of the latest comment request, set by queryCommentsList and echoed back by parseData so
     * the Handler knows whether to replace or append.
     */
    private int requestFlag = 0;
    /**
     * Video id from the launching Intent; 0 when the extra is absent.
     */
    private int vid = 0;

    private RelativeLayout inputLayout;//评论输入的布局
    private EditText replyComment;//发表评论输入框

    private ArrayList<CommentInfo> comments = new ArrayList<CommentInfo>();//存放评论列表
    /**
     * Holds one parsed page of comments already grouped into threads before the Handler moves it
     * into comments; it is cleared after each use.
     */
    private ArrayList<CommentInfo> commentsTemp = new ArrayList<CommentInfo>();
    /**
     * Top-level comments of the latest page; judgeHasMoreData counts these, so they must be
     * cleared only after that check.
     */
    private ArrayList<CommentInfo> parentComments = new ArrayList<CommentInfo>();
    /**
     * Replies of the latest page; parseData attaches each one under the parent whose cid equals
     * its pcid.
     */
    private ArrayList<CommentInfo> childComments = new ArrayList<CommentInfo>();
    private VideoInfo video = new VideoInfo();
    private boolean isPraise = false;//是否点赞

    /**
     * Name, comment id and user id of the comment being replied to; all three stay at their empty
     * or 0 values when a new top-level comment is written.
     */
    private String parentName = "";
    private int parentCid = 0;//被回复评论id
    private int replyUid = 0;//被回复评论用户id
    private Dialog loadingDialog;//加载

    /**
     * Index in comments where a sent reply will be inserted: just after the last reply of the
     * target thread, computed in onItemClick.
     */
    private int replyPos = -1;

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views whatever thread the network callbacks use.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // A first load and a refresh both replace the whole list with the new page.
                case FIRST_REQUEST:{
                    comments.clear();
                    comments.addAll(commentsTemp);
                    updateList();
                    judgeHasMoreData();
                    commentsTemp.clear();
                    parentComments.clear();
                    childComments.clear();
                    break;
                }
                case REFRESH:{//刷新
                    comments.clear();
                    comments.addAll(commentsTemp);
                    updateList();
                    judgeHasMoreData();
                    commentsTemp.clear();
                    parentComments.clear();
                    childComments.clear();
                    break;
                }
                // Load-more appends to the end instead of replacing; judgeHasMoreData still runs
                // on an empty page, which is how the end of the list is detected.
                case LOAD_MORE:{//加载更多
                    if (commentsTemp.size() > 0){
                        for (int i = 0; i < commentsTemp.size();i ++){
                            comments.add(commentsTemp.get(i));
                        }
                        updateList();
                    }
                    judgeHasMoreData();
                    commentsTemp.clear();
                    parentComments.clear();
                    childComments.clear();
                    break;
                }
                case QUERY_VIDEO_FAILED://加载失败
                    loadFailed();
                    break;
                case QUERY_VIDEO_SUCCESS://成功
                    showContent();
                    queryCommentsList(FIRST_REQUEST);
                    break;
                case QUERY_COMMENT_FAILED:
                    loadFailed();
                    break;
                // Builds the posted comment locally instead of reloading, reading the text still
                // in replyComment and keeping the first 16 characters of the formatted current
                // time.
                case SEND_COMMENT_SUCCESS:
                    CommentInfo commentInfo = new CommentInfo();
                    commentInfo.setUid(PersonalInfo.getInstance().getUserId());
                    commentInfo.setCommentPeople(PersonalInfo.getInstance().getName());
                    commentInfo.setContent(replyComment.getText().toString());
                    commentInfo.setTime(DateHandler.getString(Calendar.getInstance(), false).substring(0,16));
                    commentInfo.setParentPeople(parentName);
                    commentInfo.setHasNext(false);
                    commentInfo.setPcid(parentCid);
                    // A top-level comment goes to the top of the list with the user's own photo.
                    if (parentCid == 0){//是一级评论
                        commentInfo.setImageUrl(PersonalInfo.getInstance().getPhoto());
                        comments.add(0,commentInfo);
                    } else {//是二级评论，需要插分割线
                        comments.get(replyPos - 1).setHasNext(true);
                        comments.add(replyPos,commentInfo);
                    }
                    commentListAdapter.notifyDataSetChanged();
                    break;
                case SEND_COMMENT_FAILED:
                    Toast.makeText(getApplicationContext(),"发送评论失败",Toast.LENGTH_SHORT).show();
                    break;
                // The input row is hidden or shown only in portrait; in landscape these size
                // messages are ignored.
                case LAYOUT_TO_BIG:
                    if (inputLayout != null && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        inputLayout.setVisibility(View.GONE);
                    }
                    break;
                case LAYOUT_TO_SMALL:
                    if (inputLayout != null && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                        inputLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    };

    private SuperVideoPlayer mSuperVideoPlayer;
    private ImageView mPlayBtnView;
    private ImageView mPlayBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_detail);
        initLoadingDialog();
        getBundle();
        initLayout();
        queryVideoDetail();
        startLoading();
    }

    /**
     * Reads the video id the caller passed; no other extra is read.
     */
    private void getBundle() {
        vid = getIntent().getIntExtra("vid",0);
    }

    /**
     * Inflates the loading, failed, empty and content views once, so later state switches only
     * swap which one sits in contentLayout.
     */
    private void initLayout(){
        layoutInflater = LayoutInflater.from(VideoDetailActivity.this);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed,null);
        noDataLayout = (TextView) layoutInflater.inflate(R.layout.loading_null, null);
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
        content = (RelativeLayout) layoutInflater.inflate(R.layout.video_detail_content, null);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        rootLayout = (MyRelativeLayout) findViewById(R.id.root);
        rootLayout.setSizeChangeListener(this);
    }

    /**
     * Swaps the loading view into contentLayout and restarts its two animations; a retry calls it
     * again, which reloads the animations.
     */
    private void startLoading(){//加载动画
        contentLayout.removeAllViews();
        contentLayout.addView(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        toothAnimation = AnimationUtils
                .loadAnimation(getApplicationContext(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }
    private void initLoadingDialog(){
        loadingDialog = DialogFactory.createLoadingDialog(VideoDetailActivity.this);
    }

    /**
     * Runs after each successful video-detail load. It puts the content view in place, loads the
     * thumbnail, sets up the player and input row, and builds a fresh adapter over the shared
     * comments list.
     */
    private void showContent(){//显示评论列表
        contentLayout.removeAllViews();
        contentLayout.addView(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        ImageView videoBg = (ImageView) content.findViewById(R.id.videoBg);
        ImageLoader.getInstance().displayImage(video.getThumbImg(),videoBg,ImageOption.getDisplayImageOptions());
        initVideoPlayer();
        inputLayout = (RelativeLayout) content.findViewById(R.id.inputLayout);
        replyComment = (EditText) content.findViewById(R.id.replyComment);
        findViewById(R.id.replyButton).setOnClickListener(this);
        listView = (RefreshListView) content.findViewById(R.id.listView);
        commentListAdapter = new CommentListAdapter(comments);
        listView.setOnRefreshListener(this);
        // A retry shows the content again: the head of the earlier showing is replaced.
        listView.removeHeaderView(listHead);
        listHead = initListHead();
        listView.addHeaderView(listHead);
        listView.setAdapter(commentListAdapter);
        listView.setCallback(this);
    }

    /**
     * The header row shows the video title, creation time and description, and wires the comment
     * and praise buttons to onClick.
     */
    public LinearLayout initListHead(){//添加listView头部
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.video_detail_head,null);
        ((TextView)linearLayout.findViewById(R.id.video_name)).setText(video.getName());
        ((TextView)linearLayout.findViewById(R.id.uploader)).setText(video.getTime());
        ((TextView)linearLayout.findViewById(R.id.description)).setText(video.getDescription());
        linearLayout.findViewById(R.id.comment).setOnClickListener(this);
        praiseImage = (ImageView) linearLayout.findViewById(R.id.praise);
        praiseImage.setOnClickListener(this);
        return linearLayout;
    }

    /**
     * Replaces whatever contentLayout holds with the failed view; both video and comment failures
     * land here.
     */
    private void loadFailed(){//加载失败
        contentLayout.removeAllViews();
        contentLayout.addView(failedLayout,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Public with a View parameter, the signature android:onClick needs. It retries from the
     * video-detail request, and the comments start again from the first page.
     */
    public void loadingAgain(View view){//重新加载
        startLoading();
        setPage(0);
        queryVideoDetail();
    }

    /**
     * Counts only top-level comments against limit. With limit 10, a page holding 7 parents and
     * any number of replies disables load-more; a 1004 reply parses nothing, so its count of 0
     * also ends paging.
     */
    private void judgeHasMoreData() {
        if (parentComments.size() < limit) {
            listView.noMoreData();
            listView.setHasMoreData(false);
        } else {
            listView.setHasMoreData(true);
        }
    }

    /**
     * Refreshes the rows and closes both the pull header and the load-more footer, whichever one
     * started the request.
     */
    private void updateList(){
        commentListAdapter.notifyDataSetChanged();
        listView.hideFooterView();
        listView.hideHeaderView();
    }

    /**
     * The reply arrives through onSuccess or onFailed under the same path string, which parseData
     * and onFailed compare against.
     */
    private void queryVideoDetail(){
        HashMap<String, String> map = new HashMap<>();
        map.put("vid", "" + vid);
        requestService.request(map, "/doctor/getVideoDetail", this);
    }

    /**
     * Records the mode before sending so the reply can be routed. The comment thread is keyed by
     * serviceId (the video id) plus type 3.
     */
    private void queryCommentsList(int requestCode){
        requestFlag = requestCode;
        HashMap<String, String> map = new HashMap<>();
        map.put("page", "" + page);
        map.put("limit", "" + limit);
        map.put("serviceId", "" + video.getVid());//评论视频serviceId为视频id，type为3
        map.put("type", "3");
        requestService.request(map, "/comment/showDiscussCommentList", this);
    }

    /**
     * Posts the text in replyComment. The reply fields are added only when replyUid is non-zero,
     * so a top-level comment sends neither parentCid nor replyUid.
     */
    private void sendComment(){
        HashMap<String, String> map = new HashMap<>();
        map.put("serviceId", "" + video.getVid());//评论视频serviceId为视频id，type为3
        map.put("uid", "" + PersonalInfo.getInstance().getUserId());
        map.put("type", "3");
        map.put("content", "" + replyComment.getText().toString());
        if (replyUid != 0){//回复他人评论时附带父评论id和被回复人id
            map.put("parentCid", "" + parentCid);
            map.put("replyUid", "" + replyUid);
        }
        requestService.request(map, "/comment/add", this);
    }

    /**
     * Dispatches on the request path. Each branch sends exactly one Handler message, and a
     * JSONException in any branch is reported as that request's failure.
     */
    private void parseData(JSONObject response,String requestUrl){
        if (requestUrl.equals("/doctor/getVideoDetail")) {
            try {
                // A missing or non-numeric status makes parseInt throw NumberFormatException,
                // which this catch does not handle.
                int statusCode = Integer.parseInt(response.optString("status"));
                switch (statusCode) {
                    case 1: {
                        JSONObject jsonObject = response.getJSONObject("data");
                        video.setPlayCount(jsonObject.optInt("playCount"));
                        video.setVid(vid);
                        video.setTime(jsonObject.optString("createTime"));
                        video.setDescription(jsonObject.optString("description"));
                        // Both URLs derive from one file name: the thumbnail uses the text before
                        // the first dot plus ".jpg", so "clip.mp4" gives "clip.jpg", and a name
                        // with no dot is used whole.
                        String filename = jsonObject.optString("filename");
                        video.setVideoUrl("http://videos.example/" + filename);
                        video.setThumbImg("http://videos.example/" + filename.split("\\.")[0] + ".jpg");
                        video.setName(jsonObject.optString("title"));
                        handler.sendEmptyMessage(QUERY_VIDEO_SUCCESS);
                        break;
                    }
                    default:
                        handler.sendEmptyMessage(QUERY_VIDEO_FAILED);
                        break;
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(QUERY_VIDEO_FAILED);
                e.printStackTrace();
            }
        } else if (requestUrl.equals("/comment/showDiscussCommentList")){
            LogInfo.e(response.toString());
            try {
                int statusCode = Integer.parseInt(response.optString("status"));
                switch (statusCode){
                    // Status 1 carries two flat arrays: top-level comments and replies.
                    case 1:{
                        JSONArray jsonArrayParent = response.getJSONArray("comment");
                        for (int i = 0; i < jsonArrayParent.length(); i ++){
                            JSONObject jsonObject = jsonArrayParent.getJSONObject(i);
                            CommentInfo commentInfo = new CommentInfo();
                            commentInfo.setCid(jsonObject.optInt("cid"));
                            String filename = jsonObject.optString("filename");
                            // An avatar URL is set only when the comment carries a non-empty file
                            // name.
                            if (!filename.equals("")){
                                commentInfo.setImageUrl("http://images.example/" + filename + "@500-1ci.jpg");
                            }
                            commentInfo.setTime(DateTranslate.UTC2Local(jsonObject.optString("createTime"), false));
                            commentInfo.setCommentPeople(jsonObject.optString("name"));
                            commentInfo.setUid(jsonObject.optInt("uid"));
                            commentInfo.setContent(jsonObject.optString("content"));
                            parentComments.add(commentInfo);
                        }

                        JSONArray jsonArrayChild = response.getJSONArray("childComment");
                        for (int i = 0; i < jsonArrayChild.length(); i ++){
                            JSONObject jsonObject = jsonArrayChild.getJSONObject(i);
                            CommentInfo commentInfo = new CommentInfo();
                            commentInfo.setCid(jsonObject.optInt("cid"));
                            commentInfo.setUid(jsonObject.optInt("uid"));
                            commentInfo.setPcid(jsonObject.optInt("parentCid"));
                            commentInfo.setParentPeople(jsonObject.optString("replyName"));

                            commentInfo.setTime(DateTranslate.UTC2Local(jsonObject.optString("createTime"), false));
                            commentInfo.setCommentPeople(jsonObject.optString("name"));
                            commentInfo.setContent(jsonObject.optString("content"));
                            childComments.add(commentInfo);
                        }

                        // Flattens the two arrays into threads: each parent is followed by its
                        // matching replies in server order. The last entry of each thread gets
                        // hasNext false, which the adapter uses to draw one divider per thread.
                        for (CommentInfo comment : parentComments){
                            commentsTemp.add(comment);
                            for (CommentInfo childComment : childComments){
                                if (childComment.getPcid() == comment.getCid()){
                                    commentsTemp.add(childComment);
                                }
                            }
                            commentsTemp.get(commentsTemp.size() - 1).setHasNext(false);
                        }

                        handler.sendEmptyMessage(requestFlag);
                        break;
                    }
                    // 1004 sends the same mode message without parsing, so the Handler treats it
                    // as an empty page.
                    case 1004:{
                        handler.sendEmptyMessage(requestFlag);
                        break;
                    }
                    default:{
                        handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
                        break;
                    }
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
                e.printStackTrace();
            }
        } else if (requestUrl.equals("/comment/add")){
            // The send dialog is closed before parsing, so it closes whatever the outcome.
            dismissDialog();
            try {
                int statusCode = Integer.parseInt(response.optString("status"));
                switch (statusCode){
                    case 1:{
                        handler.sendEmptyMessage(SEND_COMMENT_SUCCESS);
                        break;
                    }
                    default:{
                        handler.sendEmptyMessage(SEND_COMMENT_FAILED);
                        break;
                    }
                }
            } catch (Exception e1) {
                handler.sendEmptyMessage(SEND_COMMENT_FAILED);
                e1.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        if (requestUrl.equals("/doctor/getVideoDetail")){
            handler.sendEmptyMessage(QUERY_VIDEO_FAILED);
        } else if (requestUrl.equals("/comment/showDiscussCommentList")){
            handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
        } else if (requestUrl.equals("/comment/add")){
            handler.sendEmptyMessage(SEND_COMMENT_FAILED);
            dismissDialog();
        }
    }

    @Override
    public void onDownPullRefresh() {//下拉刷新
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setPage(0);
                queryCommentsList(REFRESH);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
            }
        }.execute();
    }

    @Override
    public void onLoadingMore() {//加载更多
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setPage(page + 1);
                queryCommentsList(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

            }
        }.execute();
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // The field is made unfocusable before sending; the text is kept, because the success
            // branch reads it to build the local comment.
            case R.id.replyButton:{
                loseEditFocus();
                sendComment();
                showDialog();
                break;
            }
            case R.id.top_back:
                finish();
                break;
            case R.id.playButton:
                playVideo(video.getVideoUrl());
                break;
            case R.id.videoBack:
                // In portrait the back arrow leaves the page; in landscape it only returns to
                // portrait.
                if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    finish();
                } else {
                    resetPageToPortrait();
                }
                break;
            // Clears the reply target so the next send posts a top-level comment and the hint is
            // empty.
            case R.id.comment:
                parentCid = 0;
                replyUid = 0;
                parentName = "";
                getEditFocus();
                openKeyBoard();
                break;
            case R.id.praise:
                changePraiseFlag();
                break;
        }
    }

    /**
     * Only toggles the icon and the local flag; no request is made for it.
     */
    public void changePraiseFlag(){
        if (!isPraise){
            praiseImage.setImageResource(R.drawable.praise_enabled);
            isPraise = true;
        } else {
            isPraise = false;
            praiseImage.setImageResource(R.drawable.praise_disabled);
        }
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position >= 2){
            listView.setSelection(position);
            replyUid = comments.get(position - 2).getUid();
            // The user cannot reply to their own comment. Otherwise a reply to a reply is still
            // filed under the top-level comment (its pcid), while parentName names the person
            // clicked.
            if (replyUid != PersonalInfo.getInstance().getUserId()){
                int pcid = comments.get(position - 2).getPcid();
                if (pcid == 0){
                    parentCid = comments.get(position - 2).getCid();
                } else {
                    parentCid = pcid;
                }
                parentName = comments.get(position - 2).getCommentPeople();//父评论id，被回复人
                // Starts just after the clicked item and skips forward over replies until a
                // top-level comment or the end of the list, so a new reply goes to the end of its
                // thread.
                replyPos = position - 1;
                while (replyPos != comments.size() && comments.get(replyPos).getPcid() != 0){
                    replyPos ++;
                }
            } else {//点击自己不可回复
                replyUid = 0;
                parentCid = 0;
                parentName = "";
                replyPos = 1;
            }
            getEditFocus();
            openKeyBoard();
        }
    }

    /**
     * Turning focus off in both modes stops the field from grabbing focus again after a send.
     */
    private void loseEditFocus(){
        replyComment.setFocusable(false);
        replyComment.setFocusableInTouchMode(false);
    }

    /**
     * Clears the field and sets the hint from parentName, so the reply target must be set before
     * this call.
     */
    private void getEditFocus(){
        replyComment.setFocusable(true);
        replyComment.setFocusableInTouchMode(true);
        replyComment.requestFocus();
        replyComment.setText("");
        if (parentCid == 0){
            replyComment.setHint("");
        } else {
            replyComment.setHint("回复"+parentName);
        }
    }

    private void openKeyBoard(){
        // toggleSoftInput with SHOW_FORCED flips the keyboard's state, so calling it while the
        // keyboard is already up can close it.
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Called by MyRelativeLayout when its size changes. Both callbacks only post a message, so the
     * input row changes on the main thread.
     */
    @Override
    public void toBig() {
        handler.sendEmptyMessage(LAYOUT_TO_BIG);
    }

    @Override
    public void toSmall() {
        handler.sendEmptyMessage(LAYOUT_TO_SMALL);
    }

    /**
     * Wraps the activity's own comments list, not a copy, so mutating that list and calling
     * notifyDataSetChanged is enough to update the rows.
     */
    class CommentListAdapter extends BaseAdapter{
        private ArrayList<CommentInfo> comments;

        public CommentListAdapter(ArrayList<CommentInfo> comments){
            this.comments = comments;
        }

        @Override
        public int getCount() {
            return comments.size();
        }

        @Override
        public Object getItem(int position) {
            return comments.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null){
                viewHolder = new ViewHolder();
                convertView = layoutInflater.inflate(R.layout.reply_comment_item,null);
                viewHolder.content = (TextView) convertView.findViewById(R.id.content);
                viewHolder.commentPeople = (TextView) convertView.findViewById(R.id.commentPeople);
                viewHolder.parentPeople = (TextView) convertView.findViewById(R.id.parentPeople);
                viewHolder.replyText = (TextView) convertView.findViewById(R.id.replyText);
                viewHolder.divider = convertView.findViewById(R.id.divider);
                viewHolder.docImage = (ImageView) convertView.findViewById(R.id.docImage);
                viewHolder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            viewHolder.content.setText(comments.get(position).getContent());
            viewHolder.commentPeople.setText(comments.get(position).getCommentPeople());
            if (comments.get(position).getPcid() == 0){//一级评论
                viewHolder.time.setVisibility(View.VISIBLE);
                viewHolder.time.setText(comments.get(position).getTime());
                viewHolder.replyText.setVisibility(View.GONE);
                viewHolder.parentPeople.setVisibility(View.GONE);
                viewHolder.docImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(comments.get(position).getImageUrl(),viewHolder.docImage,ImageOption.getDisplayImageOptions());
            } else {//二级评论
                viewHolder.time.setVisibility(View.GONE);
                viewHolder.docImage.setVisibility(View.GONE);
                viewHolder.parentPeople.setText(comments.get(position).getParentPeople());
                viewHolder.replyText.setVisibility(View.VISIBLE);
                viewHolder.parentPeople.setVisibility(View.VISIBLE);
            }
            // hasNext false marks the last item of a thread, so the divider appears once after
            // each thread.
            if (!comments.get(position).isHasNext()){//每个一级评论添加一条分割线
                viewHolder.divider.setVisibility(View.VISIBLE);
            } else {
                viewHolder.divider.setVisibility(View.GONE);
            }
            return convertView;
        }

        private class ViewHolder{
            TextView commentPeople,parentPeople,replyText,time;
            TextView content;
            ImageView docImage;
            View divider;
        }
    }

    /**
     * Runs from showContent, so the player exists only once the video detail has loaded;
     * onConfigurationChanged checks for null for that reason.
     */
    public void initVideoPlayer() {
        mSuperVideoPlayer = (SuperVideoPlayer) content.findViewById(R.id.video_player_item_1);

        mPlayBtnView = (ImageView) content.findViewById(R.id.playButton);
        mPlayBack = (ImageView) content.findViewById(R.id.videoBack);
        mPlayBtnView.setOnClickListener(this);
        mPlayBack.setOnClickListener(this);

//      视频播放回调
        mSuperVideoPlayer.setVideoPlayCallback(mVideoPlayCallback);
//      开启DLNA服务
        startDLNAService();
    }

    private SuperVideoPlayer.VideoPlayCallbackImpl mVideoPlayCallback = new SuperVideoPlayer.VideoPlayCallbackImpl() {
        @Override//关闭
        public void onCloseVideo() {
            mSuperVideoPlayer.close();
            mPlayBtnView.setVisibility(View.VISIBLE);
            mSuperVideoPlayer.setVisibility(View.GONE);
            resetPageToPortrait();
        }

        @Override//切换横竖屏
        public void onSwitchPageType() {
            if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                mSuperVideoPlayer.setPageType(MediaController.PageType.EXPAND);
            }
        }

        @Override//播放完成
        public void onPlayFinish() {

        }
    };

    /**
     * Wraps one URL as a single video with two format entries that share the same address.
     */
    public void playVideo(String url) {
        mPlayBtnView.setVisibility(View.GONE);
        mSuperVideoPlayer.setVisibility(View.VISIBLE);
        mSuperVideoPlayer.setAutoHideController(false);
        ArrayList<Video> videoList = new ArrayList<>();//组装播放地址
        Video video = new Video();
        VideoUrl videoUrl = new VideoUrl();
        videoUrl.setFormatName("720P");
        videoUrl.setFormatUrl(url);
        VideoUrl videoUrl2 = new VideoUrl();
        videoUrl2.setFormatName("480P");
        videoUrl2.setFormatUrl(url);
        ArrayList<VideoUrl> arrayList = new ArrayList<>();
        arrayList.add(videoUrl);
        arrayList.add(videoUrl2);
        video.setVideoName("测试视频一");
        video.setVideoUrl(arrayList);
        videoList.add(video);
        mSuperVideoPlayer.loadMultipleVideo(videoList, 0, 0, 0);
    }

    /**
     * Does nothing unless landscape was explicitly requested, so a device already in portrait
     * keeps its settings.
     */
    private void resetPageToPortrait() {//页面变为竖屏
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            mSuperVideoPlayer.setPageType(MediaController.PageType.SHRINK);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {//横竖屏
        super.onConfigurationChanged(newConfig);
        if (mSuperVideoPlayer != null) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().getDecorView().invalidate();
                // Landscape: the player fills the screen.
                float width = DensityUtil.getWidthInPx(this);
                float height = DensityUtil.getHeightInPx(this);
                mSuperVideoPlayer.getLayoutParams().height = (int) height;
                mSuperVideoPlayer.getLayoutParams().width = (int) width;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                final WindowManager.LayoutParams attrs = getWindow().getAttributes();
                attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().setAttributes(attrs);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                float width = DensityUtil.getWidthInPx(this);
                float height = DensityUtil.dip2px(this, 200.f);
                mSuperVideoPlayer.getLayoutParams().height = (int) height;
                mSuperVideoPlayer.getLayoutParams().width = (int) width;
            }
        }
    }

    /**
     * Clears the DLNA container before starting the service, so devices from an earlier session
     * are not reused.
     */
    private void startDLNAService(){
        DLNAContainer.getInstance().clear();
        Intent intent = new Intent(getApplicationContext(), DLNAService.class);
        startService(intent);
    }

    private void stopDLNAService(){
        Intent intent = new Intent(getApplicationContext(), DLNAService.class);
        stopService(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopDLNAService();//停止DLNA 服务
    }

    /**
     * Both dialog helpers check isShowing first, so a repeated show or dismiss, such as a failure
     * after the dialog has closed, does nothing.
     */
    private void dismissDialog(){
        if (loadingDialog.isShowing()){
            loadingDialog.dismiss();
        }
    }
    private void showDialog(){
        if (!loadingDialog.isShowing()){
            loadingDialog.show();
        }
    }
}
