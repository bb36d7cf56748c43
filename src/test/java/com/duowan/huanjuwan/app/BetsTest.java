/*
 * Robolectric tests that drive the bet flow from the scene tab: hot templates, the content screen,
 * the wager and deadline screens, the preview of a created bet, and the My Bets list and detail
 * screens, checking each against the bets the test server keeps. The helpers chain together:
 * openHome reaches the bet home, templateContent opens a template's content screen, create walks
 * the deadline screen and waits for the server's bet count to grow by one, and openDetail opens a
 * list row's detail. The field main holds the running MainActivity for one test. openHome or login
 * sets it, and later steps reuse it so they act inside the same app and account.
 */
package com.duowan.huanjuwan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.duowan.huanjuwan.app.TestHost.*;

import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.models.GambleSceneManager;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;
import com.duowan.huanjuwan.app.views.DeadlineSetDialog;
import com.duowan.huanjuwan.app.views.NumberWheelView;
import com.duowan.huanjuwan.server.Json;
import com.duowan.huanjuwan.server.StandInServer;

/** Bets up to the deadline: templates, creating, wager, deadline, my bets, detail. */
@RunWith(RobolectricTestRunner.class)
public class BetsTest extends TestHost {
	/**
	 * Milliseconds in an hour (3,600,000), as a long so sums with System.currentTimeMillis stay in
	 * long arithmetic; 51 * HOUR is 2 days 3 hours.
	 */
	private static final long HOUR = 3600 * 1000L;
	/**
	 * JUnit makes a fresh instance for each test method, so this starts null in every test until
	 * openHome builds it or login replaces it with the signed-in app.
	 */
	private ActivityController<MainActivity> main;

