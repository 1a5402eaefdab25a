/*
 * Pager adapter whose pages are a fixed list of ImageViews: each position adds its view to the
 * pager, returns that view as the page key, and removes it when the pager drops the page.
 */
package com.wellelia.yyc_doctor.weight.adbar;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class AdBarViewPagerAdapter extends PagerAdapter{
	ArrayList<ImageView> adArray = null;
	public AdBarViewPagerAdapter(ArrayList<ImageView> adArray) {
		this.adArray = adArray;
	}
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
		// Identity check works because the page key is the view itself.
		return arg0 == arg1;   
	}
	
}
