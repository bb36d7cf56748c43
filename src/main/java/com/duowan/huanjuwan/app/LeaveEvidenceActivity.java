/*
 * Shows the result of a scene, using the scene info held by SceneManager for the background color
 * and the description text. The capture button logs an analytics event and opens MediaActivity for
 * the scene. The title bar button and the back key both go through finishSelf, which returns to
 * the game-choice or punishment-choice screen for the same scene, depending on the scene's punish
 * type.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class LeaveEvidenceActivity extends Activity {
	
	private static final String TAG = "LeaveEvidenceActivity";
	
	private SceneInfo mSceneInfo = null;
	
	private View mLeaveEvidenceRectView = null;
	private View mSceneResultBackBtn = null;
	private TextView mSceneResultDescribeView = null;
	private ImageView mSceneResultCaptureVideoBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_leave_evidence);

		// get SceneInfo;
		mSceneInfo = SceneManager.getInstance().getSceneInfo();
		initView();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		MobclickAgent.onPause(this);
	}

	private void initView() {
		mLeaveEvidenceRectView = findViewById(R.id.leave_evidence_page_rect);
		mSceneResultBackBtn = findViewById(R.id.leave_evidence_page_title_rect);
		mSceneResultDescribeView = (TextView) findViewById(R.id.scene_result_description);
		mSceneResultCaptureVideoBtn = (ImageView)findViewById(R.id.scene_result_capture_video);
		
		// set bgColor
		if (mSceneInfo != null) {
			mLeaveEvidenceRectView.setBackgroundColor(mSceneInfo.getBgColor());
		}
		
		mSceneResultBackBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishSelf();
			}
		});
		
		if (mSceneInfo != null && mSceneInfo.getResultDescription() != null) {
			mSceneResultDescribeView.setText(mSceneInfo.getResultDescription());
		}
		
		mSceneResultCaptureVideoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 数据统计
				sceneDetailYYReport();
				Intent intent = new Intent(LeaveEvidenceActivity.this, MediaActivity.class);
				// Passes the scene id under the key "sceneID", the same key that finishSelf uses.
				intent.putExtra("sceneID", mSceneInfo.getId());
				startActivity(intent);
			}
		});
	}
	
	private void sceneDetailYYReport() {
		// One event with two entries: the scene name mapped to its id as a string, and a fixed
		// leaveEvidence entry.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put(mSceneInfo.getName(), String.valueOf(mSceneInfo.getId()));
		map.put("leaveEvidence","reslut");
		MobclickAgent.onEvent(LeaveEvidenceActivity.this, "HUANJUWAN_scene", map);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes this activity; finishSelf then starts the choice screen.
		finishSelf();
	}
	
	private void finishSelf() {
		Intent intent = null;
		// Punish type 0 goes back to choosing a game; any other value goes to choosing a
		// punishment.
		if (mSceneInfo.getPunishType() == 0) {
			intent = new Intent(LeaveEvidenceActivity.this, SceneChooseGameActivity.class);
		} else {
			intent = new Intent(LeaveEvidenceActivity.this, SceneChoosePunishActivity.class);
		}
		intent.putExtra("sceneID", mSceneInfo.getId());
		// If the target is already in the task, CLEAR_TOP closes the activities above it, so
		// returning does not keep growing the back stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
}