	@Test
	public void hotTemplatesFromSceneEntry() throws Exception {
		GambleHomeActivity home = openHome();
		ListView hot = (ListView) home.findViewById(R.id.gamble_home_hotgamble);
		// Exactly three hot templates are expected; only the first and third are checked by text.
		assertEquals(3, hot.getAdapter().getCount());
		assertEquals("明天会下雨", hot.getAdapter().getItem(0));
		assertEquals("我这个月能瘦五斤", hot.getAdapter().getItem(2));
		// my bets needs an account
		click(home, R.id.gamble_home_mygamble);
		// With no account signed in, tapping My Bets must start the login screen instead of the
		// list.
		assertEquals(UserLoginActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void createBetFromTemplate() throws Exception {
		GambleHomeActivity home = openHome();
		GambleContentSetActivity content = templateContent(home, "今晚国足能赢球");
		assertEquals("今晚国足能赢球", text(content, R.id.gamble_position_name));
		// The switch flips the position to its opposite wording and brings that side's official
		// wager, and the created bet must keep both.
		click(content, R.id.gamble_position_switch);
		assertEquals("今晚国足赢不了", text(content, R.id.gamble_position_name));
		assertEquals("发一条朋友圈认输", text(content, R.id.gamble_wager_official_description));
		// One day and zero hours on the deadline wheels; the returned bet is the one the server
		// stored, not a local copy.
		StandInServer.Bet bet = create(content, 1, 0);
		assertEquals(UserManager.getInstance().getId(), bet.creatorid);
		assertEquals("今晚国足赢不了", bet.name);
		assertEquals("发一条朋友圈认输", bet.punish);
		// No cap was changed, so 10 is the cap a template bet gets here.
		assertEquals(10, bet.maxplayer);

		// The share link must carry the id the server gave the bet, so it is built from bet.id
		// after creation.
		String url = "http://share.example/bet/v2/" + bet.id;
		Intent pi = next();
		assertEquals(url, pi.getStringExtra("shareUrl"));
		GambleResultPreviewActivity preview = build(GambleResultPreviewActivity.class, pi);
		assertEquals("今晚国足赢不了", text(preview, R.id.gamble_result_title));
		assertEquals("最多10人参与", text(preview, R.id.gamble_result_maxplayer));

		// the reminder service that create started schedules this bet
		Intent service = shadowOf(content).getNextStartedService();
		assertEquals(GambleLocalNotificationService.class.getName(), service.getComponent().getClassName());
		// Robolectric records started services but does not run them, so the service is built and
		// given its start command by hand.
		Robolectric.buildIntentService(GambleLocalNotificationService.class, service).create().startCommand(0, 1);
		// A non-zero notification id for this bet shows the service scheduled a reminder for it.
		TestHost.idleUntil(() -> GambleLocalNotificationService.getLocalNotificationId(bet.id) != 0);

		click(preview, R.id.gamble_result_finish);
		// My Bets is left while its first reply is held and then resumed, so the list must still
		// fill after the interrupted load.
		ActivityController<GambelMyBetAvtivity> mine = leftWhileLoading(Robolectric.buildActivity(GambelMyBetAvtivity.class, next()));
		TestHost.idleUntil(() -> find(mine.get().getWindow().getDecorView(), "今晚国足赢不了") != null);
		// turned: the list's fragment comes back once
		mine.recreate();
		assertEquals(1, mine.get().getSupportFragmentManager().getFragments().size());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void chooseWagerForCustomBet() throws Exception {
		GambleHomeActivity home = openHome();
		click(home, R.id.gamble_home_newgamble_btn);
		// The new-bet button needs an account, so sign-in comes before reading the started intent.
		signIn(home);
		Intent ci = next();
		// Type 1 marks a custom bet; templateContent expects 0 for a template bet.
		assertEquals(1, ci.getIntExtra("createGambleType", 0));
		GambleContentSetActivity content = build(GambleContentSetActivity.class, ci);
		((EditText) content.findViewById(R.id.gamble_position_name_edit)).setText("周末谁先起床");
		click(content, R.id.gamble_wager_recommend);
		Intent wi = next();
		GambleWagerSetActivity wager = build(GambleWagerSetActivity.class, wi);
		ViewGroup row1 = (ViewGroup) wager.findViewById(R.id.gamble_wager_row1);
		// Wait for all three category cells, since they are added after the wager list loads.
		TestHost.idleUntil(() -> row1.getChildCount() == 3);
		assertTrue(row1.isShown() && wager.findViewById(R.id.gamble_confirm_wager_btn).isShown());
		// blank custom text is refused
		row1.getChildAt(2).performClick();
		((EditText) wager.findViewById(R.id.gamble_wager_custom_edittext)).setText(" ");
		click(wager, R.id.gamble_wager_custom_confirm_btn);
		assertTrue(row1.isShown());
		click(wager, R.id.gamble_confirm_wager_btn);
		assertEquals(wager.getString(R.string.gamble_please_input_wager_content), ShadowToast.getTextOfLatestToast());
		assertEquals("表演", text(row1.getChildAt(1), R.id.wager_title));
		// Tapping the second category opens its examples; choosing one copies its full text into
		// the custom field.
		row1.getChildAt(1).performClick();
		find(wager.findViewById(R.id.gamble_wager_row1_detail), "跳舞").performClick();
		assertEquals("跳一段广场舞", text(wager, R.id.gamble_wager_custom_edittext));
		click(wager, R.id.gamble_confirm_wager_btn);
		assertTrue(wager.isFinishing());
		// Hand the wager screen's result code back to the content screen, as the platform would on
		// return.
		shadowOf(content).receiveResult(wi, shadowOf(wager).getResultCode(), null);
		assertEquals("跳一段广场舞", text(content, R.id.gamble_wager_custom_description));
		StandInServer.Bet bet = create(content, 1, 0);
		assertEquals("周末谁先起床", bet.name);
		assertEquals("跳一段广场舞", bet.punish);
		assertEquals(10, bet.maxplayer);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void setDeadline() throws Exception {
		GambleContentSetActivity content = templateContent(openHome(), "明天会下雨");
		click(content, R.id.gamble_create_btn);
		Intent ti = next();
		GambleTimeSetActivity time = build(GambleTimeSetActivity.class, ti);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_day)).setCurrentItem(0);
		click(time, R.id.gamble_wager_detail_confirm_btn);
		assertFalse(time.isFinishing());
		assertEquals(time.getString(R.string.gamble_deadline_not_satisfaction), ShadowToast.getTextOfLatestToast());
		((NumberWheelView) time.findViewById(R.id.gamble_limit_day)).setCurrentItem(2);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_hour)).setCurrentItem(3);
		// the day wheel draws its digits: the text's colour in the middle row
		View day = time.findViewById(R.id.gamble_limit_day);
		Bitmap drawn = Bitmap.createBitmap(day.getWidth(), day.getHeight(), Bitmap.Config.ARGB_8888);
		day.draw(new Canvas(drawn));
		// The buffer holds width * height / 5 pixels, at least the band read below: rows from 2/5
		// of the height for height/5 rows, e.g. rows 40 to 59 of a 100-pixel wheel.
		int[] middle = new int[drawn.getWidth() * drawn.getHeight() / 5];
		drawn.getPixels(middle, 0, drawn.getWidth(), 0, drawn.getHeight() * 2 / 5, drawn.getWidth(), drawn.getHeight() / 5);
		assertTrue(IntStream.of(middle).anyMatch(p -> p == 0xFF333333));
		click(time, R.id.gamble_wager_detail_confirm_btn);
		assertEquals(Activity.RESULT_OK, shadowOf(time).getResultCode());
		// RESULT_OK from the time screen is what makes the content screen send the bet.
		shadowOf(content).receiveResult(ti, Activity.RESULT_OK, null);
		StandInServer.Bet bet = waitBet(1);
		// A 60-second tolerance covers the time between picking the wheels and this check.
		assertEquals(System.currentTimeMillis() + 51 * HOUR, bet.deadline, 60000);
		GambleResultPreviewActivity preview = build(GambleResultPreviewActivity.class, next());
		assertEquals("截止时间：2天3小时 ", text(preview, R.id.gamble_result_deadline));
	}

