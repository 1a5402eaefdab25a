// Stand-in for com.android.tedcoder.wkvideoplayer.view.MediaController of the SuperVideoPlayer
// library (an outside Android library that cannot be had here): only its page type.
package com.android.tedcoder.wkvideoplayer.view;

public class MediaController {

    /** EXPAND: full screen; SHRINK: inside the page. */
    public enum PageType {
        EXPAND, SHRINK
    }
}
