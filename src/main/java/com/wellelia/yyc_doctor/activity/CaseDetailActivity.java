/*
 * Shows one case discussion: its title, text, category and images as a list header, followed by a
 * paged list of comments that the user can extend with a top-level comment or a reply. onCreate
 * shows a loading view and asks for the case detail. RequestService answers through onSuccess or
 * onFailed, and parseData fills caseInfo or the temporary comment lists, then posts a code to the
 * handler, which swaps views and updates the shown list. Each comment page arrives as separate
 * parent and child arrays and is merged into one flat list, with each parent followed by its
 * replies. Item clicks store the reply target in fields that sendComment and the send-success
 * branch both read.
 */
package com.wellelia.yyc_doctor.activity;

import android.app.Dialog;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRefreshListViewItemClick;
import com.wellelia.yyc_doctor.api.OnRefreshListener;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.api.OnSizeChangeListener;
import com.wellelia.yyc_doctor.info.CaseInfo;
import com.wellelia.yyc_doctor.info.CommentInfo;
import com.wellelia.yyc_doctor.info.PersonalInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.DateHandler;
import com.wellelia.yyc_doctor.util.DateTranslate;
import com.wellelia.yyc_doctor.util.DialogFactory;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.weight.MyRelativeLayout;
import com.wellelia.yyc_doctor.weight.refresh.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseDetailActivity extends BaseActivity implements View.OnClickListener,OnSizeChangeListener, OnRespondListener, OnRefreshListener, OnRefreshListViewItemClick {
    /**
     * Prefix put before every server filename, both for case images and for the avatars of
     * top-level comments.
     */
    private static final String IMAGE_BASE_URL = "http://images.example/";
    /**
     * Suffix added only to top-level comment avatar URLs, not to case images.
     */
    private static final String IMAGE_OPTION = "@500-1ci_50p.jpg";

    /**
     * These values are used both as the flag passed to queryCommentsList and as handler message
     * codes, because parseData posts requestFlag back as is. Codes 0 to 2 must therefore stay
     * distinct from the other codes.
     */
    private final int FIRST_REQUEST = 0;
    private final int REFRESH = 1;
    private final int LOAD_MORE = 2;
    private final int QUERY_CASE_FAILED = 4;
    private final int QUERY_CASE_SUCCESS = 5;
    private final int QUERY_COMMENT_FAILED = 6;
    private final int SEND_COMMENT_SUCCESS=7;
    private final int SEND_COMMENT_FAILED=8;
    private final int LAYOUT_TO_BIG=9;
    private final int LAYOUT_TO_SMALL=10;


    private RefreshListView listView;
    private LinearLayout failedLayout, loadingLayout;
    private LayoutInflater layoutInflater;
    private LinearLayout contentLayout;
    private ImageView tooth, shadow;
    private Animation toothAnimation, shadowAnimation;
    private RelativeLayout inputLayout;
    private Dialog loadingDialog;
    private Button click2Response;

    //页面加载
    private int page = 0;
    /**
     * Page size sent to the server. judgeHasMoreData also uses it as the threshold below which a
     * page counts as the last one.
     */
    private int limit = 10;
    private RequestService requestService = RequestService.getInstance();
    /**
     * Holds the flag of the most recent comment request, so that parseData knows which handler
     * branch (first, refresh or load-more) the response belongs to.
     */
    private int requestFlag = 0;

    /**
     * The case id from the intent. It is sent as discussId for the detail and as serviceId for
     * comment listing and posting.
     */
    private int cid = 0;
    private int type = 0;
    private String doctorName = "";
    /**
     * comments is the list the adapter shows. commentsTemp receives one merged page.
     * parentComments and childComments hold the raw arrays of that page until the handler consumes
     * and clears them.
     */
    private ArrayList<CommentInfo> comments = new ArrayList<>();
    private ArrayList<CommentInfo> commentsTemp = new ArrayList<>();
    private ArrayList<CommentInfo> parentComments = new ArrayList<>();
    private ArrayList<CommentInfo> childComments = new ArrayList<>();
    private CaseInfo caseInfo = new CaseInfo();

    //评论请求数据
    private EditText replyComment;
    /**
     * Reply target chosen by an item click. parentCid 0 means a top-level comment. replyPos is the
     * index in comments where a reply will be inserted.
     */
    private String parentName="";
    private int parentCid=0;
    private int replyUid=0;
    private int replyPos=-1;

    private MyRelativeLayout rootLayout;
    private int screenWidth=0;
    private CommentListAdapter commentListAdapter;
    private LinearLayout listHead;

    /**
     * Runs all view changes that follow network callbacks, keyed by the codes above.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case QUERY_CASE_FAILED:
                    loadFailed();
                    break;
                case QUERY_CASE_SUCCESS:
                    showContent();
                    queryCommentsList(FIRST_REQUEST);
                    break;
                case FIRST_REQUEST:
                    // FIRST_REQUEST and REFRESH both replace the whole list with the page just
                    // parsed, while LOAD_MORE appends it.
                    comments.clear();
                    comments.addAll(commentsTemp);
                    updateList();
                    // judgeHasMoreData reads parentComments, so it must run before those lists are
                    // cleared. The clearing is needed because parseData only appends, and the next
                    // page would otherwise repeat this one.
                    judgeHasMoreData();
                    commentsTemp.clear();
                    parentComments.clear();
                    childComments.clear();
                    break;
                case REFRESH:
                    comments.clear();
                    comments.addAll(commentsTemp);
                    updateList();
                    judgeHasMoreData();
                    commentsTemp.clear();
                    parentComments.clear();
                    childComments.clear();
                    break;
                case LOAD_MORE:
                    if (commentsTemp.size() > 0) {
                        for (int i = 0; i < commentsTemp.size(); i++) {
                            comments.add(commentsTemp.get(i));
                        }
                        updateList();
                    }
                    judgeHasMoreData();
                    commentsTemp.clear();
                    parentComments.clear();
                    childComments.clear();
                    break;
                case QUERY_COMMENT_FAILED:
                    loadFailed();
                    break;
                case SEND_COMMENT_SUCCESS:
                    // Builds the new row locally instead of reloading the list. It reuses the text
                    // still in replyComment, which is only emptied when the input is opened again.
                    CommentInfo commentInfo=new CommentInfo();
                    commentInfo.setCommentPeople(PersonalInfo.getInstance().getName());
                    commentInfo.setContent(replyComment.getText().toString());
                    commentInfo.setTime(DateHandler.getString(Calendar.getInstance(),false).substring(0,16));
                    commentInfo.setParentPeople(parentName);
                    commentInfo.setHasNext(false);
                    commentInfo.setPcid(parentCid);
                    // Top-level comments go to the top. A reply goes at replyPos; the row before
                    // it loses its divider, and the new row (hasNext false) takes the divider.
                    // Example: with [P0, C1, P2] and a reply to P0, replyPos is 2, C1 gets hasNext
                    // true, and the list becomes [P0, C1, new, P2].
                    if(parentCid==0){
                        commentInfo.setImageUrl(PersonalInfo.getInstance().getPhoto());
                        comments.add(0,commentInfo);
                    }else{
                        comments.get(replyPos-1).setHasNext(true);
                        comments.add(replyPos,commentInfo);
                    }
                   commentListAdapter.notifyDataSetChanged();
                    break;
                case SEND_COMMENT_FAILED:
                    toastInfo("发送评论失败");
                    break;
                // Sent when the root layout reports that it grew: the input bar is hidden and the
                // button that reopens it is shown.
                case LAYOUT_TO_BIG:
                    if(inputLayout!=null){
                        inputLayout.setVisibility(View.GONE);
                    }
                    if(click2Response!=null){
                        click2Response.setVisibility(View.VISIBLE);
                    }
                    break;
                case LAYOUT_TO_SMALL:
                    inputLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.case_detail);
        // getBundle must run before setTitleView, which shows doctorName, and before
        // queryCaseDetail, which sends cid and type. initLayout must run before startLoading,
        // which uses contentLayout and loadingLayout.
        initLoadingDialog();
        getBundle();
        setTitleView();
        initLayout();
        queryCaseDetail();
        startLoading();
    }

    private void getBundle() {
        Intent intent = getIntent();
        // A missing extra gives 0 for both ids.
        cid = intent.getIntExtra("cid", 0);
        type = intent.getIntExtra("type", 0);
        doctorName = intent.getStringExtra("doctorName");
    }

    private void setTitleView() {
        TextView title = (TextView) findViewById(R.id.titleText);
        title.setText(doctorName);
    }

    private void initLayout() {
        layoutInflater = LayoutInflater.from(this);
        failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
        loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
        // The list is inflated detached and only placed into contentLayout by showContent once the
        // case detail has loaded.
        listView = (RefreshListView) layoutInflater.inflate(R.layout.case_detail_content, null);
        contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
        inputLayout= (RelativeLayout) findViewById(R.id.inputLayout);
        rootLayout= (MyRelativeLayout) findViewById(R.id.root);
        rootLayout.setSizeChangeListener(this);
        // Used only to size the case images in the list header.
        screenWidth=getResources().getDisplayMetrics().widthPixels;
        click2Response= (Button) findViewById(R.id.click2Response);
        click2Response.setOnClickListener(this);
    }

    private void startLoading() {
        // contentLayout holds exactly one of the loading, failed or list views at a time.
        // startLoading, loadFailed and showContent each empty it before adding their own view.
        contentLayout.removeAllViews();
        contentLayout.addView(loadingLayout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
        toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }

    private void initLoadingDialog(){
        loadingDialog= DialogFactory.createLoadingDialog(this);
    }

    private void showContent() {

        contentLayout.removeAllViews();
        contentLayout.addView(listView, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        replyComment= (EditText) findViewById(R.id.replyComment);
        findViewById(R.id.replyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text sends nothing. Otherwise focus is dropped, the request is sent and
                // the loading dialog is shown; the dialog is dismissed when /comment/add succeeds
                // or fails.
                if(!replyComment.getText().toString().equals("")){
                    loseEditFocus();
                    sendComment();
                    showDialog();
                }
            }
        });
        // The adapter holds the same list object as the activity, so changes to comments become
        // visible after notifyDataSetChanged.
        commentListAdapter=new CommentListAdapter(comments);
        listView.setOnRefreshListener(this);
        // The header is added before setAdapter. Older ListView versions throw when a header is
        // added after the adapter is set. A retry shows the content again, so the case head of
        // the earlier showing is replaced rather than kept beside the new one.
        listView.removeHeaderView(listHead);
        listHead = initListHead();
        listView.addHeaderView(listHead);
        listView.setAdapter(commentListAdapter);
        listView.setCallback(this);
    }

    /**
     * Builds the list header from caseInfo, so it must be called only after the detail response
     * has filled caseInfo.
     */
    public LinearLayout initListHead() {
        LinearLayout linearLayout = (LinearLayout) layoutInflater.inflate(R.layout.case_detail_list_head, null);
        TextView title= (TextView) linearLayout.findViewById(R.id.title);
        title.setText(caseInfo.getTitle());
        TextView content= (TextView) linearLayout.findViewById(R.id.content);
        content.setText(caseInfo.getContent());
        TextView time= (TextView) linearLayout.findViewById(R.id.time);
        time.setText(caseInfo.getPublishTime());
        TextView commentCount= (TextView) linearLayout.findViewById(R.id.commentCount);
        commentCount.setText(caseInfo.getCommentCount()+"");
        TextView category= (TextView) linearLayout.findViewById(R.id.category);
        // Category codes 1 to 6 map to fixed labels. Any other value leaves the layout's default
        // text.
        switch (caseInfo.getCategory()){
            case 1:
                category.setText("洗牙");
                break;
            case 2:
                category.setText("种植");
                break;
            case 3:
                category.setText("正畸");
                break;
            case 4:
                category.setText("牙周病");
                break;
            case 5:
                category.setText("智齿");
                break;
            case 6:
                category.setText("修复");
                break;
        }
        GridLayout gridLayout= (GridLayout) linearLayout.findViewById(R.id.gridLayout);
        final ArrayList<String> imageList=caseInfo.getImageUrls();
        // Exactly four images are laid out two per row. Any other count uses the grid's column
        // count from the layout.
        if(imageList.size()==4){
            gridLayout.setColumnCount(2);
        }
        ImageView imageView;
        int count;
        GridLayout.LayoutParams layoutParams;
        int margin=15;
        for (String imageUrl:imageList) {
            // indexOf returns the first match, so a duplicated URL opens the viewer at the first
            // copy's index.
            count=imageList.indexOf(imageUrl);
            imageView=new ImageView(getApplicationContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundResource(R.drawable.pic_bg);
            final int finalCount = count;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(CaseDetailActivity.this,ImageSwitcherActivity.class);
                    intent.putExtra("picArray",imageList);
                    intent.putExtra("current", finalCount);
                    startActivity(intent);
                }
            });
            ImageLoader.getInstance().displayImage(imageUrl+"@200h_200w_1c_1e",imageView, ImageOption.getDisplayImageOptions());
            gridLayout.addView(imageView);
            layoutParams=(GridLayout.LayoutParams)imageView.getLayoutParams();
            // Each image is a square of one third of the screen width minus 60 px. Example: a 1080
            // px screen gives (1080 - 60) / 3 = 340 px.
            layoutParams.width=(screenWidth-30*2)/3;
            layoutParams.height=layoutParams.width;
            // Only every third image (indexes 2, 5, 8, …) gets a right margin as well.
            if((count+1)%3!=0){
                layoutParams.setMargins(margin,margin,0,margin);
            }else{
                layoutParams.setMargins(margin,margin,margin,margin);
            }
        }
        return linearLayout;
    }

    /**
     * Used for both case-detail and comment-list failures, so a failed comment page also replaces
     * the shown list with the failed view.
     */
    private void loadFailed() {
        contentLayout.removeAllViews();
        contentLayout.addView(failedLayout, LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
    }

    public void loadingAgain(View view) {
        startLoading();
        // The comments start again from the first page, also after a failed load-more.
        setPage(0);
        queryCaseDetail();
    }

    private void judgeHasMoreData() {
        // A page with fewer than limit parent comments is treated as the last. Example: with limit
        // 10, a page of 7 parents stops load-more, while 10 parents allows another page. An empty
        // page also stops it.
        if (parentComments.size() < limit) {
            listView.noMoreData();
            listView.setHasMoreData(false);
        } else {
            listView.setHasMoreData(true);
        }
    }

    private void updateList() {
        // After the data changes, the list's header and footer views are hidden.
        commentListAdapter.notifyDataSetChanged();
        listView.hideFooterView();
        listView.hideHeaderView();
    }

    private void queryCaseDetail() {
        HashMap<String, String> map = new HashMap<>();
        map.put("discussId", cid + "");
        map.put("type", type + "");
        requestService.request(map, "/doctor/selectDiscussDetail", this);
    }

    private void queryCommentsList(int requestFlag) {
        // Stored before the request so that parseData can post the matching handler code when the
        // response arrives.
        this.requestFlag = requestFlag;
        HashMap<String, String> map = new HashMap<>();
        map.put("page", page + "");
        map.put("limit", limit + "");
        map.put("serviceId", cid + "");
        // Comment requests always use type "2", unlike the detail request, which sends the type
        // from the intent.
        map.put("type", "2");
        requestService.request(map, "/comment/showDiscussCommentList", this);
    }

    private void sendComment() {
        HashMap<String, String> map = new HashMap<>();
        map.put("serviceId", cid + "");
        map.put("uid", PersonalInfo.getInstance().getUserId() + "");
        map.put("type", "2");
        map.put("content", replyComment.getText().toString() + "");
        // parentCid and replyUid are sent only for replies. A top-level comment has replyUid 0 and
        // omits both.
        if (replyUid != 0) {
            map.put("parentCid", parentCid + "");
            map.put("replyUid", replyUid+"" );
        }

        requestService.request(map, "/comment/add", this);
    }

    /**
     * Sorts each response by its endpoint path and turns it into model data plus a handler
     * message. It never touches views directly.
     */
    private void parseData(JSONObject response, String url) {

        if (url.equals("/doctor/selectDiscussDetail")) {
            try {
                // Only status 1 counts as success for the detail. Any other status, or a missing
                // required JSON field, shows the failed view.
                int status = Integer.parseInt(response.optString("status"));
                switch (status) {
                    case 1:
                        JSONObject data = response.getJSONObject("data");
                        // The comment count is read from the top-level response, not from the data
                        // object.
                        caseInfo.setCommentCount(response.optInt("commentNum"));
                        caseInfo.setContent(data.optString("content"));
                        caseInfo.setPublishTime(DateHandler.UTC2Local(data.optString("createTime"),false));
                        caseInfo.setCategory(data.optInt("category"));
                        caseInfo.setTitle(data.optString("title"));
                        caseInfo.setPublishDoctor(data.optString("name"));
                        // "filenames" is a comma-separated list. Each non-empty entry becomes one
                        // full image URL, replacing those of an earlier load.
                        String[] pics = data.optString("filenames").split(",");
                        caseInfo.getImageUrls().clear();
                        for (String filename : pics) {
                            if (!filename.equals("")) {
                                caseInfo.getImageUrls().add(IMAGE_BASE_URL + filename);
                            }
                        }
                        handler.sendEmptyMessage(QUERY_CASE_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_CASE_FAILED);
                        break;
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(QUERY_CASE_FAILED);
                e.printStackTrace();
            }
        } else if (url.equals("/comment/showDiscussCommentList")) {
            try {
                int status = Integer.parseInt(response.optString("status"));
                switch (status) {
                    case 1:
                        JSONArray parent = response.getJSONArray("comment");
                        for (int i = 0; i < parent.length(); i++) {
                            JSONObject object = parent.getJSONObject(i);
                            CommentInfo commentInfo = new CommentInfo();
                            commentInfo.setCid(object.optInt("cid"));
                            commentInfo.setTime(DateTranslate.UTC2Local(object.optString("createTime"), false));
                            commentInfo.setCommentPeople(object.optString("name"));
                            commentInfo.setUid(object.optInt("uid"));
                            // A parent without a filename keeps no image URL, so the adapter is
                            // given whatever default CommentInfo holds.
                            String filename=object.optString("filename");
                            if(!filename.equals("")){
                                commentInfo.setImageUrl(IMAGE_BASE_URL + filename + IMAGE_OPTION);
                            }
                            commentInfo.setContent(object.optString("content"));
                            parentComments.add(commentInfo);
                        }
                        JSONArray child = response.getJSONArray("childComment");
                        for (int i = 0; i < child.length(); i++) {
                            JSONObject object = child.getJSONObject(i);
                            CommentInfo commentInfo = new CommentInfo();
                            commentInfo.setCid(object.optInt("cid"));
                            commentInfo.setUid(object.optInt("uid"));
                            commentInfo.setPcid(object.optInt("parentCid"));
                            commentInfo.setParentPeople(object.optString("replyName"));
                            commentInfo.setTime(DateTranslate.UTC2Local(object.optString("createTime"), false));
                            commentInfo.setCommentPeople(object.optString("name"));
                            commentInfo.setContent(object.optString("content"));
                            childComments.add(commentInfo);
                        }
                        // For each parent, it appends the parent, then every child whose parentCid
                        // equals the parent's cid, in child-array order. Children whose parent is
                        // not on this page are dropped.
                        for (CommentInfo p : parentComments) {
                            commentsTemp.add(p);
                            for (CommentInfo c : childComments) {
                                if(c.getPcid()==p.getCid()){
                                    commentsTemp.add(c);
                                }
                            }
                            // The last row of each group, either the parent itself or its last
                            // reply, is marked as having no next row, so the adapter draws the
                            // group's divider below it.
                            commentsTemp.get(commentsTemp.size() - 1).setHasNext(false);
                        }
                        handler.sendEmptyMessage(requestFlag);
                        break;
                    // Status 1004 posts the request's code with empty lists. For the first request
                    // and refresh this empties the shown list. For load-more it keeps the list; in
                    // both cases no more data is offered.
                    case 1004:
                        handler.sendEmptyMessage(requestFlag);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
                        break;
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
                e.printStackTrace();
            }
        }else if(url.equals("/comment/add")){
            // The loading dialog shown by the reply button is closed before the status is checked,
            // whatever the result.
            dismissDialog();
            try{
                int status = Integer.parseInt(response.optString("status"));
                switch (status){
                    case 1:
                        handler.sendEmptyMessage(SEND_COMMENT_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(SEND_COMMENT_FAILED);
                        break;
                }
            }catch (Exception e){
                handler.sendEmptyMessage(SEND_COMMENT_FAILED);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSuccess(JSONObject response, String url) {
        parseData(response, url);
    }

    @Override
    public void onFailed(String url) {
        // Each endpoint's failure is sent to the same handler branch as its failed status in
        // parseData.
        if (url.equals("/doctor/selectDiscussDetail")) {
            handler.sendEmptyMessage(QUERY_CASE_FAILED);
        } else if (url.equals("/comment/showDiscussCommentList")) {
            handler.sendEmptyMessage(QUERY_COMMENT_FAILED);
        } else if(url.equals("/comment/add")){
            handler.sendEmptyMessage(SEND_COMMENT_FAILED);
            dismissDialog();
        }
    }

    @Override
    public void onDownPullRefresh() {
        // Pull-down resets to page 0 and asks with the REFRESH flag, so the handler replaces the
        // list.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                setPage(0);
                queryCommentsList(REFRESH);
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
                // Load-more advances the page before asking with the LOAD_MORE flag, so the
                // handler appends the result.
                setPage(page + 1);
                queryCommentsList(LOAD_MORE);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The code treats positions 0 and 1 as header rows, so position 2 is comments[0]. Clicks
        // on the header rows are ignored.
        if(position>1){
            listView.setSelection(position);
            replyUid=comments.get(position - 2).getUid();
            // Clicking one's own comment starts a top-level comment instead of a reply to oneself.
            if(replyUid!=PersonalInfo.getInstance().getUserId()){
                parentCid=comments.get(position-2).getCid();
                parentName=comments.get(position-2).getCommentPeople();
                // The search starts at the row after the clicked one and moves forward past reply
                // rows (pcid not 0) until it reaches the next top-level row or the end. This way
                // the reply lands at the end of that thread. Example: [P0, C1, P2] with P0 clicked
                // gives replyPos 2.
                replyPos=position-1;
                while(replyPos!=comments.size()){
                    if(comments.get(replyPos).getPcid()==0){
                        break;
                    }else{
                        replyPos++;
                    }
                }
            }else{
                replyUid=0;
                parentCid=0;
                parentName="";
                // With parentCid 0 the success branch inserts at index 0, so this value is not
                // used for placement.
                replyPos=1;
            }
            getEditFocus();
            openKeyBoard();
        }
    }

    private void loseEditFocus(){
        // Focus is turned off after sending and turned back on only by getEditFocus.
        replyComment.setFocusable(false);
        replyComment.setFocusableInTouchMode(false);
    }

    private void getEditFocus(){
        replyComment.setFocusable(true);
        replyComment.setFocusableInTouchMode(true);
        replyComment.requestFocus();
        // Opening the input always clears the old text. The hint names the reply target only for
        // replies.
        replyComment.setText("");
        if(parentCid==0){
            replyComment.setHint("");
        }else{
            replyComment.setHint("回复"+parentName);
        }
    }

    private void openKeyBoard(){
        InputMethodManager inputMethodManager = (InputMethodManager)   getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard state rather than forcing it open.
        inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void toBig() {
        handler.sendEmptyMessage(LAYOUT_TO_BIG);
    }

    @Override
    public void toSmall() {
        handler.sendEmptyMessage(LAYOUT_TO_SMALL);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.click2Response:
                // The button always starts a top-level comment and hides itself until the layout
                // grows again. It does not reset replyPos, which top-level inserts do not use.
                click2Response.setVisibility(View.GONE);
                parentCid=0;
                replyUid=0;
                parentName="";
                getEditFocus();
                openKeyBoard();
                break;
        }
    }

    public void setPage(int page) {
        this.page = page;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void dismissDialog() {
        // Both guards check isShowing, so repeated calls neither show the dialog twice nor dismiss
        // a hidden one.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    private void showDialog() {
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Shows the flat comment list. Top-level rows show a time and an avatar; reply rows show the
     * parent's name and a reply label instead.
     */
    class CommentListAdapter extends BaseAdapter {
        private ArrayList<CommentInfo> comments;

        public CommentListAdapter(ArrayList<CommentInfo> comments) {
            this.comments=comments;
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
            // The row id is just its position, so ids change when a comment is inserted above.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder=null;
            // A new row view is inflated only when there is none to reuse. Its child views are
            // cached in the tag so that recycled rows skip findViewById.
            if(convertView==null){
                viewHolder=new ViewHolder();
                convertView=layoutInflater.inflate(R.layout.reply_comment_item,null);
                viewHolder.content= (TextView) convertView.findViewById(R.id.content);
                viewHolder.commentPeople= (TextView) convertView.findViewById(R.id.commentPeople);
                viewHolder.parentPeople= (TextView) convertView.findViewById(R.id.parentPeople);
                viewHolder.replyText= (TextView) convertView.findViewById(R.id.replyText);
                viewHolder.divider=convertView.findViewById(R.id.divider);
                viewHolder.docImage= (ImageView) convertView.findViewById(R.id.docImage);
                viewHolder.time= (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(viewHolder);
            }else{
                viewHolder= (ViewHolder) convertView.getTag();
            }
            viewHolder.content.setText(comments.get(position).getContent());
            viewHolder.commentPeople.setText(comments.get(position).getCommentPeople());
            // Every view hidden in one branch is made visible again in the other, because recycled
            // rows may come from the other kind.
            if(comments.get(position).getPcid()==0){
                viewHolder.time.setVisibility(View.VISIBLE);
                viewHolder.time.setText(comments.get(position).getTime());
                viewHolder.replyText.setVisibility(View.GONE);
                viewHolder.parentPeople.setVisibility(View.GONE);
                viewHolder.docImage.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(comments.get(position).getImageUrl(),viewHolder.docImage, ImageOption.getDisplayImageOptions());
            }else{
                viewHolder.time.setVisibility(View.GONE);
                viewHolder.docImage.setVisibility(View.GONE);
                viewHolder.parentPeople.setText(comments.get(position).getParentPeople());
                viewHolder.replyText.setVisibility(View.VISIBLE);
                viewHolder.parentPeople.setVisibility(View.VISIBLE);
            }
            // The divider is shown only on the last row of a thread, where hasNext is false.
            if(!comments.get(position).isHasNext()){
                viewHolder.divider.setVisibility(View.VISIBLE);
            }else{
                viewHolder.divider.setVisibility(View.GONE);
            }
            return convertView;
        }

        /**
         * Caches one row's child views so that a recycled row can be refilled without looking them
         * up again.
         */
        private class ViewHolder{
            TextView content;
            TextView time;
            TextView parentPeople;
            TextView commentPeople;
            TextView replyText;
            View divider;
            ImageView docImage;
        }
    }
}