	@Test
	public void myBetsListFromUserTab() throws Exception {
		String me = login();
		// 25 hours ahead, which the rows show as 1 day left.
		long later = System.currentTimeMillis() + 25 * HOUR;
		createBet(me, "赌约1", later, 0);
		// A bet by another user; votes from me and from 10002 make it count 2 players and list it
		// in my bets.
		int theirs = createBet("10001", "邻居的赌约", later, 0);
		TestHost.server().addVote(theirs, me, 0, null);
		TestHost.server().addVote(theirs, "10002", 1, null);
		// Deadline already past, so its row must read as closed.
		createBet(me, "已经截止的赌约", System.currentTimeMillis() - 1000, 0);
		int done = createBet(me, "已出结果的赌约", later, 0);
		// Committing a result for this bet makes its row show that a result exists.
		call("http://bets.example/bet/commitproof", "betid=" + done + "&uid=" + me + "&answer=1");
		// 17 more of my bets, making 21 in the list, one more than the 20 rows of the first page.
		for (int i = 5; i <= 21; i++) {
			createBet(me, "赌约" + i, later, 0);
		}
		// Pause and resume so the list reloads and picks up the bets created above.
		main.pause().resume();
		ListView list = list(main.get(), "赌约21");
		assertEquals(20, rows(list).getCount());
		View row = row(list, "邻居的赌约");
		// My role is told by the icon: player for another's bet, banker for my own.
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
		TestHost.idleUntil(() -> rows(list).getCount() > 20);
		// Page 2 adds the single remaining bet, the oldest one, for 21 rows.
		assertEquals(21, rows(list).getCount());
		assertNotNull(row(list, "赌约1"));

		// seen, then changed on the server: marked new in My Bets
		row(list, "邻居的赌约").performClick();
		next();
		// A new vote changes the seen bet on the server, so My Bets must mark it new while
		// unchanged rows stay unmarked.
		TestHost.server().addVote(theirs, "10003", 1, null);
		GambleHomeActivity home = openHome();
		click(home, R.id.gamble_home_mygamble);
		GambelMyBetAvtivity mine = build(GambelMyBetAvtivity.class, next());
		ListView again = list(mine, "赌约21");
		assertEquals(View.VISIBLE, row(again, "邻居的赌约").findViewById(R.id.icon_corner_mark).getVisibility());
		assertEquals(View.INVISIBLE, row(again, "赌约21").findViewById(R.id.icon_corner_mark).getVisibility());
	}

