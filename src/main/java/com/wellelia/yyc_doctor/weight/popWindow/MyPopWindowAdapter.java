/*
 * Adapter that turns a string array into spinner rows, each sized to 7 percent of the screen
 * height and coloured according to pos.
 */
package com.wellelia.yyc_doctor.weight.popWindow;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;

public class MyPopWindowAdapter extends BaseAdapter {
	/**
	 * Row index to highlight. -1 means no selection, and then every row is drawn white; with pos
	 * set, its row is white and all the others use the gray_line color.
	 */
	int pos=-1;
	LinearLayout ln;
	LayoutInflater inflater;
	String[] stringArray;
	Context mContext;

	public MyPopWindowAdapter(Context context,String[] stringArray) {
		this.inflater = LayoutInflater.from(context);
		this.stringArray = stringArray;
		this.mContext=context;
	}

	@Override
	public int getCount() {
		// The array must not be null, since its length is read here.
		return stringArray.length;
	}

	@Override
	public Object getItem(int position) {
		return stringArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.spinner_item_layout, null);
			ln=(LinearLayout) convertView.findViewById(R.id.my_spinner_listview_layout);
			LinearLayout.LayoutParams linearParams=(LinearLayout.LayoutParams)ln.getLayoutParams();
			// Row height is applied only when a row is first inflated, e.g. 0.07 × 1920 = 134
			// pixels, and recycled rows keep it.
			linearParams.height=(int) (mContext.getResources().getDisplayMetrics().heightPixels * 0.07);
			linearParams.gravity= Gravity.CENTER_VERTICAL;
			ln.setLayoutParams(linearParams);

		} else {
			// Recycled rows still need their layout looked up, because ln holds whichever row was
			// handled last.
			ln=(LinearLayout) convertView.findViewById(R.id.my_spinner_listview_layout);
		}

		if (pos == position||pos==-1) {
			ln.setBackgroundColor(Color.WHITE);
		} else {
			ln.setBackgroundColor(mContext.getResources().getColor(R.color.gray_line));
		}
		((TextView) convertView.findViewById(R.id.spinner_text)).setText(stringArray[position]);
		return convertView;
	}
}
