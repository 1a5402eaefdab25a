package com.wellelia.yyc_doctor.weight.popWindow;

import android.content.Context;
import android.graphics.Color;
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
 * The list is built in the constructor, so setOnItemClickListener can be called right after it.
 */
public class SingleListPopWindow extends PopupWindow {
	private Context mContext;

	private PopWindowListAdapter mAdapter=null;
	private ArrayList<String> dataSource=null;
	private ListView listView=null;


	public SingleListPopWindow(Context mContext,ArrayList<String> dataSource) {
		super(mContext);
		this.mContext=mContext;
		this.dataSource=dataSource;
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
		// The non-null background is what allows dismissal by outside touch on older platform
		// versions.
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);

		listView=(ListView) view.findViewById(R.id.listView1);
		mAdapter=new PopWindowListAdapter(mContext, dataSource);
		listView.setAdapter(mAdapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener itemClickListener){
		listView.setOnItemClickListener(itemClickListener);
	}

	public PopWindowListAdapter getAdapter() {
		return mAdapter;
	}

}
