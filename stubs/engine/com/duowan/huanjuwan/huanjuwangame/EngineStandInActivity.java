/*
 * Stand-in for the game engine (who-is-spy, biting shark, cats-vs-dogs), which is not in the
 * project. It answers the engine's start actions, shows which game and extras it got, reports an
 * event through AndroidInterFace, and for who-is-spy opens the offline dealing and the custom-word
 * screen. It also loads the engine's native stand-in (stubs/engine/native), whose CustomWordFinish
 * calls onCustomWords.
 */
package com.duowan.huanjuwan.huanjuwangame;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duowan.huanjuwan.whoisspyoffline.CustomWordDialog;
import com.duowan.huanjuwan.whoisspyoffline.DispatchActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EngineStandInActivity extends Activity {
	private static final String TAG = "EngineStandIn";
	public static final String ACTION_WHOISSPY = "com.duowan.huanjuwan.huanjuwangame.startwhoisspy";
	public static final String ACTION_BITINGSHARK = "com.duowan.huanjuwan.huanjuwangame.startbitingshark";
	public static final String ACTION_WRESTLING = "com.duowan.huanjuwan.huanjuwangame.startwrestling";
	// the offline dealing is started for 4 players with 1 spy
	private static final int PEOPLE_COUNT = 4;
	private static final int SPY_COUNT = 1;

	private static String sCivyWord;
	private static String sSpyWord;
	private static EngineStandInActivity sCurrent;

	static {
		loadNative();
	}

	private TextView mInfoView;

	/**
	 * Loads the native stand-in from the path in the system property engine.native.lib (a copy of it,
	 * so that each class loader gets its own), else the library "engine" from the library path.
	 */
	private static void loadNative() {
		String path = System.getProperty("engine.native.lib");
		try {
			if (path == null) {
				System.loadLibrary("engine");
				return;
			}
			File copy = File.createTempFile("engine", ".so");
			copy.deleteOnExit();
			InputStream in = new FileInputStream(path);
			OutputStream out = new FileOutputStream(copy);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
			System.load(copy.getAbsolutePath());
		} catch (IOException | UnsatisfiedLinkError e) {
			Log.e(TAG, "Error on loading the native stand-in", e);
		}
	}

	/**
	 * Called from native code when the custom-word screen is confirmed.
	 */
	public static void onCustomWords(String civyWord, String spyWord) {
		sCivyWord = civyWord;
		sSpyWord = spyWord;
		if (sCurrent != null) {
			sCurrent.showInfo();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sCurrent = this;
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mInfoView = new TextView(this);
		layout.addView(mInfoView);

		if (ACTION_WHOISSPY.equals(getIntent().getAction())) {
			Button dispatch = new Button(this);
			dispatch.setText("开始发牌");
			dispatch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(EngineStandInActivity.this, DispatchActivity.class);
					intent.putExtra("people_count", PEOPLE_COUNT);
					intent.putExtra("spy_count", SPY_COUNT);
					startActivity(intent);
				}
			});
			layout.addView(dispatch);
			Button customWord = new Button(this);
			customWord.setText("自定义词语");
			customWord.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(EngineStandInActivity.this, CustomWordDialog.class));
				}
			});
			layout.addView(customWord);
		}
		setContentView(layout);
		showInfo();

		String action = getIntent().getAction();
		if (action != null) {
			// the event id is the action's last part, e.g. startwhoisspy
			AndroidInterFace.reportEvent(action.substring(action.lastIndexOf('.') + 1));
		}
	}

	@Override
	protected void onDestroy() {
		if (sCurrent == this) {
			sCurrent = null;
		}
		super.onDestroy();
	}

	private void showInfo() {
		Intent intent = getIntent();
		String action = intent.getAction();
		String game;
		if (ACTION_WHOISSPY.equals(action)) {
			game = "谁是卧底";
		} else if (ACTION_BITINGSHARK.equals(action)) {
			game = "鲨鱼咬咬咬";
		} else if (ACTION_WRESTLING.equals(action)) {
			game = "喵星人vs汪星人";
		} else {
			game = String.valueOf(action);
		}
		StringBuilder text = new StringBuilder();
		text.append("游戏：").append(game)
				.append("\ngameType=").append(intent.getIntExtra("gameType", -1))
				.append("\nsceneID=").append(intent.getIntExtra("sceneID", -1))
				.append("\nresultType=").append(intent.getIntExtra("resultType", -1));
		if (sCivyWord != null) {
			text.append("\n平民词：").append(sCivyWord).append("\n卧底词：").append(sSpyWord);
		}
		mInfoView.setText(text.toString());
	}
}
