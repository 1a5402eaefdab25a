/*
 * Adds a pull-to-refresh header and a load-more footer to a ListView. The constructor inflates
 * both, measures them and hides them with a negative top padding equal to their height.
 * onTouchEvent drags the header and moves currentState from pull to release to refreshing, then
 * calls onDownPullRefresh. onScroll records the first visible item for that drag check and calls
 * onLoadingMore near the list end. After loading, the caller must call hideHeaderView or
 * hideFooterView to reset state and re-arm both triggers.
 */
package com.wellelia.yyc_doctor.weight.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellelia.yyc_doctor.R;
import com.wellelia.yyc_doctor.api.OnRefreshListViewItemClick;
import com.wellelia.yyc_doctor.api.OnRefreshListener;
import com.wellelia.yyc_doctor.util.ScreenManager;

public class RefreshListView extends ListView implements AbsListView.OnScrollListener {

	private static final String TAG = "RefreshListView";
	private final int DOWN_PULL_REFRESH = 0;// 下拉刷新
	private final int RELEASE_REFRESH = 1;// 松开刷新
	private final int REFRESHING = 2;// 正在刷新
	/**
	 * Holds one of the three constants. REFRESHING is left only through hideHeaderView, and while
	 * it holds, item clicks are dropped and drags do not move the header.
	 */
	private int currentState = DOWN_PULL_REFRESH;
	private LinearLayout layout_more;
	private View headerView, footerView;
	private View view;
	private ProgressBar footerProgressBar;
	private TextView footerText;
	private ImageView toothIcon, shadow;
	private int headerViewHeight, footerViewHeight;// 头布局、底部布局高度
	private int downY;// Down事件对应 Y 轴坐标
	private int firstVisibleItemPosition;// 当前显示第一个条目位置
	private Animation toothAnimation, shadowAnimation;
	private OnRefreshListener mOnRefreshListener;
	private OnRefreshListViewItemClick itemClick;
	/**
	 * Blocks repeated onLoadingMore calls until hideFooterView clears it.
	 */
	private boolean isLoadingMore = false;
	private boolean hasMoreData = true;// 是否还有更多数据
	private Context context;
	private ScreenManager screenManager;

