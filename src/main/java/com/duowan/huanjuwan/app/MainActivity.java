/*
 * Hosts the main screen: a three-tab bottom bar (game 0, scene 1, user 2) that swaps the matching
 * fragment into the container, plus a once-a-day app update check and a press-back-twice-to-exit
 * rule. lastPosition is the shared state. changeBottomSelectedState reads it as the previous tab,
 * openFragment then overwrites it, and onSaveInstanceState stores it so that a recreated activity
 * reopens the same tab. The update check runs only on a fresh start. Its response fills updateInfo
 * and shows the dialog built in onResume; onPause dismisses that dialog, and onStop cancels any
 * request still pending.
 */
package com.duowan.huanjuwan.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.UpdateInfo;
import com.duowan.huanjuwan.app.common.UpdateUtils;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

	private static final String TAG = "MainActivity";

	// 云更新
	private static final String UPDATE_APP_REQUEST = "updateAppRequest";
	/**
	 * Starts from whether UpdateUtils reports a check already made today, and turns true once a
	 * response arrives; initUpdateApp skips the request while it is true.
	 */
	private boolean hasCheckUpdate = false;
	private UpdateInfo updateInfo;
	private Dialog mUpdateDialog = null;

	private static final String FRAGMENT_GAME = "game_fragment";
	private static final String FRAGMENT_SCENE = "scene_fragment";
	private static final String FRAGMENT_USER = "user_fragment";

	private RelativeLayout gameMenu, sceneMenu, userMenu;
	private ImageView gameIcon, sceneIcon, userIcon;
	private TextView gameTitle, sceneTitle, userTitle;

	/**
	 * Counts back presses within the 2-second window set up in onBackPressed.
	 */
	private int mBackPressCount = 0; // 用于退出
	/**
	 * Index of the tab currently shown; it starts at 1, so the scene tab opens first.
	 */
	private int lastPosition = 1; // 默认为1

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		hasCheckUpdate = UpdateUtils.hasCheckToday();
		initDataReport();

		// A null bundle means a fresh start, which is the only case that checks for updates; a
		// recreated activity restores its tab instead.
		if (savedInstanceState == null) {
			Utils.LogDebug(TAG, "activity was destroyed, onCreate from restore");
			initUpdateApp();
		} else {
			// 从savedInstanceState中恢复, 获得位置信息
			if (savedInstanceState.containsKey("lastPosition")) {
				lastPosition = savedInstanceState.getInt("lastPosition");
			}
		}

		initBottomMenu();
		// Highlights and opens the default or restored tab; because position equals lastPosition
		// here, no other tab is reset.
		setCurrentPosition(lastPosition);
	}

	private void initBottomMenu() {
		gameMenu = (RelativeLayout) findViewById(R.id.game_menu_view);
		sceneMenu = (RelativeLayout) findViewById(R.id.scene_menu_view);
		userMenu = (RelativeLayout) findViewById(R.id.user_menu_view);

		gameIcon = (ImageView) findViewById(R.id.game_menu_icon);
		sceneIcon = (ImageView) findViewById(R.id.scene_menu_icon);
		userIcon = (ImageView) findViewById(R.id.user_menu_icon);

		gameTitle = (TextView) findViewById(R.id.game_menu_title);
		sceneTitle = (TextView) findViewById(R.id.scene_menu_title);
		userTitle = (TextView) findViewById(R.id.user_menu_title);

		gameMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentPosition(0);
			}
		});
		sceneMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentPosition(1);
			}
		});
		userMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentPosition(2);
			}
		});
	}
	
	/**
	 * Must run before openFragment updates lastPosition, because it reads lastPosition as the
	 * previously selected tab. With lastPosition 1 and position 0, the game tab is highlighted and
	 * the scene tab is reset. Selecting the current tab again only re-applies the highlight.
	 */
	private void changeBottomSelectedState(int position) {
		if (position == 0) {
			gameIcon.setImageResource(R.drawable.bottombar_game_hover);
			gameTitle.setTextColor(getResources().getColor(R.color.main_bottom_bar_select_color));
		}
		else if (position == 1) {
			sceneIcon.setImageResource(R.drawable.bottombar_scene_hover);
			sceneTitle.setTextColor(getResources().getColor(R.color.main_bottom_bar_select_color));
		}
		else if (position == 2) {
			userIcon.setImageResource(R.drawable.bottombar_custom_hover);
			userTitle.setTextColor(getResources().getColor(R.color.main_bottom_bar_select_color));
		}

		if (position != lastPosition) {
			if (lastPosition == 0) {
				gameIcon.setImageResource(R.drawable.bottombar_game_normal);
				gameTitle.setTextColor(getResources().getColor(R.color.main_bottom_bar_default_color));
			}
			else if (lastPosition == 1) {
				sceneIcon.setImageResource(R.drawable.bottombar_scene_normal);
				sceneTitle.setTextColor(getResources().getColor(R.color.main_bottom_bar_default_color));
			}
			else if (lastPosition == 2) {
				userIcon.setImageResource(R.drawable.bottombar_custom_normal);
				userTitle.setTextColor(getResources().getColor(R.color.main_bottom_bar_default_color));
			}
		}
	}

	private void initDataReport() {
		MobclickAgent.setDebugMode(false);
		MobclickAgent.openActivityDurationTrack(true);
		MobclickAgent.updateOnlineConfig(MainActivity.this);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		initUpdateDialog();
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("lastPosition", lastPosition);
	}

	@Override
	protected void onPause() {
		releaseUpdateDialog();
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		Netroid.getInstance().getRequestQueue().cancelAll(UPDATE_APP_REQUEST);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the dialog text: a version line, a size line, a blank line, then a description
	 * heading and the description; updateInfo must already be set.
	 */
	private String genUpdateInfo() {
		return getResources().getString(R.string.update_version) + updateInfo.getVersionName() + "\n"
				+ getResources().getString(R.string.update_filesize) + updateInfo.getSize() + "\n\n"
				+ getResources().getString(R.string.update_description) + "\n" + updateInfo.getDescription();
	}

	private void initUpdateDialog() {
		// Built only once and kept across pauses; onPause only dismisses it.
		if (mUpdateDialog == null) {
			mUpdateDialog = new Dialog(MainActivity.this, R.style.dialog_style);
			mUpdateDialog.setContentView(R.layout.dialog_update_app);
			mUpdateDialog.setCancelable(true);

			Button cancelBtn = (Button) mUpdateDialog.findViewById(R.id.cancel_btn);
			cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(MainActivity.this, "update_cancel");
					mUpdateDialog.dismiss();
				}
			});

			Button doneBtn = (Button) mUpdateDialog.findViewById(R.id.done_btn);
			doneBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					// Opens the download link with an ACTION_VIEW intent.
					intent.setData(Uri.parse(updateInfo.getDownloadUrl()));
					startActivity(intent);
					MobclickAgent.onEvent(MainActivity.this, "update_ok");
					mUpdateDialog.dismiss();
				}
			});
		}
	}

	private void releaseUpdateDialog() {
		if (mUpdateDialog != null) {
			mUpdateDialog.dismiss();
		}
	}

	private void showUpdateDialog() {
		// Does nothing until onResume has created the dialog; the text is rebuilt from updateInfo
		// each time it is shown.
		if (mUpdateDialog != null) {
			TextView desp = (TextView) mUpdateDialog.findViewById(R.id.description);
			desp.setText(genUpdateInfo());

			mUpdateDialog.show();
		}
	}

	private void initUpdateApp() {
		// Skipped if a check was already made today or there is no network; the check date is
		// saved before sending, so it is recorded even if the request fails.
		if (!hasCheckUpdate && Utils.networkConnected(this)) {
			UpdateUtils.saveCheckDate();

			JsonObjectRequest updateJsonRequest = new JsonObjectRequest(UpdateUtils.getUpdateUrl(), null,
					new Listener<JSONObject>() {
						@Override
						public void onSuccess(JSONObject content) {
							hasCheckUpdate = true;
							String currentVersionCode = UpdateUtils.getCurrentVersionCode();
							String destVersionCode = UpdateUtils.getVersionCode(content);
							// The update info is parsed and the dialog shown only when
							// isNeedUpdate judges the server's version code to need an update.
							if (UpdateUtils.isNeedUpdate(currentVersionCode, destVersionCode)) {

								updateInfo = UpdateUtils.parseToUpdateInfo(content);
								showUpdateDialog();
							}
						}
					});

			updateJsonRequest.setTag(UPDATE_APP_REQUEST);
			Netroid.getInstance().addToRequestQueue(updateJsonRequest);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The first press shows a hint and resets the counter after 2000 ms; a second press before
		// then finishes the activity. For example, presses at 0 s and 1.5 s exit, while presses at
		// 0 s and 2.5 s just show the hint twice.
		mBackPressCount++;
		if (mBackPressCount == 2) {
			finish();
		} else if (mBackPressCount == 1) {
			Toast.makeText(MainActivity.this, R.string.finish_hint, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					mBackPressCount = 0;
				}
			}, 2000);
		}
	}

	public void setCurrentPosition(int position) {
		changeBottomSelectedState(position);
		
		if (lastPosition == -1) {
			lastPosition = position;
		}
		
		// Each tab logs its own analytics event on every selection, including reselecting the
		// current tab; any other position opens no fragment.
		switch (position) {
		case 0: // 游戏
			MobclickAgent.onEvent(MainActivity.this, "HUANJUWAN_game");
			openFragment(position, FRAGMENT_GAME);
			break;
		case 1: // 情景
			MobclickAgent.onEvent(MainActivity.this, "HUANJUWAN_scene");
			openFragment(position, FRAGMENT_SCENE);
			break;
		case 2: // 我的
			MobclickAgent.onEvent(MainActivity.this, "HUANJUWAN_my");
			openFragment(position, FRAGMENT_USER);
			break;
		default:
			break;
		}
	}

	private void openFragment(int position, String fragmentTag) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		// Updated here, after changeBottomSelectedState has already used the old value.
		lastPosition = position;

		// A fragment already in the manager under this tag is reused. Tags are compared with ==,
		// which holds because the callers pass the FRAGMENT_* constants themselves.
		Fragment fragment = fm.findFragmentByTag(fragmentTag);
		if (fragment == null) {
			if (fragmentTag == FRAGMENT_SCENE) {
				fragment = new SceneFragment();
			}
			else if (fragmentTag == FRAGMENT_GAME) {
				fragment = new GameFragment();
			}
			else if (fragmentTag == FRAGMENT_USER) {
				fragment = new UserCenterFragment();
			}
		}

		// 实现Fragment切换
		ft.replace(R.id.container, fragment, fragmentTag);
		// Each switch is pushed onto the fragment back stack.
		ft.addToBackStack(null);

		// commit throws once state has been saved. ft is spent by then, so the fallback commits
		// the same change in a new transaction anyway, and that change can be lost on restore.
		try {
			ft.commit();
		} catch (Exception e) {
			fm.beginTransaction().replace(R.id.container, fragment, fragmentTag).addToBackStack(null)
					.commitAllowingStateLoss();
		}
	}
}
