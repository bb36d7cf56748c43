/*
 * Shows a scene's punishment games arranged on a circle and lets the user open one directly or
 * have one picked at random. onCreate builds a shuffled game list from the SceneManager scene,
 * starts the ring's scale animation and posts measurements of the circle's center and radius. When
 * the ring animation ends, one icon per game is placed around the circle, and the icons, then the
 * random button, pop in one after another. Index i of animViewList and of mAllGameList refer to
 * the same game, which the random pick depends on. Local games start from an intent built by
 * GameManager, offline games through OfflineGameActivity.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.GameManager;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.OfflineDataManager;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.duowan.huanjuwan.app.views.ClickableImageView;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class PunishChooseGameActivity extends Activity {
	private final static String TAG = "PunishChooseGameActivity";

	/**
	 * Offline game ids are 1-based indexes into this array: id "1" uses the first icon, id "2" the
	 * second.
	 */
	private static final int[] mOfflineGameIconRes = {
			R.drawable.offline_game_caiquan_icon,
			R.drawable.offline_game_seven_icon };

	private View mSceneHeaderRectView; // 彩色块
	private View mSceneBackBtn; // 回退按钮
	private TextView mSceneHeaderTitleView; // 场景标题内容

	private SceneInfo mSceneInfo; // 场景信息

	/**
	 * Forwarded to local games as sceneID; the scene shown and reported comes from SceneManager,
	 * not from this id.
	 */
	private int mSceneId = 0; // 场景ID
	private List<AllTypeGame> mAllGameList = null; // 场景关联的游戏
	private GameManager mGameManager = null; // 获取游戏信息的处理类

	private ImageView rotation_round = null;
	/**
	 * Position in the pop-in chain, advanced in each icon's amplify end callback and never reset.
	 */
	private int show_game_icon_index = 0;
	/**
	 * Last view given an animation, shared by startIconAnim and startSelectGameAnim.
	 */
	private View view = null;
	private Button random_game_btn = null;
	/**
	 * Screen x and y used as the circle's center, written by getGamePosition's posted runnable;
	 * both are zero until it runs.
	 */
	private int[] circle_center = new int[2];
	/**
	 * Half the ring image's width once laid out; while it is zero every icon lands on the center
	 * point.
	 */
	int radius = 0;
	/**
	 * Inflated icon views in mAllGameList order, followed by the random button.
	 */
	private List<View> animViewList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_punish_choose_game);
		Intent playgameIntent = getIntent();
		// 获得场景ID
		if (playgameIntent != null && playgameIntent.hasExtra("sceneID")) {
			mSceneId = playgameIntent.getIntExtra("sceneID", 0);
		}

		mSceneInfo = SceneManager.getInstance().getSceneInfo();
		mGameManager = GameManager.getInstance();
		initView();
		initViewContent();
		initViewListener();
		// Icons are placed from the center and radius measured by the runnables that
		// getGamePosition posts.
		startRotationRound();
		getGamePosition();
	}

	// 动画结束后创建一个一个Icon
	private void createGameIconInPosition() {
		int number = mAllGameList.size();
		animViewList = new ArrayList<View>();
		for (int i = 0; i < number; i++) {
			// The angle minus pi through sin and cos puts index 1 straight above the center and
			// moves clockwise; with 4 games the step 360/4 = 90 gives angles 450, 360, 270 and 180
			// for i = 0 to 3, i.e. left, top, right, bottom. Integer division rounds the step
			// down, so 7 games step 51 degrees and leave a 54-degree final gap.
			double angle = 360 - 360 / number * (i - 1);
			int x = (int) (radius * Math.sin((Math.toRadians(angle)) - Math.PI) + circle_center[0]);
			int y = (int) (radius * Math.cos((Math.toRadians(angle)) - Math.PI) + circle_center[1]);
			int[] position = {x, y};
			addGameIconToScreen(i,position);
		}
		// The random button goes last, so index i in animViewList still matches index i in
		// mAllGameList. startSelectGameAnim relies on this, and the pop-in chain ends with the
		// button.
		animViewList.add(random_game_btn);
		startIconAnim();
	}

	// 获取点击区域的圆心坐标
	private void getGamePosition() {
		// post defers these reads until after layout, when sizes and screen positions are known.
		random_game_btn.post(new Runnable() {
			@Override
			public void run() {
				random_game_btn.getLocationOnScreen(circle_center);
				// The x stays at the button's left edge; the y moves up by half the button's
				// height and back down 20 pixels.
				circle_center[1] = circle_center[1]
						- random_game_btn.getHeight() / 2 + 20;
			}
		});
		rotation_round.post(new Runnable() {
			@Override
			public void run() {
				radius = rotation_round.getWidth() / 2;
			}
		});
	}

	// 初始化View
	private void initView() {
		mSceneHeaderRectView = findViewById(R.id.scene_detail_header_rect);
		mSceneBackBtn = findViewById(R.id.scene_detail_back_btn);
		mSceneHeaderTitleView = (TextView) findViewById(R.id.scene_detail_header_title);
		initRandomGameView();
		initAllGameList();
	}

	private void initRandomGameView() {
		rotation_round = (ImageView) findViewById(R.id.rotation_round);
		random_game_btn = (Button) findViewById(R.id.random_game_btn);
		random_game_btn.setOnClickListener(new randomBtnClicklistener());
	}

	private void initAllGameList() {
		if (mAllGameList == null) {
			mAllGameList = new ArrayList<AllTypeGame>();
		}
		// Clearing means a repeated call rebuilds the list instead of appending duplicates.
		mAllGameList.clear();
		SceneManager sceneManager = SceneManager.getInstance();
		List<String> offlinegameids = GameManager.getGameIdList(
				sceneManager.getSceneInfo().getOfflineGameIds(),
				1);
		List<String> localgameids = GameManager.getGameIdList(sceneManager
				.getSceneInfo().getGameIds(), 0);

		// 类型 1 为离线游戏，0 为本地游戏
		for (String offlinegameid : offlinegameids) {
			AllTypeGame game = new AllTypeGame();
			game.gameId = offlinegameid;
			game.type = 1;
			mAllGameList.add(game);
		}
		for (String localgameid : localgameids) {
			AllTypeGame game = new AllTypeGame();
			game.gameId = localgameid;
			game.type = 0;
			mAllGameList.add(game);
		}
		// Shuffling changes which slot each game takes on every visit; the random pick later
		// indexes this same order.
		Collections.shuffle(mAllGameList);
	}

	// 设置游戏标题
	private void setGameTitle(TextView titleView, String title) {
		titleView.setText(title);
	}

	// 设置游戏Icon
	private void setGameIconByRes(ImageView gameIconView, int res) {
		gameIconView.setImageResource(res);
	}

	private void setGameIconByUrl(ImageView gameIconView, String url) {
		if (!Utils.networkConnected(this)) {
			Bitmap bitmap = OfflineDataManager.getInstance().getCachedImage(
					url);
			gameIconView.setImageBitmap(bitmap);
		} else {
			ImageRequest request = new ImageRequest(url,
					new Netroid.ImageViewListener(url, gameIconView), 0, 0, null);
			request.setTag(TAG);
			request.setCacheExpireTime(TimeUnit.DAYS, 2);
			Netroid.getInstance().addToRequestQueue(request);
		}
	}

	// 设置游戏Icon的点击事件的监听器
	private void setViewClickListener(final View convertView,
			final int gameType, final String gameId) {
		// Tapping an icon reports the pick and launches the game the same way as the random pick's
		// end callback.
		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				sceneDetailUmengReport(gameId);
				if (gameType == 0) {
					Intent intent = GameManager.getInstance().getLocalGameIntent(
							gameId);
					intent.putExtra("sceneID", mSceneId);
					// Local games get the scene id and the scene's punish type as extras; offline
					// games get only their id.
					intent.putExtra("resultType", mSceneInfo.getPunishType());
					startActivity(intent);
				} else {
					Intent beforeStartGameIntent = new Intent(
							PunishChooseGameActivity.this,
							OfflineGameActivity.class);
					beforeStartGameIntent.putExtra("offlinegameId",
							gameId);
					startActivity(beforeStartGameIntent);
				}
			}
		});
	}

	// 初始化场景内容
	private void initViewContent() {
		mSceneHeaderRectView.setBackgroundColor(mSceneInfo.getBgColor()); // 设置彩色块的颜色
		if (mSceneInfo.getResultDescription() != null) {
			mSceneHeaderTitleView.setText(mSceneInfo.getResultDescription()); // 设置场景结果文字描述
		}
	}

	// View的监听事件
	private void initViewListener() {
		mSceneBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
				overridePendingTransition(R.anim.push_right_in,
						R.anim.push_right_out);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Finishing here repeats the header back button's exit, including its slide-right
		// transition.
		finish();
		overridePendingTransition(R.anim.push_right_in,
				R.anim.push_right_out);

	}

	private void sceneDetailUmengReport(String gameId) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The reported scene id comes from mSceneInfo, not from mSceneId.
		map.put("sceneID", String.valueOf(mSceneInfo.getId())); // 场景ID
		map.put("gameId", String.valueOf(gameId));
		MobclickAgent.onEvent(this, "HUANJUWAN_scene", map);
	}

	private void addGameIconToScreen(int i,int[] position) {
		View frameContent = null;
		FrameLayout.LayoutParams frameParams = null;
		frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
		LayoutInflater inflater = LayoutInflater.from(this);
		frameContent = inflater.inflate(R.layout.game_icon_view, null);
		TextView gameTitleView = (TextView) frameContent.findViewById(R.id.scene_game_name);
		ClickableImageView gameThumbnailView = (ClickableImageView) frameContent.findViewById(R.id.scene_game_thumbnail);
		setGameContent(i,gameTitleView,gameThumbnailView);
		// Icons start hidden; startIconAnim reveals each one in turn.
		frameContent.setVisibility(View.INVISIBLE);
		// The computed point becomes the top-left margin, so the icon's corner, not its middle,
		// sits on the circle; addContentView layers it over the existing layout.
		frameParams.leftMargin = position[0];
		frameParams.topMargin = position[1];
		addContentView(frameContent,frameParams);
		animViewList.add(frameContent);
	}

	private void setGameContent(int i, TextView gameTitleView,ClickableImageView gameThumbnailView) {
		// Games are looked up by the same index that their view gets in animViewList.
		if (i < mAllGameList.size()) {
			final AllTypeGame game = mAllGameList.get(i);
			if (game.type == 1) {
				setGameTitle(gameTitleView, mGameManager.getOfflineGameTitle(game.gameId));
				setGameIconByRes(gameThumbnailView,
						mOfflineGameIconRes[Integer.valueOf(game.gameId)-1]);
			} else {
				setGameTitle(gameTitleView, mGameManager.getLocalGameTitle(game.gameId));
				setGameIconByRes(gameThumbnailView, mGameManager.getLocalGameIcon(game.gameId));
			}
			setViewClickListener(gameThumbnailView, game.type, game.gameId);
		}
	}

	private void startIconAnim() {
		// Stops once the index passes the last view, the random button; each end callback
		// increments it and calls back here, so views appear strictly one after another.
		if (show_game_icon_index <= animViewList.size() - 1) {
			view = animViewList.get(show_game_icon_index);
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.game_icon_amplify);
			view.startAnimation(animation);
			view.setVisibility(View.VISIBLE);
			animation.setAnimationListener(new gameIconAmplifyAnminListener(view));
		}
	}

	/**
	 * Keeps its own view reference because the outer view field is overwritten by later
	 * animations.
	 */
	class gameIconAmplifyAnminListener implements AnimationListener {
		View view = null;

		public gameIconAmplifyAnminListener(View v) {
			view = v;
		}

		@Override
		public void onAnimationEnd(Animation arg0) {
			Animation animation = AnimationUtils.loadAnimation(PunishChooseGameActivity.this,
					R.anim.game_icon_scaleto_nomal);
			// Shrinks this icon back to normal size while the next view begins its own amplify.
			view.startAnimation(animation);
			show_game_icon_index++;
			startIconAnim();
		}

		@Override
		public void onAnimationRepeat(Animation arg0) {
		}

		@Override
		public void onAnimationStart(Animation arg0) {
		}
	}

	private void startRotationRound() {
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.rotation_round_scale);
		rotation_round.startAnimation(animation);
		animation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}
			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
			@Override
			public void onAnimationEnd(Animation arg0) {
				// Icons are created only after the ring finishes its scale animation.
				createGameIconInPosition();
			}
		});
	}

	private void startSelectGameAnim() {
		// nextInt(size) returns 0 to size-1, so only game icons can be picked, never the random
		// button.
		int ranIndex = (new Random().nextInt(mAllGameList.size()));
		final AllTypeGame game = mAllGameList.get(ranIndex);
		// Works because animViewList holds each icon at the same index as its game in
		// mAllGameList.
		view = animViewList.get(ranIndex);
		Animation animation = AnimationUtils.loadAnimation(this,R.anim.amplify);
		view.startAnimation(animation);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The button is re-enabled only here, so taps during the highlight cannot start a
				// second pick.
				random_game_btn.setEnabled(true);
				sceneDetailUmengReport(game.gameId);
				if (game.type == 0) {
					Intent intent = GameManager.getInstance().getLocalGameIntent(game.gameId);
					intent.putExtra("sceneID", mSceneId);
					intent.putExtra("resultType", mSceneInfo.getPunishType());
					startActivity(intent);
				} else {
					Intent beforeStartGameIntent = new Intent(PunishChooseGameActivity.this,OfflineGameActivity.class);
					beforeStartGameIntent.putExtra("offlinegameId", game.gameId);
					startActivity(beforeStartGameIntent);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (animViewList != null) {
			animViewList.clear();
		}
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Drops queued Netroid requests tagged with this activity's TAG when the screen stops.
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
	}

	/**
	 * Pairs a game id string with its type; offline ids are also parsed as integers to pick an
	 * icon.
	 */
	public static class AllTypeGame {
		public int type;
		public String gameId;
	}

	class randomBtnClicklistener implements OnClickListener{
		@Override
		public void onClick(View arg0) {
			// Stays disabled until the highlight animation ends.
			random_game_btn.setEnabled(false);
			startSelectGameAnim();
		}
	}
}
