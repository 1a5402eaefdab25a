/*
 * Turns a list of image addresses into a swiping banner: a ViewPager with one full-size image page
 * per address, and a row of indicator dots. A single-thread scheduler advances the page every four
 * seconds by posting the next index to a Handler, which changes the page on the thread that built
 * the controller. A touch stops auto-scrolling; lifting the finger either moves one page with
 * wrap-around or, for a tap, reports the current index to the click listener. Each page change
 * repaints the dots, and destoryBitmaps clears drawable callbacks.
 */
package com.wellelia.yyc_doctor.weight.adbar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnViewPagerClickListener;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.util.ArrayList;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * @ClassName: AdBarController
 * @Description: 广告条
 */
public class AdBarController {

    /**
     * 上下文
     */
    private Context context;

    /**
     * 广告容器 viewpager
     */
    private ViewPager adViewPager;

    /**
     * 广告容器 viewpager 的 标志点 容器
     */
    private LinearLayout adViewPager_points;

    /**
     * 广告数据源
     */
    ArrayList<String> ad_pic_array;

    /**
     * 图片数组
     */
    private ArrayList<ImageView> adArray;

    /**
     * 标志点数组
     */
    private ArrayList<ImageView> adPoints;

    /**
     * 图片滚动任务
     */
    private ScheduledExecutorService executorService;

    /**
     * 轮播间隔时间（单位：秒）
     */
    private final int TIME_INTERVAL = 4;

    /**
     * 开始轮播前的延迟（单位：秒）
     */
    private final int START_DELAY = 4;

    /**
     * 当前的轮显图片
     */
    private int currentItem = 0;

    /**
     * 广告条点击监听器
     */
    private OnViewPagerClickListener viewPagerClickListener;

    /**
     * pager点击坐标值
     */
    private float pos_x = 0;
    private AdBarViewPagerAdapter pagerAdapter;

    /**
     * Assumes adbarFrame contains views with ids ad_viewpager and ad_viewpager_points;
     * auto-scrolling begins only when startScroll is called.
     */
    @SuppressLint("ClickableViewAccessibility")
    public AdBarController(Activity activity, LinearLayout adbarFrame, ArrayList<String> ad_pic_array) {
        context = activity;
        this.ad_pic_array = ad_pic_array;
        // Created so that stopScroll has an executor to check even if startScroll was never
        // called.
        executorService = Executors.newSingleThreadScheduledExecutor();

        adViewPager = (ViewPager) adbarFrame.findViewById(R.id.ad_viewpager);
        // touchListener is a field initializer, which Java runs before this constructor body, so
        // it is already set here.
        adViewPager.setOnTouchListener(touchListener);
        adViewPager_points = (LinearLayout) adbarFrame.findViewById(R.id.ad_viewpager_points);

        // Pages come first, then dots; onPageSelected indexes adPoints by page position, so both
        // lists get one entry per address.
        initAdPlayer();
        initAdPlayerPoints();
    }

