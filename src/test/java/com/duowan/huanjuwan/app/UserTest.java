/*
 * Drives the account and user-centre screens under Robolectric against the server that TestHost
 * exposes. It checks what each screen shows, which intent a click starts, and what survives
 * TestHost.reset(), which the tests treat as an app restart. Most tests start from a TestHost
 * helper (user tab, settings, sign-in), click views by id, and use idleUntil to wait for work on
 * other threads before asserting. Sign-in state is read from the UserManager singleton, and push
 * state from JPushInterface's static fields by reflection. DrawerHost is a small activity built in
 * code that hosts the drawer menu fragment and records the indices the menu reports to it through
 * OnSelectedListener.
 */
package com.duowan.huanjuwan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.duowan.huanjuwan.app.TestHost.*;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.duowan.huanjuwan.app.beans.Account;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.GambleMyStateManager;
import com.duowan.huanjuwan.app.models.GuideModel;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;
import com.duowan.huanjuwan.app.views.OnSelectedListener;
import com.duowan.huanjuwan.server.StandInServer;

/** Sign-in, user centre, logout, settings, feedback, crash report, about, drawer menu, guide flags. */
@RunWith(RobolectricTestRunner.class)
public class UserTest extends TestHost {

	/**
	 * The avatar cache file is named by the MD5 of the current user's icon URL and kept in the
	 * cache dir, so this needs a signed-in UserManager. Tests wait for the file to appear to know
	 * the download finished, and check that logout removes it.
	 */
	private static File iconFile(Context c) {
		return new File(c.getCacheDir(), Utils.getMD5(UserManager.getInstance().getUserIconUrl()));
	}

	/**
	 * Reads a static field of JPushInterface by name through TestHost.field. This lets the tests
	 * see the alias set at login ("sAlias") and the local notification map ("sLocal") without any
	 * API for them.
	 */
	private static Object pushState(String name) throws Exception {
		return field(JPushInterface.class, name);
	}

	@Test
	public void loginFromUserTabShowsAndKeepsTheAccount() throws Exception {
		final MainActivity main = signInFromUserTab().get();
		StandInServer.User user = TestHost.server().user(UserManager.getInstance().getId());
		assertEquals(user.nickName, text(main, R.id.user_name));
		final ImageView avatar = (ImageView) main.findViewById(R.id.user_icon);
		// The avatar download runs off the main thread, so the bitmap width is checked only after
		// its cache file has been written.
		TestHost.idleUntil(() -> iconFile(main).exists());
		assertEquals(64, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth()); // the server's avatar
		// Login also registers the user id as the push alias.
		assertEquals(user.id, pushState("sAlias"));

		TestHost.reset(); // a restart: the account comes back from its file
		// The fresh main activity after reset must rebuild the name and avatar from stored data
		// alone, which shows that both the account and the icon cache were persisted.
		MainActivity again = userTab().get();
		assertEquals(user.nickName, text(again, R.id.user_name));
		assertEquals(64, ((BitmapDrawable) ((ImageView) again.findViewById(R.id.user_icon)).getDrawable()).getBitmap().getWidth());
		UserManager um = UserManager.getInstance();
		assertEquals(user.id, um.getId());
		// The stored account keeps its source (this sign-in path uses QQ) and its token validity
		// across the restart.
		assertTrue(um.isFromQQ() && um.isAccountValid());
	}

	@Test
	public void otherSignInsKeepTheirTokenRules() throws Exception {
		// a guest's new bet sends them to login
		ActivityController<GambleHomeActivity> home = Robolectric.buildActivity(GambleHomeActivity.class).setup();
		// A guest tapping new bet is sent to the login screen; next() takes that intent and signIn
		// completes it with the Weibo button.
		home.get().findViewById(R.id.gamble_home_newgamble_btn).performClick();
		signIn(next(), R.id.login_weibo_btn);
		UserManager um = UserManager.getInstance();
		Account a = um.getAccount();
		assertEquals(Account.FROM_WEIBO, a.getFrom());
		assertTrue(um.isAccountValid()); // Weibo keeps an absolute expiry in ms
		// For Weibo, expiresIn is compared as an absolute time in ms, so one second in the past
		// must make the account invalid.
		a.setExpiresIn(System.currentTimeMillis() - 1000);
		assertFalse(um.isAccountValid());

		// The assertions below read the Account a fetched before clearUserInfo, so they rely on
		// UserManager filling that same object on the next sign-in.
		um.clearUserInfo();
		signIn(new Intent(home.get(), UserLoginActivity.class), R.id.login_weixin_btn);
		assertEquals(Account.FROM_WEIXIN, a.getFrom());
		assertNotNull(a.getRefreshToken());
		assertTrue(um.isAccountValid()); // WeChat and QQ: a lifetime in s from the update time
		// Worked example: with expiresIn 7200 s and the current time T s, an update time of T-7201
		// puts the expiry one second in the past.
		a.setUpdateTime(System.currentTimeMillis() / 1000 - a.getExpiresIn() - 1);
		assertFalse(um.isAccountValid());
		// the refresh is sent and its listener hears back (no WeChat server here: a failure)
		final boolean[] failed = new boolean[1];
		um.refreshWeixinToken(new UserManager.RefreshWeixinListener() {
			public void onCompleted() {
			}

			public void onFailed() {
				failed[0] = true;
			}
		});
		TestHost.idleUntil(() -> failed[0]);
	}

