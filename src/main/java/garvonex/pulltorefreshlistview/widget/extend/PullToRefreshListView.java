/*
 * Supplies the concrete header and footer views for RefreshableListView and keeps their arrow,
 * prompt text and loading spinner in step with the pull state. The header is inflated and
 * registered in init during construction. The footer is inflated only when the base class calls
 * createRefreshFooter. Both state callbacks route to showState with their own pull prompt, and the
 * two rotate animations are loaded once and shared by header and footer.
 */
package garvonex.pulltorefreshlistview.widget.extend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import garvonex.pulltorefreshlistview.R;
import garvonex.pulltorefreshlistview.widget.RefreshableListView;

/**
 * RefreshableListView 的头部（layout pull_to_refresh）和底部（pull_to_refresh_bottom）：
 * 箭头、提示文字和加载圈，松手即刷新时箭头转向。
 */
public class PullToRefreshListView extends RefreshableListView {
	private View mHeader;
	private View mFooter;
	/**
	 * mRotateUp turns the arrow when the pull passes the release distance, and mRotateDown turns
	 * it back when the pull drops below that distance again.
	 */
	private Animation mRotateUp;
	private Animation mRotateDown;

	public PullToRefreshListView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mRotateUp = AnimationUtils.loadAnimation(context, R.anim.rotate_up);
		mRotateDown = AnimationUtils.loadAnimation(context, R.anim.rotate_down);
		// With attachToRoot false the view takes this list's layout params but is not added as a
		// child here; it is handed to setRefreshHeader instead.
		mHeader = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh, this, false);
		setRefreshHeader(mHeader);
	}

	@Override
	protected View createRefreshFooter() {
		// onFooterStateChanged reads mFooter, so it relies on this method having run first.
		mFooter = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh_bottom, this, false);
		return mFooter;
	}

	@Override
	protected void onHeaderStateChanged(int oldState, int newState) {
		showState(mHeader, oldState, newState, R.string.refresh_pull_down);
	}

	@Override
	protected void onFooterStateChanged(int oldState, int newState) {
		showState(mFooter, oldState, newState, R.string.refresh_pull_up);
	}

	/**
	 * 拉动中：箭头 + pullText；到距离：箭头转向 + “松开刷新”；执行中：加载圈 + “加载中”
	 */
	private void showState(View view, int oldState, int newState, int pullText) {
		TextView text = (TextView) view.findViewById(R.id.refresh_text);
		ImageView icon = (ImageView) view.findViewById(R.id.refresh_icon);
		View loading = view.findViewById(R.id.refresh_loading);
		switch (newState) {
		case STATE_PULL:
			text.setText(pullText);
			// The arrow rotates back only when leaving STATE_RELEASE; a PULL that follows another
			// PULL leaves it as it is.
			if (oldState == STATE_RELEASE) {
				icon.startAnimation(mRotateDown);
			}
			break;
		case STATE_RELEASE:
			text.setText(R.string.refresh_release);
			icon.startAnimation(mRotateUp);
			break;
		case STATE_UPDATING:
			text.setText(R.string.loading);
			// clearAnimation drops the rotated look before the icon is hidden, so the arrow comes
			// back unrotated when the default case shows it again.
			icon.clearAnimation();
			icon.setVisibility(View.GONE);
			loading.setVisibility(View.VISIBLE);
			break;
		// Any other state, such as the resting state after a refresh, undoes STATE_UPDATING: the
		// arrow is visible again and the spinner is hidden.
		default:
			text.setText(pullText);
			icon.clearAnimation();
			icon.setVisibility(View.VISIBLE);
			loading.setVisibility(View.GONE);
			break;
		}
	}
}