	@Test
	public void detailForCreatorAndParticipant() throws Exception {
		String me = login();
		long later = System.currentTimeMillis() + 3 * HOUR;
		// Capped at 5 players; the two web votes below leave 5 - 2 = 3 places shown.
		int mine = createBet(me, "我的赌约", later, 5);
		// voters join on the shared web page
		call("http://share.example/standin/bet/vote", "betid=" + mine + "&uid=10001&option=0");
		call("http://share.example/standin/bet/vote", "betid=" + mine + "&uid=10002&option=1");
		int theirs = createBet("10003", "阿强的赌约", later, 0);
		call("http://share.example/standin/bet/vote", "betid=" + theirs + "&uid=" + me + "&option=1");
		main.pause().resume();
		ListView list = list(main.get(), "阿强的赌约");

		GambleDetailActivity creator = openDetail(list, "我的赌约");
		assertEquals(View.VISIBLE, creator.findViewById(R.id.gamble_set_result_btn).getVisibility());
		assertEquals("还剩3个名额", text(creator, R.id.remain_places));
		// Set 3 hours ahead, so a little under 3 hours remain by now and 2 hours is shown.
		assertEquals("进行中，剩余2小时", text(creator, R.id.remain_time));
		assertEquals(2, ((GridView) creator.findViewById(R.id.user_gridview)).getAdapter().getCount());

		GambleDetailActivity player = openDetail(list, "阿强的赌约");
		// Only the creator gets the set-result button; for a participant the view is absent, not
		// hidden.
		assertNull(player.findViewById(R.id.gamble_set_result_btn));
		assertEquals(View.GONE, player.findViewById(R.id.remain_places).getVisibility());
		// My vote took option 1, the side counted here as disagreeing.
		assertEquals("已有1人表示不服", text(player, R.id.join_users));
		// The creator's name arrives by a separate load, so it is waited for.
		TestHost.idleUntil(() -> "阿强".equals(text(player, R.id.gamble_result_creator_name)));
		// the participant's share invites friends to the bet
		click(player, R.id.share_button);
		// A participant's share text uses the signed-in user's name and the bet's name.
		assertEquals(UserManager.getInstance().getName() + "邀请你参与赌约“阿强的赌约”，快来吧！",
				((GambleSharePopupActivity.ShareValues) next().getSerializableExtra("shareValues")).description);
	}

	@Test
	public void deadlineDialogHosted() throws Exception {
		// A bare Activity hosts the dialog, so it works outside the bet screens.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Button shown = new Button(host);
		DeadlineSetDialog dialog = new DeadlineSetDialog(host, shown);
		dialog.show();
		pick(dialog, R.id.dialog_deadline_day, 0);
		// 0 days and 9 minutes is refused as too short and the dialog stays open; 10 minutes is
		// the least accepted here.
		pick(dialog, R.id.dialog_deadline_minute, 9);
		dialog.findViewById(R.id.dialog_deadline_ok).performClick();
		assertTrue(dialog.isShowing());
		assertEquals("截止时间太短，请重新设置", ShadowToast.getTextOfLatestToast());
		pick(dialog, R.id.dialog_deadline_minute, 10);
		dialog.findViewById(R.id.dialog_deadline_ok).performClick();
		assertFalse(dialog.isShowing());
		// The accepted value goes to the button passed in and to the shared bet info, about 10
		// minutes from now within 5 seconds.
		assertEquals("0天0小时10分钟", shown.getText().toString());
		assertEquals(System.currentTimeMillis() + 10 * 60000, GambleSceneManager.getInstance().getGambleInfo().getDeadline(), 5000);
	}

