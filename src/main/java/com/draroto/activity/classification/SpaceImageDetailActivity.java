/*
 * Shows a list of image URLs full screen in a pager that grows out of the tapped thumbnail's
 * rectangle and shrinks back into it before closing. onCreate reads the list, the start page and
 * the thumbnail rectangle from the intent, then posts the enter animation so it runs only after
 * layout has given the pager a size and a screen position. A tap on any page or the back key
 * starts the exit animation once, and the activity finishes from that animation's end action with
 * no window transition.
 */
package com.draroto.activity.classification;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.draroto.activity.BaseActivity;
import com.draroto.activity.R;
import com.draroto.utils.ImageLoadOptions;
import com.draroto.view.viewpager.MyPhotoView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 评论图片大图: 从被点击的缩略图 (locationX, locationY, width, height) 放大进入, 左右滑动查看 images,
 * 点击图片或返回键缩回缩略图的位置后关闭.
 */
public class SpaceImageDetailActivity extends BaseActivity {

	/**
	 * Milliseconds, shared by the enter and the exit animation.
	 */
	private static final int DURATION = 300;
	private List<String> images;
	private int position;
	/**
	 * Thumbnail rectangle in screen coordinates; when width or height is 0 the scale steps are
	 * skipped and only the translation animates.
	 */
	private int locationX, locationY, width, height;
	private ViewPager viewPager;
	/**
	 * Set by the first exit request so further taps or back presses cannot start a second
	 * animation and a second finish.
	 */
	private boolean isClosing = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_space);
		// A missing extra becomes an empty list, so the adapter reports 0 pages.
		images = (List<String>) getIntent().getSerializableExtra("images");
		if (images == null) {
			images = new ArrayList<String>();
		}
		position = getIntent().getIntExtra("position", 0);
		locationX = getIntent().getIntExtra("locationX", 0);
		locationY = getIntent().getIntExtra("locationY", 0);
		width = getIntent().getIntExtra("width", 0);
		height = getIntent().getIntExtra("height", 0);

		viewPager = (ViewPager) findViewById(R.id.myviewpager);
		viewPager.setAdapter(new SpacePagerAdapter());
		viewPager.setCurrentItem(position);
		// Posted instead of called directly: before the first layout pass getWidth returns 0 and
		// the screen location is not final, so the thumbnail scale could not be computed.
		viewPager.post(new Runnable() {

			@Override
			public void run() {
				startEnterAnim();
			}
		});
	}

	/** 缩略图在 viewPager 坐标中的位置和比例 */
	private void setThumbState() {
		int[] location = new int[2];
		viewPager.getLocationOnScreen(location);
		// Pivot at the top-left so the scaled pager's corner lands on the translated point, the
		// thumbnail's corner. Example: pager 1080x1920 at (0,0) and thumbnail 270x480 at (100,200)
		// give scale 0.25 on both axes and translation (100,200).
		viewPager.setPivotX(0);
		viewPager.setPivotY(0);
		if (viewPager.getWidth() > 0 && viewPager.getHeight() > 0 && width > 0 && height > 0) {
			viewPager.setScaleX((float) width / viewPager.getWidth());
			viewPager.setScaleY((float) height / viewPager.getHeight());
		}
		// Translation is measured from the pager's own screen position, so any offset above the
		// pager cancels out.
		viewPager.setTranslationX(locationX - location[0]);
		viewPager.setTranslationY(locationY - location[1]);
	}

	// 从缩略图放大到全屏
	private void startEnterAnim() {
		setThumbState();
		viewPager.animate().scaleX(1).scaleY(1).translationX(0).translationY(0).setDuration(DURATION);
	}

	// 缩回缩略图后关闭
	private void startExitAnim() {
		if (isClosing) {
			return;
		}
		isClosing = true;
		int[] location = new int[2];
		viewPager.getLocationOnScreen(location);
		// Defaults of 1 keep the current size when either size is unknown, so the exit then only
		// moves the pager.
		float scaleX = 1, scaleY = 1;
		if (viewPager.getWidth() > 0 && viewPager.getHeight() > 0 && width > 0 && height > 0) {
			scaleX = (float) width / viewPager.getWidth();
			scaleY = (float) height / viewPager.getHeight();
		}
		viewPager.setPivotX(0);
		viewPager.setPivotY(0);
		viewPager.animate().scaleX(scaleX).scaleY(scaleY).translationX(locationX - location[0])
				.translationY(locationY - location[1]).setDuration(DURATION).withEndAction(new Runnable() {

					@Override
					public void run() {
						finish();
						// Called right after finish so the default close transition does not play
						// on top of the shrink.
						overridePendingTransition(0, 0);
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			startExitAnim();
			// The key is consumed here; the activity finishes later from the animation's end
			// action.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	class SpacePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// A new view per page; every page closes the screen on tap.
			final MyPhotoView photoView = new MyPhotoView(SpaceImageDetailActivity.this);
			photoView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startExitAnim();
				}
			});
			container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			// loadImage with a listener instead of displayImage, because the bitmap is handed to
			// MyPhotoView.setImage when loading completes.
			ImageLoader.getInstance().loadImage(images.get(position), ImageLoadOptions.getOptions(0),
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							photoView.setImage(loadedImage);
						}
					});
			return photoView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the view added in instantiateItem; isViewFromObject works because the page
			// object is that view itself.
			container.removeView((View) object);
		}
	}
}
