/*
 * Robolectric tests that drive the games tab through its screens: the game list starts every game,
 * and the truth-or-dare wheel is checked against the question QuestionManager reports as drawn, by
 * button and by shake. The question bank's topic limit is checked, along with who-is-spy dealing
 * and leaving, custom words and the offline game cards reached from a scene. The landed,
 * wheelItems and question helpers tie the wheel's visible item to QuestionManager's data. tapTile
 * finds a tile in two-tile rows, texts flattens a view tree's text and logged searches the
 * Analytics log. The wheel tests first wait for the question table to fill.
 */
package com.duowan.huanjuwan.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static com.duowan.huanjuwan.app.TestHost.*;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.models.QuestionManager;
import com.duowan.huanjuwan.app.views.WheelAdapter;
import com.duowan.huanjuwan.app.views.WheelView;
import com.duowan.huanjuwan.whoisspyoffline.GameModel;
import com.duowan.huanjuwan.whoisspyoffline.TakePictureCallback;
import com.duowan.huanjuwan.whoisspyoffline.TakePictureFragment;

/** Games tab: the game list, truth or dare and its question bank, who-is-spy, the offline game card. */
@RunWith(RobolectricTestRunner.class)
public class GamesTest extends TestHost {

	/**
	 * Polls until the topic_question table of questions.db holds exactly 15 rows; the tests that
	 * draw questions call this before tapping the draw button.
	 */
	static void waitForQuestions() throws Exception {
		TestHost.idleUntil(() -> count("questions.db", "topic_question") == 15);
	}

	@Test
	public void gameListStartsEveryGame() throws Exception {
		ListView list = gameTab();
		// Footer views are subtracted so that the 4 counts only the game rows.
		assertEquals(4, list.getAdapter().getCount() - list.getFooterViewsCount());
		Activity td = tapGame(list, "真心话大冒险").get();
		assertTrue(td instanceof TruthDareActivity);
		// Each row holds the list title, the gameType the engine screen must show, and the suffix
		// of the analytics event expected for that tap.
		String[][] engine = { { "谁是卧底", "3", "startwhoisspy" }, { "鲨鱼咬咬咬", "2", "startbitingshark" },
				{ "喵星人vs汪星人", "4", "startwrestling" } };
		for (String[] g : engine) {
			// Clearing the log first means logged() can only match the event from this row's tap.
			ShadowLog.clear();
			Activity a = tapGame(list, g[0]).get();
			String shown = texts(a.getWindow().getDecorView());
			// The engine screen prints its launch extras; a start from the game list carries
			// sceneID 0 and resultType -1.
			assertTrue(shown, shown.contains("游戏：" + g[0] + "\ngameType=" + g[1] + "\nsceneID=0\nresultType=-1"));
			assertTrue(logged("event " + g[2]));
		}
	}

	@Test
	public void truthDareLandsOnTheDrawnQuestionByButtonAndShake() throws Exception {
		ListView list = gameTab();
		waitForQuestions();
		// The accelerometer is registered with the shadow SensorManager before the activity is
		// started, so it exists when the activity looks for one.
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(acc);
		TruthDareActivity td = (TruthDareActivity) tapGame(list, "真心话大冒险").get();
		WheelView wheel = (WheelView) td.findViewById(R.id.question_wheelview);
		// before a draw the video button opens recording without a question
		td.findViewById(R.id.take_video_button).performClick();
		// With no draw yet, the recording intent carries no question_id extra.
		assertFalse(shadowOf(td).getNextStartedActivity().hasExtra("question_id"));

		td.findViewById(R.id.punish_button).performClick();
		String first = landed(td, wheel);
		// A strong sideways reading with gravity on z simulates a shake, which must start a second
		// draw.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[] { 30f, 0f, 9.8f }).build());
		String second = landed(td, wheel);
		assertNotEquals(first, second);
		td.findViewById(R.id.take_video_button).performClick();
		Intent video = shadowOf(td).getNextStartedActivity();
		assertEquals(MediaActivity.class.getName(), video.getComponent().getClassName());
		// After a draw, the recording intent carries the drawn question's id and its text.
		assertEquals(td.getQuestionId(), video.getIntExtra("question_id", -1));
		assertEquals(second, video.getStringExtra("question_name"));
	}

