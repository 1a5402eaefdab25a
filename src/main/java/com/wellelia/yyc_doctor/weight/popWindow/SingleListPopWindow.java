package com.wellelia.yyc_doctor.weight.popWindow;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.wellelia.yyc_doctor.R;

import java.util.ArrayList;

/**
 * Popup with a single list from pop_list_layout1, full screen width and as tall as its content.
 * The list is built in the constructor, so setOnItemClickListener1 can be called right after it.
 */
public class SingleListPopWindow extends PopupWindow {
	private Context mContext;

	private PopWindowListAdapter mAdapter1=null;
	private ArrayList<String> dataSource1=null;
	private ListView listView1=null;


	public SingleListPopWindow(Context mContext,ArrayList<String> dataSource1) {
		super(mContext);
		this.mContext=mContext;
		this.dataSource1=dataSource1;
		initWindowProperty();
		initList();
	}


	public void initWindowProperty() {
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);

		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setWidth(mContext.getResources().getDisplayMetrics().widthPixels);
	}


	private void initList(){
		View view= LayoutInflater.from(mContext).inflate(R.layout.pop_list_layout1,null);
		setContentView(view);
		setFocusable(true);
		// Fully transparent. The non-null background is what allows dismissal by outside touch on
		// older platform versions.
		ColorDrawable dw = new ColorDrawable(0x00);
		setBackgroundDrawable(dw);

		listView1=(ListView) view.findViewById(R.id.listView1);
		mAdapter1=new PopWindowListAdapter(mContext, dataSource1);
		listView1.setAdapter(mAdapter1);
	}

	public void setOnItemClickListener1(AdapterView.OnItemClickListener itemClickListener1){
		listView1.setOnItemClickListener(itemClickListener1);
	}

	public PopWindowListAdapter getmAdapter1() {
		return mAdapter1;
	}

}
