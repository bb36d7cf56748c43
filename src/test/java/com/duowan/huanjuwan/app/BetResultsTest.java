/*
 * Robolectric tests that walk the bet screens step by step: each step builds the activity from the
 * intent the previous screen started (next()), clicks views by id and checks what reached the
 * server object held by TestHost, the toasts and the log entries under each tag. Helper state
 * carries between steps: login stores the MainActivity controller in main, openMyBet stores the
 * opened controller in opened, and pickFromAlbum stores lastPick, so later steps need those calls
 * to have run first. Media answers media-store queries, and its static paths list is the album,
 * shown newest first.
 */
package com.duowan.huanjuwan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.duowan.huanjuwan.app.TestHost.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.duowan.huanjuwan.app.GambleSharePopupActivity.ShareValues;
import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;
import com.duowan.huanjuwan.app.views.NumberWheelView;
import com.duowan.huanjuwan.server.StandInServer;

/** Bets after the deadline: result, final screen, punishment photos, album, reminders, sharing. */
@RunWith(RobolectricTestRunner.class)
public class BetResultsTest extends TestHost {
	/**
	 * One second before the class loads, so bets created with it are already past their deadline.
	 */
	private static final long PAST = System.currentTimeMillis() - 1000;
	private ActivityController<MainActivity> main;
	private Intent lastPick;
	private ActivityController<? extends Activity> opened;

