package com.wellelia.yyc_doctor.activity;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.wellelia.yyc_doctor.receiver.MyReceiveMessageListener;
import com.wellelia.yyc_doctor.util.DataCache;

import io.rong.imkit.RongIM;

/**
 * The app: sets up what every screen takes as done (image loader, the saved login, the IM
 * receive listener).
 */
public class MyApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The process may create the application more than once (tests); the loader is set up once.
        if (!ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        }
        DataCache.readPersonalInfoFromCache(this);
        RongIM.setOnReceiveMessageListener(new MyReceiveMessageListener());
    }

    /**
     * Gives a view a height of ratio × the screen height.
     *
     * @param mode 0 also stretches the view to the parent's width; 1 keeps the width it has
     */
    public static void initLinearLayoutLayoutParams(Context context, View view, float ratio, int mode) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        params.height = (int) (metrics.heightPixels * ratio);
        if (mode == 0) {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        view.setLayoutParams(params);
    }
}