	/** Home keeps working when the hot list comes back without data. */
	@Test
	public void homeSurvivesBadHotList() throws Exception {
		// A null topics reply; the home is built directly because openHome waits for the hot list
		// to show.
		TestHost.server().seed("betTopics", null);
		GambleHomeActivity home = build(GambleHomeActivity.class, new Intent());
		// Give the failed load time to finish before checking that the hot list is hidden.
		TestHost.settle(1500);
		assertEquals(View.GONE, home.findViewById(R.id.gamble_home_hotgamble).getVisibility());
		click(home, R.id.gamble_home_newgamble_btn);
		assertEquals(UserLoginActivity.class.getName(), next().getComponent().getClassName());
	}

	/** Player cap never below 0; a typed wager survives backing out of the wager screen; each create is sent. */
	@Test
	public void contentRules() throws Exception {
		GambleHomeActivity home = openHome();
		GambleContentSetActivity official = templateContent(home, "明天会下雨");
		click(official, R.id.gamble_limit_maxplayer_minus);
		click(official, R.id.gamble_limit_maxplayer_minus);
		assertEquals("限制0个人参加", text(official, R.id.gamble_limit_maxplayer_content));
		// A cap of 0 is sent as is; next() drops the preview intent so later calls read the custom
		// screen's intents.
		assertEquals(0, create(official, 1, 0).maxplayer);
		next();

		click(home, R.id.gamble_home_newgamble_btn);
		GambleContentSetActivity custom = build(GambleContentSetActivity.class, next());
		((EditText) custom.findViewById(R.id.gamble_wager_custom_description)).setText("请吃饭");
		click(custom, R.id.gamble_wager_recommend);
		Intent wi = next();
		GambleWagerSetActivity wager = build(GambleWagerSetActivity.class, wi);
		// Backing out gives no wager result, and the text typed earlier must survive that result.
		click(wager, R.id.btn_wagerset_page_back_rect);
		shadowOf(custom).receiveResult(wi, shadowOf(wager).getResultCode(), null);
		assertEquals("请吃饭", text(custom, R.id.gamble_wager_custom_description));
		click(custom, R.id.gamble_create_btn);
		assertEquals(custom.getString(R.string.gamble_choose_content_hint), ShadowToast.getTextOfLatestToast());
		// With no position name, create only shows the hint toast and starts no screen.
		assertNull(shadowOf(custom).getNextStartedActivity());
		((EditText) custom.findViewById(R.id.gamble_position_name_edit)).setText("谁先迟到");
		// 0 days 2 hours this time, and the second bet gets its own share link.
		StandInServer.Bet second = create(custom, 0, 2);
		assertEquals("谁先迟到", second.name);
		assertEquals("请吃饭", second.punish);
		assertEquals("http://share.example/bet/v2/" + second.id, next().getStringExtra("shareUrl"));
	}

	/** Each category's panel lists its own examples, however many it has. */
	@Test
	public void wagerPanelRules() throws Exception {
		// Four categories; examples are title:text pairs split by ';', and an item with no colon,
		// like the last one, is used as given.
		TestHost.server().seed("punishes", Json.parse("[" + cat(1, "请客", "奶茶:请每人一杯奶茶;火锅:请大家吃火锅;电影:请大家看电影")
				+ "," + cat(2, "随意", "") + "," + cat(3, "表演", "唱歌:当众唱一首歌;跳舞:跳一段广场舞")
				+ "," + cat(4, "认输", "喊话:大喊我输了;认怂") + "]"));
		GambleWagerSetActivity wager = build(GambleWagerSetActivity.class, new Intent());
		ViewGroup row1 = (ViewGroup) wager.findViewById(R.id.gamble_wager_row1);
		ViewGroup row2 = (ViewGroup) wager.findViewById(R.id.gamble_wager_row2);
		ViewGroup detail1 = (ViewGroup) wager.findViewById(R.id.gamble_wager_row1_detail);
		// Category 3 is the last in row 1 and category 4 the first in row 2; waiting on row 2
		// means all cells are built.
		TestHost.idleUntil(() -> row2.getChildCount() == 2);
		row1.getChildAt(0).performClick();
		assertEquals(3, detail1.getChildCount());
		row1.getChildAt(1).performClick();
		// A category with an empty examples string shows no example rows.
		assertEquals(0, detail1.getChildCount());
		row1.getChildAt(2).performClick();
		assertEquals(2, detail1.getChildCount());
		find(detail1, "跳舞").performClick();
		assertEquals("跳一段广场舞", text(wager, R.id.gamble_wager_custom_edittext));
		row2.getChildAt(0).performClick();
		find(wager.findViewById(R.id.gamble_wager_row2_detail), "认怂").performClick();
		click(wager, R.id.gamble_confirm_wager_btn);
		// Confirming stores the chosen example text in the shared bet info.
		assertEquals("认怂", GambleSceneManager.getInstance().getGambleInfo().getResultContent());
	}

