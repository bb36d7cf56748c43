/*
 * Drives the video features under Robolectric: recording with the shadow camera and recorder,
 * saving and uploading, local and shared lists, the detail page with likes, favourites and
 * comments, owners' pages, share popups and the square. Video data is kept by the server that
 * TestHost exposes. Helpers here seed it with upload and call, open screens by clicking, then call
 * quiet() so the app's Netroid queue drains and its replies reach the UI. answer() adds HTTP
 * handlers to that server for one test, and dropAnswers removes them after each test; both clear
 * the HTTP cache so a reply cached earlier is never reused. Rows are built fresh from the adapter,
 * so checks do not depend on what the ListView has laid out.
 */
package com.duowan.huanjuwan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.duowan.huanjuwan.app.TestHost.*;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.Semaphore;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.*;
import android.widget.*;

import com.duowan.huanjuwan.app.beans.*;
import com.duowan.huanjuwan.app.camera.RecorderManager;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.*;
import com.duowan.huanjuwan.app.views.PullToRefreshListView;
import com.duowan.huanjuwan.server.StandInServer;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.sun.net.httpserver.*;

/** Recording, local and shared videos, the detail page, owners' pages, sharing, the square, favourites. */
@RunWith(RobolectricTestRunner.class)
public class VideosTest extends TestHost {

	/**
	 * Advances the main looper by 50 ms and runs whatever became due, which covers posted UI work
	 * and short delays.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	/** Until no request of the app is in flight and its replies have landed. */
	static void quiet() throws Exception {
		final Object queue = Netroid.getInstance().getRequestQueue();
		TestHost.idleUntil(() -> {
			synchronized (queue) {
				return ((Set<?>) field(queue, "mCurrent")).isEmpty();
			}
		});
		idle();
	}

	/** The app from its launcher, on the user tab, page tab (0 bets, 1 local, 2 shared). */
	static ActivityController<MainActivity> userTab(int tab) {
		// The index picks tab1, tab2 or tab3 from the inline array; an index outside 0..2 throws
		// ArrayIndexOutOfBoundsException.
		ActivityController<MainActivity> c = TestHost.userTab();
		c.get().findViewById(new int[] { R.id.tab1, R.id.tab2, R.id.tab3 }[tab]).performClick();
		idle();
		return c;
	}

	/** Hosted: a component shown where the main screen shows its tabs. */
	static MainActivity host(MainActivity main, Fragment f) throws Exception {
		// commitNow swaps the fragment into the container synchronously, and the idle runs what
		// the fragment posted while starting.
		main.getSupportFragmentManager().beginTransaction().replace(R.id.container, f).commitNow();
		idle();
		return main;
	}

	static String me() {
		return UserManager.getInstance().getId();
	}

	/**
	 * Builds the row from the list's adapter with no recycled view, so the result does not depend
	 * on which rows are currently laid out.
	 */
	static View row(ListView list, int i) {
		return rows(list).getView(i, null, list);
	}

	/** The list's own header view (after the pull-to-refresh one). */
	static View header(ListView list) {
		return list.getAdapter().getView(1, null, list);
	}

	/**
	 * The last position of the list's full adapter is the footer; its second child is the
	 * load-more view that the tests click and read.
	 */
	static ViewGroup footer(ListView list) {
		return (ViewGroup) ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(1);
	}

	static ListView list(Activity a, int id) {
		return (ListView) a.findViewById(id);
	}

	/** The user pulls the list down and lets go. */
	static void pull(ListView list) {
		((PullToRefreshListView) list).firstAutoRefreshing();
	}

	// ---- the server's answer for a path, as another server would give it, until the test ends

	static final List<HttpContext> answers = new ArrayList<HttpContext>();

	/**
	 * HttpServer sends each request to the context with the longest matching path, so this path's
	 * requests go to h. Creating the same path twice throws IllegalArgumentException, which is why
	 * dropAnswers removes every context after the test.
	 */
	static void answer(String path, HttpHandler h) throws Exception {
		dropHttpCache();
		answers.add(((HttpServer) field(TestHost.server(), "server")).createContext(path, h));
	}

	/** Video lists answered with a failed status, which parses to no list. */
	static void refuseLists() throws Exception {
		// A length of 0 in sendResponseHeaders selects chunked encoding, so the body can be
		// written without declaring its size.
		answer("/video/list", ex -> {
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write("{\"status\":500,\"data\":null}".getBytes());
			ex.close();
		});
	}

