/*
 * Shows one offline game screen, chosen by the "offlinegameId" intent extra. The id is parsed as
 * an integer, and id - 1 indexes four parallel arrays: background colour, rules text, cover image
 * and punish-button image. The title comes from GameManager's entry for that id. The punish button
 * opens LeaveEvidenceActivity, and the header finishes the activity with a slide-out animation.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.OfflineGameInfo;
import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.models.GameManager;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.duowan.huanjuwan.app.views.ClickableImageView;

/**
 * 跑路游戏Activity
 *
 */
public class OfflineGameActivity extends Activity {

	private static final String TAG = "OfflineGameActivity";
	
	private String mGameId = null;
	// 跑路游戏数据
	private OfflineGameInfo mOfflineGameInfo = null;
	// 跑路游戏描述数据
	private static final String[] mOfflineGameDescribe = {"石头打剪刀，布包石头，剪刀剪布", ""
			+ "以小于10的任意数字开始，依次报数\n"
			+ "遇到7或者7的倍数，以敲桌或者喊过代替\n"
			+ "遇到7或者7的倍数，如果数出来，就要接受惩罚"};
	// 场景封面数据
	private static final int[] mOfflineGameBgRes = { R.drawable.offline_game_caiquan,
		R.drawable.offline_game_seven};
	// 场景发布按钮
	private static final int[] mOfflinePunishBtnRes = { R.drawable.offline_game_caiquan_button_bg,
		R.drawable.offline_game_seven_button_bg};
	// 场景底层背景
	private static final int[] mOfflineBgRes = { R.color.offline_game_caiquan_bg,
		R.color.offline_game_seven_bg};
	// 场景背景View
	private View mOfflineGameBgView;
	// 标题View
	private TextView mOfflineTitleView;
	// 返回按钮View
	private View mOfflineBackBtn;
	// 场景描述View
	private TextView mOfflineGameDescribeView;
	// 发布惩罚View
	private ClickableImageView mOfflineGamePunishBtn;
	private ImageView mOfflineGameDescriptionBgView;
	// 跑路惩罚数据
	private SceneInfo mSceneInfo;   
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_offline_game);
		// 获取惩罚数据
		mSceneInfo = SceneManager.getInstance().getSceneInfo();
		// 获取跑路游戏数据
		Intent intent = getIntent();
		if(intent != null){
			if(intent.hasExtra("offlinegameId")){
				mGameId = intent.getStringExtra("offlinegameId");
			}
		}
		// Without a non-empty id no game info is loaded, yet initViewContent reads both the id and
		// the info.
		if(mGameId != null && !mGameId.equals("")){
			mOfflineGameInfo = GameManager.getInstance().getOfflineGameInfo(mGameId);
		}
		
		// 初始化界面
		init();
	}
	
	/**
	 * 初始化
	 */
	private void init(){
		// 初始化View组件
		initView();
		
		// 初始化内容
		initViewContent();
		
		// 初始化BtnListener
		initViewListener();
	}
	
	/**
	 * 初始化View组件
	 */
	private void initView(){
		mOfflineGameBgView = findViewById(R.id.offline_game_bg);
		mOfflineTitleView = (TextView) findViewById(R.id.offline_game_title);
		mOfflineBackBtn = findViewById(R.id.offline_game_header_rect);
		mOfflineGameDescribeView = (TextView) findViewById(R.id.offline_game_describe);
		mOfflineGamePunishBtn = (ClickableImageView) findViewById(R.id.offline_game_punish);
		mOfflineGameDescriptionBgView = (ImageView) findViewById(R.id.offline_game_describe_bg);
	}
	
	/**
	 * 初始化View内容
	 */
	private void initViewContent(){
		// Ids are 1-based: "2" gives index 1 in every array; an id outside "1" and "2" throws on
		// parsing or indexing.
		mOfflineGameBgView.setBackgroundResource(mOfflineBgRes[Integer.valueOf(mGameId) - 1]);
		mOfflineTitleView.setText(mOfflineGameInfo.getGameName());
		mOfflineGameDescribeView.setText(mOfflineGameDescribe[Integer.valueOf(mGameId) - 1]);
		mOfflineGameDescriptionBgView.setImageResource(mOfflineGameBgRes[Integer.valueOf(mGameId) - 1]);
		mOfflineGamePunishBtn.setImageResource(mOfflinePunishBtnRes[Integer.valueOf(mGameId) - 1]);
		
		mOfflineGamePunishBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OfflineGameActivity.this, LeaveEvidenceActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 初始化Button监听器
	 */
	private void initViewListener(){
		mOfflineBackBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
				// Called right after finish so the slide animation replaces the default exit
				// transition.
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		
	}
}
