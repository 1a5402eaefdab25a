/*
 * Shows a list of videos for the category picked in a title popup: one head video on top, then a
 * grid of two videos per row. It also has a loading animation, a failure view and an empty view.
 * queryVideoList records the request kind in requestFlag and sends category, page and limit to
 * RequestService. parseData fills videoInfoHead and the staging list videosTemp, then posts
 * requestFlag or an error code to handler. handleMessage moves the staged videos into the
 * adapter's list and swaps or refreshes the views. Pull-to-refresh and load-more re-enter the same
 * path with REFRESH and LOAD_MORE.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRefreshListener;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.VideoInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.weight.popWindow.SingleListPopWindow;
import com.wellelia.yyc_doctor.weight.refresh.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 视频列表
 */
public class VideoListActivity extends BaseActivity implements OnRespondListener, OnRefreshListener {
	private RefreshListView listView;
	private RelativeLayout headView;
	private LinearLayout failedLayout, loadingLayout;
	private LayoutInflater layoutInflater;
	private FrameLayout contentLayout;
	private ImageView tooth, shadow, titleArrow;
	private TextView noRecordLayout, titleCategory;
	private VideoListAdapter videoListAdapter;
	private Animation toothAnimation, shadowAnimation;
	//分类选择的PopWindow
	private SingleListPopWindow categoryPopWindow;

	/**
	 * Error codes are kept apart from the request kinds 0–3, so one msg.what value can carry
	 * either a request kind or an error.
	 */
	private static final int QUERY_FAILED = 4;
	private static final int QUERY_NULL = 5;
	private final int FIRST_REQUEST = 0;
	private final int REFRESH = 1;
	private final int LOAD_MORE = 2;
	private final int CHOOSE = 3;

	/**
	 * The position in this list is the category code sent to the server, and it also indexes the
	 * title text shown after the popup closes.
	 */
	final ArrayList<String> categoryList = new ArrayList<String>();

