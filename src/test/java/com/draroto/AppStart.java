/*
 * Drives a full app start under Robolectric and records what the first screen shows. It builds
 * MainActivity and waits until the home tab's category row has children filled from the stub
 * server's answer. It then lets the welcome delay pass and lays the window out again at its own
 * size. After that it prints every visible text through texts() and renders the window into a PNG.
 * NATIVE graphics mode and the fixed screen qualifiers give the bitmap real drawing at a known
 * size.
 */
package com.draroto;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draroto.activity.MainActivity;
import com.draroto.activity.R;

/**
 * Starts the app as its host does (run by the README's start command; not named *Test, so `mvn test`
 * leaves it out): the stub shop server up, the launcher MainActivity under the app's BaseApplication,
 * then prints the texts its window shows and writes a screenshot to app-start.png in the build directory.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { RealTabs.Activity.class, RealTabs.Host.class,
		RealTabs.Spec.class, RealTabs.Sandbox.class })
public class AppStart extends ServerTest {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The tab host runs each tab as a child Activity, and right after setup the current one is
		// the home tab.
		Activity home = main.getLocalActivityManager().getCurrentActivity();
		// the home tab's category rows are filled from the server's answer
		await(() -> ((ViewGroup) home.findViewById(R.id.line_uitype1)).getChildCount() > 0, 20000);
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS); // the welcome image shows for 2 s

		View decor = main.getWindow().getDecorView();
		// Measuring and laying out with EXACTLY at the current size gives the views added by the
		// late server answer their positions before they are printed and drawn.
		decor.measure(View.MeasureSpec.makeMeasureSpec(decor.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(decor.getHeight(), View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, decor.getWidth(), decor.getHeight());
		for (String text : texts(decor)) {
			System.out.println(text);
		}
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// the build directory (target/ unless -Dbuild.dir says otherwise) holds test-classes/com/draroto/
		File png = Paths.get(ClassLoader.getSystemResource("com/draroto/AppStart.class").toURI())
				.resolve("../../../../app-start.png").normalize().toFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}

	/** The texts (or hints) of the shown TextViews under the view, in drawing order (also those scrolled off). */
	static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// isShown is false when the view or any ancestor is not VISIBLE, so a hidden subtree adds
		// nothing to the list.
		if (view == null || !view.isShown()) {
			return texts;
		}
		if (view instanceof TextView) {
			TextView tv = (TextView) view;
			// An empty text falls back to the hint, so an empty input field is listed by its
			// prompt. With neither text nor hint, the view adds nothing.
			CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			// Recursion is depth first in child index order. A view that is both a TextView and a
			// ViewGroup lists its own text before its children's.
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
