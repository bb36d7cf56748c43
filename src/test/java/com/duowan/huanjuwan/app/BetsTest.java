package com.duowan.huanjuwan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.models.GambleSceneManager;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;
import com.duowan.huanjuwan.app.views.DeadlineSetDialog;
import com.duowan.huanjuwan.app.views.NumberWheelView;
import com.duowan.huanjuwan.server.Json;
import com.duowan.huanjuwan.server.StandInServer;

/** Bets up to the deadline: templates, creating, wager, deadline, my bets, detail (B1-B6, B13). */
@RunWith(RobolectricTestRunner.class)
public class BetsTest {
	static {
		TestHost.server();
	}

	private static final long HOUR = 3600 * 1000L;
	private ActivityController<MainActivity> main;

	/**
	 * Robolectric ends a test with Application.onTerminate, whose Netroid call comes after
	 * TestHost.reset and makes one on that test's cache directory: drop it.
	 */
	@After
	public void tearDown() throws Exception {
		TestHost.reset();
	}

	@Test
	public void b1HotTemplatesFromSceneEntry() throws Exception {
		GambleHomeActivity home = openHome();
		ListView hot = (ListView) home.findViewById(R.id.gamble_home_hotgamble);
		assertEquals(3, hot.getAdapter().getCount());
		assertEquals("明天会下雨", hot.getAdapter().getItem(0));
		assertEquals("我这个月能瘦五斤", hot.getAdapter().getItem(2));
		// my bets needs an account
		click(home, R.id.gamble_home_mygamble);
		assertEquals(UserLoginActivity.class.getName(), next(home).getComponent().getClassName());
	}