	/** A first launch that the server's replies don't reach: the bundled questions and offline games. */
	@Test
	@LazyApplication(LazyApplication.LazyLoad.ON)
	public void firstLaunchWithTheServerDownHasQuestionsAndOfflineGames() throws Exception {
		// The server is set down before the lazily loaded application starts, so no reply reaches
		// the first launch.
		server().down = true;
		TruthDareActivity td = (TruthDareActivity) tapGame(gameTab(), "真心话大冒险").get();
		td.findViewById(R.id.punish_button).performClick();
		// landed still compares against QuestionManager, so this passes only if bundled questions
		// were loaded.
		landed(td, (WheelView) td.findViewById(R.id.question_wheelview));
		// the server back: a scene's ring holds the offline games that the game tab read
		server().down = false;
		// A fresh MainActivity, built after the server is back, reads the scenes again.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TestHost.idleUntil(() -> sceneIcon(main, "朋友聚会") != null);
		sceneIcon(main, "朋友聚会").performClick();
		assertTrue(ring(startNext(main).get()).keySet().containsAll(Arrays.asList("石头剪刀布", "数到七")));
	}

	/** Lets the spin end; returns the text the wheel stops on, checked to be the drawn question's. */
	static String landed(TruthDareActivity td, WheelView wheel) throws Exception {
		// Advances the main looper by 3 seconds of fake time so the spin finishes; the check
		// assumes every spin ends within that.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		String text = wheelItems(wheel).get(wheel.getCurrentItem());
		assertEquals(question(td.getQuestionId()), text);
		return text;
	}