	/** An unreadable punish list leaves the typed wager; one cut off by leaving is asked for again. */
	@Test
	public void wagerListMissingOrCutOff() throws Exception {
		// An unreadable punish list; the typed custom wager must still confirm with RESULT_OK.
		TestHost.server().seed("punishes", null);
		GambleWagerSetActivity wager = build(GambleWagerSetActivity.class, new Intent());
		EditText typed = (EditText) wager.findViewById(R.id.gamble_wager_custom_edittext);
		typed.requestFocus();
		typed.setText("请喝奶茶");
		click(wager, R.id.gamble_wager_custom_confirm_btn);
		click(wager, R.id.gamble_confirm_wager_btn);
		assertEquals(Activity.RESULT_OK, shadowOf(wager).getResultCode());

		TestHost.server().reset();
		// Clearing the HTTP cache forces a real request, so the held reply is the one that fills
		// the panel.
		TestHost.dropHttpCache();
		ActivityController<GambleWagerSetActivity> again = leftWhileLoading(Robolectric.buildActivity(GambleWagerSetActivity.class));
		ViewGroup row1 = (ViewGroup) again.get().findViewById(R.id.gamble_wager_row1);
		TestHost.idleUntil(() -> row1.getChildCount() == 3);
	}

	// ---- helpers

	/** Opens the screen and leaves it before its first reply lands (the server holds it), then comes back. */
	private static <T extends Activity> ActivityController<T> leftWhileLoading(ActivityController<T> c) throws Exception {
		// While this block holds the server's monitor, server work that locks the same object
		// waits, so the first reply cannot land before the screen is stopped.
		synchronized (TestHost.server()) {
			c.setup().pause().stop();
		}
		// Give the held reply time to arrive while the screen is stopped.
		TestHost.settle(300);
		return c.restart().resume(); // restart() runs onStart too
	}

	/**
	 * Builds one category object as JSON text; name and examples are pasted in unescaped, so they
	 * must contain no quotes or backslashes.
	 */
	private static String cat(int id, String name, String examples) {
		return "{\"id\":" + id + ",\"name\":\"" + name + "\",\"type\":1,\"description\":\"\",\"icon\":\"http://img.cdn.example/punish/"
				+ id + ".png\",\"maxplayer\":0,\"examples\":\"" + examples + "\"}";
	}

