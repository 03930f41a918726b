/*
 * A ListView with a pull-down header and an optional pull-up footer, each hidden by a negative
 * padding equal to its measured height. onTouchEvent starts tracking when the list is at its top
 * and the finger moves down, or at its bottom moving up, shows the part at half the finger's
 * travel and sets STATE_PULL or STATE_RELEASE. On lift STATE_RELEASE starts the task and
 * STATE_PULL collapses the part. A task shows the part fully in STATE_UPDATING, runs
 * updateBackground on a new thread, then posts updateUI and the collapse to the main thread.
 * Subclasses must call setRefreshHeader and provide the footer and state hooks.
 */
package garvonex.pulltorefreshlistview.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 可下拉刷新、上拉加载的 ListView。
 * 在顶部下拉（或在底部上拉）超过头部（底部）的高度后松手，即执行对应的任务：
 * onUpdateStart() 在 UI 线程，updateBackground() 在后台线程，完成后 updateUI() 回到 UI 线程。
 * 头部、底部的样子由子类提供（setRefreshHeader / setRefreshFooter），状态变化时通知子类。
 */
public abstract class RefreshableListView extends ListView {

	/** 收起 */
	protected static final int STATE_NORMAL = 0;
	/** 拉动中，未到松手刷新的距离 */
	protected static final int STATE_PULL = 1;
	/** 已到距离，松手即刷新 */
	protected static final int STATE_RELEASE = 2;
	/** 正在执行任务 */
	protected static final int STATE_UPDATING = 3;

	/** 手指移动距离与头部露出距离之比 */
	private static final float OFFSET_RATIO = 2.0f;

	private OnUpdateTask mOnUpdateTask;
	private OnPullUpUpdateTask mOnPullUpUpdateTask;

	private View mHeader;
	private View mFooter;
	private int mHeaderHeight;
	private int mFooterHeight;
	private int mHeaderState = STATE_NORMAL;
	private int mFooterState = STATE_NORMAL;

	private boolean mHeaderTracking;
	private boolean mFooterTracking;
	private float mStartY;
	private float mLastY;

	/**
	 * Bound to the main looper, so task results reach the UI thread from the background thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public RefreshableListView(Context context) {
		super(context);
	}

	public RefreshableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/** 下拉刷新的任务 */
	public void setOnUpdateTask(OnUpdateTask task) {
		mOnUpdateTask = task;
	}

	/** 上拉加载的任务；设置后才加上底部 */
	public void setOnPullUpUpdateTask(OnPullUpUpdateTask task) {
		mOnPullUpUpdateTask = task;
		// The footer is created once; a later call only replaces the task.
		if (mFooter == null) {
			mFooter = createRefreshFooter();
			mFooterHeight = measureHeight(mFooter);
			setFooterOffset(0);
			// Added as not selectable, so it takes no clicks or selection like a data row.
			addFooterView(mFooter, null, false);
		}
	}

	/** 加上下拉头部（收起），子类在构造时调用 */
	protected void setRefreshHeader(View header) {
		mHeader = header;
		// Measured unconstrained before its padding hides it, so mHeaderHeight is the full height.
		mHeaderHeight = measureHeight(header);
		setHeaderOffset(0);
		addHeaderView(header, null, false);
	}

	/** 子类提供上拉的底部 */
	protected abstract View createRefreshFooter();

	/** 头部状态变化（STATE_*） */
	protected abstract void onHeaderStateChanged(int oldState, int newState);

	/** 底部状态变化（STATE_*） */
	protected abstract void onFooterStateChanged(int oldState, int newState);

	private static int measureHeight(View view) {
		view.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return view.getMeasuredHeight();
	}

	/** 头部露出 offset 像素 */
	private void setHeaderOffset(int offset) {
		// Top padding is offset - height, e.g. height 80: offset 0 gives -80 and hides it, offset
		// 100 gives 20 px of extra space above it.
		mHeader.setPadding(mHeader.getPaddingLeft(), offset - mHeaderHeight, mHeader.getPaddingRight(),
				mHeader.getPaddingBottom());
	}

	/** 底部露出 offset 像素 */
	private void setFooterOffset(int offset) {
		mFooter.setPadding(mFooter.getPaddingLeft(), mFooter.getPaddingTop(), mFooter.getPaddingRight(),
				offset - mFooterHeight);
	}

	private void setHeaderState(int state) {
		if (state != mHeaderState) {
			int old = mHeaderState;
			mHeaderState = state;
			onHeaderStateChanged(old, state);
		}
	}

	private void setFooterState(int state) {
		if (state != mFooterState) {
			int old = mFooterState;
			mFooterState = state;
			onFooterStateChanged(old, state);
		}
	}

