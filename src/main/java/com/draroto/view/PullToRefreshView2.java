/*
 * Wraps one content view (a list, a grid or a ScrollView) between a header placed above it and a
 * footer placed below it. It moves all three at once by changing only the header's topMargin:
 * -header height hides the header, 0 shows it fully, and -(header + footer height) shows the
 * footer. Touches are taken from the content only when it sits at its top and the finger goes
 * down, or at its bottom and the finger goes up. A release past the threshold calls the matching
 * listener, and that side then stays open and ignores touches until the matching ...Complete
 * method is called.
 */
package com.draroto.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.draroto.activity.R;

/**
 * 下拉刷新、上拉加载的容器：里面放一个 AdapterView 或 ScrollView。
 * 内容在顶部时下拉、在底部时上拉，拉过头部（底部）高度松手即回调监听，
 * 完成后调用 onHeaderRefreshComplete / onFooterRefreshComplete 收起。
 */
public class PullToRefreshView2 extends LinearLayout {
	/**
	 * Header and footer states share these values. Both fields start at 0, which matches none of
	 * them, so the first drag always sets the label.
	 */
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;
	/** 拉动方向 */
	private static final int PULL_UP_STATE = 0;
	private static final int PULL_DOWN_STATE = 1;
	/** 手指移动距离与头部移动距离之比 */
	private static final float OFFSET_RATIO = 2.0f;

	/**
	 * Raw screen Y of the last handled touch. In onTouchEvent it is updated on every move, so
	 * deltaY there is the step since the previous event; in onInterceptTouchEvent it stays at the
	 * down position.
	 */
	private int mLastMotionY;
	private View mHeaderView;
	private View mFooterView;
	private View mContentView;
	/**
	 * Natural heights measured once, used both to hide the header and as the release thresholds.
	 */
	private int mHeaderViewHeight;
	private int mFooterViewHeight;
	private ImageView mHeaderImageView;
	private ImageView mFooterImageView;
	private TextView mHeaderTextView;
	private TextView mFooterTextView;
	private TextView mHeaderUpdateTextView;
	private ProgressBar mHeaderProgressBar;
	private ProgressBar mFooterProgressBar;
	private int mHeaderState;
	private int mFooterState;
	/**
	 * Side the current drag works on. Only isRefreshViewScroll sets it, and it defaults to 0, the
	 * pull-up value.
	 */
	private int mPullState;
	private OnFooterRefreshListener mOnFooterRefreshListener;
	private OnHeaderRefreshListener mOnHeaderRefreshListener;

	public PullToRefreshView2(Context context) {
		super(context);
		init();
	}