	/** The scene tab's bet entry (started afresh unless the app is running). */
	private GambleHomeActivity openHome() throws Exception {
		// Built only once per test, so a later call reuses the running app and its signed-in
		// state.
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup();
		}
		click(main.get(), R.id.scene_menu_view);
		String entry = main.get().getString(R.string.gamble_title);
		// The scene icons appear after a load, so wait for the bet entry by its title.
		TestHost.idleUntil(() -> sceneIcon(main.get(), entry) != null);
		sceneIcon(main.get(), entry).performClick();
		GambleHomeActivity home = build(GambleHomeActivity.class, next());
		// Return only once the hot list is visible, so callers can tap its rows.
		TestHost.idleUntil(() -> home.findViewById(R.id.gamble_home_hotgamble).getVisibility() == View.VISIBLE);
		return home;
	}

	/** Taps a hot template, signing in on the way if needed. */
	private GambleContentSetActivity templateContent(GambleHomeActivity home, String name) throws Exception {
		((View) find(home.findViewById(R.id.gamble_home_hotgamble), name).getParent()).performClick();
		if (!UserManager.getInstance().isAccountExist()) {
			signIn(home);
		}
		Intent ci = next();
		// Template bets carry type 0; -1 as default makes a missing extra fail.
		assertEquals(0, ci.getIntExtra("createGambleType", -1));
		return build(GambleContentSetActivity.class, ci);
	}

	/** Create, then the deadline wheels and OK; returns the bet the server kept. */
	private StandInServer.Bet create(GambleContentSetActivity content, int day, int hour) throws Exception {
		// Counting first lets waitBet pick the new bet whatever was created before, e.g. 1 stored
		// means wait for 2 and return index 1.
		int before = TestHost.server().bets().size();
		click(content, R.id.gamble_create_btn);
		Intent ti = next();
		GambleTimeSetActivity time = build(GambleTimeSetActivity.class, ti);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_day)).setCurrentItem(day);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_hour)).setCurrentItem(hour);
		click(time, R.id.gamble_wager_detail_confirm_btn);
		// Pass the time screen's result back so the content screen sends the bet.
		shadowOf(content).receiveResult(ti, shadowOf(time).getResultCode(), null);
		return waitBet(before + 1);
	}

	private StandInServer.Bet waitBet(int count) throws Exception {
		// Wait for an exact count, then take the last bet, which relies on the server keeping bets
		// in creation order.
		TestHost.idleUntil(() -> TestHost.server().bets().size() == count);
		return TestHost.server().bets().get(count - 1);
	}

	/** Signs in from the user tab with the QQ stand-in; returns the user id. */
	private String login() throws Exception {
		// Replacing main means later openHome calls run in the signed-in app.
		main = signInFromUserTab();
		return UserManager.getInstance().getId();
	}

	private GambleDetailActivity openDetail(ListView list, String name) throws Exception {
		row(list, name).performClick();
		Intent i = next();
		// The detail intent must carry the tapped bet's info.
		assertEquals(name, ((GambleInfo) i.getSerializableExtra("gamble_info")).getName());
		GambleDetailActivity d = build(GambleDetailActivity.class, i);
		// The detail screen fills its grid after a load, so wait until the adapter is set.
		TestHost.idleUntil(() -> d.findViewById(R.id.user_gridview) != null
				&& ((GridView) d.findViewById(R.id.user_gridview)).getAdapter() != null);
		return d;
	}

	/** Types a value into a picker, as its text field does when it loses focus. */
	private static void pick(DeadlineSetDialog d, int id, int value) {
		// Finds the platform NumberPicker's own text field by its system resource id.
		EditText in = (EditText) d.findViewById(id).findViewById(Resources.getSystem().getIdentifier("numberpicker_input", "id", "android"));
		in.setText(String.valueOf(value));
		// The picker reads typed text only when its field loses focus, so that listener is fired
		// directly.
		in.getOnFocusChangeListener().onFocusChange(in, false);
	}

	/** The list of My Bets once its top row shows. */
	private static ListView list(Activity a, String top) throws Exception {
		View decor = a.getWindow().getDecorView();
		TestHost.idleUntil(() -> find(decor, top) != null);
		View v = find(decor, top);
		// Walk up from the top row's text view to the enclosing ListView.
		while (!(v instanceof ListView)) {
			v = (View) v.getParent();
		}
		return (ListView) v;
	}

	/** The row the list's adapter makes for that bet (rows below the screen are not laid out). */
	private static View row(ListView list, String name) {
		for (int i = 0; i < rows(list).getCount(); i++) {
			// Each row is built afresh from the adapter, so rows below the screen can be checked
			// too.
			View v = rows(list).getView(i, null, list);
			if (name.equals(text(v, R.id.title_textview))) {
				return v;
			}
		}
		// A missing bet fails the test here, not with a null later.
		throw new AssertionError("no row " + name);
	}
}
