package com.wellelia.yyc_doctor.util;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Display options for ImageLoader: images cached in memory and on disk.
 */
public class ImageOption {

    public static DisplayImageOptions getDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * @param drawableRes shown while loading, on failure and for an empty uri
     */
    public static DisplayImageOptions getDisplayImageOptions(int drawableRes) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(drawableRes)
                .showImageOnFail(drawableRes)
                .showImageForEmptyUri(drawableRes)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