	static List<String> wheelItems(WheelView wheel) throws Exception {
		// The wheel's adapter is private, so it is read by reflection through field().
		WheelAdapter a = (WheelAdapter) field(wheel, "adapter");
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < a.getItemsCount(); i++) {
			items.add(a.getItem(i));
		}
		return items;
	}

	/** The question's text as synced from the server. */
	static String question(int id) {
		return QuestionManager.getInstance().getQuestionById(id).getContent();
	}

	@Test
	public void questionBankKeepsOneTopicAndTheWheelDrawsFromIt() throws Exception {
		ListView list = gameTab();
		waitForQuestions();
		ActivityController<? extends Activity> wheelScreen = tapGame(list, "真心话大冒险");
		TruthDareActivity td = (TruthDareActivity) wheelScreen.get();
		// The settings button starts the bank for a result; the wheel screen is paused as it would
		// be while covered.
		td.findViewById(R.id.top_btn_question_setting).performClick();
		wheelScreen.pause();
		ShadowActivity.IntentForResult forResult = shadowOf(td).getNextStartedActivityForResult();
		ActivityController<QuestionBankSettingActivity> bank = Robolectric.buildActivity(
				QuestionBankSettingActivity.class, forResult.intent).setup();
		ListView tiles = (ListView) bank.get().findViewById(R.id.question_bank_content_setting);
		tapTile(tiles, "大冒险热身");
		tapTile(tiles, "情侣专场");
		// After these two taps, exactly one topic, id 1, is selected.
		assertEquals(Arrays.asList(1), QuestionManager.getInstance().getSelectedTopics());
		tapTile(tiles, "朋友聚会");
		// A tap on a further tile is refused with the select hint toast, and the selection stays
		// unchanged.
		assertEquals(bank.get().getString(R.string.question_bank_select_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(1), QuestionManager.getInstance().getSelectedTopics());
		tapTile(tiles, "情侣专场");
		tapTile(tiles, "情侣专场");
		// Two taps on the same tile leave the selection at topic 1.
		assertEquals(Arrays.asList(1), QuestionManager.getInstance().getSelectedTopics());

		// back on the wheel: every question on it is one of topic 1's five
		bank.get().findViewById(R.id.btn_question_bank_back).performClick();
		// The back button finishes the bank; the cancelled result is then delivered by hand before
		// the wheel screen resumes.
		assertTrue(bank.get().isFinishing());
		shadowOf(td).receiveResult(forResult.intent, Activity.RESULT_CANCELED, null);
		wheelScreen.resume();
		List<String> topic1 = new ArrayList<String>();
		// Ids 101 to 105 are the five questions of topic 1.
		for (int id = 101; id <= 105; id++) {
			topic1.add(question(id));
		}
		// the second spin has drawn them all, and starts over from the first page
		for (int spin = 0; spin < 2; spin++) {
			td.findViewById(R.id.punish_button).performClick();
			landed(td, (WheelView) td.findViewById(R.id.question_wheelview));
			List<String> shown = wheelItems((WheelView) td.findViewById(R.id.question_wheelview));
			// Containment both ways means the wheel's items and topic 1's questions are the same
			// set.
			assertTrue(shown.toString(), topic1.containsAll(shown) && shown.containsAll(topic1));
		}
		// topics without questions, past the first page: no pack
		assertNull(QuestionManager.getInstance().getQuestions(Arrays.asList(99)));
	}

	/** Taps the question-bank tile with this title. */
	static void tapTile(ListView tiles, String title) {
		ListAdapter a = tiles.getAdapter();
		// A row may hold a left tile and a right tile, so both titles are checked; getView with a
		// null convertView builds a fresh row each time.
		for (int i = 0; i < a.getCount(); i++) {
			View row = a.getView(i, null, tiles);
			if (title.equals(((TextView) row.findViewById(R.id.question_bank_item_title_left)).getText().toString())) {
				row.findViewById(R.id.question_bank_left_view).performClick();
				return;
			}
			// The right tile is matched only while visible, so a hidden right half can never be
			// tapped.
			if (row.findViewById(R.id.question_bank_right_view).getVisibility() == View.VISIBLE && title.equals(
					((TextView) row.findViewById(R.id.question_bank_item_title_right)).getText().toString())) {
				row.findViewById(R.id.question_bank_right_view).performClick();
				return;
			}
		}
		// Fails the test when no row has the title.
		throw new AssertionError("no tile " + title);
	}

	@Test
	public void whoIsSpyDealsEveryPlayerACardWithTheirWord() throws Exception {
		Activity engine = tapGame(gameTab(), "谁是卧底").get();
		find(engine.getWindow().getDecorView(), "开始发牌").performClick();
		Activity deal = startNext(engine).get();
		GameModel model = GameModel.getInstance(deal);
		// The spy seats are copied at deal start, so later changes to the model's array cannot
		// alter what each card is checked against.
		boolean[] spies = ((boolean[]) field(model, "mSpySeats")).clone();
		TextView hint = (TextView) deal.findViewById(R.id.operation_hint_textview);
		Map<String, Integer> words = new HashMap<String, Integer>();
		for (int p = 1; p <= 4; p++) {
			// The hint names players 1 to 4 in turn, so the round has four players.
			assertEquals("请" + p + "号玩家翻牌", hint.getText().toString());
			// the card lies face down: no word of the player before is on it
			View card = deal.getFragmentManager().findFragmentById(R.id.center_container).getView();
			// Before its tap each card is face down with an empty word, so no earlier player's
			// word shows.
			assertFalse(card.findViewById(R.id.front_cover_layout).isShown());
			assertEquals("", text(card, R.id.word_textview));
			card.findViewById(R.id.back_cover_imageview).performClick();
			// Idling runs the fragment change that swaps in the photo fragment.
			shadowOf(Looper.getMainLooper()).idle();
			Fragment shot = deal.getFragmentManager().findFragmentById(R.id.center_container);
			assertTrue(shot instanceof TakePictureFragment);
			// texts() puts a '|' after each text; stripping the separators leaves the fragment's
			// text as one string.
			String word = texts(shot.getView()).replace("|", "");
			// Player numbers start at 1 while spy seats are indexed from 0.
			assertEquals(field(model, spies[p - 1] ? "mSpyWord" : "mCivyWord"), word);
			assertEquals(deal.getString(R.string.take_picture_hint), hint.getText().toString());
			words.put(word, words.containsKey(word) ? words.get(word) + 1 : 1);
			// The shutter moves the deal on to the next player; after the fourth player the
			// activity finishes.
			deal.findViewById(R.id.take_picture_button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(deal.isFinishing());
		// one spy: three players got one word of a pair, one the other
		assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), new HashSet<Integer>(words.values()));
	}

	@Test
	public void whoIsSpyAsksBeforeLeavingAndDropsTheRound() throws Exception {
		Activity engine = tapGame(gameTab(), "谁是卧底").get();
		find(engine.getWindow().getDecorView(), "开始发牌").performClick();
		Activity deal = startNext(engine).get();
		deal.findViewById(R.id.back_cover_imageview).performClick();
		// the shutter tapped (off until the photo is handled), the photo can't be kept: on again for another try
		assertTrue(new File(deal.getFilesDir(), "whoisspy").createNewFile());
		View shutter = deal.findViewById(R.id.take_picture_button);
		// The shutter is disabled by hand, as a tap on it would do, so the test can check it is
		// turned on again.
		shutter.setEnabled(false);
		((TakePictureCallback) deal).onPictureTaken(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertTrue(shutter.isEnabled());
		// The back key opens the confirm dialog instead of finishing.
		deal.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Dialog ask = ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.cancel_btn).performClick();
		// Cancel closes the dialog and leaves the deal screen running.
		assertFalse(ask.isShowing());
		assertFalse(deal.isFinishing());
		// The on-screen back button opens the same dialog again.
		deal.findViewById(R.id.back_button).performClick();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.confirm_btn).performClick();
		assertTrue(deal.isFinishing());
		// After the confirm, the model has no word left to deal.
		assertNull(GameModel.getInstance(deal).getWordAndIdentity());
	}

	@Test
	public void customWordsNeedBothWordsAndReachTheEngine() throws Exception {
		Activity engine = tapGame(gameTab(), "谁是卧底").get();
		find(engine.getWindow().getDecorView(), "自定义词语").performClick();
		Activity dialog = startNext(engine).get();
		((EditText) dialog.findViewById(R.id.civy_txt)).setText("火锅");
		// With only the civilian word filled in, the confirm keeps the dialog open.
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertFalse(dialog.isFinishing());
		((EditText) dialog.findViewById(R.id.spy_txt)).setText("麻辣烫");
		dialog.findViewById(R.id.confirm_btn).performClick();
		assertTrue(dialog.isFinishing());
		// The engine screen shows both custom words.
		assertTrue(texts(engine.getWindow().getDecorView()).contains("平民词：火锅\n卧底词：麻辣烫"));
	}

	@Test
	public void offlineGameCardsFromASceneShowTheirRulesAndOpenPunishment() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits both for the two offline games to be stored and for the scene icon to appear.
		TestHost.idleUntil(() -> count("offline.db", "offlinegame") == 2 && sceneIcon(main, "朋友聚会") != null);
		sceneIcon(main, "朋友聚会").performClick();
		Activity chooser = startNext(main).get();
		Map<String, View> ring = ring(chooser);
		String[][] games = { { "石头剪刀布", "石头打剪刀，布包石头，剪刀剪布" }, { "数到七", "遇到7或者7的倍数，以敲桌或者喊过代替" } };
		for (String[] g : games) {
			ring.get(g[0]).performClick();
			Activity card = startNext(chooser).get();
			assertTrue(card instanceof OfflineGameActivity);
			assertEquals(g[0], ((TextView) card.findViewById(R.id.offline_game_title)).getText().toString());
			assertTrue(((TextView) card.findViewById(R.id.offline_game_describe)).getText().toString().contains(g[1]));
			card.findViewById(R.id.offline_game_punish).performClick();
			// The punish button opens the evidence screen.
			assertEquals(LeaveEvidenceActivity.class.getName(),
					shadowOf(card).getNextStartedActivity().getComponent().getClassName());
			// A tap on the header finishes the card, before the next game is opened from the ring.
			card.findViewById(R.id.offline_game_header_rect).performClick();
			assertTrue(card.isFinishing());
		}
	}

	static boolean logged(String msg) {
		// Returns true only if some Analytics-tagged log item's message equals msg exactly.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			if (item.msg.equals(msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks the tree depth first and appends each TextView's text followed by '|'; for example, a
	 * layout holding text views "a" and "b" gives "a|b|".
	 */
	static String texts(View v) {
		StringBuilder b = new StringBuilder();
		if (v instanceof TextView) {
			b.append(((TextView) v).getText()).append('|');
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				b.append(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return b.toString();
	}
}
