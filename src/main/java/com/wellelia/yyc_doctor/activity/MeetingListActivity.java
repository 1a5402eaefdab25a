/*
 * Shows a paged list of training entries fetched from "/doctor/getTrainList" and swaps one content
 * area between a loading animation, the list, a failure view and an empty view. queryTrainingList
 * records a request mode and sends page, limit and a fixed category. The reply reaches parseData,
 * which fills meetingsTemp and posts a message whose code is that mode, or 4 for failure, or 5 for
 * no data. The handler then moves meetingsTemp into meetings by replacing or appending, redraws,
 * decides whether paging can go on, and empties meetingsTemp for the next reply. Pull-to-refresh
 * resets page to 0, load-more raises it by one, and tapping a row opens the detail screen with
 * that row's id.
 */
package com.wellelia.yyc_doctor.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRefreshListViewItemClick;
import com.wellelia.yyc_doctor.api.OnRefreshListener;
import com.wellelia.yyc_doctor.api.OnRespondListener;
import com.wellelia.yyc_doctor.info.TrainingInfo;
import com.wellelia.yyc_doctor.network.RequestService;
import com.wellelia.yyc_doctor.util.ImageOption;
import com.wellelia.yyc_doctor.util.LogInfo;
import com.wellelia.yyc_doctor.weight.refresh.RefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingListActivity extends BaseActivity implements OnRespondListener, OnRefreshListener, OnRefreshListViewItemClick {

	private TrainingListAdapter trainingListAdapter;
	private LinearLayout failedLayout;
	private TextView noDataLayout;
	private LayoutInflater layoutInflater;
	private LinearLayout loadingLayout;
	private LinearLayout contentLayout;
	private RefreshListView listView;

	/**
	 * The request modes double as handler message codes, so parseData can forward requestFlag
	 * directly as msg.what; codes 4 and 5 are kept for failure and empty results.
	 */
	private final int FIRST_REQUEST = 0;
	private final int REFRESH = 1;
	private final int LOAD_MORE = 2;
	private final int CHOOSE = 3;
	/**
	 * page starts at 0 and rises by one per load-more; limit is both the page size sent to the
	 * server and the threshold judgeHasMoreData compares against.
	 */
	private int page = 0;
	private int limit = 10;

	private RequestService requestService = RequestService.getInstance();

    /**
     * Holds the mode of the most recent query, which parseData reads when a reply arrives, so a
     * newer query overwrites the mode of one still pending.
     */
    private int requestFlag = FIRST_REQUEST;

    /**
     * meetings is the list the adapter shows, and the adapter keeps this same object; meetingsTemp
     * holds only the latest parsed page until the handler merges and clears it.
     */
    private ArrayList<TrainingInfo> meetings = new ArrayList<TrainingInfo>();
    private ArrayList<TrainingInfo> meetingsTemp = new ArrayList<TrainingInfo>();

	/**
	 * Runs on the thread that created the activity, so every view change happens there while
	 * parseData only posts message codes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// The first load and any reload replace the list and build a fresh adapter through
			// showContent, because the content area still shows the loading view.
			case FIRST_REQUEST:
                meetings.clear();
                meetings.addAll(meetingsTemp);
				showContent();
                // judgeHasMoreData has to run before meetingsTemp.clear(), since it measures the
                // page just received.
                judgeHasMoreData();
                meetingsTemp.clear();
				break;
			// A refresh replaces the contents in place; the existing adapter holds this same
			// meetings object, so notifyDataSetChanged shows the new rows without a new adapter.
			case REFRESH:
                meetings.clear();
                meetings.addAll(meetingsTemp);
                updateList();
                judgeHasMoreData();
				meetingsTemp.clear();
				break;
			// Load-more appends the new page; an empty page skips the redraw but still reaches
			// judgeHasMoreData, where a size of 0 below limit ends paging.
			case LOAD_MORE:
				if (meetingsTemp.size() > 0) {
					for (int i = 0; i < meetingsTemp.size(); i++) {
                        meetings.add(meetingsTemp.get(i));
					}
					updateList();
				}
                judgeHasMoreData();
				meetingsTemp.clear();
				break;
			case CHOOSE:
                meetings.clear();
                meetings.addAll(meetingsTemp);
                showContent();
                judgeHasMoreData();
                meetingsTemp.clear();
                break;
			// 4 is the failure code, sent by parseData on a status other than 1 or a JSON error,
			// and by onFailed.
			case 4:
				loadFailed();
				break;
			case 5:
				noData();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.training_list);
		setTitleView();
		initLayout();
		startLoading();
		queryTrainingList(FIRST_REQUEST);
	}

	private void setTitleView() {
		((TextView) findViewById(R.id.titleText)).setText("培训信息");
	}

	/**
	 * 初始化布局
	 */
	private void initLayout() {
		layoutInflater = LayoutInflater.from(this);
		failedLayout = (LinearLayout) layoutInflater
				.inflate(R.layout.load_failed, null);
		noDataLayout = (TextView) layoutInflater
				.inflate(R.layout.loading_null, null);
		loadingLayout = (LinearLayout) layoutInflater.inflate(R.layout.loading,
				null);
		listView = (RefreshListView) layoutInflater.inflate(
				R.layout.training_list_content, null);
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
	}

	/**
	 * 显示加载中
	 */
	private void startLoading() {
		// Clearing first keeps a single state view in contentLayout at a time; showContent,
		// loadFailed and noData follow the same pattern.
		contentLayout.removeAllViews();
		contentLayout.addView(loadingLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// The two images are looked up again on every call, because loadingLayout is inflated once
		// in initLayout and reused each time.
		tooth = (ImageView) loadingLayout.findViewById(R.id.tooth);
		shadow = (ImageView) loadingLayout.findViewById(R.id.shadow);
		toothAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.loading_animation);
		shadowAnimation = AnimationUtils.loadAnimation(getApplicationContext(),
				R.anim.translate_animation);
		tooth.startAnimation(toothAnimation);
		shadow.startAnimation(shadowAnimation);
	}

	/**
	 * 显示列表内容
	 */
	private void showContent() {
		contentLayout.removeAllViews();
		contentLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// A new adapter wraps the shared meetings list each time; the refresh and click listeners
		// are set here, so pull and load-more gestures work only after the list has first been
		// shown.
		trainingListAdapter = new TrainingListAdapter(meetings);
		listView.setOnRefreshListener(this);
		listView.setCallback(this);
		listView.setAdapter(trainingListAdapter);
	}

	private void loadFailed() {
		contentLayout.removeAllViews();
		contentLayout.addView(failedLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * 点击重新加载
	 * 
	 * @param view
	 */
	public void loadingAgain(View view) {
		// Resets paging to page 0 with 10 rows before retrying, so a retry after a failed
		// load-more starts over from the first page.
		startLoading();
		setPage(0);
		setLimit(10);
		queryTrainingList(FIRST_REQUEST);
	}

	public void noData() {
		contentLayout.removeAllViews();
		contentLayout.addView(noDataLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	}

	/**
	 * A page shorter than limit is taken as the last one: with limit 10, a reply of 7 rows turns
	 * paging off, while exactly 10 rows leaves it on.
	 */
	private void judgeHasMoreData() {
		if (meetingsTemp.size() < limit) {
			listView.noMoreData();
			listView.setHasMoreData(false);
		} else {
			listView.setHasMoreData(true);
		}
	}

	/**
	 * Hides both the header and the footer, whichever gesture started the reload.
	 */
	private void updateList() {
		trainingListAdapter.notifyDataSetChanged();
		listView.hideFooterView();
		listView.hideHeaderView();
	}

	private void queryTrainingList(int requestFlag) {
        this.requestFlag = requestFlag;
        HashMap<String, String> map = new HashMap<String, String>();
        // The category is fixed at "11"; page and limit go out as decimal strings.
        map.put("category", "11");
		map.put("page", page + "");
		map.put("limit", limit + "");
		requestService.request(map, "/doctor/getTrainList", this);
	}

	private void parseData(JSONObject response, String url) {
        LogInfo.e(response.toString());
        if (url.equals("/doctor/getTrainList")) {
			try {
                // Status arrives as a string and is parsed to an int; only 1 counts as success,
                // and any other value sends failure code 4.
                int status = Integer.parseInt(response.getString("status"));
                switch (status){
                    case 1:
                        JSONArray jsonArray = response.getJSONArray("data");

                        // An empty data array shows the empty view, except on load-more, where the
                        // list itself ends paging.
                        if (jsonArray.length() == 0 && requestFlag != LOAD_MORE){
                            handler.sendEmptyMessage(5);
                            return;
                        }
                        for (int i = 0;i < jsonArray.length(); i++){
                            TrainingInfo trainingInfo = new TrainingInfo();
                            // Each row's image address is built from the item's filename plus a
                            // fixed suffix; missing fields fall back to optString's empty string
                            // and optInt's 0.
                            trainingInfo.setImageUrl("http://training-images.example/" + jsonArray.getJSONObject(i).optString("filename") + "@500h_500w_1c_1e");
                            trainingInfo.setTid(jsonArray.getJSONObject(i).optInt("senseId"));
                            trainingInfo.setInstructor(jsonArray.getJSONObject(i).optString("trainDoctor"));
                            trainingInfo.setTitle(jsonArray.getJSONObject(i).optString("title"));
                            trainingInfo.setTime(jsonArray.getJSONObject(i).optString("trainTime"));
                            meetingsTemp.add(trainingInfo);
                        }

                        // Sends the latest query's mode as the message code, so the handler
                        // chooses between replacing and appending.
                        handler.sendEmptyMessage(requestFlag);
                        break;
                    default:
                        handler.sendEmptyMessage(4);
                        break;
                }

			} catch (JSONException e) {
				handler.sendEmptyMessage(4);
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onSuccess(JSONObject response, String url) {
		parseData(response, url);
	}

	@Override
	public void onFailed(String url) {
		// Failures for other request paths are ignored here.
		if (url.equals("/doctor/getTrainList")) {
			handler.sendEmptyMessage(4);
		}
	}

	/**
	 * Adapter over the list passed in, read on each getCount and getView call, so changes to
	 * meetings appear after notifyDataSetChanged.
	 */
	class TrainingListAdapter extends BaseAdapter {
		ArrayList<TrainingInfo> meetings;

		public TrainingListAdapter(ArrayList<TrainingInfo> meetings) {
			this.meetings = meetings;
		}

		@Override
		public int getCount() {
			return meetings.size();
		}

		@Override
		public Object getItem(int position) {
			return meetings.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int i, View convertView, ViewGroup viewGroup) {
			ViewHolder holder;
			// View-holder pattern: a row is inflated and its children looked up only when no
			// recycled view is given; a recycled row reuses the holder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(
						R.layout.training_list_layout, viewGroup, false);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.instructor = (TextView) convertView
						.findViewById(R.id.instructor);
                holder.time = (TextView)convertView.findViewById(R.id.time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The image is requested again on every bind, so a recycled row gets the current
			// item's picture in place of its previous one.
			ImageLoader.getInstance().displayImage(meetings.get(i).getImageUrl(),
					holder.image,
					ImageOption.getDisplayImageOptions());
			holder.title.setText(meetings.get(i).getTitle());
			holder.instructor.setText(meetings.get(i).getInstructor());
            holder.time.setText(meetings.get(i).getTime());
			return convertView;
		}

		class ViewHolder {
			ImageView image;
			TextView title;
			TextView instructor;
            TextView time;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position,	long id) {
		Intent intent = new Intent(this, TrainingDetailActivity.class);
		// One is subtracted from the clicked position before indexing meetings, so position 1
		// opens meetings[0]; the id is passed as a string extra.
		intent.putExtra("senseId", meetings.get(position - 1).getTid()+"");
		startActivity(intent);
	}

	@Override
	public void onDownPullRefresh() {
		// Resets to page 0 and queries in refresh mode; the reply is handled through parseData,
		// not onPostExecute, which is empty.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				setPage(0);
				queryTrainingList(REFRESH);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}

		}.execute();
	}

	@Override
	public void onLoadingMore() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... arg0) {
				// Advances page before querying, for example from page 2 to page 3.
				setPage(page + 1);
				queryTrainingList(LOAD_MORE);
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
			}

		}.execute();
	}

	/**
	 * Loading images and their animations, bound in startLoading each time the loading view is
	 * shown.
	 */
	private ImageView tooth;
	private Animation toothAnimation;
	private ImageView shadow;
	private Animation shadowAnimation;

	/**
	 * Changing limit also changes the threshold that judgeHasMoreData uses.
	 */
	public void setLimit(int limit) {
		this.limit = limit;
	}

	public void setPage(int page) {
		this.page = page;
	}
}