	@Test
	public void userCentreHeaderTabsAndPages() throws Exception {
		MainActivity main = userTab().get();
		// With no account, the header shows the not-logged-in string and its area opens the login
		// screen.
		assertEquals(main.getString(R.string.user_not_login), text(main, R.id.user_name));
		assertEquals(UserLoginActivity.class.getName(), clickFor(main, R.id.user_login_rect).getComponent().getClassName());
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		UserCenterFragment.SquareAdapter pages = (UserCenterFragment.SquareAdapter) pager.getAdapter();
		assertEquals(3, pages.getCount());
		assertTrue(pages.getItem(0) instanceof GambleMyFragment);
		assertTrue(pages.getItem(1) instanceof UserLocalVideoFragment);
		assertTrue(pages.getItem(2) instanceof UserSharedVideoFragment);
		// Page 0 (my bets) starts selected.
		assertSelected(main, 0);

		main.findViewById(R.id.tab3).performClick();
		assertEquals(2, pager.getCurrentItem());
		assertSelected(main, 2);
		// The tab colours must follow a page change made on the pager itself, not only a change
		// made by a tab click.
		pager.setCurrentItem(1); // a swipe
		assertSelected(main, 1);

		// away to the game tab and back: the page chosen is still there
		main.findViewById(R.id.game_menu_view).performClick();
		// Each tab switch posts fragment work to the main looper, and idling lets it finish before
		// the next click.
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.user_menu_view).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The pager is looked up again so the check uses the view that is attached after the
		// return.
		assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
		assertSelected(main, 1);
	}

	/**
	 * Checks all three tab labels: only the chosen one may have the selected colour, and the
	 * others must have the normal one. The assertion message names the tab that differs.
	 */
	private static void assertSelected(Activity a, int tab) {
		int[] texts = { R.id.tab1_text, R.id.tab2_text, R.id.tab3_text };
		for (int i = 0; i < 3; i++) {
			int colour = a.getResources().getColor(i == tab ? R.color.user_tab_selected : R.color.user_tab_normal);
			assertEquals("tab " + i, colour, ((TextView) a.findViewById(texts[i])).getCurrentTextColor());
		}
	}

	/**
	 * Clicks the view and returns the intent that TestHost.next() reports as started after it, so
	 * callers can check which screen the click opens.
	 */
	private static Intent clickFor(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		return next();
	}

	@Test
	public void logoutClearsAccountAvatarAliasBetStateAndReminders() throws Exception {
		final MainActivity main = signInFromUserTab().get();
		final File icon = iconFile(main);
		TestHost.idleUntil(() -> icon.exists());
		String name = text(main, R.id.user_name);
		// Sets up bet state for bet 7 and a reminder one minute ahead, so the logout has both to
		// clear.
		GambleMyStateManager.getInstance().updateDatabase(7, 1234L);
		GambleLocalNotificationService.addLocalNotification(7, System.currentTimeMillis() + 60000);
		// A non-zero id shows the reminder is registered before the logout.
		assertNotEquals(0, GambleLocalNotificationService.getLocalNotificationId(7));

		Intent toLogout = clickFor(main, R.id.user_login_rect);
		UserLogoutActivity logout = Robolectric.buildActivity(UserLogoutActivity.class, toLogout).setup().get();
		assertEquals(name, text(logout, R.id.nickname_textview));
		// Dropping the services started earlier makes getNextStartedService below return the one
		// started by the logout.
		shadowOf(main.getApplication()).clearStartedServices();
		logout.findViewById(R.id.user_logout_view).performClick();
		assertTrue(logout.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(logout).getResultCode());
		// the reminder service, started by the logout, finds no account
		Intent service = shadowOf(main.getApplication()).getNextStartedService();
		// Robolectric does not run started services by itself, so the service is created and given
		// one start command here.
		Robolectric.buildService(GambleLocalNotificationService.class, service).create().startCommand(0, 1);
		// the service runs on its own thread: the key goes first, then the notifications
		TestHost.idleUntil(() -> GambleLocalNotificationService.getLocalNotificationId(7) == 0
				&& ((Map<?, ?>) pushState("sLocal")).isEmpty());
		assertEquals("", pushState("sAlias"));

		// The header, icon file and bet map are checked only after the logout screen's result has
		// been delivered to the main activity.
		shadowOf(main).receiveResult(toLogout, Activity.RESULT_OK, shadowOf(logout).getResultIntent());
		assertEquals(main.getString(R.string.user_not_login), text(main, R.id.user_name));
		assertFalse(icon.exists());
		assertFalse(UserManager.getInstance().isAccountExist());
		// the next account starts with no seen bets, so none is marked new
		assertTrue(GambleMyStateManager.getInstance().getMyGambleInfoMap().isEmpty());

		// Both the account and the bet map must still be empty after a restart, which shows logout
		// removed them from storage and not only from memory.
		TestHost.reset(); // a restart: no account, no bet state
		assertFalse(UserManager.getInstance().isAccountExist());
		assertTrue(GambleMyStateManager.getInstance().getMyGambleInfoMap().isEmpty());
	}

	@Test
	public void settingsOpenAboutFeedbackAndInvite() throws Exception {
		SettingActivity s = settings();
		assertEquals(AboutActivity.class.getName(), clickFor(s, R.id.about_btn).getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), clickFor(s, R.id.feedback_btn).getComponent().getClassName());
		Intent invite = clickFor(s, R.id.invite_btn);
		assertEquals(SharePopupActivity.class.getName(), invite.getComponent().getClassName());
		// The invite uses share type 2 and carries ShareValues with the app's title, its home page
		// and non-empty thumbnail bytes.
		assertEquals(2, invite.getIntExtra("shareType", 0));
		SharePopupActivity.ShareValues v = (SharePopupActivity.ShareValues) invite.getSerializableExtra("shareValues");
		assertEquals(s.getString(R.string.share_title), v.title);
		assertEquals("http://app.example/index.html", v.webPageUrl);
		assertTrue(v.thumbnail.length > 0);
		s.findViewById(R.id.back_btn).performClick();
		assertTrue(s.isFinishing());
	}

	@Test
	public void feedbackSendsTheTextAndEmptySendsNothing() throws Exception {
		Intent intent = clickFor(settings(), R.id.feedback_btn);
		final FeedbackActivity f = Robolectric.buildActivity(FeedbackActivity.class, intent).setup().get();
		EditText content = (EditText) f.findViewById(R.id.content);
		View send = f.findViewById(R.id.feedback_btn);
		// Whitespace-only text counts as empty: the click sends nothing and the send button stays
		// enabled.
		content.setText("   ");
		send.performClick(); // nothing to send: the button comes back at once
		assertTrue(send.isEnabled());

		// Leading and trailing spaces are trimmed before sending, as the server record below
		// shows.
		content.setText(" 多些题目 & 玩法 ");
		send.performClick();
		TestHost.idleUntil(() -> f.isFinishing());
		List<String[]> sent = TestHost.server().feedbacks();
		assertEquals(1, sent.size()); // the blank text was not sent
		assertEquals("多些题目 & 玩法", sent.get(0)[1]);
		// With no account, the uuid field is sent as the literal string "null".
		assertEquals("null", sent.get(0)[0]); // no account: the app sends uuid=null
		assertEquals(f.getString(R.string.feedback_success_hint), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackLeftWhileSendingCanBeSentAgain() throws Exception {
		ActivityController<FeedbackActivity> c = Robolectric.buildActivity(FeedbackActivity.class).setup();
		((EditText) c.get().findViewById(R.id.content)).setText("再来一次");
		View send = c.get().findViewById(R.id.feedback_btn);
		// The pause and stop run while the request is still pending.
		synchronized (TestHost.server()) { // the server holds its reply until the user has left
			send.performClick();
			c.pause().stop(); // the request is cancelled, no reply comes
		}
		// settle gives a late reply time to arrive; the checks after it show that none re-enabled
		// the screen late or finished it.
		TestHost.settle(500);
		c.restart().resume();
		assertTrue(send.isEnabled());
		assertFalse(c.get().isFinishing());
	}

	@Test
	public void crashIsWrittenReportedAndDeleted() throws Exception {
		// The uncaught exception on a worker thread reaches the crash handler, and join makes sure
		// it was handled before the file check.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("boom in a worker");
		});
		t.start();
		t.join();
		final File crash = CrashHandler.getInstance().getCrashInfoFile();
		assertTrue(crash.exists());

		SettingActivity s = settings();
		s.findViewById(R.id.report_btn).performClick();
		// Sending runs in the background, and the removal of the crash file marks the upload as
		// done.
		TestHost.idleUntil(() -> !crash.exists());
		String report = TestHost.server().crashReports().get(0);
		assertTrue(report.contains("IllegalStateException: boom in a worker"));
		assertTrue(report.contains("version: 1.0"));
		assertEquals(s.getString(R.string.send_bug_report_successed), ShadowToast.getTextOfLatestToast());

		// With no crash file left, the second report only shows a toast, and the server still has
		// exactly one report.
		s.findViewById(R.id.report_btn).performClick(); // nothing left to send
		assertEquals(s.getString(R.string.no_bug_report_send_txt), ShadowToast.getTextOfLatestToast());
		assertEquals(1, TestHost.server().crashReports().size());
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		Intent intent = clickFor(settings(), R.id.about_btn);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		assertEquals("欢聚玩", text(about, R.id.about_app_name));
		assertEquals("版本 1.0", text(about, R.id.about_version));
	}

	/** A caller of the drawer menu: its layout has a DrawerLayout with the menu at the start edge. */
	public static class DrawerHost extends FragmentActivity implements OnSelectedListener {
		/**
		 * Id given to the side frame; the menu fragment is added into it and later looked up by
		 * it.
		 */
		static final int MENU_ID = 0x00f00001;
		/**
		 * The indices the menu reported, in the order it reported them.
		 */
		final List<Integer> chosen = new ArrayList<Integer>();
		SlidingMenuFragment menu;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			DrawerLayout drawer = new DrawerLayout(this);
			// The first child (-1, -1 is match_parent) is the content. The second, 240 px wide
			// with START gravity, is the child DrawerLayout treats as the drawer.
			drawer.addView(new FrameLayout(this), new DrawerLayout.LayoutParams(-1, -1));
			FrameLayout side = new FrameLayout(this);
			side.setId(MENU_ID);
			drawer.addView(side, new DrawerLayout.LayoutParams(240, -1, Gravity.START));
			setContentView(drawer);
			menu = new SlidingMenuFragment();
			// commitNow adds the fragment synchronously, so it is attached before setUp is called
			// on it.
			getSupportFragmentManager().beginTransaction().add(MENU_ID, menu).commitNow();
			menu.setUp(MENU_ID, drawer);
		}

		@Override
		public void onSelected(int index) {
			chosen.add(index);
		}
	}

	/** Runs the drawer's slide to its end, as a screen's frames would. */
	private static void slide(DrawerLayout drawer) {
		// Twenty 50 ms steps, one second of looper time, each followed by computeScroll, move the
		// drawer's settle animation to its end. The final idle then runs the callbacks that were
		// left pending.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			drawer.computeScroll();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void drawerMenuShowsFourRowsReportsTheChoiceAndOpensPages() throws Exception {
		DrawerHost host = Robolectric.buildActivity(DrawerHost.class).setup().get();
		// The menu frame's parent is the DrawerLayout built in onCreate.
		DrawerLayout drawer = (DrawerLayout) host.findViewById(DrawerHost.MENU_ID).getParent();
		drawer.openDrawer(Gravity.START);
		slide(drawer);
		assertTrue(host.menu.isDrawerOpen());
		ListView rows = (ListView) host.findViewById(R.id.menu_listview);
		int[] titles = { R.string.slide_home_title, R.string.slide_game_title, R.string.slide_square_title, R.string.slide_my_title };
		// Four rows, whose titles must be home, game, square and my, in that order.
		assertEquals(4, rows.getChildCount());
		for (int i = 0; i < 4; i++) {
			assertEquals(host.getString(titles[i]), ((TextView) rows.getChildAt(i).findViewById(R.id.title)).getText().toString());
		}

		// Clicking row 2 must report index 2 to the host, close the drawer, and give only that row
		// the selected colour.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		slide(drawer);
		assertEquals(Integer.valueOf(2), host.chosen.get(host.chosen.size() - 1));
		assertFalse(host.menu.isDrawerOpen());
		int selected = host.getResources().getColor(R.color.slide_menu_selected_text_color);
		assertEquals(selected, ((TextView) rows.getChildAt(2).findViewById(R.id.title)).getCurrentTextColor());
		assertNotEquals(selected, ((TextView) rows.getChildAt(0).findViewById(R.id.title)).getCurrentTextColor());

		// The menu's about and feedback areas open their screens.
		assertEquals(AboutActivity.class.getName(), clickFor(host, R.id.about_textview_rect).getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), clickFor(host, R.id.feedback_textview_rect).getComponent().getClassName());
	}

	@Test
	public void guideFlagsAreStoredOnceAndStay() throws Exception {
		GuideModel g = GuideModel.getInstance();
		assertFalse(g.hasVisitedSquarePage() || g.hasVisitedGamePage() || g.hasVisitedPunishPage());
		g.visitedSquarePage();
		g.visitedPunishPage();
		// After reset the two flags that were set are still set and the game flag is still unset,
		// so each flag is stored on its own.
		TestHost.reset(); // a restart
		g = GuideModel.getInstance();
		assertTrue(g.hasVisitedSquarePage() && g.hasVisitedPunishPage());
		assertFalse(g.hasVisitedGamePage());
	}
}
