/*
 * Builds a full-width popup, 60 percent of the screen tall, holding two lists inflated from
 * pop_list_layout2. Each list is backed by its own PopWindowListAdapter over one of the two given
 * lists. The constructor sets the window properties and builds both lists, so item click listeners
 * can be attached through setOnItemClickListener1 and setOnItemClickListener2 right after
 * construction. The adapters are also handed out to callers through the getters.
 */
package com.wellelia.yyc_doctor.weight.popWindow;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.wellelia.yyc_doctor.R;

import java.util.ArrayList;

public class DoubleListPopWindow extends PopupWindow {
	private Context mContext;
	private ListView listView1=null,listView2=null;
	private PopWindowListAdapter mAdapter1=null,mAdapter2=null;

	private ArrayList<String> dataSource1=null,dataSource2=null;

	public DoubleListPopWindow(Context mContext,ArrayList<String> dataSource1,ArrayList<String> dataSource2) {
		super(mContext);
		this.mContext=mContext;
		this.dataSource1=dataSource1;
		this.dataSource2=dataSource2;
		initWindowProperty();
		initList();
	}


	public void initWindowProperty() {
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);

		// Height is 60 percent of the screen height, truncated to whole pixels, e.g. 1920 gives
		// 1152.
		setHeight((int)(mContext.getResources().getDisplayMetrics().heightPixels*0.6));
		setWidth(mContext.getResources().getDisplayMetrics().widthPixels);
	}


	public void initList(){
		View view= LayoutInflater.from(mContext).inflate(R.layout.pop_list_layout2,null);
		setContentView(view);
		setFocusable(true);
		// A non-null background is what lets a PopupWindow close on outside touches on older
		// platform versions.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);

		listView1=(ListView) view.findViewById(R.id.spinner_listview1);
		mAdapter1=new PopWindowListAdapter(mContext, dataSource1);
		listView1.setAdapter(mAdapter1);

		listView2=(ListView) view.findViewById(R.id.spinner_listview2);
		// Only the second list has its divider removed; the first keeps whatever divider it
		// already has.
		listView2.setDivider(null);
		mAdapter2=new PopWindowListAdapter(mContext, dataSource2);
		listView2.setAdapter(mAdapter2);
	}

	public void setOnItemClickListener1(AdapterView.OnItemClickListener itemClickListener1){
		listView1.setOnItemClickListener(itemClickListener1);
	}

	public void setOnItemClickListener2(AdapterView.OnItemClickListener itemClickListener2){
		listView2.setOnItemClickListener(itemClickListener2);
	}

	public PopWindowListAdapter getAdapter2() {
		return mAdapter2;
	}

	public PopWindowListAdapter getAdapter1() {
		return mAdapter1;
	}
}