    /**
     * pager触屏监听
     */
    View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                // 取消父控件onTouch事件，使得子控件ViewPager能拿到对touch事件处理.
                adViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                // Any touch halts auto-scrolling; the finger-down x is kept to classify the
                // release.
                stopScroll();
                pos_x = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                // 取消父控件onTouch事件，使得子控件ViewPager能拿到对touch事件处理.
                adViewPager.getParent().requestDisallowInterceptTouchEvent(true);
                // Example with four images: a release left of the press on page 3 wraps to page 0,
                // and a release right of the press on page 0 wraps to page 3.
                if (event.getX() < pos_x) {
                    // 左滑,如果当前项是最后一项则跳到第一项
                    if (adViewPager.getCurrentItem() != ad_pic_array.size() - 1) {
                        adViewPager.setCurrentItem(adViewPager.getCurrentItem() + 1);
                    } else {
                        adViewPager.setCurrentItem(0);
                    }
                    // Keeps the scroll task's counter in step with the page chosen here, so the
                    // next automatic step continues from it.
                    currentItem = adViewPager.getCurrentItem();
                    // Makes a fresh executor, because the one shut down on finger-down cannot
                    // schedule again; the next automatic move comes after START_DELAY.
                    startScroll();
                } else if (event.getX() == pos_x) {
                    // 单独一点的判断
                    if (viewPagerClickListener != null) {
                        // Only an exactly equal x counts as a tap; when a listener is set,
                        // auto-scrolling stays stopped after the tap.
                        viewPagerClickListener.onClick(adViewPager.getCurrentItem());
                    } else {
                        startScroll();
                    }
                } else {
                    // 右滑,如果当前项是第一项则跳到最后一项
                    if (adViewPager.getCurrentItem() != 0) {
                        adViewPager.setCurrentItem(adViewPager.getCurrentItem() - 1);
                    } else {
                        adViewPager.setCurrentItem(ad_pic_array.size() - 1);
                    }
                    currentItem = adViewPager.getCurrentItem();
                    startScroll();
                }
                break;
            // Move and cancel events land here; after a cancel, scrolling stays stopped until the
            // next release.
            default:
                break;
            }
            // Consuming every event keeps the ViewPager's own drag paging from running, so pages
            // change only through the setCurrentItem calls above.
            return true;
        }

    };

    /**
     * ViewPager的PagerAdapter
     * 
     * @ClassName: AdBarViewPagerAdapter
     */
    public class AdBarViewPagerAdapter extends PagerAdapter {
        /**
         * Each page is an ImageView from this list, and that view also serves as the page key.
         */
        ArrayList<ImageView> adArray = null;

        public AdBarViewPagerAdapter(ArrayList<ImageView> adArray) {
            this.adArray = adArray;
        }

        /**
         * Removes the same ImageView that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(adArray.get(position));
        }

        @Override
        public int getCount() {
            return adArray.size();
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(adArray.get(position), 0);
            return adArray.get(position);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Identity comparison works because instantiateItem returns the view itself.
            return arg0 == arg1;
        }

    }

    /**
     * 初始化广告条播放器
     */
    private void initAdPlayer() {
        adArray = new ArrayList<ImageView>();
        for (int i = 0; i < ad_pic_array.size(); i++) {
            ImageView iv = new ImageView(context);
            // MATCH_PARENT plus FIT_XY stretches every image to fill the whole page.
            iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            // The loader fetches and sets the image asynchronously.
            ImageLoader.getInstance().displayImage(ad_pic_array.get(i), iv, ImageOption.getDisplayImageOptions());
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            adArray.add(iv);
        }

        pagerAdapter = new AdBarViewPagerAdapter(adArray);

        adViewPager.setAdapter(pagerAdapter);

        // onPageSelected fires for both touch-driven and scheduled page changes, which keeps the
        // dots in sync.
        adViewPager.setOnPageChangeListener(new PageChangeListener());
    }

    /**
     * ViewPager的PageChangeListener(页面改变的监听器)
     * 
     * @ClassName: PageChangeListener
     */
    protected class PageChangeListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * Repaints every dot: the selected drawable at position, the plain one elsewhere, loaded
         * through the drawable scheme from the resource id.
         */
        public void onPageSelected(int position) {
            for (int i = 0; i < adPoints.size(); i++) {
                if (i == position) {// 点
                    // 当前指示点
                    ImageLoader.getInstance().displayImage(
                            ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.dot_select)), adPoints.get(i),
                            ImageOption.getDisplayImageOptions());
                } else {// 点
                    ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.dot)),
                            adPoints.get(i), ImageOption.getDisplayImageOptions());
                }
            }
        }
    }

    /**
     * 图片轮播任务
     */
    TimerTask scrollTask = new TimerTask() {
        @Override
        public void run() {
            // Runs on the scheduler thread; with three images the index goes 0, 1, 2, 0.
            currentItem = (currentItem + 1) % ad_pic_array.size();
            // Views must change on the UI thread, so the index travels as the message's what value
            // instead of touching the pager here.
            dealUIThread.sendEmptyMessage(currentItem);
        }
    };

    /**
     * 轮播UI处理程序
     */
    private Handler dealUIThread = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            adViewPager.setCurrentItem(msg.what);
        }
    };

    /**
     * 开始轮显
     */
    public void startScroll() {
        // A shut-down executor cannot schedule again, so each start builds a new one.
        executorService = Executors.newSingleThreadScheduledExecutor();
        // First advance after 4 s, then one every 4 s.
        executorService.scheduleAtFixedRate(scrollTask, START_DELAY, TIME_INTERVAL, TimeUnit.SECONDS);

    }

    /**
     * 结束轮显
     */
    public void stopScroll() {
        if (!executorService.isShutdown()) {
            // With the default policy, shutdown cancels the pending periodic runs of scrollTask.
            executorService.shutdown();
        }
    }

    /**
     * 初始化广告条各个显示点
     */
    @SuppressWarnings("deprecation")
    private void initAdPlayerPoints() {
        adPoints = new ArrayList<ImageView>();
        for (int i = 0; i < ad_pic_array.size(); i++) {
            ImageView iv = new ImageView(context);
            // Adding the view to the LinearLayout first gives it LinearLayout.LayoutParams, which
            // the cast below relies on.
            adViewPager_points.addView(iv);// 指示点
            adPoints.add(iv);

            // 标志点大小
            int iv_side_length = context.getResources().getDisplayMetrics().heightPixels / 170;

            // The first dot starts selected, matching the pager's initial page 0.
            if (i == 0) {
                // 当前指示点
                ImageLoader.getInstance().displayImage(
                        ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.dot_select)), iv,
                        ImageOption.getDisplayImageOptions());
            } else {
                // 其它非指示点
                ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.DRAWABLE.wrap(String.valueOf(R.drawable.dot)), iv,
                        ImageOption.getDisplayImageOptions());
            }

            // 设置标志点的间距与大小
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
            // Margins are raw pixels, not scaled by density.
            lp.setMargins(5, 5, 5, 5);
            lp.width = iv_side_length;
            lp.height = iv_side_length;
            iv.setLayoutParams(lp);
        }
    }

    /**
     * [关键]释放资源,防止Content泄露,影响效率
     */
    public void destoryBitmaps() {

        // 解除图片与各个ImageView之间的回调引用
        for (int i = 0; i < ad_pic_array.size(); i++) {
            // Relies on adArray and adPoints each holding ad_pic_array.size() entries, as the init
            // methods build them; the scheduler is not stopped here.
            ImageView imageView = adArray.get(i);// 获得imageview
            Drawable drawable = imageView.getDrawable();// 获得图片
            if (drawable != null) {
                // Clearing the callback drops the drawable's link back to its view.
                drawable.setCallback(null);// 设置为null
            }
            ImageView pointView = adPoints.get(i);// 获得imageview
            drawable = pointView.getDrawable();// 获得图片
            if (drawable != null) {
                drawable.setCallback(null);// 设置为null
            }
        }
    }
}