	@Test
	public void b2CreateBetFromTemplate() throws Exception {
		GambleHomeActivity home = openHome();
		GambleContentSetActivity content = templateContent(home, "今晚国足能赢球");
		assertEquals("今晚国足能赢球", text(content, R.id.gamble_position_name));
		click(content, R.id.gamble_position_switch);
		assertEquals("今晚国足赢不了", text(content, R.id.gamble_position_name));
		assertEquals("发一条朋友圈认输", text(content, R.id.gamble_wager_official_description));
		StandInServer.Bet bet = create(content, 1, 0);
		assertEquals(UserManager.getInstance().getId(), bet.creatorid);
		assertEquals("今晚国足赢不了", bet.name);
		assertEquals("发一条朋友圈认输", bet.punish);
		assertEquals(10, bet.maxplayer);
		assertEquals(System.currentTimeMillis() + 24 * HOUR, bet.deadline, 60000);

		String url = "http://share.example/bet/v2/" + bet.id;
		Intent pi = next(content);
		assertEquals(url, pi.getStringExtra("shareUrl"));
		GambleResultPreviewActivity preview = build(GambleResultPreviewActivity.class, pi);
		assertEquals("今晚国足赢不了", text(preview, R.id.gamble_result_title));
		assertEquals("最多10人参与", text(preview, R.id.gamble_result_maxplayer));
		click(preview, R.id.wx_friend_share_button);
		assertTrue(ShadowLog.getLogsForTag("WeChat").stream().anyMatch(l -> l.msg.contains(url)));

		// the reminder service that create started schedules this bet
		Intent service = shadowOf(content).getNextStartedService();
		assertEquals(GambleLocalNotificationService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildIntentService(GambleLocalNotificationService.class, service).create().startCommand(0, 1);
		TestHost.idleUntil(() -> GambleLocalNotificationService.getLocalNotificationId(bet.id) != 0);

		click(preview, R.id.gamble_result_finish);
		GambelMyBetAvtivity mine = build(GambelMyBetAvtivity.class, next(preview));
		TestHost.idleUntil(() -> find(mine.getWindow().getDecorView(), "今晚国足赢不了") != null);
	}

	@Test
	public void b3ChooseWagerForCustomBet() throws Exception {
		GambleHomeActivity home = openHome();
		click(home, R.id.gamble_home_newgamble_btn);
		signIn(home);
		Intent ci = next(home);
		assertEquals(1, ci.getIntExtra("createGambleType", 0));
		GambleContentSetActivity content = build(GambleContentSetActivity.class, ci);
		((EditText) content.findViewById(R.id.gamble_position_name_edit)).setText("周末谁先起床");
		click(content, R.id.gamble_wager_recommend);
		Intent wi = next(content);
		GambleWagerSetActivity wager = build(GambleWagerSetActivity.class, wi);
		ViewGroup row1 = (ViewGroup) wager.findViewById(R.id.gamble_wager_row1);
		TestHost.idleUntil(() -> row1.getChildCount() == 3);
		assertEquals("表演", text(row1.getChildAt(1), R.id.wager_title));
		row1.getChildAt(1).performClick();
		find(wager.findViewById(R.id.gamble_wager_row1_detail), "跳舞").performClick();
		assertEquals("跳一段广场舞", text(wager, R.id.gamble_wager_custom_edittext));
		click(wager, R.id.gamble_confirm_wager_btn);
		assertTrue(wager.isFinishing());
		shadowOf(content).receiveResult(wi, shadowOf(wager).getResultCode(), null);
		assertEquals("跳一段广场舞", text(content, R.id.gamble_wager_custom_description));
		StandInServer.Bet bet = create(content, 1, 0);
		assertEquals("周末谁先起床", bet.name);
		assertEquals("跳一段广场舞", bet.punish);
		assertEquals(10, bet.maxplayer);
	}

	@Test
	public void b4SetDeadline() throws Exception {
		GambleContentSetActivity content = templateContent(openHome(), "明天会下雨");
		click(content, R.id.gamble_create_btn);
		Intent ti = next(content);
		GambleTimeSetActivity time = build(GambleTimeSetActivity.class, ti);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_day)).setCurrentItem(0);
		click(time, R.id.gamble_wager_detail_confirm_btn);
		assertFalse(time.isFinishing());
		assertEquals(time.getString(R.string.gamble_deadline_not_satisfaction), ShadowToast.getTextOfLatestToast());
		((NumberWheelView) time.findViewById(R.id.gamble_limit_day)).setCurrentItem(2);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_hour)).setCurrentItem(3);
		click(time, R.id.gamble_wager_detail_confirm_btn);
		assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
		shadowOf(content).receiveResult(ti, Activity.RESULT_OK, null);
		StandInServer.Bet bet = waitBet(1);
		assertEquals(System.currentTimeMillis() + 51 * HOUR, bet.deadline, 60000);
		assertEquals(0, bet.maxplayer);
		GambleResultPreviewActivity preview = build(GambleResultPreviewActivity.class, next(content));
		assertEquals("截止时间：2天3小时 ", text(preview, R.id.gamble_result_deadline));
	}

	@Test
	public void b5MyBetsListFromUserTab() throws Exception {
		String me = signInFromUserTab();
		long later = System.currentTimeMillis() + 25 * HOUR;
		postBet(me, "赌约1", later, 0);
		int theirs = postBet("10001", "邻居的赌约", later, 0);
		TestHost.server().addVote(theirs, me, 0, null);
		TestHost.server().addVote(theirs, "10002", 1, null);
		postBet(me, "已经截止的赌约", System.currentTimeMillis() - 1000, 0);
		int done = postBet(me, "已出结果的赌约", later, 0);
		post("http://bets.example/bet/commitproof", "betid=" + done + "&uid=" + me + "&answer=1");
		for (int i = 5; i <= 21; i++) {
			postBet(me, "赌约" + i, later, 0);
		}
		main.pause().resume();
		ListView list = list(main.get(), "赌约21");
		assertEquals(20, rows(list));
		View row = row(list, "邻居的赌约");
		assertEquals(R.drawable.gamble_player, shadowOf(((ImageView) row.findViewById(R.id.icon_imageview)).getDrawable()).getCreatedFromResId());
		assertEquals("2人参与", text(row, R.id.player_textview));
		assertEquals("进行中，剩余1天", text(row, R.id.result_textview));
		assertEquals(R.drawable.gamble_banker, shadowOf(((ImageView) row(list, "赌约21").findViewById(R.id.icon_imageview)).getDrawable()).getCreatedFromResId());
		assertEquals("已截止", text(row(list, "已经截止的赌约"), R.id.result_textview));
		assertEquals("已出结果", text(row(list, "已出结果的赌约"), R.id.result_textview));

		// back to the list, then load more: page 2 follows page 1
		main.pause().resume();
		HeaderViewListAdapter a = (HeaderViewListAdapter) list.getAdapter();
		((ViewGroup) a.getView(a.getCount() - 1, null, list)).getChildAt(1).performClick();
		TestHost.idleUntil(() -> rows(list) > 20);
		assertEquals(21, rows(list));
		assertNotNull(row(list, "赌约1"));

		// seen, then changed on the server: marked new in My Bets
		row(list, "邻居的赌约").performClick();
		next(main.get());
		TestHost.server().addVote(theirs, "10003", 1, null);
		GambleHomeActivity home = openHome();
		click(home, R.id.gamble_home_mygamble);
		GambelMyBetAvtivity mine = build(GambelMyBetAvtivity.class, next(home));
		ListView again = list(mine, "赌约21");
		assertEquals(View.VISIBLE, row(again, "邻居的赌约").findViewById(R.id.icon_corner_mark).getVisibility());
		assertEquals(View.INVISIBLE, row(again, "赌约21").findViewById(R.id.icon_corner_mark).getVisibility());
	}

	@Test
	public void b6DetailForCreatorAndParticipant() throws Exception {
		String me = signInFromUserTab();
		long later = System.currentTimeMillis() + 3 * HOUR;
		int mine = postBet(me, "我的赌约", later, 5);
		TestHost.server().addVote(mine, "10001", 0, null);
		TestHost.server().addVote(mine, "10002", 1, null);
		int theirs = postBet("10003", "阿强的赌约", later, 0);
		TestHost.server().addVote(theirs, me, 1, null);
		main.pause().resume();
		ListView list = list(main.get(), "阿强的赌约");

		GambleDetailActivity creator = openDetail(list, "我的赌约");
		assertEquals(View.VISIBLE, creator.findViewById(R.id.gamble_set_result_btn).getVisibility());
		assertEquals("还剩3个名额", text(creator, R.id.remain_places));
		assertEquals("进行中，剩余2小时", text(creator, R.id.remain_time));
		assertEquals(2, ((GridView) creator.findViewById(R.id.user_gridview)).getAdapter().getCount());

		GambleDetailActivity player = openDetail(list, "阿强的赌约");
		assertNull(player.findViewById(R.id.gamble_set_result_btn));
		assertEquals(View.GONE, player.findViewById(R.id.remain_places).getVisibility());
		assertEquals("已有1人表示不服", text(player, R.id.join_users));
		TestHost.idleUntil(() -> "阿强".equals(text(player, R.id.gamble_result_creator_name)));
	}

	@Test
	public void b13DeadlineDialogHosted() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Button shown = new Button(host);
		DeadlineSetDialog dialog = new DeadlineSetDialog(host, shown);
		dialog.show();
		pick(dialog, R.id.dialog_deadline_day, 0);
		pick(dialog, R.id.dialog_deadline_minute, 9);
		dialog.findViewById(R.id.dialog_deadline_ok).performClick();
		assertTrue(dialog.isShowing());
		assertEquals(host.getString(R.string.gamble_deadline_not_satisfaction), ShadowToast.getTextOfLatestToast());
		pick(dialog, R.id.dialog_deadline_minute, 10);
		dialog.findViewById(R.id.dialog_deadline_ok).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("0天0小时10分钟", shown.getText().toString());
		assertEquals(System.currentTimeMillis() + 10 * 60000, GambleSceneManager.getInstance().getGambleInfo().getDeadline(), 5000);
	}

	/** Home keeps working when the hot list comes back without data. */
	@Test
	public void homeSurvivesBadHotList() throws Exception {
		TestHost.server().seed("betTopics", null);
		GambleHomeActivity home = build(GambleHomeActivity.class, new Intent());
		TestHost.settle(1500);
		assertEquals(View.GONE, home.findViewById(R.id.gamble_home_hotgamble).getVisibility());
		click(home, R.id.gamble_home_newgamble_btn);
		assertEquals(UserLoginActivity.class.getName(), next(home).getComponent().getClassName());
	}

	/** Player cap never below 0; a typed wager survives backing out of the wager screen; each create is sent. */
	@Test
	public void contentRules() throws Exception {
		GambleHomeActivity home = openHome();
		GambleContentSetActivity official = templateContent(home, "明天会下雨");
		click(official, R.id.gamble_limit_maxplayer_minus);
		click(official, R.id.gamble_limit_maxplayer_minus);
		assertEquals("限制0个人参加", text(official, R.id.gamble_limit_maxplayer_content));
		assertEquals(0, create(official, 1, 0).maxplayer);
		next(official);

		click(home, R.id.gamble_home_newgamble_btn);
		GambleContentSetActivity custom = build(GambleContentSetActivity.class, next(home));
		((EditText) custom.findViewById(R.id.gamble_wager_custom_description)).setText("请吃饭");
		click(custom, R.id.gamble_wager_recommend);
		Intent wi = next(custom);
		GambleWagerSetActivity wager = build(GambleWagerSetActivity.class, wi);
		click(wager, R.id.btn_wagerset_page_back_rect);
		shadowOf(custom).receiveResult(wi, shadowOf(wager).getResultCode(), null);
		assertEquals("请吃饭", text(custom, R.id.gamble_wager_custom_description));
		click(custom, R.id.gamble_create_btn);
		assertEquals(custom.getString(R.string.gamble_choose_content_hint), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(custom).getNextStartedActivity());
		((EditText) custom.findViewById(R.id.gamble_position_name_edit)).setText("谁先迟到");
		StandInServer.Bet second = create(custom, 0, 2);
		assertEquals("谁先迟到", second.name);
		assertEquals("请吃饭", second.punish);
		assertEquals("http://share.example/bet/v2/" + second.id, next(custom).getStringExtra("shareUrl"));
	}

	/** Each category's panel lists its own examples, however many it has. */
	@Test
	public void wagerPanelRules() throws Exception {
		TestHost.server().seed("punishes", Json.parse("[" + cat(1, "请客", "奶茶:请每人一杯奶茶;火锅:请大家吃火锅;电影:请大家看电影")
				+ "," + cat(2, "随意", "") + "," + cat(3, "表演", "唱歌:当众唱一首歌;跳舞:跳一段广场舞")
				+ "," + cat(4, "认输", "喊话:大喊我输了") + "]"));
		GambleWagerSetActivity wager = build(GambleWagerSetActivity.class, new Intent());
		ViewGroup row1 = (ViewGroup) wager.findViewById(R.id.gamble_wager_row1);
		ViewGroup row2 = (ViewGroup) wager.findViewById(R.id.gamble_wager_row2);
		ViewGroup detail1 = (ViewGroup) wager.findViewById(R.id.gamble_wager_row1_detail);
		TestHost.idleUntil(() -> row2.getChildCount() == 2);
		row1.getChildAt(0).performClick();
		assertEquals(3, detail1.getChildCount());
		row1.getChildAt(1).performClick();
		assertEquals(0, detail1.getChildCount());
		row1.getChildAt(2).performClick();
		assertEquals(2, detail1.getChildCount());
		find(detail1, "跳舞").performClick();
		assertEquals("跳一段广场舞", text(wager, R.id.gamble_wager_custom_edittext));
		row2.getChildAt(0).performClick();
		find(wager.findViewById(R.id.gamble_wager_row2_detail), "喊话").performClick();
		click(wager, R.id.gamble_confirm_wager_btn);
		assertEquals("大喊我输了", GambleSceneManager.getInstance().getGambleInfo().getResultContent());
	}

	// ---- helpers

	private static String cat(int id, String name, String examples) {
		return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"type\":1,\"description\":\"\",\"icon\":\"http://img.cdn.example/punish/"
				+ id + ".png\",\"maxplayer\":0,\"examples\":\"" + examples + "\"}";
	}

	/** The scene tab's bet entry (started afresh unless the app is running). */
	private GambleHomeActivity openHome() throws Exception {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup();
		}
		click(main.get(), R.id.scene_menu_view);
		View decor = main.get().getWindow().getDecorView();
		String entry = main.get().getString(R.string.gamble_title);
		TestHost.idleUntil(() -> {
			TextView t = (TextView) decor.findViewById(R.id.scene_left_title);
			return t != null && entry.equals(t.getText().toString());
		});
		decor.findViewById(R.id.scene_left_icon).performClick();
		GambleHomeActivity home = build(GambleHomeActivity.class, next(main.get()));
		TestHost.idleUntil(() -> home.findViewById(R.id.gamble_home_hotgamble).getVisibility() == View.VISIBLE);
		return home;
	}

	/** Taps a hot template, signing in on the way if needed. */
	private GambleContentSetActivity templateContent(GambleHomeActivity home, String name) throws Exception {
		((View) find(home.findViewById(R.id.gamble_home_hotgamble), name).getParent()).performClick();
		if (!UserManager.getInstance().isAccountExist()) {
			signIn(home);
		}
		Intent ci = next(home);
		assertEquals(0, ci.getIntExtra("createGambleType", -1));
		return build(GambleContentSetActivity.class, ci);
	}

	/** Create, then the deadline wheels and OK; returns the bet the server kept. */
	private StandInServer.Bet create(GambleContentSetActivity content, int day, int hour) throws Exception {
		int before = TestHost.server().bets().size();
		click(content, R.id.gamble_create_btn);
		Intent ti = next(content);
		GambleTimeSetActivity time = build(GambleTimeSetActivity.class, ti);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_day)).setCurrentItem(day);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_hour)).setCurrentItem(hour);
		click(time, R.id.gamble_wager_detail_confirm_btn);
		shadowOf(content).receiveResult(ti, shadowOf(time).getResultCode(), null);
		return waitBet(before + 1);
	}

	private StandInServer.Bet waitBet(int count) throws Exception {
		TestHost.idleUntil(() -> TestHost.server().bets().size() == count);
		return TestHost.server().bets().get(count - 1);
	}

	/** Answers the login screen that from just opened, with the QQ stand-in. */
	private void signIn(Activity from) throws Exception {
		Intent login = next(from);
		assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
		UserLoginActivity l = build(UserLoginActivity.class, login);
		click(l, R.id.login_qq_btn);
		TestHost.idleUntil(() -> l.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(l).getResultCode());
		shadowOf(from).receiveResult(login, Activity.RESULT_OK, null);
	}

	private String signInFromUserTab() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		click(main.get(), R.id.user_menu_view);
		click(main.get(), R.id.user_login_rect);
		signIn(main.get());
		return UserManager.getInstance().getId();
	}

	private GambleDetailActivity openDetail(ListView list, String name) throws Exception {
		row(list, name).performClick();
		Intent i = next(main.get());
		assertEquals(name, ((GambleInfo) i.getSerializableExtra("gamble_info")).getName());
		GambleDetailActivity d = build(GambleDetailActivity.class, i);
		TestHost.idleUntil(() -> d.findViewById(R.id.user_gridview) != null
				&& ((GridView) d.findViewById(R.id.user_gridview)).getAdapter() != null);
		return d;
	}

	/** A bet made on the server by another client. */
	private static int postBet(String creator, String name, long deadline, int max) throws Exception {
		post("http://bet.example/bet/create", "creatorid=" + creator + "&name=" + URLEncoder.encode(name, "UTF-8")
				+ "&punish=" + URLEncoder.encode("请吃饭", "UTF-8") + "&deadline=" + deadline + "&maxplayer=" + max + "&options=");
		List<StandInServer.Bet> all = TestHost.server().bets();
		return all.get(all.size() - 1).id;
	}

	private static void post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = c.getOutputStream();
		out.write(form.getBytes("UTF-8"));
		out.close();
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}

	/** Types a value into a picker, as its text field does when it loses focus. */
	private static void pick(DeadlineSetDialog d, int id, int value) {
		EditText in = (EditText) d.findViewById(id).findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
		in.setText(String.valueOf(value));
		in.getOnFocusChangeListener().onFocusChange(in, false);
	}

	private static int rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** The list of My Bets once its top row shows. */
	private static ListView list(Activity a, String top) throws Exception {
		View decor = a.getWindow().getDecorView();
		TestHost.idleUntil(() -> find(decor, top) != null);
		View v = find(decor, top);
		while (!(v instanceof ListView)) {
			v = (View) v.getParent();
		}
		return (ListView) v;
	}

	/** The row the list's adapter makes for that bet (rows below the screen are not laid out). */
	private static View row(ListView list, String name) {
		android.widget.ListAdapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			View v = rows.getView(i, null, list);
			if (find(v, name) != null) {
				return v;
			}
		}
		throw new AssertionError("no row " + name);
	}

	private static <T extends Activity> T build(Class<T> cls, Intent i) throws Exception {
		T a = Robolectric.buildActivity(cls, i).setup().get();
		TestHost.settle(100);
		return a;
	}

	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull("nothing started", i);
		return i;
	}

	private static void click(Activity a, int id) throws Exception {
		View v = a.findViewById(id);
		assertNotNull("no view " + id, v);
		v.performClick();
		TestHost.settle(50);
	}

	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static View find(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}
}