	public PullToRefreshView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Runs inside the constructor, before any XML children are added, so the header always becomes
	 * child 0.
	 */
	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater inflater = LayoutInflater.from(getContext());
		mHeaderView = inflater.inflate(R.layout.refresh_header, this, false);
		mHeaderImageView = (ImageView) mHeaderView.findViewById(R.id.pull_to_refresh_image);
		mHeaderTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_text);
		mHeaderUpdateTextView = (TextView) mHeaderView.findViewById(R.id.pull_to_refresh_updated_at);
		mHeaderProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pull_to_refresh_progress);
		mHeaderViewHeight = measureHeight(mHeaderView);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderViewHeight);
		// 头部在上方藏起
		params.topMargin = -mHeaderViewHeight;
		addView(mHeaderView, params);
	}

	/**
	 * Android calls this only when the view is inflated from XML. A view built in code leaves
	 * mContentView null, so isRefreshViewScroll never lets a pull start.
	 */
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// 头部之后的子控件是内容，底部放在最后
		mContentView = getChildAt(1);
		mFooterView = LayoutInflater.from(getContext()).inflate(R.layout.refresh_footer, this, false);
		mFooterImageView = (ImageView) mFooterView.findViewById(R.id.pull_to_load_image);
		mFooterTextView = (TextView) mFooterView.findViewById(R.id.pull_to_load_text);
		mFooterProgressBar = (ProgressBar) mFooterView.findViewById(R.id.pull_to_load_progress);
		mFooterViewHeight = measureHeight(mFooterView);
		// The footer gets no negative margin. It sits below the content and comes into view only
		// when the header's margin drops under -mHeaderViewHeight.
		addView(mFooterView, new LayoutParams(LayoutParams.MATCH_PARENT, mFooterViewHeight));
	}

	/**
	 * Measures with no size limit in either direction, which gives the layout's natural height
	 * whatever size this container has.
	 */
	private static int measureHeight(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int y = (int) e.getRawY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			if (isRefreshViewScroll(deltaY)) {
				return true;
			}
			break;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While a refresh or a load runs, every touch is refused, so the open header or footer
		// cannot be dragged until a ...Complete method resets the state.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING) {
			return false;
		}
		int y = (int) event.getRawY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionY = y;
			// Returning true on down keeps the rest of the gesture coming here when no child took
			// it.
			return true;
		case MotionEvent.ACTION_MOVE:
			int deltaY = y - mLastMotionY;
			if (mPullState == PULL_DOWN_STATE && mOnHeaderRefreshListener != null) {
				headerPrepareToRefresh(deltaY);
			} else if (mPullState == PULL_UP_STATE && mOnFooterRefreshListener != null) {
				footerPrepareToRefresh(deltaY);
			}
			mLastMotionY = y;
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The header margin alone decides the outcome. With a 150 px header and a 120 px
			// footer, a pull-down that reached margin 0 refreshes. A pull-up must reach -270 or
			// lower, since 150 + 120 = 270, to load. Anything short snaps back to -150.
			int topMargin = getHeaderTopMargin();
			if (mPullState == PULL_DOWN_STATE) {
				if (topMargin >= 0) {
					headerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			} else if (mPullState == PULL_UP_STATE) {
				if (Math.abs(topMargin) >= mHeaderViewHeight + mFooterViewHeight) {
					footerRefreshing();
				} else {
					setHeaderTopMargin(-mHeaderViewHeight);
				}
			}
			return true;
		}
		return super.onTouchEvent(event);
	}

	/** 是否该由本控件接手拉动：内容在顶部往下拉，或在底部往上拉 */
	private boolean isRefreshViewScroll(int deltaY) {
		// No pull starts while either side is busy, when there is no content, or for moves under 5
		// px. Each direction also needs its listener, so leaving a listener unset disables that
		// side.
		if (mHeaderState == REFRESHING || mFooterState == REFRESHING || mContentView == null
				|| Math.abs(deltaY) < 5) {
			return false;
		}
		if (deltaY > 0 && mOnHeaderRefreshListener != null && isContentAtTop()) {
			mPullState = PULL_DOWN_STATE;
			return true;
		}
		if (deltaY < 0 && mOnFooterRefreshListener != null && isContentAtBottom()) {
			mPullState = PULL_UP_STATE;
			return true;
		}
		return false;
	}

	/**
	 * An empty AdapterView counts as at its top; otherwise item 0 must be visible with its top not
	 * above the top padding. A ScrollView is at its top at scrollY 0, and any other content always
	 * counts as at its top.
	 */
	private boolean isContentAtTop() {
		if (mContentView instanceof AdapterView<?>) {
			AdapterView<?> adapterView = (AdapterView<?>) mContentView;
			View child = adapterView.getChildAt(0);
			return child == null
					|| (adapterView.getFirstVisiblePosition() == 0 && child.getTop() >= adapterView.getPaddingTop());
		}
		if (mContentView instanceof ScrollView) {
			return mContentView.getScrollY() == 0;
		}
		return true;
	}

	/**
	 * An empty AdapterView counts as at its bottom; otherwise the last data item must be visible
	 * with its bottom inside the view. A ScrollView is at its bottom once child height <= view
	 * height + scrollY, e.g. 2000 <= 800 + 1200.
	 */
	private boolean isContentAtBottom() {
		if (mContentView instanceof AdapterView<?>) {
			AdapterView<?> adapterView = (AdapterView<?>) mContentView;
			View lastChild = adapterView.getChildAt(adapterView.getChildCount() - 1);
			return lastChild == null || (lastChild.getBottom() <= adapterView.getHeight()
					&& adapterView.getLastVisiblePosition() == adapterView.getCount() - 1);
		}
		if (mContentView instanceof ScrollView) {
			View child = ((ScrollView) mContentView).getChildAt(0);
			return child == null || child.getMeasuredHeight() <= mContentView.getHeight() + mContentView.getScrollY();
		}
		return true;
	}

	/**
	 * Moves the header, then changes the text and the arrow only when the state flips, not on
	 * every move. Margin 0 or above means the header is fully shown and a release will refresh.
	 */
	private void headerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (newTopMargin >= 0 && mHeaderState != RELEASE_TO_REFRESH) {
			mHeaderTextView.setText(R.string.release_to_refresh);
			mHeaderImageView.setRotation(180);
			mHeaderState = RELEASE_TO_REFRESH;
		} else if (newTopMargin < 0 && mHeaderState != PULL_TO_REFRESH) {
			mHeaderTextView.setText(R.string.pull_to_refresh);
			mHeaderImageView.setRotation(0);
			mHeaderState = PULL_TO_REFRESH;
		}
	}

	/**
	 * Does for the footer what headerPrepareToRefresh does for the header. Release-to-load holds
	 * once the margin is at or below -(header + footer height).
	 */
	private void footerPrepareToRefresh(int deltaY) {
		int newTopMargin = changingHeaderViewTopMargin(deltaY);
		if (Math.abs(newTopMargin) >= mHeaderViewHeight + mFooterViewHeight && mFooterState != RELEASE_TO_REFRESH) {
			mFooterTextView.setText(R.string.release_to_load);
			mFooterImageView.setRotation(180);
			mFooterState = RELEASE_TO_REFRESH;
		} else if (Math.abs(newTopMargin) < mHeaderViewHeight + mFooterViewHeight
				&& mFooterState != PULL_TO_REFRESH) {
			mFooterTextView.setText(R.string.push_to_load);
			mFooterImageView.setRotation(0);
			mFooterState = PULL_TO_REFRESH;
		}
	}

	/** 按手指移动改头部的 topMargin：下拉不超过头部下沿以下，上拉不超过底部全露出 */
	private int changingHeaderViewTopMargin(int deltaY) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		// The margin moves half as far as the finger: a 100 px drag moves it 50 px. The int cast
		// truncates toward zero, so -150 + 3 / 2.0 = -148.5 becomes -148.
		float newTopMargin = params.topMargin + deltaY / OFFSET_RATIO;
		// During a pull-up, moving back down cannot raise the margin above -mHeaderViewHeight, so
		// the header stays hidden. The next check does the same for a pull-down moved back up,
		// keeping the footer hidden. A pull-down has no upper limit here.
		if (deltaY > 0 && mPullState == PULL_UP_STATE && newTopMargin > -mHeaderViewHeight) {
			newTopMargin = -mHeaderViewHeight;
		}
		if (deltaY < 0 && mPullState == PULL_DOWN_STATE && newTopMargin < -mHeaderViewHeight) {
			newTopMargin = -mHeaderViewHeight;
		}
		params.topMargin = (int) newTopMargin;
		mHeaderView.setLayoutParams(params);
		return params.topMargin;
	}

	/**
	 * Parks the header fully open at margin 0, then notifies the listener. A pull-down can only
	 * start while a header listener is set.
	 */
	private void headerRefreshing() {
		mHeaderState = REFRESHING;
		setHeaderTopMargin(0);
		mHeaderImageView.setVisibility(View.GONE);
		mHeaderProgressBar.setVisibility(View.VISIBLE);
		mHeaderTextView.setText(R.string.refreshing);
		mOnHeaderRefreshListener.onHeaderRefresh(this);
	}

	/**
	 * Parks the content shifted up by the footer height, so the footer stays visible while
	 * loading.
	 */
	private void footerRefreshing() {
		mFooterState = REFRESHING;
		setHeaderTopMargin(-(mHeaderViewHeight + mFooterViewHeight));
		mFooterImageView.setVisibility(View.GONE);
		mFooterProgressBar.setVisibility(View.VISIBLE);
		mFooterTextView.setText(R.string.loading);
		mOnFooterRefreshListener.onFooterRefresh(this);
	}

	/**
	 * This LayoutParams object is the only position state. Writing it back through setLayoutParams
	 * is what triggers the relayout.
	 */
	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) mHeaderView.getLayoutParams();
		params.topMargin = topMargin;
		mHeaderView.setLayoutParams(params);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) mHeaderView.getLayoutParams()).topMargin;
	}

	/** 头部刷新完成，收起头部并显示上次更新时间 */
	public void onHeaderRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		setHeaderTopMargin(-mHeaderViewHeight);
		mHeaderImageView.setVisibility(View.VISIBLE);
		mHeaderImageView.setRotation(0);
		mHeaderTextView.setText(R.string.pull_to_refresh);
		mHeaderProgressBar.setVisibility(View.GONE);
		// Leaving REFRESHING is what lets touches through again.
		mHeaderState = PULL_TO_REFRESH;
	}

	/** 底部加载完成，收起底部 */
	public void onFooterRefreshComplete() {
		// Back to the resting margin, where both header and footer are hidden.
		setHeaderTopMargin(-mHeaderViewHeight);
		mFooterImageView.setVisibility(View.VISIBLE);
		mFooterImageView.setRotation(0);
		mFooterTextView.setText(R.string.push_to_load);
		mFooterProgressBar.setVisibility(View.GONE);
		mFooterState = PULL_TO_REFRESH;
	}

	/** 头部显示的上次更新时间，null 时不显示 */
	public void setLastUpdated(CharSequence lastUpdated) {
		if (lastUpdated != null) {
			mHeaderUpdateTextView.setVisibility(View.VISIBLE);
			mHeaderUpdateTextView.setText(lastUpdated);
		} else {
			mHeaderUpdateTextView.setVisibility(View.GONE);
		}
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener headerRefreshListener) {
		mOnHeaderRefreshListener = headerRefreshListener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener footerRefreshListener) {
		mOnFooterRefreshListener = footerRefreshListener;
	}

	/** 上拉加载的监听 */
	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView2 view);
	}

	/** 下拉刷新的监听 */
	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView2 view);
	}
}