	private RequestService requestService = RequestService.getInstance();
	/**
	 * Set by queryVideoList and read later by parseData, judgeHasMoreData and the handler, so it
	 * always describes the request sent most recently.
	 */
	private int requestFlag = FIRST_REQUEST;
	private int category = 0;// 0：全部，1：洗牙，2：种植，3：正畸，4：牙周病，5：智齿，6：修复
	private int page = 0;
	private int limit = 10;
	/**
	 * Keeps the head view from being attached to the list more than once when showContent runs
	 * again after a category change.
	 */
	private boolean isHeaderMore = false;
	private ArrayList<VideoInfo> videos = new ArrayList<VideoInfo>();
	/**
	 * Staging buffer filled by parseData and emptied by every successful handler branch once the
	 * visible list has been updated.
	 */
	private ArrayList<VideoInfo> videosTemp = new ArrayList<VideoInfo>();
	/**
	 * Set only from the first entry of a non-load-more reply, and read by initListHeadView, so it
	 * must be set before showContent runs.
	 */
	private VideoInfo videoInfoHead = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_list);
		// initLayout must come first: startLoading and the popup's dismiss listener use the views
		// it looks up.
		initLayout();
		initPopWindow();
		initTitleSpinnerData();
		// The request is sent before the loading view goes up, but its result is shown only
		// through the handler, which replaces the loading view.
		queryVideoList(FIRST_REQUEST);
		this.startLoading();
	}

	//初始化Spinner数据
	private void initTitleSpinnerData() {
		categoryList.add("所有");
		categoryList.add("洗牙");
		categoryList.add("种植");
		categoryList.add("正畸");
		categoryList.add("牙周病");
		categoryList.add("智齿");
		categoryList.add("修复");
	}

	private void initLayout() {
		layoutInflater = LayoutInflater.from(this);
		contentLayout = (FrameLayout) findViewById(R.id.contentLayout);
		loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading, null);
		listView = (RefreshListView) layoutInflater.inflate(R.layout.video_list_content, null);
		headView = (RelativeLayout) layoutInflater.inflate(R.layout.video_list_head, null);
		failedLayout = (LinearLayout) layoutInflater.inflate(R.layout.load_failed, null);
		noRecordLayout = (TextView) layoutInflater.inflate(R.layout.loading_null, null);

		titleCategory = (TextView) findViewById(R.id.category);
		titleArrow = (ImageView) findViewById(R.id.arrow);

	}

	public void initPopWindow() {
		categoryPopWindow = new SingleListPopWindow(getApplicationContext(), categoryList);
		//设置第一个ListView的点击事件
		categoryPopWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The popup row position becomes the category code, then paging restarts at page 0
				// with a limit of 10.
				VideoListActivity.this.setCategory(position);
				VideoListActivity.this.setPage(0);
				VideoListActivity.this.setLimit(10);
				VideoListActivity.this.queryVideoList(FIRST_REQUEST);
				VideoListActivity.this.startLoading();
				categoryPopWindow.dismiss();
			}
		});
		//popWindow消失监听方法
		categoryPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores the arrow that onClick flipped up and shows the name of the current
				// category, whether or not a new one was picked.
				titleArrow.setImageResource(R.drawable.category_arrow_down);
				titleCategory.setText(categoryList.get(category));
				contentLayout.setForeground(null);
			}
		});
	}

	// loading动画
	private void startLoading() {
		// Each state view takes the whole content frame, so the frame is emptied before one is
		// added.
		contentLayout.removeAllViews();
		contentLayout.addView(loadingLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
		shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
		// The animations are reloaded and restarted on every call, so the loading view animates
		// again each time it is shown.
		toothAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.loading_animation);
		shadowAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.translate_animation);
		tooth.startAnimation(toothAnimation);
		shadow.startAnimation(shadowAnimation);
	}

	// 显示页面
	public void showContent() {
		contentLayout.removeAllViews();
		contentLayout.addView(listView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Registers this activity so the list's pull and scroll gestures reach onDownPullRefresh
		// and onLoadingMore.
		listView.setOnRefreshListener(this);
		//显示listView顶部视频，一开始，显示第一个视频
		initListHeadView();
		if (!isHeaderMore) {
			listView.setView(headView);
			listView.initHeaderView();
			isHeaderMore = true;
		}
		// A new adapter is built on the activity's own videos list, so later changes to videos
		// followed by notifyDataSetChanged reach the grid.
		videoListAdapter = new VideoListAdapter(videos);
		listView.setAdapter(videoListAdapter);
	}

	//初始化listView顶部三个组件
	private void initListHeadView() {
		ImageView imageView = (ImageView) headView.findViewById(R.id.image);
		TextView textView = (TextView) headView.findViewById(R.id.title);
		// Rebinding the header on each call is what lets a refresh show a new head video without
		// rebuilding the list.
		ImageLoader.getInstance().displayImage(videoInfoHead.getThumbImg(), imageView, ImageOption.getDisplayImageOptions());
		textView.setText(videoInfoHead.getName());
		headView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(VideoListActivity.this, VideoDetailActivity.class);
				intent.putExtra("vid", videoInfoHead.getVid());
				startActivity(intent);
			}
		});
	}

	// 载入失败的页面
	private void loadFailed() {
		contentLayout.removeAllViews();
		contentLayout.addView(failedLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	// 重新载入数据
	public void loadingAgain(View view) {
		// Retrying after a failure resets the category to "all" and the title text, not just the
		// page.
		startLoading();
		this.setCategory(0);
		titleCategory.setText(categoryList.get(category));
		this.setPage(0);
		this.setLimit(10);
		queryVideoList(FIRST_REQUEST);
	}

	public void noData() {
		contentLayout.removeAllViews();
		contentLayout.addView(noRecordLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	//判断还有更多数据
	private void judgeHasMoreData() {
		// A non-load-more reply gives its first entry to the head view, so one is added back
		// before comparing with limit. With limit 10, a first page of 10 leaves 9 staged; 9+1 is
		// not below 10, so more data is expected. A load-more page of 7 gives 7 < 10, so paging
		// ends. This must run before videosTemp is cleared.
		if (videosTemp.size() + (requestFlag == LOAD_MORE ? 0 : 1) < limit) {
			listView.noMoreData();
			listView.setHasMoreData(false);
		} else {
			listView.setHasMoreData(true);
		}
	}

	//更新数据，隐藏刷新或加载
	private void updateList() {
		// Works only after showContent has created videoListAdapter.
		videoListAdapter.notifyDataSetChanged();
		listView.hideFooterView();
		listView.hideHeaderView();
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.spinner_title:
				// The dismiss listener in initPopWindow flips the arrow back down.
				categoryPopWindow.showAsDropDown(titleArrow);
				titleArrow.setImageResource(R.drawable.category_arrow_up);
				break;
			default:
				break;
		}
	}

	// 查找视频列表
	private void queryVideoList(int request) {
		// Stored before the request goes out, because the reply handlers read it to decide how the
		// result is applied.
		requestFlag = request;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("category", category + "");
		map.put("page", page + "");
		map.put("limit", limit + "");
		requestService.request(map, "/doctor/getVideoList", this);
	}

	private final int LEFT = 1;
	private final int RIGHT = 2;
	private int direction = 0;

	// 解析服务器返回数据
	private void parseData(JSONObject responseData, String requestUrl) {
		Log.e("videos", responseData.toString());
		// 视频列表
		if (requestUrl.equals("/doctor/getVideoList")) {
			try {
				// The status arrives as a string and is parsed to an int. Status 1 is data, 1004
				// shows the empty view, and any other value or a malformed reply shows the failure
				// view.
				int status = Integer.parseInt(responseData.getString("status"));
				switch (status) {
					case 1:
						JSONArray array = responseData.getJSONArray("data");
						// An empty load-more page ends paging instead of showing the empty view.
						if (array.length() == 0 && requestFlag != LOAD_MORE) {
							handler.sendEmptyMessage(QUERY_NULL);
							return;
						}
						// The first entry of a page-0 reply becomes the head video and is kept out of
						// the grid list; load-more pages go to the grid whole.
						for (int i = 0; i < array.length(); i++) {
							// The video link is the base address plus the filename. The cover link
							// replaces everything from the first dot with ".jpg", so a file named
							// clip.mp4 gets the cover clip.jpg.
							VideoInfo videoInfo = new VideoInfo();
							String videoName = array.getJSONObject(i).optString("filename");
							//设置视频链接
							videoInfo.setVideoUrl("http://videos.example/" + videoName);
							//设置封面链接
							videoInfo.setThumbImg("http://videos.example/" + videoName.split("\\.")[0] + ".jpg");
							//设置视频标题
							videoInfo.setName(array.getJSONObject(i).optString("title"));
							//设置播放次数
							videoInfo.setPlayCount(array.getJSONObject(i).optInt("playCount"));
							//设置视频的vid
							videoInfo.setVid(array.getJSONObject(i).optInt("vid"));

							//将第一个视频设置为头部视频
							if (i == 0 && requestFlag != LOAD_MORE) {
								videoInfoHead = videoInfo;
							} else {
								videosTemp.add(videoInfo);

							}
						}
						// The message code equals the request kind, so the handler picks replace,
						// refresh or append to match the request.
						handler.sendEmptyMessage(requestFlag);
						break;
					case 1004:
						handler.sendEmptyMessage(QUERY_NULL);
						break;
					default:
						handler.sendEmptyMessage(QUERY_FAILED);
						break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				handler.sendEmptyMessage(QUERY_FAILED);
			}
		}
	}

	@Override
	public void onSuccess(JSONObject responseData, String requestUrl) {
		// Every reply goes through parseData, which ignores replies for any other request path.
		parseData(responseData, requestUrl);
	}

	@Override
	public void onFailed(String funName) {
		// Only a failed video-list request switches to the failure view.
		if (funName.equals("/doctor/getVideoList")) {
			handler.sendEmptyMessage(QUERY_FAILED);
		}
	}

	/**
	 * 更新ListView
	 */
	public void onDownPullRefresh() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				// The page is reset before querying because queryVideoList reads the field. The
				// current category is kept.
				VideoListActivity.this.setPage(0);
				VideoListActivity.this.queryVideoList(REFRESH);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
			}
		}.execute();
	}

	public void onLoadingMore() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				// The page is advanced before the request, so each load-more asks for the next
				// page after the last one fetched.
				VideoListActivity.this.setPage(page + 1);
				VideoListActivity.this.queryVideoList(LOAD_MORE);
				return null;
			}
		}.execute();
	}

	public void setCategory(int category) {
		this.category = category;
	}


	public void setLimit(int limit) {
		this.limit = limit;
	}


	public void setPage(int page) {
		this.page = page;
	}

	// 内容AdapterView
	class VideoListAdapter extends BaseAdapter {
		ArrayList<VideoInfo> videos;
		/**
		 * Set by getCount and read by getView to detect the last row and whether it has a single
		 * video.
		 */
		int length = 0;
		int remain = 0;

		public VideoListAdapter(ArrayList<VideoInfo> videos) {
			this.videos = videos;
		}

		@Override
		public int getCount() {
			// The row count is half the video count rounded up: 9 videos give remain 1 and (9+1)/2
			// = 5 rows.
			length = videos.size();
			remain = length % 2;
			length = length + remain;
			length = length / 2;
			return length;
		}

		@Override
		public Object getItem(int position) {
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Views are inflated only when no recycled row is passed in. The ViewHolder in the
			// row's tag avoids repeated findViewById calls.
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.video_list_layout, parent, false);
				viewHolder.image1 = (ImageView) convertView.findViewById(R.id.image1);
				viewHolder.name1 = (TextView) convertView.findViewById(R.id.name1);
				viewHolder.playCount1 = (TextView) convertView.findViewById(R.id.playCount1);
				viewHolder.image2 = (ImageView) convertView.findViewById(R.id.image2);
				viewHolder.name2 = (TextView) convertView.findViewById(R.id.name2);
				viewHolder.playCount2 = (TextView) convertView.findViewById(R.id.playCount2);
				viewHolder.countText2 = (TextView) convertView.findViewById(R.id.countText2);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Row p shows video 2p on the left and video 2p+1 on the right.
			viewHolder.name1.setText(videos.get(position * 2).getName());
			viewHolder.playCount1.setText(videos.get(position * 2).getPlayCount() + "");
			ImageLoader.getInstance().displayImage(videos.get(position * 2).getThumbImg(), viewHolder.image1, ImageOption.getDisplayImageOptions());
			viewHolder.image1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(VideoListActivity.this, VideoDetailActivity.class);
					intent.putExtra("vid", videos.get(position * 2).getVid());
					startActivity(intent);
				}
			});

			// With an odd count, the last row has only its left video, so every right-side view is
			// hidden. A recycled row must undo this, which is why the else branch sets them
			// visible again.
			if (position == (length - 1) && remain != 0) {
				viewHolder.name2.setVisibility(View.GONE);
				viewHolder.countText2.setVisibility(View.GONE);
				viewHolder.playCount2.setVisibility(View.GONE);
				viewHolder.image2.setVisibility(View.GONE);
			} else {
				viewHolder.name2.setVisibility(View.VISIBLE);
				viewHolder.playCount2.setVisibility(View.VISIBLE);
				viewHolder.image2.setVisibility(View.VISIBLE);
				viewHolder.countText2.setVisibility(View.VISIBLE);
				viewHolder.name2.setText(videos.get(position * 2 + 1).getName());
				viewHolder.playCount2.setText(videos.get(position * 2 + 1).getPlayCount() + "");
				ImageLoader.getInstance().displayImage(videos.get(position * 2 + 1).getThumbImg(), viewHolder.image2, ImageOption.getDisplayImageOptions());
				viewHolder.image2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent = new Intent(VideoListActivity.this, VideoDetailActivity.class);
						intent.putExtra("vid", videos.get(position * 2 + 1).getVid());
						startActivity(intent);
					}
				});
			}
			return convertView;
		}

		class ViewHolder {
			ImageView image1;
			TextView name1;
			TextView playCount1;
			ImageView image2;
			TextView name2;
			TextView playCount2;
			TextView countText2;
		}
	}


	// 更新消息队列
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Runs on the looper of the thread that created the activity, so view changes made
			// from here happen there whichever thread parsed the reply.
			switch (msg.what) {
				case FIRST_REQUEST:
					// A first request replaces the whole list and rebuilds the content frame,
					// which also removes the loading view.
					videos.clear();
					videos.addAll(videosTemp);
					showContent();
					judgeHasMoreData();
					videosTemp.clear();
					break;
				case REFRESH:
					videos.clear();
					videos.addAll(videosTemp);
					// A refresh keeps the existing list view and adapter. It rebinds the head
					// video and updates the rows in place.
					initListHeadView();
					updateList();
					judgeHasMoreData();
					videosTemp.clear();
					break;
				case LOAD_MORE:
					// An empty load-more page skips the adapter update but still reaches
					// judgeHasMoreData, where 0 < limit ends paging.
					if (videosTemp.size() > 0) {
						for (int i = 0; i < videosTemp.size(); i++) {
							videos.add(videosTemp.get(i));
						}
						updateList();
					}
					judgeHasMoreData();
					videosTemp.clear();
					break;
				case CHOOSE:
					videos.clear();
					videos.addAll(videosTemp);
					showContent();
					judgeHasMoreData();
					videosTemp.clear();
					break;
				// The failure and empty cases leave videosTemp and videos unchanged.
				case QUERY_FAILED:
					loadFailed();
					break;
				case QUERY_NULL:
					noData();
					break;
			}
		}
	};

}