	private boolean isAtTop() {
		// 收起的头部高度为 0, ListView 不把它留作子视图: 第 1 项在顶部也算到顶
		return getFirstVisiblePosition() <= 1
				&& (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	private boolean isAtBottom() {
		int count = getChildCount();
		// Also true for an empty list or one whose rows do not fill the view.
		return getLastVisiblePosition() == getCount() - 1
				&& (count == 0 || getChildAt(count - 1).getBottom() <= getHeight() - getPaddingBottom());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// 按下落在行内可点的控件上时，onTouchEvent 收不到 ACTION_DOWN
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mHeaderTracking = false;
			mFooterTracking = false;
			mLastY = ev.getY();
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float y = ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mHeaderTracking = false;
			mFooterTracking = false;
			mLastY = y;
			break;
		case MotionEvent.ACTION_MOVE:
			// 在顶部往下拉开始跟踪头部，在底部往上拉开始跟踪底部
			if (!mHeaderTracking && !mFooterTracking) {
				// y > mLastY means moving down; mStartY is set to the previous Y so the shown part
				// counts from where tracking began.
				if (mHeader != null && mOnUpdateTask != null && mHeaderState != STATE_UPDATING && y > mLastY
						&& isAtTop()) {
					mHeaderTracking = true;
					mStartY = mLastY;
				} else if (mFooter != null && mOnPullUpUpdateTask != null && mFooterState != STATE_UPDATING
						&& y < mLastY && isAtBottom()) {
					mFooterTracking = true;
					mStartY = mLastY;
				}
			}
			mLastY = y;
			if (mHeaderTracking) {
				// Half the finger travel is shown, e.g. 250 px down gives 125, past an 80 px
				// header so STATE_RELEASE; returning true keeps the list from scrolling meanwhile.
				int offset = (int) ((y - mStartY) / OFFSET_RATIO);
				if (offset > 0) {
					setHeaderOffset(offset);
					setHeaderState(offset > mHeaderHeight ? STATE_RELEASE : STATE_PULL);
					return true;
				}
				// Dragging back above the start ends tracking, collapses the header and lets the
				// list scroll normally again.
				mHeaderTracking = false;
				setHeaderOffset(0);
				setHeaderState(STATE_NORMAL);
			} else if (mFooterTracking) {
				int offset = (int) ((mStartY - y) / OFFSET_RATIO);
				if (offset > 0) {
					setFooterOffset(offset);
					// Keeps the last position in view while the footer grows.
					setSelection(getCount() - 1);
					setFooterState(offset > mFooterHeight ? STATE_RELEASE : STATE_PULL);
					return true;
				}
				mFooterTracking = false;
				setFooterOffset(0);
				setFooterState(STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mHeaderTracking = false;
			mFooterTracking = false;
			// A lift or cancel with the part past its height starts the task; one still short of
			// it collapses.
			if (mHeaderState == STATE_RELEASE) {
				startHeaderUpdate();
			} else if (mHeaderState == STATE_PULL) {
				setHeaderOffset(0);
				setHeaderState(STATE_NORMAL);
			}
			if (mFooterState == STATE_RELEASE) {
				startFooterUpdate();
			} else if (mFooterState == STATE_PULL) {
				setFooterOffset(0);
				setFooterState(STATE_NORMAL);
			}
			break;
		}
		// The list still gets every event not consumed above, so scrolling and row clicks work.
		return super.onTouchEvent(ev);
	}

	/** 执行下拉刷新：头部停在完全露出处，任务结束后收起 */
	private void startHeaderUpdate() {
		// Holds the task set when the update starts, for the background thread and the posted
		// runnable.
		final OnUpdateTask task = mOnUpdateTask;
		setHeaderOffset(mHeaderHeight);
		// STATE_UPDATING also blocks a new pull on this part until the task ends.
		setHeaderState(STATE_UPDATING);
		task.onUpdateStart();
		new Thread() {
			@Override
			public void run() {
				// Runs off the UI thread; updateUI and the collapse are posted only after it
				// returns.
				task.updateBackground();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						task.updateUI();
						setHeaderOffset(0);
						setHeaderState(STATE_NORMAL);
					}
				});
			}
		}.start();
	}

	/** 执行上拉加载：底部停在完全露出处，任务结束后收起 */
	private void startFooterUpdate() {
		final OnPullUpUpdateTask task = mOnPullUpUpdateTask;
		setFooterOffset(mFooterHeight);
		setFooterState(STATE_UPDATING);
		task.onUpdateStart();
		new Thread() {
			@Override
			public void run() {
				task.updateBackground();
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						task.updateUI();
						setFooterOffset(0);
						setFooterState(STATE_NORMAL);
					}
				});
			}
		}.start();
	}

	/** 下拉刷新的任务 */
	public interface OnUpdateTask {
		/** 开始前，UI 线程 */
		void onUpdateStart();

		/** 后台线程，可耗时 */
		void updateBackground();

		/** updateBackground 完成后，UI 线程 */
		void updateUI();
	}

	/** 上拉加载的任务，各方法的线程同 OnUpdateTask */
	public interface OnPullUpUpdateTask {
		void onUpdateStart();

		void updateBackground();

		void updateUI();
	}
}
