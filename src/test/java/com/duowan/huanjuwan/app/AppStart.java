/*
 * Builds MainActivity through its full start-up lifecycle under Robolectric, prints the text of
 * every visible non-empty TextView to stdout and draws the decor view into a 720×1280 PNG under
 * target/screens. NATIVE graphics mode makes draw produce real pixels. It asserts nothing, so it
 * fails only if something throws.
 */
package com.duowan.huanjuwan.app;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The start: the stand-in server, then the app as the launcher starts it (HuanjuwanApplication, then
 * MainActivity). Prints the texts on the screen and writes target/screens/main.png.
 * Run with `mvn -q test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends TestHost {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.settle(3000);
		View root = main.getWindow().getDecorView();
		System.out.println("== " + main.getString(R.string.app_name) + " ==");
		printTexts(root);
		// A fixed measure and layout make the picture size independent of the configured display.
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		File dir = new File("target/screens");
		dir.mkdirs();
		FileOutputStream out = new FileOutputStream(new File(dir, "main.png"));
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screens/main.png");
	}

	/**
	 * Depth-first walk; a view that is not VISIBLE is skipped along with all its children.
	 */
	private static void printTexts(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				printTexts(g.getChildAt(i));
			}
		}
	}
}
