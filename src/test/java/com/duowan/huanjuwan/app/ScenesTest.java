package com.duowan.huanjuwan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.duowan.huanjuwan.app.TestHost.*;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.models.HuanjuwanSwitchManager;
import com.duowan.huanjuwan.app.models.OfflineDataManager;
import com.duowan.huanjuwan.app.models.QuestionManager;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.duowan.huanjuwan.app.views.TrackView;
import com.duowan.huanjuwan.server.Json;

/** The scene tab and the screens it opens, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScenesTest extends TestHost {

	private static final List<String> TOPIC3 = Arrays.asList("你第一次心动是在什么时候？", "你理想中的约会是什么样子？",
			"对右手边的人说一句情话", "你会为了爱情放弃什么？", "和左手边的人对视十秒不许笑");

	/** Grid and banners from the server; with the server down, the same from the offline copy. */
	@Test
	public void sceneTabFromServerThenOfflineCopy() throws Exception {
		final MainActivity main = start();
		assertEquals(Arrays.asList("赌约", "朋友聚会", "情侣约会", "公司年会"), titles(main));
		assertEquals(2, banners(main).getRealCount());
		TestHost.idleUntil(() -> bannerImage(main).getDrawable() != null);
		assertEquals(3, OfflineDataManager.getInstance().getScenesList().size());
		assertEquals(2, OfflineDataManager.getInstance().getBannersList().size());

		TestHost.server().down = true;
		dropHttpCache();
		main.finish();
		final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.settle(300);
		assertEquals(Arrays.asList("赌约", "朋友聚会", "情侣约会", "公司年会"), titles(again));
		assertEquals(2, banners(again).getRealCount());
		assertNotNull(bannerImage(again).getDrawable());
		assertNotNull(sceneIcon(again, "公司年会").getDrawable());
	}

	/** Bit 0 of the switch decides the bet cell (leading row 0) and banner 1009. */
	@Test
	public void betEntryFollowsBit0OfSwitch() throws Exception {
		MainActivity main = start();
		sceneIcon(main, "赌约").performClick();
		assertEquals(GambleHomeActivity.class.getName(), next().getComponent().getClassName());

		// 2 has other bits but not bit 0: fetched again as at start
		TestHost.idleUntil(() -> (Long) field(HuanjuwanSwitchManager.getInstance(), "mSwitchMark") != -1);
		TestHost.server().seed("switch", 2);
		startRequest("initSwitchMark");
		TestHost.idleUntil(() -> !HuanjuwanSwitchManager.getInstance().isOpenGambleSwitch());
		final MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.idleUntil(() -> titles(closed).equals(Arrays.asList("朋友聚会", "情侣约会", "公司年会"))
				&& banners(closed).getRealCount() == 1);
		sceneIcon(closed, "朋友聚会").performClick();
		assertEquals(SceneChooseGameActivity.class.getName(), next().getComponent().getClassName());
	}

	/** A banner's offline picture is found by its own URL, icon or not; a tap opens its scene. */
	@Test
	public void offlineBannerNeedsOnlyItsPicture() throws Exception {
		start();
		// the server's banners change: the next start shows its new list, not a reply kept from the first
		TestHost.server().seed("banners", Json.parse("[{\"id\":1010,\"name\":\"谁是卧底之夜\",\"games\":\"3\","
				+ "\"topics\":\"1\",\"ptype\":0,\"iorder\":2,\"bgcolor\":\"#81C784\","
				+ "\"bannerpic\":\"http://img.cdn.example/banner/1010.png\"}]"));
		dropHttpCache();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.idleUntil(() -> banners(main).getRealCount() == 1 && bannerImage(main).getDrawable() != null);
		TestHost.server().down = true;
		dropHttpCache();
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(1, banners(again).getRealCount());
		assertNotNull(bannerImage(again).getDrawable());
		bannerImage(again).performClick();
		Intent open = next();
		assertEquals(SceneChooseGameActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1010, open.getIntExtra("sceneID", 0));
	}

	/** The scene's games on the ring; a tap starts that game, the centre button a random one. */
	@Test
	public void sceneChooseGameTapOrRandom() throws Exception {
		MainActivity main = start();
		sceneIcon(main, "朋友聚会").performClick();
		Intent open = next();
		assertEquals(1, open.getIntExtra("sceneID", 0));
		SceneChooseGameActivity choose = Robolectric.buildActivity(SceneChooseGameActivity.class, open).setup().get();
		assertEquals("朋友聚会", ((TextView) choose.findViewById(R.id.scene_detail_header_title)).getText().toString());
		Map<String, View> ring = ring(choose);
		assertEquals(new HashSet<String>(Arrays.asList("石头剪刀布", "数到七", "谁是卧底", "真心话大冒险")), ring.keySet());

		ring.get("真心话大冒险").performClick();
		Intent game = next();
		assertEquals("com.duowan.huanjuwan.app.punish", game.getAction());
		assertEquals(1, game.getIntExtra("sceneID", 0));
		assertEquals(0, game.getIntExtra("resultType", -1));
		ring.get("数到七").performClick();
		Intent offline = next();
		assertEquals(OfflineGameActivity.class.getName(), offline.getComponent().getClassName());
		assertEquals("2", offline.getStringExtra("offlinegameId"));

		assertRandomStartsOneOf(choose);
	}

	/** Dragging the knob spins the wheel onto the drawn question; the button carries it on. */
	@Test
	public void drawPunishmentLandsOnChosenQuestion() throws Exception {
		SceneChoosePunishActivity punish = openPunish();
		assertEquals("情侣约会", ((TextView) punish.findViewById(R.id.scene_detail_header_title)).getText().toString());
		Intent next = spinAndChoose(punish, 180);
		assertEquals(PunishChooseGameActivity.class.getName(), next.getComponent().getClassName());
		String chosen = SceneManager.getInstance().getSceneInfo().getResultDescription();
		assertTrue(TOPIC3.contains(chosen));
		assertEquals(2, next.getIntExtra("sceneID", 0));
		// the scene's last topic taken away: its topics are empty
		SceneManager.getInstance().deleteSceneTopic(3);
		assertEquals("", SceneManager.getInstance().getSceneInfo().getTopics());
	}

	/** A nudge of a few degrees lands right too; the hint shows until the first result; a knob let go twice comes back once. */
	@Test
	public void shortDragAndHint() throws Exception {
		final SceneChoosePunishActivity punish = openPunish();
		View hint = punish.findViewById(R.id.hint_textview);
		assertEquals(View.VISIBLE, hint.getVisibility());
		spinAndChoose(punish, 3);
		assertEquals(View.GONE, hint.getVisibility());
		spinAndChoose(punish, 30);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(punish).getBoolean("hasShowHint", false));
		SceneChoosePunishActivity again = Robolectric.buildActivity(SceneChoosePunishActivity.class,
				punish.getIntent()).setup().get();
		assertEquals(View.GONE, again.findViewById(R.id.hint_textview).getVisibility());

		// touched and let go again on its way back: it reaches its start once, and the wheel, spun
		// again, lands on the new draw that the button takes on
		final TrackView track = (TrackView) punish.findViewById(R.id.trackview);
		final View button = punish.findViewById(R.id.start_choose_game);
		final List<String> calls = new ArrayList<String>();
		track.setTrackViewListener((TrackView.TrackViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TrackView.TrackViewListener.class }, (p, m, a) -> calls.add(m.getName()) ? m.invoke(punish, a) : null));
		drag(track, 90);
		final long later = SystemClock.uptimeMillis() + 50;
		run(() -> SystemClock.uptimeMillis() >= later);
		drag(track, 0);
		run(() -> button.getVisibility() == View.VISIBLE && track.getDegree() == 0);
		assertEquals(1, Collections.frequency(calls, "onStopNavigate"));
		assertEquals(2, Collections.frequency(calls, "onStartBack"));
		String shown = track.getAdapter().getItem(track.getCurrentItem());
		button.performClick();
		assertEquals(shown, SceneManager.getInstance().getSceneInfo().getResultDescription());
	}

	/** The punishment's game ring: a tap starts that game with the scene's punish type, the centre button a random one. */
	@Test
	public void punishChooseGameStartsGame() throws Exception {
		Intent open = spinAndChoose(openPunish(), 90);
		PunishChooseGameActivity choose = Robolectric.buildActivity(PunishChooseGameActivity.class, open).setup().get();
		String chosen = SceneManager.getInstance().getSceneInfo().getResultDescription();
		assertEquals(chosen, ((TextView) choose.findViewById(R.id.scene_detail_header_title)).getText().toString());
		Map<String, View> ring = ring(choose);
		assertEquals(new HashSet<String>(Arrays.asList("石头剪刀布", "数到七", "鲨鱼咬咬咬", "喵星人vs汪星人")), ring.keySet());

		ring.get("鲨鱼咬咬咬").performClick();
		Intent game = next();
		assertEquals("com.duowan.huanjuwan.huanjuwangame.startbitingshark", game.getAction());
		assertEquals(2, game.getIntExtra("gameType", 0));
		assertEquals(open.getIntExtra("sceneID", 0), game.getIntExtra("sceneID", 0));
		assertEquals(1, game.getIntExtra("resultType", -1));
		ring.get("石头剪刀布").performClick();
		assertEquals("1", next().getStringExtra("offlinegameId"));

		assertRandomStartsOneOf(choose);
	}

	/** From an offline game's punish: capture records for the scene, back reopens its chooser. */
	@Test
	public void leaveEvidenceCaptureOrBack() throws Exception {
		MainActivity main = start();
		sceneIcon(main, "朋友聚会").performClick();
		SceneChooseGameActivity choose = Robolectric.buildActivity(SceneChooseGameActivity.class, next()).setup().get();
		ring(choose).get("石头剪刀布").performClick();
		OfflineGameActivity game = Robolectric.buildActivity(OfflineGameActivity.class, next()).setup().get();
		game.findViewById(R.id.offline_game_punish).performClick();
		LeaveEvidenceActivity leave = Robolectric.buildActivity(LeaveEvidenceActivity.class, next()).setup().get();

		leave.findViewById(R.id.scene_result_capture_video).performClick();
		Intent record = next();
		assertEquals(MediaActivity.class.getName(), record.getComponent().getClassName());
		assertEquals(1, record.getIntExtra("sceneID", 0));
		leave.findViewById(R.id.leave_evidence_page_title_rect).performClick();
		Intent back = next();
		assertEquals(SceneChooseGameActivity.class.getName(), back.getComponent().getClassName());
		assertEquals(1, back.getIntExtra("sceneID", 0));
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(leave.isFinishing());
	}

	// ---- helpers

	/** The app's start: MainActivity on its default scene tab, scenes shown, offline games and questions stored. */
	private static MainActivity start() throws Exception {
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.idleUntil(() -> titles(main).contains("公司年会")
				&& OfflineDataManager.getInstance().getOfflineGamesList().size() == 2 && topic3Stored());
		return main;
	}

	private static boolean topic3Stored() {
		QuestionManager qm = QuestionManager.getInstance();
		qm.reset();
		return qm.getQuestions(Arrays.asList(3)) != null && qm.getQuestions(Arrays.asList(3)).getCount() == 5;
	}

	private static SceneChoosePunishActivity openPunish() throws Exception {
		MainActivity main = start();
		sceneIcon(main, "情侣约会").performClick();
		Intent open = next();
		assertEquals(SceneChoosePunishActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(2, open.getIntExtra("sceneID", 0));
		return Robolectric.buildActivity(SceneChoosePunishActivity.class, open).setup().get();
	}

	/**
	 * Drags the knob from its rest point counter-clockwise until it has turned the given degrees and
	 * lets go; when the wheel has stopped and the button shows, checks that the wheel shows what the
	 * button takes on, and taps it.
	 */
	private static Intent spinAndChoose(SceneChoosePunishActivity punish, int degrees) throws Exception {
		final TrackView track = (TrackView) punish.findViewById(R.id.trackview);
		final View button = punish.findViewById(R.id.start_choose_game);
		drag(track, degrees);
		run(() -> button.getVisibility() == View.VISIBLE && track.getDegree() == 0);
		String shown = track.getAdapter().getItem(track.getCurrentItem());
		button.performClick();
		assertEquals(shown, SceneManager.getInstance().getSceneInfo().getResultDescription());
		return next();
	}

	/** From the knob's rest point the finger goes counter-clockwise along the ring, the knob under it, until the knob has turned the given degrees; it lets go. */
	private static void drag(TrackView track, int degrees) {
		float arrow = BitmapFactory.decodeResource(track.getResources(), R.drawable.navigation_arrow).getHeight();
		// the ring as drawn: the view measures a square of its smaller side
		int side = Math.min(track.getWidth(), track.getHeight());
		float c = side / 2;
		float r = (side - arrow) / 2f;
		float x = c, y = arrow / 2;
		long t = SystemClock.uptimeMillis();
		track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int a = 1; a < 300 && track.getDegree() < degrees; a++) {
			x = (float) (c - r * Math.sin(Math.toRadians(a)));
			y = (float) (c - r * Math.cos(Math.toRadians(a)));
			track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
			assertEquals(a, track.getDegree(), 1);
		}
		track.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** Taps the centre button in a row: each tap starts a game of the ring, and they fall on three or more. */
	private static void assertRandomStartsOneOf(final Activity chooser) throws Exception {
		final View random = chooser.findViewById(R.id.random_game_btn);
		Set<String> picked = new HashSet<String>();
		for (int n = 0; n < 16; n++) {
			random.performClick();
			assertTrue(!random.isEnabled());
			final List<Intent> started = new ArrayList<Intent>();
			run(() -> {
				Intent i = shadowOf(chooser).getNextStartedActivity();
				return i != null && started.add(i);
			});
			assertTrue(random.isEnabled());
			Intent i = started.get(0);
			assertTrue(i.hasExtra("sceneID") || i.hasExtra("offlinegameId"));
			picked.add(i.getAction() + i.getStringExtra("offlinegameId"));
		}
		assertTrue(picked.toString(), picked.size() > 2);
	}

	/** Sends one of the app's start-up requests again, as a new start would. */
	private static void startRequest(String name) throws Exception {
		Method m = HuanjuwanApplication.class.getDeclaredMethod(name);
		m.setAccessible(true);
		m.invoke(HuanjuwanApplication.getInstance());
	}

	/** Titles of the scene grid, in order. */
	private static List<String> titles(MainActivity main) {
		List<String> titles = new ArrayList<String>();
		for (View v : all(main.findViewById(R.id.scene_listview))) {
			int id = v.getId();
			if ((id == R.id.scene_left_title || id == R.id.scene_middle_title || id == R.id.scene_right_title)
					&& v.getVisibility() == View.VISIBLE) {
				titles.add(((TextView) v).getText().toString());
			}
		}
		return titles;
	}

	private static SceneFragment.BannerFragmentAdapter banners(MainActivity main) {
		return (SceneFragment.BannerFragmentAdapter) ((ViewPager) main.findViewById(R.id.scene_banner_pager)).getAdapter();
	}

	/** The picture of the banner page now shown. */
	private static ImageView bannerImage(MainActivity main) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.scene_banner_pager);
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
		return (ImageView) page.getView().findViewById(R.id.scene_header_image);
	}
}