	public RefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		screenManager = new ScreenManager(context);
		initHeaderView();
		initFooterView();
		setOnScrollListener(this);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (currentState != REFRESHING) {
					if (itemClick != null)
						itemClick.onItemClick(parent, view, position, id);
				}
			}
		});
	}

	/**
	 * 初始化底部布局
	 */
	private void initFooterView() {
		footerView = View.inflate(getContext(), R.layout.refresh_listview_footer, null);
		footerText = (TextView) footerView.findViewById(R.id.footer_text);
		footerProgressBar = (ProgressBar) footerView.findViewById(R.id.footer_progressBar);
		// measure(0, 0) passes unspecified specs, so the footer reports its natural height before
		// it is attached.
		footerView.measure(0, 0);
		footerViewHeight = footerView.getMeasuredHeight();
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		// Passing false as isSelectable keeps footer taps out of the item click callback.
		addFooterView(footerView, null, false);
	}

	public void setCallback(OnRefreshListViewItemClick itemClick) {
		this.itemClick = itemClick;
	}

	/**
	 * 没有更多数据
	 */
	public void noMoreData() {
		footerView.setPadding(0, 0, 0, 0);
		footerView.setClickable(false);
		footerProgressBar.setVisibility(View.GONE);
		footerText.setText("没有更多数据");
	}

	/**
	 * 初始化头布局
	 */
	public void initHeaderView() {
		headerView = View.inflate(getContext(), R.layout.refresh_listview_header, null);
		layout_more = (LinearLayout) headerView.findViewById(R.id.head_more_layout);
		if (view != null) {
			// Integer division on density: 480 dpi gives 3 * 180 = 540 px, and 240 dpi gives 1 *
			// 180 = 180 px.
			layout_more.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, screenManager.getDensityDpi() / 160 * 180);
		}
		toothIcon = (ImageView) headerView.findViewById(R.id.tooth);
		shadow = (ImageView) headerView.findViewById(R.id.shadow);
		headerView.measure(0, 0);
		layout_more.measure(0, 0);

		// layout_more's height is left out, so that much of the header stays showing when hidden.
		// Example: header 250 and layout_more 180 give padding -70.
		headerViewHeight = headerView.getMeasuredHeight() - layout_more.getMeasuredHeight();
		headerView.setPadding(0, -headerViewHeight, 0, 0); // 隐藏在上方(负数)
		addHeaderView(headerView);
		initAnimation();
	}

	// 初始化动画
	private void initAnimation() {
		// 正在刷新动画
		toothAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
		shadowAnimation = AnimationUtils.loadAnimation(context, R.anim.translate_animation);
	}

	/**
	 * 触摸事件
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			int moveY = (int) ev.getY(); // 当前移动点
			// Halving the drag means a 200 px finger move shifts the header 100 px.
			int diffY = (moveY - downY) / 2; // 因为移动距离太大了,缩小一下再赋值
			int paddingTop = -headerViewHeight + diffY;
			// Only while the list is at its top, the drag is downward and no refresh runs does the
			// header follow the finger. Example: with headerViewHeight 100, a 120px drag gives
			// paddingTop -40; a 220px drag gives 10, which is above 0 and switches to
			// release-to-refresh.
			if (firstVisibleItemPosition == 0 && -headerViewHeight < paddingTop && currentState != REFRESHING) {
				// The state changes only when paddingTop crosses 0 in the matching direction, so
				// refreshHeaderView runs once per crossing, not on every move event.
				if (paddingTop > 0 && currentState == DOWN_PULL_REFRESH) {
					currentState = RELEASE_REFRESH;
					refreshHeaderView();

				} else if (paddingTop < 0 && currentState == RELEASE_REFRESH) {
					currentState = DOWN_PULL_REFRESH;
					refreshHeaderView();
				}
				headerView.setPadding(0, paddingTop, 0, 0); // 不停更新 HeaderView
															// Padding
				return true; // 本次Touch事件被消费
			}
			break;
		case MotionEvent.ACTION_UP:
			// Releasing past the threshold pins the header fully open and starts the animation
			// before the listener is notified.
			if (currentState == RELEASE_REFRESH) {
				headerView.setPadding(0, 0, 0, 0);
				currentState = REFRESHING;
				refreshHeaderView();
				if (mOnRefreshListener != null)
					mOnRefreshListener.onDownPullRefresh(); // 间接调用OnDownPullRefresh()
			} else if (currentState == DOWN_PULL_REFRESH) {
				// Releasing short of the threshold snaps the header back to hidden.
				headerView.setPadding(0, -headerViewHeight, 0, 0); // 隐藏HeaderView
				clearAnimation(); // 清除动画
			}
			break;
		}
		// Events not consumed above fall through to normal ListView scrolling.
		return super.onTouchEvent(ev);
	}

	/**
	 * 根据状态更新 HeaderView
	 */
	private void refreshHeaderView() {
		// Only REFRESHING changes the visuals. The pull and release states leave the header as it
		// is.
		switch (currentState) {
		case REFRESHING:
			startAnimation();
			break;
		}
	}

	@Override
	public void clearAnimation() {
		toothIcon.clearAnimation();
		shadow.clearAnimation();
	}

	/**
	 * 开始动画
	 */
	public void startAnimation() {
		toothIcon.startAnimation(toothAnimation);
		shadow.startAnimation(shadowAnimation);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * ListView滑动时候不停回调
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		firstVisibleItemPosition = firstVisibleItem;
		int lastVisiblePosition = getLastVisiblePosition();
		// Example: with totalItemCount 20, loading starts when the last visible position is
		// exactly 17. It is skipped if hasMoreData is false or a load is already running.
		if (lastVisiblePosition == totalItemCount - 3 && hasMoreData) {
			if (!isLoadingMore) {
				isLoadingMore = true;
				showFootView();// 显示底部布局
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onLoadingMore();
				}
			}
		}
	}

	/**
	 * 显示底部布局
	 */
	public void showFootView() {
		footerView.setPadding(0, 0, 0, 0);
		// Brings back the progress bar that noMoreData hid.
		if (footerProgressBar.getVisibility() == View.GONE)
			footerProgressBar.setVisibility(View.VISIBLE);
		footerText.setText("正在加载..");
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mOnRefreshListener = listener;
	}

	/**
	 * 数据加载完毕，隐藏头布局
	 */
	public void hideHeaderView() {
		// Call this when the refresh work ends; until then currentState stays REFRESHING.
		headerView.setPadding(0, -headerViewHeight, 0, 0); // 隐藏在上方(负数)
		toothIcon.setVisibility(View.VISIBLE);
		clearAnimation();
		currentState = DOWN_PULL_REFRESH;
	}

	/**
	 * 加载完毕，隐藏底部布局
	 */
	public void hideFooterView() {
		// Clearing isLoadingMore re-arms the load-more trigger in onScroll.
		footerView.setPadding(0, -footerViewHeight, 0, 0);
		isLoadingMore = false;
	}

	/**
	 * false stops onScroll from asking for more data; the footer text changes only through
	 * noMoreData.
	 */
	public void setHasMoreData(boolean hasMoreData) {
		this.hasMoreData = hasMoreData;
	}

	/**
	 * Read only by initHeaderView, which adds it into layout_more.
	 */
	public void setView(View view) {
		this.view = view;
	}
}
