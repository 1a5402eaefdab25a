// Stand-in for com.android.tedcoder.wkvideoplayer.view.SuperVideoPlayer of the SuperVideoPlayer
// library (an outside Android library that cannot be had here). It builds its own children in
// code: a VideoView playing the selected format's URL, a close button and a full-screen button.
// The URL being played is kept in the public field currentUrl.
package com.android.tedcoder.wkvideoplayer.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.android.tedcoder.wkvideoplayer.model.Video;

import java.util.ArrayList;

public class SuperVideoPlayer extends RelativeLayout {

    public interface VideoPlayCallbackImpl {
        void onCloseVideo();

        void onSwitchPageType();

        void onPlayFinish();
    }

    /** The URL last loaded, null before loadMultipleVideo and after close. */
    public String currentUrl;

    private VideoView videoView;
    private Button pageTypeButton;
    private VideoPlayCallbackImpl callback;

    public SuperVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        videoView = new VideoView(context);
        LayoutParams videoParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        videoParams.addRule(CENTER_IN_PARENT);
        addView(videoView, videoParams);

        LinearLayout controller = new LinearLayout(context);
        controller.setOrientation(LinearLayout.HORIZONTAL);
        Button closeButton = new Button(context);
        closeButton.setText("关闭");
        pageTypeButton = new Button(context);
        pageTypeButton.setText("全屏");
        controller.addView(closeButton);
        controller.addView(pageTypeButton);
        LayoutParams controllerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        controllerParams.addRule(ALIGN_PARENT_BOTTOM);
        controllerParams.addRule(ALIGN_PARENT_RIGHT);
        addView(controller, controllerParams);

        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCloseVideo();
                }
            }
        });
        pageTypeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSwitchPageType();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (callback != null) {
                    callback.onPlayFinish();
                }
            }
        });
    }

    public void setVideoPlayCallback(VideoPlayCallbackImpl callback) {
        this.callback = callback;
    }

    /**
     * Stops playback.
     */
    public void close() {
        videoView.stopPlayback();
        currentUrl = null;
    }

    /**
     * EXPAND shows "退出全屏" on the full-screen button, SHRINK "全屏".
     */
    public void setPageType(MediaController.PageType pageType) {
        pageTypeButton.setText(pageType == MediaController.PageType.EXPAND ? "退出全屏" : "全屏");
    }

    /**
     * The controls always stay shown here, whatever is asked.
     */
    public void setAutoHideController(boolean autoHideController) {
    }

    /**
     * Plays format selectFormat of video selectVideo from seekTime (ms).
     */
    public void loadMultipleVideo(ArrayList<Video> videos, int selectVideo, int selectFormat, int seekTime) {
        currentUrl = videos.get(selectVideo).getVideoUrl().get(selectFormat).getFormatUrl();
        videoView.setVideoURI(Uri.parse(currentUrl));
        videoView.seekTo(seekTime);
        videoView.start();
    }
}
