package com.duowan.huanjuwan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.server.StandInServer;

/**
 * Starts the stand-in server once for the run, lets the main looper run until a reply lands, and walks the app's screens.
 * Test classes extend it for the server start and the reset after each test.
 */
public abstract class TestHost {

	/** Before Robolectric creates the application, whose start-up requests go out at once. */
	@BeforeClass
	public static void startServer() {
		server();
	}

	@After
	public void tearDown() throws Exception {
		reset();
	}

	/** Models that the app keeps as singletons: each test's application starts with none. */
	private static final String[] SINGLETONS = { "app.models.GambleSceneManager", "app.models.Netroid",
			"app.models.LocalVideoManager", "app.models.AlbumManager", "app.models.GambleHotManager",
			"app.models.GuideModel", "app.models.QuestionManager", "app.models.HuanjuwanSwitchManager",
			"app.models.GambleMyStateManager", "app.models.OfflineDataManager", "app.CrashHandler",
			"app.views.ShakeDetector", "app.models.UserManager", "whoisspyoffline.GameModel",
			"app.models.SceneManager", "app.models.GameManager" };

	/**
	 * Drops the singletons and the server's kept state; tests call it when they end. The HTTP cache
	 * goes too: the application's onTerminate, which runs after this, makes the next test's Netroid
	 * over this test's cache folder.
	 */
	public static void reset() throws Exception {
		dropHttpCache();
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName("com.duowan.huanjuwan." + name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())
						&& f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		server().reset();
	}

	/**
	 * Empties the HTTP cache that the app's Netroid uses (made, after a first test, over an earlier
	 * test's folder), so that the next request goes to the server.
	 */
	public static void dropHttpCache() throws Exception {
		for (File f : ((File) field(field(Netroid.getInstance().getRequestQueue(), "mCache"), "mDir")).listFiles()) {
			f.delete();
		}
	}

	public static StandInServer server() {
		return StandInServer.startOnce();
	}

	/** Idles the main looper (where the app's replies are delivered) until done is true. */
	public static void idleUntil(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/** Idles the main looper for a while, so that requests in flight are answered. */
	public static void settle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper task by task, the clock moving 5 ms before each, until done. */
	public static void run(Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowSystemClock.advanceBy(Duration.ofMillis(5));
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
		}
	}

	// ---- the app's screens

