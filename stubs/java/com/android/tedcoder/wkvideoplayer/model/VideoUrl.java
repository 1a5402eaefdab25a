// Stand-in for com.android.tedcoder.wkvideoplayer.model.VideoUrl of the SuperVideoPlayer library
// (an outside Android library that cannot be had here): one format of a video and its address.
package com.android.tedcoder.wkvideoplayer.model;

public class VideoUrl {

    private String formatName;
    private String formatUrl;

    public void setFormatName(String formatName) {
        this.formatName = formatName;
    }

    public String getFormatUrl() {
        return formatUrl;
    }

    public void setFormatUrl(String formatUrl) {
        this.formatUrl = formatUrl;
    }
}
