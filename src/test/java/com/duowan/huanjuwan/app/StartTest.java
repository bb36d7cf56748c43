/*
 * Robolectric tests of the app's start-up against the test server that TestHost runs: the first
 * sync that fills questions.db and the offline games, the "topicCheck" time that lets a later sync
 * run only after a day, an upgrade from an old offline.db, the main screen's tabs and back
 * presses, and the update dialog. Each test starts with a fresh application, and restart() plays a
 * new process inside one test. The topic and game lists are turned into strings, so one
 * assertEquals checks them. Waits go through TestHost.idleUntil, which idles the main looper until
 * a condition holds or 15 s pass.
 */
package com.duowan.huanjuwan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.OfflineGameInfo;
import com.duowan.huanjuwan.app.beans.Topic;
import com.duowan.huanjuwan.app.models.HuanjuwanSwitchManager;
import com.duowan.huanjuwan.app.models.OfflineDataManager;
import com.duowan.huanjuwan.app.models.QuestionManager;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;

/** The start-up sync, the main screen, the update check. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends TestHost {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The process starts anew: the app's singletons are gone and HuanjuwanApplication.onCreate runs. */
	private static void restart() throws Exception {
		// reset clears the singletons, the HTTP cache and the server's state, so the onCreate that
		// follows builds new managers over the same databases and preferences.
		TestHost.reset();
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** Each topic as "id:name:uptime", and whether it is enabled, disabled ones included. */
	private static List<String> topics(String ids) {
		List<String> out = new ArrayList<String>();
		for (Topic t : QuestionManager.getInstance().getTopicList(ids)) {
			// A disabled topic gets ":off" at the end, so one comparison also checks that it is
			// enabled; for example, a disabled topic 99 with uptime 1 reads "99:下架:1:off".
			out.add(t.getId() + ":" + t.getName() + ":" + t.getUptime() + (t.isEnabled() ? "" : ":off"));
		}
		return out;
	}

	private static List<String> offlineGames() {
		List<String> names = new ArrayList<String>();
		for (OfflineGameInfo g : OfflineDataManager.getInstance().getOfflineGamesList()) {
			names.add(g.getId() + ":" + g.getName());
		}
		return names;
	}

	private static void waitForFirstSync() throws Exception {
		// count returns 0 while the database or the table is missing, so polling before the first
		// sync creates them just keeps waiting.
		TestHost.idleUntil(() -> TestHost.count("questions.db", "topic_question") == 15 && offlineGames().size() == 2);
	}

	@Test
	public void firstStartSyncsThenNotAgainWithinADay() throws Exception {
		waitForFirstSync();
		QuestionManager qm = QuestionManager.getInstance();
		assertEquals(Arrays.asList("1:朋友聚会:1400000000000", "2:大冒险热身:1400000100000", "3:情侣专场:1400000200000"),
				topics("1,2,3"));
		assertEquals(Arrays.asList(1, 2, 3), qm.getSelectedTopics());
		assertEquals("在座的人里你最想和谁交换人生？", qm.getQuestionById(102).getContent());
		assertEquals(Arrays.asList("1:石头剪刀布", "2:数到七"), offlineGames());
		// The private mark is read by reflection, and after the start-up fetch it holds 1.
		assertEquals(1L, TestHost.field(HuanjuwanSwitchManager.getInstance(), "mSwitchMark"));
		// getNextStartedService takes the first service the application started, which must be the
		// notification service.
		assertEquals(GambleLocalNotificationService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);

		// a second start an hour later: the gate holds, no sync starts (it would save a new check time)
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
		// An hour ago is within the day, so after the restart the stored time must be unchanged; a
		// sync would overwrite it with the time of its own check.
		long hourAgo = System.currentTimeMillis() - 3600 * 1000L;
		prefs.edit().putLong("topicCheck", hourAgo).commit();
		restart();
		assertEquals(hourAgo, prefs.getLong("topicCheck", 0));
	}

	@Test
	public void afterADayNewerTopicsComeAndDroppedOnesGo() throws Exception {
		waitForFirstSync();
		QuestionManager qm = QuestionManager.getInstance();
		// topic 1 older here than on the server; topic 99 and offline game 7 the server no longer has
		qm.insertDataToDB(new JSONObject("{\"topic\":{\"id\":1,\"enable\":1,\"name\":\"旧\",\"uptime\":1}}"));
		qm.insertDataToDB(new JSONObject("{\"topic\":{\"id\":99,\"enable\":1,\"name\":\"下架\",\"uptime\":1}}"));
		List<OfflineGameInfo> games = OfflineDataManager.getInstance().getOfflineGamesList();
		OfflineGameInfo dropped = new OfflineGameInfo();
		dropped.setId(7);
		dropped.setName("下架");
		games.add(dropped);
		OfflineDataManager.getInstance().saveOfflineGamesList(games);
		// Twenty-five hours puts the last check more than a day back, so the restart syncs again.
		long dayAgo = System.currentTimeMillis() - 25 * 3600 * 1000L;
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("topicCheck", dayAgo).commit();

		restart();
		// Topic 1 takes the server's name and uptime, topic 99 stays in the table but is disabled,
		// and game 7 is removed, which brings the count back to 2.
		TestHost.idleUntil(() -> topics("1,99").equals(Arrays.asList("1:朋友聚会:1400000000000", "99:下架:1:off"))
				&& offlineGames().size() == 2);
		assertEquals(Arrays.asList(1, 2, 3), QuestionManager.getInstance().getSelectedTopics());
		assertEquals(Arrays.asList("1:石头剪刀布", "2:数到七"), offlineGames());
	}

	/** An update over offline.db version 1: its stored scenes stay, and the offline games land in the table it gains. */
	@Test
	public void updateFromOfflineDbVersion1KeepsItsScenes() throws Exception {
		// Rewinds the database the application created to version 1: no offlinegame table and one
		// stored scene. Opening it again must run the upgrade.
		SQLiteDatabase v1 = SQLiteDatabase.openDatabase(app().getDatabasePath("offline.db").getPath(), null, 0);
		v1.execSQL("DROP TABLE offlinegame");
		v1.execSQL("INSERT INTO scene(id, name) VALUES (?, ?)", new Object[] { 9, "老版本的场景" });
		v1.setVersion(1);
		v1.close();
		// With no check time saved, the restart syncs and fetches the offline games into the table
		// the upgrade adds.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("topicCheck").commit();
		restart();
		assertEquals("老版本的场景", OfflineDataManager.getInstance().getScenesList().get(0).getName());
		TestHost.idleUntil(() -> offlineGames().size() == 2);
	}

	@Test
	public void mainScreenTabsAndBack() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		int selected = main.getResources().getColor(R.color.main_bottom_bar_select_color);
		TextView sceneTitle = (TextView) main.findViewById(R.id.scene_menu_title);
		TextView gameTitle = (TextView) main.findViewById(R.id.game_menu_title);
		assertEquals(selected, sceneTitle.getCurrentTextColor());

		main.findViewById(R.id.game_menu_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Fragment transactions are posted, so the looper is idled before the fragment is looked
		// up by its tag.
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("game_fragment").isResumed());
		assertEquals(selected, gameTitle.getCurrentTextColor());
		assertNotEquals(selected, sceneTitle.getCurrentTextColor());
		main.findViewById(R.id.user_menu_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("user_fragment") instanceof UserCenterFragment);
		assertNotNull(main.findViewById(R.id.user_name));

		// back once hints; after 2 s the count starts over; twice in a row exits
		main.onBackPressed();
		assertEquals(main.getString(R.string.finish_hint), ShadowToast.getTextOfLatestToast());
		// Moving the clock 2000 ms closes the window, so the next press counts as a first press
		// again; the press after it falls inside the new window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	/** The dialog that activity a has shown, or null. */
	private static Dialog shownBy(Activity a) {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// A dialog's context wraps the activity, so comparing the base context picks the
			// dialog of one activity out of all the dialogs shown in the test.
			if (((ContextWrapper) d.getContext()).getBaseContext() == a) {
				return d;
			}
		}
		return null;
	}

	@Test
	public void updateDialogOncePerDay() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The check is a request, and the dialog appears only once its reply lands on the main
		// looper.
		TestHost.idleUntil(() -> shownBy(main) != null);
		Dialog dialog = shownBy(main);
		assertEquals("最新版本：1.1\n安装包大小：8.6M\n\n更新内容：\n1. 新增赌局玩法\n2. 修复若干问题",
				((TextView) dialog.findViewById(R.id.description)).getText().toString());
		dialog.findViewById(R.id.done_btn).performClick();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The done button opens the package address from the reply with an ACTION_VIEW intent.
		assertEquals("http://update-server.example/client/hjw/android/party-1.1.apk", view.getDataString());
		assertFalse(dialog.isShowing());

		// the same day: no check; the next day (the saved date is yesterday's): the dialog again
		MainActivity sameDay = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The check date is kept as yyyyMMdd. sameDay was built after the first check saved
		// today's date, so it skips the check. Yesterday's date makes next check again.
		String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L));
		app().getSharedPreferences("update_check", Context.MODE_PRIVATE).edit().putString("check_date", yesterday).commit();
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.idleUntil(() -> shownBy(next) != null);
		// Asserted only after next's dialog has appeared, so sameDay has had the same time to show
		// one.
		assertNull(shownBy(sameDay));
		Dialog again = shownBy(next);
		again.findViewById(R.id.cancel_btn).performClick();
		assertFalse(again.isShowing());
		// Cancel closes the dialog without starting anything.
		assertNull(shadowOf(next).getNextStartedActivity());
	}
}