	/** The app from its launcher, on the user tab. */
	public static ActivityController<MainActivity> userTab() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		c.get().findViewById(R.id.user_menu_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	/** The user tab, then its settings button: the settings screen. */
	public static SettingActivity settings() throws Exception {
		userTab().get().findViewById(R.id.setting_btn).performClick();
		return Robolectric.buildActivity(SettingActivity.class, next()).setup().get();
	}

	/** The app from its launcher, on the game tab: its game list. */
	public static ListView gameTab() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.game_menu_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ListView) main.findViewById(R.id.listview);
	}

	/** Taps the row of the game list whose title is title; returns the screen that opens. */
	public static ActivityController<? extends Activity> tapGame(ListView list, String title) throws Exception {
		ListAdapter a = list.getAdapter();
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, list);
			if (title.equals(text(row, R.id.game_title))) {
				row.findViewById(R.id.game_rect).performClick();
				return startNext((Activity) list.getContext());
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The icon of the scene titled title in the scene tab's grid, or null while it isn't there. */
	public static ImageView sceneIcon(MainActivity main, String title) {
		ListView scenes = (ListView) main.findViewById(R.id.scene_listview);
		int[][] cells = { { R.id.scene_left_title, R.id.scene_left_icon }, { R.id.scene_middle_title, R.id.scene_middle_icon },
				{ R.id.scene_right_title, R.id.scene_right_icon } };
		for (int i = 0; i < scenes.getChildCount(); i++) {
			for (int[] c : cells) {
				TextView t = (TextView) scenes.getChildAt(i).findViewById(c[0]);
				if (t != null && title.equals(t.getText().toString())) {
					return (ImageView) scenes.getChildAt(i).findViewById(c[1]);
				}
			}
		}
		return null;
	}

	/** A scene's game chooser, its ring animations run: the game icons by the name under each. */
	public static Map<String, View> ring(Activity chooser) throws Exception {
		final View random = chooser.findViewById(R.id.random_game_btn);
		run(() -> random.getVisibility() == View.VISIBLE && random.getAnimation() == null);
		Map<String, View> ring = new LinkedHashMap<String, View>();
		for (View v : all(chooser.getWindow().getDecorView())) {
			if (v.getId() == R.id.scene_game_thumbnail) {
				ring.put(text((View) v.getParent(), R.id.scene_game_name), v);
			}
		}
		return ring;
	}

	/** Builds the activity for the intent that from started last, resolved as the system would. */
	public static ActivityController<? extends Activity> startNext(Activity from) throws Exception {
		Intent intent = next();
		String cls = from.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
		return Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent).setup();
	}

	/** The next activity the app started, waiting for replies in flight that start it. */
	public static Intent next() throws Exception {
		try {
			idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		} catch (AssertionError e) {
			// reported below
		}
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	/** Builds the activity and lets its first requests land. */
	public static <T extends Activity> T build(Class<T> cls, Intent i) throws Exception {
		T a = Robolectric.buildActivity(cls, i).setup().get();
		settle(100);
		return a;
	}

	/** Clicks the view with that id, which must take the click, and lets what it starts run. */
	public static void click(Activity a, int id) throws Exception {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		assertTrue(v.performClick());
		settle(50);
	}

	/** Signs in on the login screen built from toLogin with one of its buttons; returns it, finished with RESULT_OK. */
	public static UserLoginActivity signIn(Intent toLogin, int button) throws Exception {
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, toLogin).setup().get();
		login.findViewById(button).performClick();
		idleUntil(() -> login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		return login;
	}

	/** Signs in with the QQ stand-in on the login screen that from has just opened; the result goes back to from. */
	public static void signIn(Activity from) throws Exception {
		Intent toLogin = next();
		assertEquals(UserLoginActivity.class.getName(), toLogin.getComponent().getClassName());
		UserLoginActivity login = signIn(toLogin, R.id.login_qq_btn);
		shadowOf(from).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
	}

	/** The user tab, then its header: signed in with QQ, the result back to the tab. */
	public static ActivityController<MainActivity> signInFromUserTab() throws Exception {
		ActivityController<MainActivity> c = userTab();
		c.get().findViewById(R.id.user_login_rect).performClick();
		signIn(c.get());
		return c;
	}

	// ---- views

	public static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	public static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** v and every view under it. */
	public static List<View> all(View v) {
		List<View> out = new ArrayList<View>();
		out.add(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(all(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** The first TextView shown under v with this text, or null. */
	public static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View f = find(((ViewGroup) v).getChildAt(i), text);
			if (f != null) {
				return f;
			}
		}
		return null;
	}

	/** The rows of a list that has header or footer views. */
	public static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	// ---- data

	/** The rows of a table of the app's database, read apart from the app so that no lock is held. */
	public static int count(String db, String table) {
		File f = RuntimeEnvironment.getApplication().getDatabasePath(db);
		if (!f.exists()) {
			return 0;
		}
		SQLiteDatabase d = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try {
			Cursor c = d.rawQuery("SELECT count(*) FROM " + table, null);
			c.moveToFirst();
			int n = c.getInt(0);
			c.close();
			return n;
		} catch (RuntimeException e) {
			return 0;
		} finally {
			d.close();
		}
	}

	/** A field that the code keeps to itself; o is a class for a static field. */
	public static Object field(Object o, String name) throws Exception {
		boolean isStatic = o instanceof Class;
		Field f = (isStatic ? (Class<?>) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(isStatic ? null : o);
	}

	/** A request to the stand-in server as another client makes it: a GET, or a form POST; returns the reply. */
	public static String call(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes(StandardCharsets.UTF_8));
			out.close();
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A bet made on the server by another client; returns its id. */
	public static int createBet(String creator, String name, long deadline, int maxPlayer) throws Exception {
		call("http://bet.example/bet/create", "creatorid=" + creator + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&punish=" + URLEncoder.encode("请吃饭", "UTF-8") + "&deadline=" + deadline + "&maxplayer=" + maxPlayer);
		List<StandInServer.Bet> all = server().bets();
		return all.get(all.size() - 1).id;
	}
}