	@After
	public void dropAnswers() throws Exception {
		// Each context is removed from its own server, so the next test sees only the server's
		// usual handling.
		for (HttpContext c : answers) {
			c.getServer().removeContext(c);
		}
		answers.clear();
		dropHttpCache();
	}

	// ---- test data, kept by the stand-in server

	static void upload(String uid, String words, int tikuId) throws Exception {
		// The words are URL-encoded because they carry non-ASCII text; uid and tikuId go in as
		// given.
		call("http://app-server.example/video/upload", "uid=" + uid + "&tikuId=" + tikuId + "&words=" + URLEncoder.encode(words, "UTF-8"));
	}

	/**
	 * Linear search by id, returning null if no video has that id.
	 */
	static StandInServer.Video video(int id) {
		for (StandInServer.Video v : TestHost.server().videos()) {
			if (v.id == id) {
				return v;
			}
		}
		return null;
	}

	// ---- recording: Robolectric's camera and recorder are the device

	/** Game tab, truth or dare, its video button: the recording screen, its surface made. */
	static MediaActivity openRecorder() throws Exception {
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		// Registers one back camera with orientation 90 in ShadowCamera, so the recorder has a
		// device to open.
		ShadowCamera.addCameraInfo(0, back);
		Activity truthDare = tapGame(gameTab(), "真心话大冒险").get();
		truthDare.findViewById(R.id.take_video_button).performClick();
		MediaActivity media = (MediaActivity) startNext(truthDare).get();
		SurfaceView surface = (SurfaceView) media.findViewById(R.id.surfaceview);
		// Robolectric never creates the surface, so every callback registered on it is told here
		// that it was created and sized 720x1280.
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceCreated(surface.getHolder());
			cb.surfaceChanged(surface.getHolder(), 0, 720, 1280);
		}
		return media;
	}

	/** Record for ms, then stop; the recorder leaves a real segment (5 frames) where it was told to. */
	static void recordSegment(MediaActivity media, long ms) throws Exception {
		media.findViewById(R.id.video_button).performClick();
		// The activity's mRecorder is a wrapper whose own mRecorder field is the MediaRecorder;
		// its shadow reports the output path that was set on it.
		MediaRecorder rec = (MediaRecorder) field(field(media, "mRecorder"), "mRecorder");
		long end = System.currentTimeMillis() + ms;
		// Real time passes while the looper is idled every 20 ms, so the activity's progress
		// callbacks run during the take.
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		// The shadow recorder writes no file, so a 5-frame mp4 resource is copied to the output
		// path before stop, and later merging reads real data.
		try (InputStream in = VideosTest.class.getResourceAsStream("segment.mp4")) {
			Files.copy(in, Paths.get(shadowOf(rec).getOutputPath()), StandardCopyOption.REPLACE_EXISTING);
		}
		media.findViewById(R.id.video_stop_button).performClick();
	}

	static PlayVideoActivity confirm(MediaActivity media) throws Exception {
		media.findViewById(R.id.confirm_button).performClick();
		return (PlayVideoActivity) startNext(media).get();
	}

	@Test
	public void recordSegmentsFiveToThirtySecondsThenPreview() throws Exception {
		MediaActivity media = openRecorder();
		recordSegment(media, 100);
		assertFalse(media.handler.hasCallbacks((Runnable) field(media, "progressRunnable"))); // the poll ends with the segment
		assertEquals(View.VISIBLE, media.findViewById(R.id.confirm_button).getVisibility());
		// With only 100 ms recorded, confirm shows the duration hint and starts nothing.
		media.findViewById(R.id.confirm_button).performClick();
		assertEquals(media.getString(R.string.video_duration_hint), text(media, R.id.take_video_hint));
		assertNull(shadowOf(media).getNextStartedActivity());
		// cancel, then trash: the take is gone
		media.findViewById(R.id.cancel_button).performClick();
		media.findViewById(R.id.trash_button).performClick();
		assertEquals(View.INVISIBLE, media.findViewById(R.id.confirm_button).getVisibility());
		// Trashing after cancel resets the recorder's total to 0 and hides confirm again.
		assertEquals(0, ((RecorderManager) field(media, "mRecorder")).getDuration());

		recordSegment(media, 100);
		// 100 ms plus 5000 ms is enough to confirm. The two 5-frame segments are merged, giving 2
		// × 5 = 10 samples in the first track.
		recordSegment(media, 5000);
		PlayVideoActivity play = confirm(media);
		assertTrue(media.isFinishing());
		Intent got = play.getIntent();
		assertEquals(10, MovieCreator.build(got.getStringExtra("videoPath")).getTracks().get(0).getSamples().size());
		// No question was chosen, so question_id is -1.
		assertEquals(-1, got.getIntExtra("question_id", 0));
		assertNotNull(((ImageView) play.findViewById(R.id.imageview)).getDrawable());
	}

	@Test
	public void saveLocallyThenUploadFromTheLocalPage() throws Exception {
		MediaActivity media = openRecorder();
		recordSegment(media, 5000);
		PlayVideoActivity play = confirm(media);
		play.findViewById(R.id.next_btn).performClick();
		ShareVideoActivity save = (ShareVideoActivity) startNext(play).get();
		save.findViewById(R.id.share_video_save_btn).performClick();
		assertTrue(save.isFinishing());
		List<VideoInfo> local = LocalVideoManager.getInstance().getLocalVideos();
		assertEquals(1, local.size());
		byte[] video = Files.readAllBytes(Paths.get(local.get(0).getLocalVideoPath()));
		// The saved local file has the same bytes as the video passed to the share screen.
		assertArrayEquals(Files.readAllBytes(Paths.get(save.getIntent().getStringExtra("videoPath"))), video);

		ActivityController<MainActivity> c = userTab(1);
		ListView list = list(c.get(), R.id.user_local_video_listview);
		assertEquals(1, rows(list).getCount());
		row(list, 0).findViewById(R.id.video_thumbnail_left).performClick();
		Activity page = startNext(c.get()).get();
		page.findViewById(R.id.video_share_rect).performClick();
		Intent toShare = shadowOf(page).getNextStartedActivity();
		final ShareVideoActivity share = Robolectric.buildActivity(ShareVideoActivity.class, toShare).setup().get();
		((EditText) share.findViewById(R.id.share_video_words)).setText("干杯");
		share.findViewById(R.id.share_video_upload_btn).performClick();
		// The upload click needs an account, and signIn completes that login so the upload can go
		// on and finish the screen.
		signIn(share);
		TestHost.idleUntil(() -> share.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		shadowOf(page).receiveResult(toShare, Activity.RESULT_OK, null);
		assertTrue(page.isFinishing());
		// After a successful upload the video leaves the local list, and the local page closes on
		// RESULT_OK.
		assertTrue(LocalVideoManager.getInstance().getLocalVideos().isEmpty());

		// the server keeps the video (its file in storage, its cover) as mine
		StandInServer.Video v = video(TestHost.server().videos().size());
		assertEquals(me(), v.uid);
		assertEquals("干杯", v.words);
		assertArrayEquals(video, TestHost.server().file(new URL(v.url).getPath()));
		BufferedImage cover = ImageIO.read(new ByteArrayInputStream(TestHost.server().file("/photo/video/" + v.id + ".jpg")));
		// its 320x320 cover, which the square's tiles and QQ shares show, is the uploaded one scaled
		BufferedImage small = ImageIO.read(new URL(v.thumb));
		// Comparing width, height and the top-left pixel in one list shows the thumbnail is
		// 320x320 and keeps the cover's colour.
		assertEquals(List.of(320, 320, cover.getRGB(0, 0)), List.of(small.getWidth(), small.getHeight(), small.getRGB(0, 0)));
	}

	@Test
	public void localVideosNewestFirstPlayShareDelete() throws Exception {
		for (int i = 1; i <= 3; i++) {
			File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip" + i + ".mp4");
			Files.write(f.toPath(), new byte[] { (byte) i });
			if (i == 1) { // saved by the app's version 2 before: the upgrade keeps its MD5, so saving it again rewrites its row
				SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("huanjuwan.db", 0, null);
				// Creates the table in the older schema with a row whose videomd5 matches clip1,
				// and marks the database as version 2 so the app's open runs its upgrade.
				old.execSQL("CREATE TABLE local_vedio(id INTEGER PRIMARY KEY, questionid INTEGER, cover TEXT, video TEXT, videomd5 TEXT, updatetime INTEGER, videotitle TEXT)");
				old.execSQL("INSERT INTO local_vedio VALUES(1, 101, 'c', 'v', ?, 0, '题1')", new Object[] { Utils.getFileMD5(f) });
				old.setVersion(2);
				old.close();
			}
			// Clip i is saved with question 100+i, title number i and scene i, so clip 3 carries
			// question 103 and scene 3.
			LocalVideoManager.getInstance().saveLocalVideo(f.getPath(), new byte[] { 1 }, 100 + i, "题" + i, i);
		}
		ActivityController<MainActivity> c = userTab(1);
		ListView list = list(c.get(), R.id.user_local_video_listview);
		// Each row holds two videos, newest first. Three videos make two rows: row 0 holds 3 and
		// 2, and row 1 holds 1 alone with its right tag hidden.
		assertEquals(2, rows(list).getCount());
		View first = row(list, 0);
		assertEquals("题3", text(first, R.id.video_title_left));
		assertEquals("题2", text(first, R.id.video_title_right));
		assertEquals("题1", text(row(list, 1), R.id.video_title_left));
		assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.video_list_right_tag).getVisibility());

		first.findViewById(R.id.video_thumbnail_left).performClick();
		Activity page = startNext(c.get()).get();
		VideoInfo info = (VideoInfo) page.getIntent().getSerializableExtra("video_info");
		page.findViewById(R.id.video_player_icon).performClick();
		VideoDetailActivity player = (VideoDetailActivity) startNext(page).get();
		assertEquals(info.getLocalVideoPath(), shadowOf((VideoView) player.findViewById(R.id.video_view)).getVideoPath());

		// share: the row's question and scene go along; a cancelled share keeps the video
		page.findViewById(R.id.video_share_rect).performClick();
		Intent toShare = shadowOf(page).getNextStartedActivity();
		assertEquals(103, toShare.getIntExtra("question_id", 0));
		assertEquals(3, toShare.getIntExtra("sceneID", 0));
		shadowOf(page).receiveResult(toShare, Activity.RESULT_CANCELED, null);
		assertFalse(page.isFinishing());

		page.findViewById(R.id.video_delete_rect).performClick();
		// Confirming the dialog deletes the video and closes the page; the pause and resume make
		// the list reload from storage.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(page.isFinishing());
		c.pause().resume();
		// Two videos are left, which fit one row: 2 on the left and 1 on the right.
		assertEquals(1, rows(list).getCount());
		assertEquals("题2", text(row(list, 0), R.id.video_title_left));
		assertEquals("题1", text(row(list, 0), R.id.video_title_right));
	}

	/** User tab, signed in from its header, my shared videos page (the uploads made before it loads). */
	static ActivityController<MainActivity> mySharedVideos(String... words) throws Exception {
		ActivityController<MainActivity> c = userTab(2);
		c.get().findViewById(R.id.user_login_rect).performClick();
		signIn(c.get());
		for (String w : words) {
			// Words starting with 题 are uploaded with tikuId 101, and all others with 0.
			upload(me(), w, w.startsWith("题") ? 101 : 0);
		}
		// The uploads are made after the page's first load, so pause and resume make it load again
		// and show them.
		c.pause().resume();
		quiet();
		return c;
	}

	@Test
	public void mySharedVideosAfterLoginInPagesOfTen() throws Exception {
		MainActivity main = userTab(2).get();
		View page = (View) main.findViewById(R.id.user_shared_video_listview).getParent();
		assertEquals(main.getString(R.string.user_share_video_not_login), text(page, R.id.user_shared_video_no_videos_hint));
		// Finished so that the signed-in run below starts from a new activity.
		main.finish();

		// Eleven uploads at two per row: the first page of ten fills 5 rows, and the eleventh adds
		// a 6th row after load more.
		main = mySharedVideos("v0", "v1", "v2", "v3", "v4", "v5", "v6", "v7", "v8", "v9", "v10").get();
		ListView list = list(main, R.id.user_shared_video_listview);
		assertEquals(5, rows(list).getCount());
		assertEquals(View.INVISIBLE, ((View) list.getParent()).findViewById(R.id.user_shared_video_no_videos_hint).getVisibility());
		refuseLists(); // a refresh that the server refuses keeps the rows and stops
		pull(list);
		quiet();
		// mRefreshing being false shows that the pull ended even though it got no list.
		assertEquals(List.of(5, false), List.of(rows(list).getCount(), field(list, "mRefreshing")));
		dropAnswers();
		TestHost.server().down = true; // so does one that fails: the next page still follows the rows
		pull(list);
		quiet();
		TestHost.server().down = false;
		footer(list).performClick();
		quiet();
		assertEquals(6, rows(list).getCount());
		assertEquals("已全部加载", ((TextView) footer(list).getChildAt(1)).getText().toString());
		View last = row(list, 5);
		last.findViewById(R.id.video_thumbnail_left).performClick();
		Intent toDetail = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoDetailPageActivity.class.getName(), toDetail.getComponent().getClassName());
		VideoInfo info = (VideoInfo) toDetail.getSerializableExtra("video_info");
		assertEquals(text(last, R.id.video_title_left), info.getContent());
		// The opened video belongs to the signed-in user on the server.
		assertEquals(me(), video(info.getId()).uid);
	}

	/** My video (question 101, with comments by others, test data), opened from my shared videos. */
	static VideoDetailPageActivity myVideoPage(int comments) throws Exception {
		MainActivity main = mySharedVideos("题").get();
		StandInServer.Video v = video(TestHost.server().videos().size());
		for (int i = 0; i < comments; i++) {
			// Commenters alternate between uid 10002 and 10003 by i % 2, and the contents run c0
			// to c(n-1).
			call("http://video.example/video/postComment", "id=" + v.id + "&uid=1000" + (2 + i % 2) + "&content=c" + i + "&reply=");
		}
		row(list(main, R.id.user_shared_video_listview), 0).findViewById(R.id.video_thumbnail_left).performClick();
		VideoDetailPageActivity page = (VideoDetailPageActivity) startNext(main).get();
		quiet();
		return page;
	}

	static CommentInfo comment(ListView list, int i) {
		return (CommentInfo) rows(list).getItem(i);
	}

	static void send(Activity page, String words) {
		((EditText) page.findViewById(R.id.video_comment_content)).setText(words);
		page.findViewById(R.id.video_comment_sent_btn).performClick();
	}

	@Test
	public void detailPageLikeFavourCommentsReplyShareAndPlay() throws Exception {
		final VideoDetailPageActivity page = myVideoPage(21);
		final StandInServer.Video v = video(TestHost.server().videos().size());
		final ListView list = list(page, R.id.video_comment_listview);
		View head = header(list);
		assertEquals("你最近一次哭是因为什么？", text(head, R.id.video_name_info));
		assertEquals("题", text(head, R.id.video_describe_info));
		assertEquals("21评论", text(page, R.id.video_comment_num));
		assertEquals("0赞", text(page, R.id.video_like_num));
		// 21 comments at 20 per page: the first page holds 20 with the newest (c20) first, and the
		// footer loads the 21st.
		assertEquals(20, rows(list).getCount());
		assertEquals("c20", comment(list, 0).getCommenterContent());
		footer(list).performClick();
		quiet();
		assertEquals(21, rows(list).getCount());

		// The like count changes at once, before the server answers; quiet then lets the request
		// land before the server's likes are checked.
		page.findViewById(R.id.video_like_rect).performClick();
		assertEquals("1赞", text(page, R.id.video_like_num));
		quiet();
		assertEquals(Set.of(me()), v.likes);
		page.findViewById(R.id.video_like_rect).performClick();
		quiet();
		assertEquals("0赞", text(page, R.id.video_like_num));
		assertTrue(v.likes.isEmpty());
		page.findViewById(R.id.video_collect_rect).performClick();
		quiet();
		assertEquals("1收藏", text(page, R.id.video_collect_num));
		assertEquals(Set.of(me()), v.favors);

		// a comment, then a reply to 小红's comment (row 1), each at the top, the list told on the UI thread
		final List<Thread> told = new ArrayList<Thread>();
		// The observer records the thread of each data change, so the two posts must give exactly
		// two notifications, both on the main thread.
		rows(list).registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				told.add(Thread.currentThread());
			}
		});
		page.findViewById(R.id.video_comment_rect).performClick();
		send(page, "好看");
		TestHost.idleUntil(() -> rows(list).getCount() == 22);
		assertEquals("好看", text(row(list, 0), R.id.commenter_content));
		assertEquals("小红", comment(list, 1).getCommenterName());
		// Tapping a comment row puts the input into reply mode, with the commenter's name in the
		// hint.
		row(list, 1).findViewById(R.id.commenter_rect_view).performClick();
		assertEquals("回复小红：", ((EditText) page.findViewById(R.id.video_comment_content)).getHint().toString());
		send(page, "谢谢");
		TestHost.idleUntil(() -> rows(list).getCount() == 23);
		assertEquals("回复小红：谢谢", text(row(list, 0), R.id.commenter_content));
		assertEquals("23评论", text(page, R.id.video_comment_num));
		assertEquals(Collections.nCopies(2, Looper.getMainLooper().getThread()), told);
		// kept by the server, the reply resolved to 小红's name
		VideoDetailPageActivity again = Robolectric.buildActivity(VideoDetailPageActivity.class, page.getIntent()).setup().get();
		quiet();
		ListView list2 = list(again, R.id.video_comment_listview);
		assertEquals("回复小红：谢谢", text(row(list2, 0), R.id.commenter_content));
		assertEquals("好看", comment(list2, 1).getCommenterContent());

		page.findViewById(R.id.video_share_rect).performClick();
		Intent toShare = shadowOf(page).getNextStartedActivity();
		// Video shares use share type 1, while the invite uses 2.
		assertEquals(1, toShare.getIntExtra("shareType", 0));
		SharePopupActivity.ShareValues values = (SharePopupActivity.ShareValues) toShare.getSerializableExtra("shareValues");
		assertEquals("http://share.example/video/" + v.id, values.webPageUrl);
		assertEquals(UserManager.getInstance().getName() + "的视频：题", values.title);
		assertEquals("你最近一次哭是因为什么？", values.description);

		head.findViewById(R.id.video_player_icon).performClick();
		assertEquals(VideoDetailActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		// The play count shown changes at once, and the server's count follows once the request
		// has landed.
		assertEquals("1次播放", text(head, R.id.video_played_cnt));
		quiet();
		assertEquals(1, v.shown);
	}

	@Test
	public void detailPageUndoesLikeAndFavourAndAddsNoCommentWhenTheServerFails() throws Exception {
		final VideoDetailPageActivity page = myVideoPage(0);
		ListView list = list(page, R.id.video_comment_listview);
		// With no comments the footer is gone.
		assertEquals(View.GONE, footer(list).getVisibility());
		video(TestHost.server().videos().size()).id = -1; // gone from the server
		page.findViewById(R.id.video_like_rect).performClick();
		// The like shows at once, then is rolled back with a toast when its request fails.
		assertEquals("1赞", text(page, R.id.video_like_num));
		quiet();
		assertEquals("0赞", text(page, R.id.video_like_num));
		assertEquals(page.getString(R.string.like_or_collect_failure_hint), ShadowToast.getTextOfLatestToast());
		page.findViewById(R.id.video_collect_rect).performClick();
		quiet();
		assertEquals("0收藏", text(page, R.id.video_collect_num));

		for (int i = 0; i < 2; i++) { // the server refuses it, then it is offline and the post throws
			ShadowToast.reset();
			page.findViewById(R.id.video_comment_rect).performClick();
			send(page, "好看");
			// The toast is reset before each pass, so a toast from an earlier pass cannot end this
			// wait.
			TestHost.idleUntil(() -> page.getString(R.string.video_comment_failure).equals(ShadowToast.getTextOfLatestToast()));
			assertEquals(0, rows(list).getCount());
			assertEquals("0评论", text(page, R.id.video_comment_num));
			TestHost.server().stop();
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void backAfterAnEmptyCommentClosesTheCommentBarNotThePage() throws Exception {
		VideoDetailPageActivity page = myVideoPage(0);
		page.findViewById(R.id.video_comment_rect).performClick();
		send(page, "");
		// A full back press, down then up, after sending empty text must hide the comment bar and
		// leave the page open.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());
		assertEquals(View.INVISIBLE, page.findViewById(R.id.video_comment_bottom_bar).getVisibility());
	}

	/** The square (a component nothing opens), hosted as a tab of the main screen. */
	static MainActivity square() throws Exception {
		// Built on a fresh main activity, with its lists loaded before returning.
		MainActivity main = host(Robolectric.buildActivity(MainActivity.class).setup().get(), new SquareFragment());
		quiet();
		return main;
	}

	@Test
	public void ownersPageListsTheirVideosInPagesOfTen() throws Exception {
		// Ten uploads by uid 10003; the header below counts 11, so the first page of ten fills 5
		// rows and the eleventh arrives with the next page.
		for (int i = 0; i < 10; i++) {
			upload("10003", "阿强" + i, 0);
		}
		MainActivity main = square();
		ListView around = list(main, R.id.square_lookaround_video_listview);
		View first = row(around, 0);
		assertEquals("阿强", text(first, R.id.video_owner_user_name_left));
		first.findViewById(R.id.video_thumbnail_left).performClick();
		Activity page = startNext(main).get();
		quiet();
		// The owner's icon in the detail header opens their own page.
		header(list(page, R.id.video_comment_listview)).findViewById(R.id.user_icon).performClick();
		UserPersonInfoActivity owner = (UserPersonInfoActivity) startNext(page).get();
		quiet();
		assertEquals("阿强", text(owner, R.id.user_info_title));
		ListView list = list(owner, R.id.user_shared_video_listview);
		assertEquals("已分享11个视频", text(header(list), R.id.user_info_videonum));
		assertEquals(5, rows(list).getCount());
		assertEquals("阿强9", text(row(list, 0), R.id.video_title_left));
		assertEquals("阿强8", text(row(list, 0), R.id.video_title_right));
		refuseLists(); // a page that the server refuses stops loading, so the footer loads it again
		footer(list).performClick();
		quiet();
		dropAnswers();
		footer(list).performClick();
		quiet();
		assertEquals(6, rows(list).getCount());
		// The eleventh video shows alone on row 5.
		assertEquals("对右手边的人说一句情话", text(row(list, 5), R.id.video_title_left));
	}

	/** Builds the popup for this intent once per button and taps it; what WeChat (friend, timeline), Weibo and QQ got. */
	static String[] shareAll(Intent intent) throws Exception {
		// A new popup is built for each button because a tap finishes it, except Weibo (i == 2).
		// The last log line under each client's tag is what that client was asked to send.
		int[] buttons = { R.id.weixin_friend_button, R.id.weixin_circle_button, R.id.weibo_button, R.id.qzone_button };
		String[] tags = { "WeChat", "WeChat", "Weibo", "QQ" };
		String[] got = new String[4];
		for (int i = 0; i < 4; i++) {
			// Logs are cleared first so the last entry under the tag belongs to this tap.
			ShadowLog.clear();
			Activity popup = Robolectric.buildActivity(SharePopupActivity.class, intent).setup().get();
			popup.findViewById(buttons[i]).performClick();
			idle();
			List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tags[i]);
			got[i] = logs.get(logs.size() - 1).msg;
			assertTrue(i == 2 || popup.isFinishing());
		}
		return got;
	}

	@Test
	public void inviteAndVideoShareReachEachClient() throws Exception {
		SettingActivity settings = settings();
		settings.findViewById(R.id.invite_btn).performClick();
		String[] got = shareAll(shadowOf(settings).getNextStartedActivity());
		// The expected shared part is the quoted title, the quoted description, the page address
		// and the start of the thumb section.
		String page = "\"欢聚玩，聚会游戏神器\" \"" + settings.getString(R.string.share_description) + "\" page http://app.example/index.html thumb ";
		assertTrue(got[0], got[0].contains(" to session: " + page));
		assertTrue(got[1], got[1].contains(" to timeline: " + page));
		assertTrue(got[2], got[2].startsWith("post ") && got[2].contains("page http://app.example/index.html"));
		assertTrue(got[3], got[3].contains("targetUrl=http://app.example/index.html") && got[3].contains("req_type=1"));

		// a video, from a row of the (hosted) square
		MainActivity square = square();
		View top = row(list(square, R.id.square_mostpopular_video_listview), 0);
		quiet();
		top.findViewById(R.id.video_share_rect).performClick();
		Intent toShare = shadowOf(square).getNextStartedActivity();
		got = shareAll(toShare);
		page = "\"小明的视频：说出来都是泪\" \"你最近一次哭是因为什么？\" page http://share.example/video/1 thumb ";
		assertTrue(got[1], got[1].contains(" to timeline: " + page));
		assertTrue(got[2], got[2].contains("text \"#欢聚玩#你最近一次哭是因为什么？\"") && got[2].contains("page http://share.example/video/1"));
		assertTrue(got[3], got[3].contains("imageUrl=http://img.example/photo/video/1_320.jpg") && got[3].contains("title=小明的视频：说出来都是泪"));
		// values without thumbnail bytes (the detail page sends none while its cover has no cache): Weibo posts no picture
		SharePopupActivity.ShareValues values = (SharePopupActivity.ShareValues) toShare.getSerializableExtra("shareValues");
		values.thumbnail = null;
		got = shareAll(toShare.putExtra("shareValues", values));
		assertTrue(got[2], got[2].contains(", null, page http://share.example/video/1 ") && got[2].contains("thumb none"));
	}

	@Test
	public void squarePopularAndLookAroundOpenTheirVideos() throws Exception {
		MainActivity main = square();
		ListView popular = list(main, R.id.square_mostpopular_video_listview);
		assertEquals(3, rows(popular).getCount());
		View top = row(popular, 0);
		// The row's detail loads asynchronously, and quiet lets the name and counts arrive before
		// they are read.
		quiet();
		assertEquals("小明", text(top, R.id.item_user_info_name));
		assertEquals("说出来都是泪", text(top, R.id.item_user_video_description));
		assertEquals("2", text(top, R.id.video_like_num));
		assertEquals("1", text(top, R.id.video_collect_num));
		top.findViewById(R.id.item_user_video_rect).performClick();
		// Tapping the video counts a play on the row straight away.
		assertEquals("36次播放", text(top, R.id.item_user_video_played_cnt));
		Intent toPlay = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoDetailActivity.class.getName(), toPlay.getComponent().getClassName());
		assertEquals(1, ((VideoInfo) toPlay.getSerializableExtra("video_info")).getId());
		// a like needs a login; once signed in from the row, the like is sent as mine
		top.findViewById(R.id.video_like_rect).performClick();
		signIn(main);
		top.findViewById(R.id.video_like_rect).performClick();
		assertEquals("3", text(top, R.id.video_like_num));
		quiet();
		assertTrue(video(1).likes.contains(me()));
		top.findViewById(R.id.video_detail_rect).performClick();
		VideoDetailPageActivity page = (VideoDetailPageActivity) startNext(main).get();
		assertEquals("小明", text(header(list(page, R.id.video_comment_listview)), R.id.user_name));
		quiet();
		// Opening the detail page does not add a play: the server's count stays at 36.
		assertEquals(36, video(1).shown);

		main.findViewById(R.id.top_tab_2).performClick();
		ListView around = list(main, R.id.square_lookaround_video_listview);
		assertEquals(2, rows(around).getCount());
		View first = row(around, 0);
		assertEquals("对右手边的人说一句情话", text(first, R.id.video_title_left));
		assertEquals("小红", text(first, R.id.video_owner_user_name_right));
		first.findViewById(R.id.video_thumbnail_right).performClick();
		Intent toDetail = shadowOf(main).getNextStartedActivity();
		assertEquals(VideoDetailPageActivity.class.getName(), toDetail.getComponent().getClassName());
		assertEquals(2, ((VideoInfo) toDetail.getSerializableExtra("video_info")).getId());

		// a row recycled for video 2 (1 like) before video 1's detail reply lands keeps video 2's
		final Semaphore held = new Semaphore(0);
		final StandInServer server = TestHost.server();
		answer("/video/detail", ex -> {
			// Only detail requests for id 1 wait; all others go straight to the server's own
			// handler.
			if (ex.getRequestURI().getQuery().startsWith("id=1&")) {
				held.acquireUninterruptibly();
			}
			server.handle(ex);
		});
		final View recycled = row(popular, 0);
		// Passing the old row as convertView makes the adapter reuse it for position 1.
		rows(popular).getView(1, recycled, popular);
		TestHost.idleUntil(() -> recycled.findViewById(R.id.video_share_rect).hasOnClickListeners());
		held.release();
		quiet();
		assertEquals("1", text(recycled, R.id.video_like_num));
		// refreshes that the server refuses keep both lists and stop
		refuseLists();
		pull(popular);
		pull(around);
		quiet();
		assertEquals(List.of(3, 2, false, false), List.of(rows(popular).getCount(), rows(around).getCount(),
				field(popular, "mRefreshing"), field(around, "mRefreshing")));
	}

	@Test
	public void favouritesNeedLoginThenListAndOpen() throws Exception {
		ActivityController<MainActivity> c = userTab(0);
		host(c.get(), new UserCollectVideoFragment());
		assertEquals(c.get().getString(R.string.user_collect_video_not_login), text(c.get(), R.id.user_collect_video_no_videos_hint));
		c.get().findViewById(R.id.user_menu_view).performClick();
		idle();
		c.get().findViewById(R.id.user_login_rect).performClick();
		signIn(c.get());
		for (int id = 2; id <= 3; id++) {
			// Favours videos 2 and 3 for the signed-in user directly on the server.
			call("http://app-server.example/video/favor?id=" + id + "&uid=" + me(), null);
		}
		MainActivity main = host(c.get(), new UserCollectVideoFragment());
		quiet();
		ListView list = list(main, R.id.user_collect_video_listview);
		// The two favourites fit in one row.
		assertEquals(1, rows(list).getCount());
		refuseLists(); // a refresh that the server refuses keeps the row and stops
		pull(list);
		quiet();
		assertEquals(List.of(1, false), List.of(rows(list).getCount(), field(list, "mRefreshing")));
		View first = row(list, 0);
		assertEquals("阿强", text(first, R.id.video_owner_user_name_left));
		assertEquals("原地转十圈后走一条直线", text(first, R.id.video_title_right));
		first.findViewById(R.id.video_thumbnail_left).performClick();
		VideoDetailPageActivity page = (VideoDetailPageActivity) startNext(main).get();
		// The left thumbnail opens video 3, so the later favourite comes first.
		assertEquals(3, ((VideoInfo) page.getIntent().getSerializableExtra("video_info")).getId());
	}
}
