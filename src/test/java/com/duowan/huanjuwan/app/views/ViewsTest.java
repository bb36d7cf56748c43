package com.duowan.huanjuwan.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.huanjuwan.app.TestHost;

/** The own rules of the added views, used the way their screens use them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends TestHost {

	private final Context context = RuntimeEnvironment.getApplication();

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static void layout(View v, int w, int h) {
		v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, w, h);
	}

	/** As in GambleTimeSetActivity: an hour wheel 00..23, dragged past the end, wraps and reports. */
	@Test
	public void numberWheelDragSnapsWrapsAndReportsChange() {
		NumericWheelAdapter adapter = new NumericWheelAdapter(context, 0, 23, "%02d");
		assertEquals(24, adapter.getItemsCount());
		assertEquals("05", ((TextView) adapter.getItem(5)).getText().toString());
		assertNull(adapter.getItem(24));

		NumberWheelView wheel = new NumberWheelView(context);
		layout(wheel, 200, 200); // five items of 40 px
		wheel.setViewAdapter(adapter);
		final List<int[]> changes = new ArrayList<int[]>();
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(View w, int oldValue, int newValue) {
				changes.add(new int[] { oldValue, newValue });
			}
		});
		wheel.setCyclic(true);
		wheel.setInterpolator(new AnticipateOvershootInterpolator());
		wheel.setCurrentItem(22);
		assertEquals(1, changes.size());

		// a finger moves up 1.6 items and rests: the wheel goes on to the nearer item, 22 + 2 = 0
		long t = SystemClock.uptimeMillis();
		touch(wheel, t, t, MotionEvent.ACTION_DOWN, 150);
		touch(wheel, t, t + 50, MotionEvent.ACTION_MOVE, 118);
		touch(wheel, t, t + 100, MotionEvent.ACTION_MOVE, 86);
		touch(wheel, t, t + 1000, MotionEvent.ACTION_MOVE, 86);
		touch(wheel, t, t + 1010, MotionEvent.ACTION_UP, 86);
		idleFor(1000);
		assertEquals(0, wheel.getCurrentItem());
		int[] last = changes.get(changes.size() - 1);
		assertEquals(0, last[1]);
		assertEquals(22, changes.get(1)[0]);
	}

	private static void touch(View v, long down, long time, int action, float y) {
		MotionEvent e = MotionEvent.obtain(down, time, action, 100, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** As in the bet and video lists: refresh, load more while not loading, stop at the end. */
	@Test
	public void pullListLoadsMoreUntilCompleted() {
		PullToRefreshListView list = new PullToRefreshListView(context);
		list.setPullRefreshEnable(true);
		list.setPullLoadEnable(true);
		list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
				new String[] { "a", "b" }));
		layout(list, 480, 800);
		final List<String> calls = new ArrayList<String>();
		list.setListViewDataChangedListener(new PullToRefreshListView.ListViewDataChangedListener() {
			@Override
			public void onRefresh() {
				calls.add("refresh");
			}

			@Override
			public void onLoadMore() {
				calls.add("more");
			}
		});

		list.firstAutoRefreshing();
		scrollEnds(list); // no load-more while refreshing
		list.stopRefresh();
		scrollEnds(list);
		scrollEnds(list); // still loading
		list.stopLoadMore();
		scrollEnds(list);
		list.stopLoadMore();
		list.loadingCompleted();
		scrollEnds(list); // nothing more after loadingCompleted
		assertEquals("[refresh, more, more]", calls.toString());

		list.firstAutoRefreshing(); // a refresh starts the pages over
		list.stopRefresh();
		scrollEnds(list);
		assertEquals("[refresh, more, more, refresh, more]", calls.toString());

		// the fragments clear the listener when they go; the list then asks nobody
		list.setListViewDataChangedListener(null);
		list.stopLoadMore();
		list.hideFooterView();
		list.firstAutoRefreshing();
		list.stopRefresh();
		scrollEnds(list);
		idleFor(1000);
		assertEquals(5, calls.size());
	}

	/** A scroll by the user that ends with the last row in view. */
	private static void scrollEnds(PullToRefreshListView list) {
		assertEquals(list.getCount() - 1, list.getLastVisiblePosition());
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** As in SceneFragment: the banner pager has 20000 pages over 3 banners, started in the middle. */
	@Test
	public void indicatorShowsTheRealPagesOfAnInfiniteAdapter() {
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		ViewPager pager = new ViewPager(activity);
		pager.setId(View.generateViewId());
		CirclePageIndicator indicator = new CirclePageIndicator(activity);
		root.addView(pager, LinearLayout.LayoutParams.MATCH_PARENT, 200);
		root.addView(indicator);
		activity.setContentView(root);
		pager.setAdapter(new InfiniteAdapter(activity.getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return new Fragment();
			}

			@Override
			public int getCount() {
				return 20000;
			}

			@Override
			public int getRealCount() {
				return 3;
			}
		});
		indicator.setViewPager(pager);
		indicator.setInitCurrentItem(10000);
		assertEquals(10000, pager.getCurrentItem());
		pager.setCurrentItem(10001); // the user swipes on
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(10001, indicator.getCurrentPage());

		final List<Integer> dots = new ArrayList<Integer>();
		layout(indicator, 200, 20);
		indicator.draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float radius, Paint paint) {
				dots.add(paint.getColor());
			}
		});
		// three dots; the filled one is page 10001 % 3 = 2
		assertEquals(3, dots.size());
		assertTrue(dots.get(0).equals(dots.get(1)) && !dots.get(2).equals(dots.get(0)));
	}

	/** As in TruthDareActivity: a hard shake, not gravity alone, calls OnShake on the UI thread. */
	@Test
	public void shakeCallsBackOnTheUiThreadOncePerInterval() {
		SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		final List<Boolean> shakes = new ArrayList<Boolean>();
		ShakeDetector.create(context, new ShakeDetector.OnShakeListener() {
			@Override
			public void OnShake() {
				shakes.add(Looper.myLooper() == Looper.getMainLooper());
			}
		});
		ShakeDetector.start();
		assertEquals(1, shadowOf(sensors).getListeners().size());

		send(sensors, accelerometer, 0f, 0f, 9.8f); // at rest
		send(sensors, accelerometer, 25f, 5f, 9.8f);
		assertEquals(0, shakes.size()); // posted, not called on the sensor's thread
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[true]", shakes.toString());
		send(sensors, accelerometer, 25f, 5f, 9.8f); // the same shake going on
		idleFor(1100);
		send(sensors, accelerometer, -25f, 5f, 9.8f);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[true, true]", shakes.toString());

		ShakeDetector.stop();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		ShakeDetector.destroy();
	}

	private static void send(SensorManager sensors, Sensor sensor, float x, float y, float z) {
		shadowOf(sensors).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[] { x, y, z }).build());
	}
}
