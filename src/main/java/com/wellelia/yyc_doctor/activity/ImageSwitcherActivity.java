/*
 * Shows a full-screen, swipeable set of pictures whose URLs arrive in the intent's "picArray"
 * list, opening at index "current". Every touch on the pager goes to a gesture detector, so flings
 * step between pages with wrap-around and a single tap closes the activity.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class ImageSwitcherActivity extends BaseActivity{

	private GestureDetector mGestureDetector;
	private ViewPager adViewPager;
	private ArrayList<ImageView> imageViews;
	private AdBarViewPagerAdapter pagerAdapter;
	private ArrayList<String> picArray;
	private int currentItem = 0;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_switcher);
		getBundle();
		// With no pictures the layout is shown but the pager, adapter and gesture handling are
		// never set up.
		if(picArray == null || picArray.size() == 0){
			return;
		}
		mGestureDetector = new GestureDetector(getApplicationContext(), new MyGestureListener());
		adViewPager = (ViewPager)findViewById(R.id.viewPager);
		adViewPager.setOnTouchListener(touchListener);
		initAdPlayer();
	}
	
	private void getBundle() {
		Intent intent = getIntent();
		picArray = intent.getStringArrayListExtra("picArray");
		// Defaults to 0 when the intent has no "current" extra.
		currentItem = intent.getIntExtra("current",0);
	}

	private void initAdPlayer(){
		imageViews = new ArrayList<ImageView>();
		// One ImageView per picture is built up front, and all start loading at once with a fixed
		// suffix appended to each URL.
		for (int i = 0; i < picArray.size(); i++) {
			ImageView iv = new ImageView(getApplicationContext());
			iv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));
			ImageLoader.getInstance().displayImage(picArray.get(i)+"@2000h_2000w_1c_1e", iv, ImageOption.getDisplayImageOptions());
			iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageViews.add(iv);
		}
		pagerAdapter = new AdBarViewPagerAdapter(imageViews);
		adViewPager.setAdapter(pagerAdapter);
		adViewPager.setCurrentItem(currentItem);
	}
	
	/**
	 * Pages are the prebuilt ImageViews; instantiateItem adds the view and returns it as its own
	 * key, which is why isViewFromObject compares by identity.
	 */
	public class AdBarViewPagerAdapter extends PagerAdapter{
		ArrayList<ImageView> adArray = null;
		public AdBarViewPagerAdapter(ArrayList<ImageView> array){
			adArray = array;
		}
		
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(adArray.get(arg1));
		}
	
		@Override
		public int getCount() {
			return adArray.size();
		}
	
		@Override
		public Object instantiateItem(View arg0, int arg1) {
			((ViewPager) arg0).addView(adArray.get(arg1), 0);
			return adArray.get(arg1);
		}
	
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			//此方法用来判断是否由对象生成界面
			return arg0 == arg1;
		}
	}
	
	View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			// Returning true consumes every touch, so the pager never drags on its own and only
			// onFling changes the page.
			return true;
		}
	  };
	
	class MyGestureListener implements GestureDetector.OnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			finish();
			return false;
		}
	
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
	
		@Override
		public void onLongPress(MotionEvent e) {}
	
		/**
		 * A negative velocityX moves to the next picture and any other value to the previous one,
		 * wrapping at the ends. For example, with 3 pictures, index 2 goes to 0 and index 0 goes
		 * back to 2.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (velocityX < 0) {
				if(currentItem < picArray.size()-1){
					currentItem ++;
				}else{
					currentItem = 0;
				}
				adViewPager.setCurrentItem(currentItem);
			}else{
				if(currentItem > 0){
					currentItem --;
				}else{
					currentItem = picArray.size()-1;
				}
				adViewPager.setCurrentItem(currentItem);
			}
			return false;
		}
	
		@Override
		public void onShowPress(MotionEvent e) {}
	
		@Override
		public boolean onDown(MotionEvent e) {return false;}
	}
}