	@Before
	public void setUp() {
		// The list is static and shared by every test, so it is emptied first.
		Media.paths.clear();
		// Queries for the media store authority reach Media instead of the framework.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	@Test
	public void creatorCommitsResultWithCameraPhoto() throws Exception {
		String me = login();
		int id = createBet(me, "明天会下雨", PAST, 10);
		runReminders();
		Activity detail = openMyBet("明天会下雨");
		click(detail, R.id.gamble_set_result_btn);
		// Parcelling hands the activity copies of the extras, as a device does.
		ActivityController<GambleResultCommitActivity> c = Robolectric.buildActivity(GambleResultCommitActivity.class, parcelled(next())).setup();
		clickLast(c.get().findViewById(R.id.gamble_result_evidence_img), R.id.gamble_evidence_img);
		click(c.get(), R.id.choose_camera_btn);
		Intent camera = next();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a 48×32 JPEG at the output path the app gave the camera.
		writePhoto(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath(), 48, 32);
		GambleResultCommitActivity commit = c.recreate().get(); // made again while the camera app was open
		// The result reaches the recreated instance, not the one that started the camera.
		shadowOf(commit).receiveResult(camera, Activity.RESULT_OK, null);
		click(commit, R.id.gamble_result_choose_win);
		click(commit, R.id.gamble_result_commit_btn);
		TestHost.idleUntil(() -> commit.isFinishing());
		StandInServer.Bet bet = bet(id);
		assertEquals("1", bet.answer);
		assertEquals(1, bet.proof.size());
		// The uploaded photo keeps its 48×32 size.
		assertEquals("48x32", uploadedSize(bet.proof.get(0)));
		Intent fin = next();
		assertEquals(GambleFinalResultActivity.class.getName(), fin.getComponent().getClassName());
		assertEquals("1", ((GambleInfo) fin.getSerializableExtra("gamble_info")).getAnswer());
		// Committing the result also removes this bet's local reminder.
		assertTrue(pushLog("removed #" + GambleLocalNotificationService.getLocalNotificationId(id)));
		// back from the final screen: the detail goes on to it for the settled bet
		opened.pause().stop().restart().resume();
		TestHost.idleUntil(() -> detail.isFinishing());
		assertEquals(GambleFinalResultActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void playerSeesResultVotersEvidenceAndPunishPhotos() throws Exception {
		String me = login();
		int id = createBet("10001", "谁先到", PAST, 10);
		// My vote for option 0, then six other users' votes for option 1.
		TestHost.server().addVote(id, me, 0, null);
		for (int i = 0; i < 6; i++) {
			TestHost.server().addVote(id, "2000" + i, 1, "玩家" + i);
		}
		StandInServer.Bet b = bet(id);
		b.answer = "1";
		b.proof.add("http://img.example/photo/bet/1/proof_9.jpg");
		b.punishPhotos.put("20000", "http://img.example/p/a.jpg;http://img.example/p/b.jpg");
		Activity fin = openMyBet("谁先到");
		GridView voters = (GridView) fin.findViewById(R.id.user_gridview);
		assertEquals(7, voters.getCount()); // mine, 5 of the other option, "more"
		clickLast(voters, R.id.more);
		// The more tile opens the full list of all 7 voters, mine plus six.
		assertEquals(7, ((List<?>) next().getSerializableExtra("userForJoinInfos")).size());
		click(fin, R.id.check_evidence_btn);
		// One proof picture gives the index 1/1.
		assertEquals("1/1", text(build(GambleChoosedPhotoPreviewActivity.class, next()), R.id.photo_preview_index));
		GridView punish = (GridView) fin.findViewById(R.id.user_punish_view);
		assertEquals(2, punish.getCount());
		punish.getChildAt(1).findViewById(R.id.photo).performClick();
		Intent big = next();
		// The second punish cell holds the second URL of the punish list.
		assertEquals("http://img.example/p/b.jpg", big.getStringExtra("imageUrl"));
		Activity shown = build(GamblePreviewPunishPhoto.class, big);
		TestHost.idleUntil(() -> ((ImageView) shown.findViewById(R.id.photo)).getDrawable() != null);
	}

	@Test
	public void loserUploadsPunishmentPhotoFromAlbum() throws Exception {
		String me = login();
		Media.paths.add(photo("a", 40, 30));
		Media.paths.add(photo("b", 60, 20));
		int id = createBet(me, "谁先到", PAST, 10);
		TestHost.server().addVote(id, "20001", 0, null);
		bet(id).answer = "0";
		Activity fin = openMyBet("谁先到");
		click(fin, R.id.camber_layout);
		Intent up = next();
		GambleUploadPhotoActivity upload = build(GambleUploadPhotoActivity.class, up);
		clickLast(upload.findViewById(R.id.gamble_truth_img), R.id.gamble_evidence_img);
		click(upload, R.id.choose_album_btn);
		Intent pick = next();
		// photonum 0: the upload screen holds no photos yet.
		assertEquals(0, pick.getIntExtra("photonum", -1));
		ChooseUploadImageActivity album = build(ChooseUploadImageActivity.class, pick);
		cell(album, 0).performClick(); // the newest picture
		click(album, R.id.choose_photo_ok_btn);
		shadowOf(upload).receiveResult(pick, Activity.RESULT_OK, shadowOf(album).getResultIntent());
		click(upload, R.id.gamble_truth_commit_btn);
		TestHost.idleUntil(() -> upload.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(upload).getResultCode());
		String urls = bet(id).punishPhotos.get(me);
		// One picked photo gives a single entry in the punish list.
		assertEquals(1, urls.split(";").length);
		// Media lists paths in reverse, so b, added last, is cell 0 and the upload is 60×20.
		assertEquals("60x20", uploadedSize(urls));
		shadowOf(fin).receiveResult(up, Activity.RESULT_OK, null);
		// The result makes the final screen reload its punish grid.
		TestHost.idleUntil(() -> ((GridView) fin.findViewById(R.id.user_punish_view)).getCount() == 1);
	}

	@Test
	public void albumPicksJoinTheGridAndPreviewsCount() throws Exception {
		for (int i = 0; i < 30; i++) {
			Media.paths.add(photo("p" + i, 40, 30));
		}
		GambleResultCommitActivity commit = commitScreen();
		ChooseUploadImageActivity album = pickFromAlbum(commit, 0);
		cell(album, 0).performClick();
		cell(album, 1).performClick();
		assertEquals("确定(2/9)", text(album, R.id.choose_photo_ok_btn));
		click(album, R.id.choose_photo_preview);
		Activity p = build(GambleChoosedPhotoPreviewActivity.class, next());
		// The preview opens at the last picked photo; moving the pager to 0 changes the index to
		// 1/2.
		assertEquals("2/2", text(p, R.id.photo_preview_index));
		((ViewPager) p.findViewById(R.id.photo_view_pager)).setCurrentItem(0);
		assertEquals("1/2", text(p, R.id.photo_preview_index));
		click(album, R.id.choose_photo_ok_btn);
		shadowOf(commit).receiveResult(lastPick, Activity.RESULT_OK, shadowOf(album).getResultIntent());
		TestHost.settle(200);
		GridView grid = (GridView) commit.findViewById(R.id.gamble_result_evidence_img);
		assertEquals(3, grid.getCount()); // two and the add tile
		// Cell 1 is the second photo, so its preview opens at 2/2.
		grid.getChildAt(1).findViewById(R.id.gamble_evidence_img).performClick();
		assertEquals("2/2", text(build(GambleChoosedPhotoPreviewActivity.class, next()), R.id.photo_preview_index));
	}

	@Test
	public void albumKeepsTheCapAndTintOnScrolledCells() throws Exception {
		for (int i = 0; i < 40; i++) {
			Media.paths.add(photo("p" + i, 40, 30));
		}
		GambleResultCommitActivity commit = commitScreen();
		ChooseUploadImageActivity album = pickFromAlbum(commit, 0);
		for (int i = 0; i < 3; i++) {
			cell(album, i).performClick();
		}
		click(album, R.id.choose_photo_ok_btn);
		shadowOf(commit).receiveResult(lastPick, Activity.RESULT_OK, shadowOf(album).getResultIntent());
		// The screen now holds 3 photos, so the album opens with photonum 3.
		album = pickFromAlbum(commit, 3);
		for (int i = 0; i < 7; i++) {
			cell(album, i).performClick();
		}
		// 9 − 3 = 6 may be picked, so the seventh click is refused and a toast explains why.
		assertEquals("确定(6/6)", text(album, R.id.choose_photo_ok_btn));
		assertEquals("你最多只能选择6张照片", ShadowToast.getTextOfLatestToast());
		GridView cells = (GridView) album.findViewById(R.id.gridview);
		// Scrolling four rows makes the grid reuse cells, so the tint check also covers recycled
		// views.
		for (int i = 0; i < 4; i++) {
			cells.scrollListBy(cells.getChildAt(0).getHeight());
			TestHost.settle(50);
		}
		for (int i = 0; i < cells.getChildCount(); i++) {
			boolean chosen = "1".equals(cell(album, i).getTag());
			Object tint = ((ImageView) cells.getChildAt(i).findViewById(R.id.thumbnail)).getColorFilter();
			// A cell's tag is "1" exactly when it is chosen, and only chosen cells carry the tint.
			assertEquals("cell " + i, chosen, new PorterDuffColorFilter(0x55FFFFFF, PorterDuff.Mode.SRC_ATOP).equals(tint));
		}
		click(album, R.id.choose_photo_ok_btn);
		shadowOf(commit).receiveResult(lastPick, Activity.RESULT_OK, shadowOf(album).getResultIntent());
		TestHost.settle(200);
		GridView grid = (GridView) commit.findViewById(R.id.gamble_result_evidence_img);
		assertEquals(9, grid.getCount()); // nine photos, no add tile
		grid.getChildAt(0).findViewById(R.id.gamble_evidence_delete_btn).performClick();
		TestHost.settle(100);
		// After a delete the grid holds 8 photos plus the add tile again, hence 9 cells for 8
		// photos.
		assertEquals(9, grid.getCount());
		assertEquals(8, commit.getPhotosList().size());
	}

	@Test
	public void finalScreenFollowsEachSideAndSharesIt() throws Exception {
		String me = login();
		// Columns: creator, answer, creator hint suffix, caption, whether the upload area shows,
		// share title.
		String[][] cases = { // creator, answer, hint, caption, upload shown, share title
				{ me, "1", "赢了", "还没有人参与这个赌约", "n", "我赢了0位小伙伴，快来看他们接受惩罚！" },
				{ me, "0", "输了", "赢家", "y", "我输给了1位小伙伴，愿赌服输！" },
				{ "10001", "0", "输了", "赢家", "n", "我赢了小明，快来看TA接受惩罚！" },
				{ "10001", "1", "赢了", "输家", "y", "我输给了小明，愿赌服输！" } };
		for (int i = 0; i < cases.length; i++) {
			int id = createBet(cases[i][0], "局" + i, PAST, 10);
			bet(id).answer = cases[i][1];
			// Case 0 has no voter; case 1 gets one other user on my bet, and cases 2 and 3 get my
			// vote on another creator's bet.
			if (i > 0) {
				TestHost.server().addVote(id, i == 1 ? "20001" : me, 0, null);
			}
		}
		Intent share = null;
		for (int i = 0; i < cases.length; i++) {
			Activity fin = openMyBet("局" + i);
			// The first two bets are mine, so the hint starts with my own name.
			String creator = i < 2 ? UserManager.getInstance().getName() : "小明";
			assertEquals(creator + cases[i][2], text(fin, R.id.creator_hint_txt));
			assertEquals(cases[i][3], text(fin, R.id.remind_txt));
			assertEquals(cases[i][4].equals("y"), fin.findViewById(R.id.camber_layout).isShown());
			click(fin, R.id.share_button);
			share = next();
			ShareValues v = (ShareValues) share.getSerializableExtra("shareValues");
			assertEquals(cases[i][5], v.title);
			// The i-th bet created here is expected to have id i + 1.
			assertEquals("http://bets.example/bet/v2/" + (i + 1), v.webPageUrl);
		}
		// share holds the intent from the last case.
		Activity pop = build(GambleSharePopupActivity.class, share);
		click(pop, R.id.weixin_friend_button);
		assertTrue(pop.isFinishing());
		assertTrue(lastLog("WeChat").contains("to session: \"我输给了小明，愿赌服输！\" \"赌约结果出炉啦，快来看看吧！\" page http://bets.example/bet/v2/4"));
		pop = build(GambleSharePopupActivity.class, share);
		click(pop, R.id.qzone_button);
		assertTrue(pop.isFinishing());
		assertTrue(lastLog("QQ").contains("title=我输给了小明，愿赌服输！"));
		assertTrue(lastLog("QQ").contains("targetUrl=http://bets.example/bet/v2/4"));
		pop = build(GambleSharePopupActivity.class, new Intent()); // started without share values
		click(pop, R.id.weibo_button);
		click(pop, R.id.qzone_button);
		// With no share values these buttons leave the popup open.
		assertFalse(pop.isFinishing());
	}

	@Test
	public void votersArrivingBeforeAReloadStillShow() throws Exception {
		String me = login();
		int id = createBet(me, "谁先到", PAST, 10);
		TestHost.server().addVote(id, "20001", 0, null);
		bet(id).answer = "0";
		Activity fin = openMyBet("谁先到");
		GridView voters = (GridView) fin.findViewById(R.id.user_gridview);
		assertEquals(2, voters.getCount());
		click(fin, R.id.camber_layout);
		Intent up = next();
		TestHost.server().addVote(id, "20002", 1, null);
		shadowOf(fin).receiveResult(up, Activity.RESULT_OK, null); // the upload reloads the stats
		TestHost.idleUntil(() -> voters.getCount() == 3);
		TestHost.settle(200);
		// The child count checks the grid's views, not only its adapter count.
		assertEquals(3, voters.getChildCount());
	}

	@Test
	public void creatorDetailPausedBeforeItsRepliesStillLoads() throws Exception {
		String me = login();
		// A deadline an hour ahead keeps the bet open, so the row leads to the detail screen.
		int id = createBet(me, "谁先到", System.currentTimeMillis() + 3600000, 10);
		TestHost.server().addVote(id, "20001", 0, null);
		View row = myBetRow("谁先到");
		ActivityController<GambleDetailActivity> c;
		synchronized (TestHost.server()) { // the replies wait while a popup covers the screen and goes
			row.performClick();
			c = Robolectric.buildActivity(GambleDetailActivity.class, next()).setup().pause().resume();
		}
		GambleDetailActivity d = c.get();
		TestHost.idleUntil(() -> ((GridView) d.findViewById(R.id.user_gridview)).getCount() == 1
				&& UserManager.getInstance().getName().equals(text(d, R.id.gamble_result_creator_name)));
		// Reads the activity's dialog field; the loading dialog must be closed once the late
		// replies arrive.
		assertFalse(((Dialog) field(d, "dialog")).isShowing());
	}

	@Test
	public void commitNeedsAResultAndReportsAFailedUpload() throws Exception {
		GambleResultCommitActivity commit = commitScreen();
		click(commit, R.id.gamble_result_commit_btn);
		// Committing with no result chosen only shows a toast.
		assertEquals("还未选择赌局结果", ShadowToast.getTextOfLatestToast());
		click(commit, R.id.gamble_result_choose_lose);
		TestHost.server().reset(); // the server no longer knows the bet
		click(commit, R.id.gamble_result_commit_btn);
		TestHost.idleUntil(() -> "赌局结果提交失败！".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(commit.isFinishing());
		// A failed upload neither finishes the screen nor starts another.
		assertNull(shadowOf(commit).getNextStartedActivity());
	}

	@Test
	public void remindersOncePerBetOpenTheBet() throws Exception {
		String me = login();
		long soon = System.currentTimeMillis() + 3600000;
		int a = createBet(me, "甲", soon, 10);
		int b = createBet(me, "乙", soon + 1000, 10);
		createBet("10001", "丙", soon, 10);
		runReminders();
		// Two runs still give two reminders: one per bet, and only for my bets, not the third.
		runReminders();
		List<String> added = pushLogs("added");
		assertEquals(2, added.size());
		// The first reminder is scheduled at the bet's deadline in milliseconds.
		assertTrue(added.get(0).contains(" at " + soon + ": "));
		assertTrue(added.get(1).contains("\"betid\":\"" + b + "\""));
		// the push service tells the app that the reminder was opened
		Intent opened = new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED");
		opened.addCategory("com.duowan.huanjuwan.app");
		// The extra is the JSON at the end of the log line, from its last opening brace.
		opened.putExtra("cn.jpush.android.EXTRA", added.get(0).substring(added.get(0).lastIndexOf('{')));
		app().sendBroadcast(opened);
		TestHost.settle(100);
		Intent open = next();
		assertEquals(a, open.getIntExtra("gamble_id", 0));
		// The reminder opens the detail from outside an activity, so it needs a new task.
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		ActivityController<GambleDetailActivity> c = Robolectric.buildActivity(GambleDetailActivity.class, open).setup();
		View decor = c.get().getWindow().getDecorView();
		TestHost.idleUntil(() -> find(decor, "甲") != null);
		assertTrue(pushLog("removed #" + GambleLocalNotificationService.getLocalNotificationId(a)));
		// the next reminder opened while this detail waits behind: the screen gets the new intent
		c.pause().stop().newIntent(new Intent(open).putExtra("gamble_id", b)).restart().resume();
		TestHost.idleUntil(() -> find(decor, "乙") != null);
	}

	@Test
	public void detailOpenedSignedOutGoesOnOnceAfterLogin() throws Exception {
		int id = createBet("10001", "谁先到", PAST, 10);
		bet(id).answer = "1";
		Intent open = new Intent(app(), GambleDetailActivity.class).putExtra("gamble_id", id); // as a reminder opens it
		ActivityController<GambleDetailActivity> c = Robolectric.buildActivity(GambleDetailActivity.class, open).setup();
		Intent toLogin = next();
		c.pause().stop();
		UserLoginActivity login = signIn(toLogin, R.id.login_qq_btn);
		// the result comes back before the restart, as for the app's target SDK
		shadowOf(c.get()).receiveResult(toLogin, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		c.restart().resume(); // restart() runs onStart too
		assertEquals(GambleFinalResultActivity.class.getName(), next().getComponent().getClassName());
		TestHost.settle(500);
		// After the final screen nothing else starts, so the forward happens exactly once.
		assertNull(shadowOf(app()).getNextStartedActivity());
	}

	@Test
	public void newBetPreviewHandsLinkAndTitleToTheShareApps() throws Exception {
		login();
		// Coming back to the tab makes it reload after the login.
		main.pause().stop().restart().resume();
		TestHost.idleUntil(() -> main.get().findViewById(R.id.empty_create_new_gamble).isShown());
		click(main.get(), R.id.empty_create_new_gamble);
		Activity home = build(GambleHomeActivity.class, next());
		click(home, R.id.gamble_home_newgamble_btn);
		Activity content = build(GambleContentSetActivity.class, next());
		((EditText) content.findViewById(R.id.gamble_position_name_edit)).setText("谁先脱单");
		((EditText) content.findViewById(R.id.gamble_wager_custom_description)).setText("请全班喝奶茶");
		click(content, R.id.gamble_create_btn);
		Intent t = next();
		Activity time = build(GambleTimeSetActivity.class, t);
		((NumberWheelView) time.findViewById(R.id.gamble_limit_hour)).setCurrentItem(2);
		click(time, R.id.gamble_wager_detail_confirm_btn);
		// The time screen's result goes to the content screen, which then starts the preview.
		shadowOf(content).receiveResult(t, Activity.RESULT_OK, null);
		Intent[] pre = new Intent[1];
		// A one-slot array lets the lambda keep the intent it found.
		TestHost.idleUntil(() -> (pre[0] = shadowOf(app()).getNextStartedActivity()) != null);
		Activity preview = build(GambleResultPreviewActivity.class, pre[0]);
		click(preview, R.id.wx_circle_share_button);
		assertTrue(lastLog("WeChat").contains("to timeline: \"谁先脱单\""));
		assertTrue(lastLog("WeChat").contains("page http://share.example/bet/v2/1"));
		click(preview, R.id.qq_share_button);
		assertTrue(lastLog("QQ").contains("title=谁先脱单"));
		assertTrue(lastLog("QQ").contains("targetUrl=http://share.example/bet/v2/1"));
		click(preview, R.id.weibo_share_button);
		assertTrue(lastLog("Weibo").contains("page http://share.example/bet/v2/1 \"谁先脱单\""));
	}

	// ---- helpers

	/** The device's media store: the album's pictures, and the scan of a camera file that the framework asks for. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider; tests fill the list directly.
		 */
		static final List<String> paths = new ArrayList<String>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// Rows run newest first, with id i + 1, and assume the projection has an id column and
			// a path column.
			for (int i = paths.size() - 1; i >= 0; i--) {
				c.addRow(new Object[] { i + 1, paths.get(i) });
			}
			return c;
		}

		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers with a file Uri for the path passed in arg.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** Signs in from the user tab with the QQ stand-in; returns the user id. */
	private String login() throws Exception {
		main = signInFromUserTab();
		return UserManager.getInstance().getId();
	}

	/** Comes back to the user tab's My Bets and taps the row of that bet; returns the screen it opens. */
	private Activity openMyBet(String name) throws Exception {
		myBetRow(name).performClick();
		Intent i = next();
		// Builds whichever screen the row opens, the detail or the final screen, by the intent's
		// class name.
		opened = Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup();
		TestHost.settle(100);
		return opened.get();
	}

	/** The row of that bet in My Bets, come back to. */
	private View myBetRow(String name) throws Exception {
		// The lifecycle round trip makes the tab reload its list.
		main.pause().stop().restart().resume();
		View[] row = new View[1];
		ListView list = (ListView) main.get().findViewById(R.id.listview);
		int[] top = new int[1];
		TestHost.idleUntil(() -> {
			row[0] = find(list, name);
			if (row[0] == null && list.getCount() > 0) {
				// Moving the selection makes the list create rows that were off screen; idleUntil
				// keeps calling this until the row is found.
				list.setSelection(top[0]++ % list.getCount()); // scrolls through the rows
			}
			return row[0] != null;
		});
		View v = row[0];
		// Climbs to the list's direct child, the row view the list handles clicks for.
		while (v.getParent() != list) {
			v = (View) v.getParent();
		}
		// Started activities are cleared so next() returns only what the click starts.
		shadowOf(app()).clearNextStartedActivities();
		return v;
	}

	/** The creator's result screen for a bet of theirs, reached from My Bets and the detail. */
	private GambleResultCommitActivity commitScreen() throws Exception {
		createBet(login(), "明天会下雨", PAST, 10);
		click(openMyBet("明天会下雨"), R.id.gamble_set_result_btn);
		return build(GambleResultCommitActivity.class, next());
	}

	/** Opens the album from the add tile of the evidence grid. */
	private ChooseUploadImageActivity pickFromAlbum(GambleResultCommitActivity commit, int held) throws Exception {
		TestHost.settle(100);
		clickLast(commit.findViewById(R.id.gamble_result_evidence_img), R.id.gamble_evidence_img);
		click(commit, R.id.choose_album_btn);
		lastPick = next();
		// held checks how many photos the screen says it already holds.
		assertEquals(held, lastPick.getIntExtra("photonum", -1));
		return build(ChooseUploadImageActivity.class, lastPick);
	}

	/** The intent as a device hands it over: its extras are copies, through a parcel. */
	static Intent parcelled(Intent i) {
		Parcel p = Parcel.obtain();
		i.writeToParcel(p, 0);
		// Rewinds the parcel so reading starts at the data just written.
		p.setDataPosition(0);
		return Intent.CREATOR.createFromParcel(p);
	}

	/** The service as the app starts it (at start, after a new bet). */
	private void runReminders() throws Exception {
		Intent i = new Intent(app(), GambleLocalNotificationService.class);
		// handleIntent runs the service's work synchronously on the test thread.
		Robolectric.buildIntentService(GambleLocalNotificationService.class, i).create().handleIntent();
		TestHost.settle(500);
	}

	static StandInServer.Bet bet(int id) {
		for (StandInServer.Bet b : TestHost.server().bets()) {
			if (b.id == id) {
				return b;
			}
		}
		// Null when no bet has that id.
		return null;
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clicks the view with that id in the last child of the grid. */
	static void clickLast(View grid, int id) throws Exception {
		ViewGroup g = (ViewGroup) grid;
		// In the evidence grids the last child is the add tile.
		g.getChildAt(g.getChildCount() - 1).findViewById(id).performClick();
		TestHost.settle(50);
	}

	static View cell(Activity album, int i) {
		return ((ViewGroup) album.findViewById(R.id.gridview)).getChildAt(i).findViewById(R.id.grid_item_rect);
	}

	static List<String> pushLogs(String what) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Push")) {
			if (l.msg.contains(what)) {
				out.add(l.msg);
			}
		}
		return out;
	}

	static boolean pushLog(String what) {
		return !pushLogs(what).isEmpty();
	}

	/** What the share stand-in of that tag logged last. */
	static String lastLog(String tag) {
		List<ShadowLog.LogItem> l = ShadowLog.getLogsForTag(tag);
		// Throws when nothing was logged under the tag.
		return l.get(l.size() - 1).msg;
	}

	static String photo(String name, int w, int h) throws Exception {
		String path = app().getCacheDir() + "/dcim/" + name + ".jpg";
		writePhoto(path, w, h);
		return path;
	}

	/** What the camera or the album holds: a JPEG of that size. */
	static void writePhoto(String path, int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		// Creates the directory so the stream can open the file.
		new File(path).getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(path);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/** The size of a picture the server kept. */
	static String uploadedSize(String url) {
		// Drops the scheme and host so the path keys the server's file store.
		byte[] b = TestHost.server().file(url.replaceFirst("http://[^/]+", ""));
		BitmapFactory.Options o = new BitmapFactory.Options();
		// Reads only the bounds; no pixels are decoded.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(b, 0, b.length, o);
		return o.outWidth + "x" + o.outHeight;
	}
}
