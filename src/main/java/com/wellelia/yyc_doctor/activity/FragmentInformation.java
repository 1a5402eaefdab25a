/*
 * Shows a home page of three sections (trainings, meetings and videos), all loaded by one request
 * the first time the fragment becomes visible to the user. The flow is setUserVisibleHint, then
 * startLoading, then queryInformation, which hands this fragment to RequestService as the
 * listener. Its onSuccess or onFailed callback leads to parseData, which fills the three lists and
 * posts a message to the handler. The handler then calls showContent or loadFailed. contentLayout
 * holds one state view at a time (loading, failed or content), and each state method empties it
 * before adding its own view. The load_again button restarts the same flow through loadAgain.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.MeetingInfo;
import com.wellelia.yyc_doctor.info.TrainingInfo;
import com.wellelia.yyc_doctor.info.VideoInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.util.LogInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentInformation extends Fragment implements OnRespondListener ,View.OnClickListener{

    /**
     * Message codes posted to handler; QUERY_FAILED leads to loadFailed and QUERY_SUCCESS to
     * showContent.
     */
    private static final int QUERY_FAILED = 0;
    private static final int QUERY_SUCCESS = 1;

    private LayoutInflater layoutInflater;
    private LinearLayout trainingLayout,meetingLayout,videoLayout;
    private LinearLayout contentLayout,failedLayout,loadingLayout,content;
    private TextView noDataLayout;

    private ImageView tooth,shadow;
    private Animation toothAnimation,shadowAnimation;

    /**
     * Sent as the "num" parameter of the request, as the string "2".
     */
    private final int DATA_NUM = 2;

    /**
     * Set once the first query starts, so later visibility changes do not query again; loadAgain
     * leaves it unchanged.
     */
    private boolean isPageLoad = false;

    /**
     * Shared singleton that carries out the request and calls back onSuccess or onFailed with the
     * request path.
     */
    private RequestService requestService = RequestService.getInstance();
    /**
     * The three lists are written by parseData and read by the fill methods when the handler calls
     * showContent; video click listeners also read videos at click time.
     */
    private ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
    private ArrayList<TrainingInfo> trainings = new ArrayList<TrainingInfo>();
    private ArrayList<MeetingInfo> meetings = new ArrayList<MeetingInfo>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.information, container,false);
        initLayout(view);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // After the super call, getUserVisibleHint returns the new value, so this branch runs on
        // the first change to visible.
        if(getUserVisibleHint() && !isPageLoad){
            // startLoading uses contentLayout, which is found in initLayout, so the fragment's
            // view must already exist here.
            startLoading();
            queryInformation();
            isPageLoad = true;
        }
    }

    private void initLayout(View view) {
        // The state views are inflated once with no parent, so each can be detached and re-added
        // to contentLayout on every state change.
        layoutInflater = LayoutInflater.from(getActivity());
        failedLayout = (LinearLayout)layoutInflater.inflate(R.layout.load_failed, null);
        noDataLayout = (TextView)layoutInflater.inflate(R.layout.information_null, null);
        loadingLayout = (LinearLayout)layoutInflater.inflate(R.layout.loading, null);
        content = (LinearLayout)layoutInflater.inflate(R.layout.information_content,null);
        contentLayout = (LinearLayout) view.findViewById(R.id.contentLayout);
    }

    private void startLoading() {
        // Removing the current state view first keeps one state view shown at a time and lets the
        // same view object be added again later.
        contentLayout.removeAllViews();
        contentLayout.addView(loadingLayout,LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        tooth = (ImageView)loadingLayout.findViewById(R.id.tooth);
        shadow = (ImageView)loadingLayout.findViewById(R.id.shadow);
        // The animations are reloaded and restarted on each call, so a retry starts them fresh.
        toothAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.loading_animation);
        shadowAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.translate_animation);
        tooth.startAnimation(toothAnimation);
        shadow.startAnimation(shadowAnimation);
    }

    private void showContent() {
        contentLayout.removeAllViews();
        contentLayout.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The three section containers live inside the reused content view, so these lookups find
        // the same views on each call.
        trainingLayout = (LinearLayout)content.findViewById(R.id.trainingLayout);
        meetingLayout = (LinearLayout)content.findViewById(R.id.meetingLayout);
        videoLayout = (LinearLayout)content.findViewById(R.id.videoLayout);
        fillTrainingData();
        fillMeetingData();
        fillVideoData();
        // The three "more" buttons share this fragment as listener; onClick tells them apart by
        // view id.
        content.findViewById(R.id.trainingMore).setOnClickListener(this);
        content.findViewById(R.id.meetingMore).setOnClickListener(this);
        content.findViewById(R.id.videoMore).setOnClickListener(this);
    }

    /**
     * Adds the empty-section placeholder to a section, inflating a fresh copy when the current one
     * is already attached to another section.
     */
    private void addNoDataView(LinearLayout layout) {
        // a view can only have one parent, so each empty section gets its own placeholder
        if (noDataLayout.getParent() != null) {
            noDataLayout = (TextView)layoutInflater.inflate(R.layout.information_null, null);
        }
        layout.addView(noDataLayout);
    }

    /**
     * Adds one row per training with a divider between rows, not after the last one; for example,
     * two items give row, divider, row.
     */
    private void fillTrainingData() {
        if (trainings.size() == 0) {
            addNoDataView(trainingLayout);
        }else {
            for(int i = 0;i < trainings.size();i++){
                // Declared final so the row's click listener can capture this item.
                final TrainingInfo training = trainings.get(i);
                RelativeLayout trainingListLayout = (RelativeLayout) layoutInflater.inflate(R.layout.training_list_layout,null);
                ImageView image = (ImageView)trainingListLayout.findViewById(R.id.image);
                TextView title = (TextView)trainingListLayout.findViewById(R.id.title);
                TextView instructor = (TextView)trainingListLayout.findViewById(R.id.instructor);
                TextView time = (TextView)trainingListLayout.findViewById(R.id.time);
                ImageLoader.getInstance().displayImage(training.getImageUrl(), image, ImageOption.getDisplayImageOptions());
                title.setText(training.getTitle());
                instructor.setText(training.getInstructor());
                time.setText(training.getTime());
                trainingLayout.addView(trainingListLayout);
                trainingListLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),TrainingDetailActivity.class);
                        // The id is turned into a string by concatenating it with "" and is passed
                        // under the key "senseId".
                        intent.putExtra("senseId", "" + training.getTid());
                        startActivity(intent);
                    }
                });
                if (i != trainings.size() - 1) {
                    addDividerLine(trainingLayout);
                }
            }
        }

    }

    /**
     * Same layout as the training section, but each row opens MeetingDetailActivity with the
     * meeting's mid under the same "senseId" key.
     */
    private void fillMeetingData() {
        if (meetings.size() == 0) {
            addNoDataView(meetingLayout);
        }else {
            for(int i = 0;i < meetings.size();i++){
                final MeetingInfo meeting = meetings.get(i);
                RelativeLayout meetingListLayout = (RelativeLayout) layoutInflater.inflate(R.layout.meeting_list_layout,null);
                ImageView image = (ImageView)meetingListLayout.findViewById(R.id.image);
                TextView title = (TextView)meetingListLayout.findViewById(R.id.title);
                TextView instructor = (TextView)meetingListLayout.findViewById(R.id.instructor);
                TextView time = (TextView)meetingListLayout.findViewById(R.id.time);
                ImageLoader.getInstance().displayImage(meeting.getImageUrl(), image, ImageOption.getDisplayImageOptions());
                title.setText(meeting.getTitle());
                instructor.setText(meeting.getInstructor());
                time.setText(meeting.getTime());
                meetingLayout.addView(meetingListLayout);
                meetingListLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),MeetingDetailActivity.class);
                        intent.putExtra("senseId", "" + meeting.getMid());
                        startActivity(intent);
                    }
                });
                if (i != meetings.size() - 1) {
                    addDividerLine(meetingLayout);
                }
            }
        }

    }

    /**
     * Puts two videos in each row, so length is the size divided by two and rounded up. For
     * example, 3 videos give remain 1 and length 2: row 0 shows videos 0 and 1, and row 1 shows
     * video 2 with its second slot hidden. 4 videos give length 2 with both slots filled.
     */
    private void fillVideoData() {
        if (videos.size() == 0) {
            addNoDataView(videoLayout);
        }else {
            int remain = videos.size()%2;
            int length = (videos.size() + remain)/2;
            for(int i = 0;i < length;i++){
                // Final copy of the row index so the click listeners can compute the video
                // positions count*2 and count*2+1 when clicked.
                final int count = i;
                LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.video_list_layout, null);
                ImageView image1 = (ImageView) layout.findViewById(R.id.image1);
                TextView name1 = (TextView)layout.findViewById(R.id.name1);
                TextView playCount1 = (TextView)layout.findViewById(R.id.playCount1);
                ImageView image2 = (ImageView)layout.findViewById(R.id.image2);
                TextView name2 = (TextView)layout.findViewById(R.id.name2);
                TextView playCount2 = (TextView)layout.findViewById(R.id.playCount2);
                name1.setText(videos.get(i*2).getName());
                playCount1.setText(""+videos.get(i*2).getPlayCount());
                ImageLoader.getInstance().displayImage(videos.get(i*2).getThumbImg(),image1,ImageOption.getDisplayImageOptions());
                image1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
                        intent.putExtra("vid",videos.get(count * 2).getVid());
                        startActivity(intent);
                    }
                });
                // Only the last row of an odd-sized list has no second video; INVISIBLE hides the
                // slot but keeps its space in the layout.
                if (i == length - 1 && remain != 0) {
                    layout.findViewById(R.id.item2).setVisibility(View.INVISIBLE);
                }else {
                    name2.setText(videos.get(i * 2 + 1).getName());
                    playCount2.setText("" + videos.get(i * 2 + 1).getPlayCount());
                    ImageLoader.getInstance().displayImage(videos.get(i*2+1).getThumbImg(),image2,ImageOption.getDisplayImageOptions());
                    image2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), VideoDetailActivity.class);
                            intent.putExtra("vid", videos.get(count * 2 + 1).getVid());
                            startActivity(intent);
                        }
                    });
                }
                videoLayout.addView(layout);
                if (i != length - 1) {
                    addDividerLine(videoLayout);
                }
            }
        }

    }

    /**
     * Adds a full-width view one pixel high in the gray_line colour as a separator.
     */
    private void addDividerLine(LinearLayout layout) {
        View view = new View(layout.getContext());
        view.setBackgroundColor(layout.getResources().getColor(R.color.gray_line));
        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        layout.addView(view);
    }

    private void loadFailed() {
        contentLayout.removeAllViews();
        contentLayout.addView(failedLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The listener is set again on each failure and replaces the previous one on the same
        // button.
        failedLayout.findViewById(R.id.load_again).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadAgain();
            }
        });
    }

    /**
     * Reruns the load without touching isPageLoad; it is called from the load_again button.
     */
    public void loadAgain() {
        startLoading();
        queryInformation();
    }

    /***
     * 查询培训、会议和视频资讯
     */
    private void queryInformation(){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("num", "" + DATA_NUM);
        requestService.request(map, "/doctor/trainHomePage", this);
    }

    /**
     * Only replies for "/doctor/trainHomePage" are handled; replies for any other path are
     * ignored. A status other than 1, or a missing "train", "meeting" or "video" array, ends in
     * QUERY_FAILED.
     */
    private void parseData(JSONObject response, String requestUrl) {
        LogInfo.e(response.toString());
        if (requestUrl.equals("/doctor/trainHomePage")) {
            try {
                // The status arrives as a string and is parsed to an int before the switch.
                int code = Integer.parseInt(response.getString("status"));
                switch (code) {
                    case 1:
                        // The lists are cleared first, so items left by a reply that failed part
                        // way are not shown twice. Missing item fields become "" via optString and
                        // 0 via optInt.
                        trainings.clear();
                        meetings.clear();
                        videos.clear();
                        JSONArray train = response.getJSONArray("train");
                        for (int i = 0; i < train.length(); i++) {
                            TrainingInfo trainingInfo = new TrainingInfo();
                            trainingInfo.setTime(train.getJSONObject(i).optString("trainTime"));
                            // The image URL is a fixed base, then the item's filename, then a
                            // fixed suffix.
                            trainingInfo.setImageUrl("http://img.clinic.example/" + train.getJSONObject(i).optString("filename")+"@500h_500w_1c_1e");
                            trainingInfo.setTitle(train.getJSONObject(i).optString("title"));
                            trainingInfo.setInstructor(train.getJSONObject(i).optString("trainDoctor"));
                            trainingInfo.setTid(train.getJSONObject(i).optInt("senseId"));
                            trainings.add(trainingInfo);
                        }
                        JSONArray meeting = response.getJSONArray("meeting");
                        for (int i = 0; i < meeting.length(); i++) {
                            MeetingInfo meetingInfo = new MeetingInfo();
                            // Meeting items are read with the same keys as training items,
                            // including trainTime, trainDoctor and senseId.
                            meetingInfo.setTime(meeting.getJSONObject(i).optString("trainTime"));
                            meetingInfo.setImageUrl("http://img.clinic.example/" + meeting.getJSONObject(i).optString("filename")+"@500h_500w_1c_1e");
                            meetingInfo.setTitle(meeting.getJSONObject(i).optString("title"));
                            meetingInfo.setInstructor(meeting.getJSONObject(i).optString("trainDoctor"));
                            meetingInfo.setMid(meeting.getJSONObject(i).optInt("senseId"));
                            meetings.add(meetingInfo);
                        }
                        JSONArray video = response.getJSONArray("video");
                        for (int i = 0; i < video.length(); i++) {
                            VideoInfo videoInfo = new VideoInfo();
                            String filename = video.getJSONObject(i).optString("filename");
                            videoInfo.setVideoUrl("http://video.clinic.example/"+filename);
                            // The thumbnail is the filename up to its first dot plus ".jpg" under
                            // the video base; for example, "a.b.mp4" gives "a.jpg".
                            videoInfo.setThumbImg("http://video.clinic.example/" + filename.split("\\.")[0] + ".jpg");
                            videoInfo.setName(video.getJSONObject(i).optString("title"));
                            videoInfo.setPlayCount(video.getJSONObject(i).optInt("playCount"));
                            videoInfo.setVid(video.getJSONObject(i).optInt("vid"));
                            videos.add(videoInfo);
                        }
                        // Sent only after all three arrays have parsed. A JSONException part way
                        // through leaves the items already added in the lists until the next reply.
                        handler.sendEmptyMessage(QUERY_SUCCESS);
                        break;
                    default:
                        handler.sendEmptyMessage(QUERY_FAILED);
                }
            } catch (JSONException e) {
                handler.sendEmptyMessage(QUERY_FAILED);
                e.printStackTrace();
            }
        }
    }

    /**
     * Created with no Looper argument, so it runs handleMessage on the thread that constructed the
     * fragment, and the views are changed there whatever thread the callbacks arrive on.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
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
    public void onSuccess(JSONObject response, String requestUrl) {
        parseData(response, requestUrl);
    }

    @Override
    public void onFailed(String requestUrl) {
        // Failures for other request paths are ignored.
        if (requestUrl.equals("/doctor/trainHomePage")) {
            handler.sendEmptyMessage(QUERY_FAILED);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.trainingMore:
                intent = new Intent(getActivity(), TrainingListActivity.class);
                break;
            case R.id.meetingMore:
                intent = new Intent(getActivity(), MeetingListActivity.class);
                break;
            case R.id.videoMore:
                intent = new Intent(getActivity(), VideoListActivity.class);
                break;
        }
        if (intent != null) {
            startActivity(intent);
        }
    }
}
