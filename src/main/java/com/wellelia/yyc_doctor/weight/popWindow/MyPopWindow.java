/*
 * Narrow popup holding one list from spinner_list_layout, whose rows come from a
 * MyPopWindowAdapter over a string array. The list is not built in the constructor: the popup has
 * no content until initSpinnerList is called. The data source must therefore be set with
 * setDataSource first, because the adapter reads its length. occurPos is only stored and returned
 * here.
 */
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

public class MyPopWindow extends PopupWindow {
	private Context mContext;

	private MyPopWindowAdapter myPopWindowAdapter=null;

	private String[] dataSource=null;

	private ListView listView=null;

	private int occurPos=-1;

	public MyPopWindow(Context mContext) {
		super(mContext);
		this.mContext=mContext;
		initWindowProperty();
	}

	public void initWindowProperty() {
		setFocusable(true);
		setOutsideTouchable(true);
		setTouchable(true);
	}

	public void initSpinnerList(AdapterView.OnItemClickListener itemClickListener){
		View view= LayoutInflater.from(mContext).inflate(R.layout.spinner_list_layout,null);
		setContentView(view);
		// Width is a fifth of the screen width, e.g. 216 pixels on a 1080-pixel-wide screen, and
		// the height follows the content.
		setWidth((int) (mContext.getResources().getDisplayMetrics().widthPixels * 0.2));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		setBackgroundDrawable(dw);

		listView=(ListView) view.findViewById(R.id.spinner_listview1);
		listView.setOnItemClickListener(itemClickListener);
		// The adapter keeps the array reference it is given at this moment, so a later
		// setDataSource call does not reach it.
		myPopWindowAdapter=new MyPopWindowAdapter(mContext, dataSource);
		listView.setAdapter(myPopWindowAdapter);
	}



	public String[] getDataSource() {
		return dataSource;
	}

	public void setDataSource(String[] dataSource) {
		this.dataSource = dataSource;
	}

	/**
	 * Null until initSpinnerList has run.
	 */
	public ListView getListView() {
		return listView;
	}

	/**
	 * This only replaces the field; the list shown in the popup stays the one built in
	 * initSpinnerList.
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public MyPopWindowAdapter getMyPopWindowAdapter() {
		return myPopWindowAdapter;
	}

	public void setMyPopWindowAdapter(MyPopWindowAdapter myPopWindowAdapter) {
		this.myPopWindowAdapter = myPopWindowAdapter;
	}

	public int getOccurPos() {
		return occurPos;
	}

	public void setOccurPos(int occurPos) {
		this.occurPos = occurPos;
	}



}
