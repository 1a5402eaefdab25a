package com.wellelia.yyc_doctor.weight.popWindow;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;

import java.util.ArrayList;

/**
 * One text row per string of the popup lists. The adapter keeps the list it is given, not a copy,
 * so strings added to it later (VideoListActivity fills it after building the popup) are shown.
 */
public class PopWindowListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> dataSource;

	public PopWindowListAdapter(Context context, ArrayList<String> dataSource) {
		this.mContext = context;
		this.dataSource = dataSource;
	}

	@Override
	public int getCount() {
		return dataSource == null ? 0 : dataSource.size();
	}

	@Override
	public Object getItem(int position) {
		return dataSource.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) convertView;
		if (textView == null) {
			// The popup is built with the application context, so the colours are set here
			// instead of coming from the theme.
			textView = new TextView(mContext);
			int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 44,
					mContext.getResources().getDisplayMetrics());
			textView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundColor(mContext.getResources().getColor(R.color.white));
			textView.setTextColor(mContext.getResources().getColor(R.color.black_level1));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		}
		textView.setText(dataSource.get(position));
		return textView;
	}
}
