/*
 * Routes one bet to the right screen. It takes a bet object or an id from its intent and requires
 * a logged-in account, sending the user to login and continuing in onActivityResult. It fetches
 * the bet by id when no object is held. A settled bet opens the final-result activity and this
 * activity finishes. Otherwise the creator or participant fragment is placed in R.id.content,
 * depending on whether the account id equals the creator id. It also provides the wait dialog its
 * fragments call, and cancels its own fetch when stopped.
 */
package com.duowan.huanjuwan.app;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 
 *         <p>
 *         主要逻辑：
 *         1、首次进入的时候检测用户是否登录，如果没登录，则跳转登陆界面 2、如果设置了结果，即answer字段不为空，则直接跳转最终结果界面
 *         3、如果是创建者，并且还没设置结果，则跳转创建者界面 4、如果是非创建者，并且还没设置结果，则跳转参与者界面
 *         5、此界面没有具体绘制逻辑，主要负责跳转，UI绘制在对应Fragment中
 */

public class GambleDetailActivity extends FragmentActivity {
    private static final String TAG = "GambleDetailActivity";

    /**
     * 请求码：登录结果
     */
    private final static int REQUEST_CODE_LOGIN = 1;

    /**
     * 当前赌局ID
     */
    private int gambleId;
    /**
     * Fragments read this in their onCreate through getGambleInfo, so it must be set before a
     * fragment is added.
     */
    private GambleInfo gambleInfo = null;

    /**
     * True from the start of the login screen until the onStart of the return from it.
     */
    private boolean loginShown = false;

    /**
     * 用户管理
     */
    private UserManager userManager;

    /**
     * 等待对话框
     */
    private ProgressDialog dialog = null;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gamble_detail);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        Intent data = getIntent();
        if (data != null) {
            if (data.hasExtra("gamble_id")) {
                gambleId = data.getIntExtra("gamble_id", -1);
            }
            if (data.hasExtra("gamble_info")) {
                gambleInfo = (GambleInfo) data.getSerializableExtra("gamble_info");
            }
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this new intent rather than the one the activity was
        // started with.
        setIntent(intent);
        Intent data = getIntent();
        if (data != null) {
            if (data.hasExtra("gamble_id")) {
                gambleId = data.getIntExtra("gamble_id", -1);
                // The bet shown so far is not the one named now; gamble_info, if given, follows.
                gambleInfo = null;
            }
            if (data.hasExtra("gamble_info")) {
                gambleInfo = (GambleInfo) data.getSerializableExtra("gamble_info");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // At least one of the two extras must have been given.
        if (gambleInfo == null && gambleId == -1) {
            throw new IllegalArgumentException("需要传递gamble_info或者gamble_id参数");
        }
        userManager = UserManager.getInstance();

        // A logged-in account is required before anything is shown. Without one, login runs first
        // and onActivityResult continues from there, whether it runs before or after the onStart
        // of the return from login, which does nothing.
        if (loginShown) {
            loginShown = false;
        } else if (!userManager.isAccountExist()) {
            loginShown = true;
            Intent loginIntent = new Intent(this, UserLoginActivity.class);
            startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
        } else if (gambleInfo != null && getSupportFragmentManager().findFragmentById(R.id.content) != null) {
            // onStart runs on every return to the foreground: the bet is fetched again by its id,
            // so the fragment is chosen from its current state and replaced, or a settled bet goes
            // on to the result screen. A new intent that names a bet by id alone is fetched by
            // initView.
            gambleId = gambleInfo.getId();
            getGambleInfoByGambleId();
        } else {
            initView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only the activity's own bet fetch is cancelled here. Fragment requests use their own
        // tags.
        Netroid.getInstance().getRequestQueue().cancelAll(TAG);
    }

    private void initView() {
        if (gambleInfo == null) {
            getGambleInfoByGambleId();
        } else {
            showProperFragment();
        }
    }

    private void getGambleInfoByGambleId() {
        // Formats the detail endpoint with the current id. On a refresh from onStart, this is the
        // id of the bet already held.
        String urlString = String.format(HuanjuwanAPI.GAMBLE_DETAIL_API, gambleId);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(urlString, null, new Listener<JSONObject>() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    // Any status other than 200 shows a toast and finishes. The return skips the
                    // display step below.
                    if (jsonObject.has("status") && jsonObject.getInt("status") == 200) {
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        GambleInfo info = RequestResultParse.createGambleInfoFromJson(dataJsonObject);
                        if (info != null) {
                            gambleInfo = info;
                        }
                    } else {
                        Toast.makeText(GambleDetailActivity.this, "获取赌局信息失败", Toast.LENGTH_SHORT).show();
                        finish();
                        return;
                    }
                } catch (Exception e) {
                    // A parse failure is only logged. If a bet was already held, as on a refresh,
                    // the old object is shown again; with none, the code below shows a toast and
                    // finishes.
                    Log.e(TAG, "Error on initViewByGambleId", e);
                }

                if (gambleInfo != null) {
                    showProperFragment();
                } else {
                    Toast.makeText(GambleDetailActivity.this, "获取赌局信息失败", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }

            @Override
            public void onError(NetroidError error) {
                super.onError(error);
                Toast.makeText(GambleDetailActivity.this, "获取赌局信息失败", Toast.LENGTH_SHORT).show();
                finish();
            }

        });
        jsonObjectRequest.setTag(TAG);
        Netroid.getInstance().addToRequestQueue(jsonObjectRequest);

    }

    private static final int PAGE_GAMBLE_INFO = 1;
    private static final int PAGE_GAMBLE_RESULT = 2;

    private void showProperFragment() {
        progressBar.setVisibility(View.GONE);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Compares the bet's creator id with the logged-in account's id using equals. Both
        // branches then apply the same answer test.
        if (gambleInfo.getCreatorId().equals(UserManager.getInstance().getAccount().getId())) {
            if (gambleInfo.getAnswer() != null && !gambleInfo.getAnswer().equals("")) {
                openResultPage();
                // Finishes after launching the result screen, so back does not return to this
                // routing screen.
                finish();
            } else {
                GambleCreaterDetailFragment fragment = new GambleCreaterDetailFragment();
                // replace swaps out any fragment left by an earlier pass, and the new fragment
                // reads the current gambleInfo.
                ft.replace(R.id.content, fragment);
                ft.commit();
            }
        } else {
            if (gambleInfo.getAnswer() != null && !gambleInfo.getAnswer().equals("")) {
                openResultPage();
                finish();
            } else {
                GamblePaticipantDetailFragment fragment = new GamblePaticipantDetailFragment();
                ft.replace(R.id.content, fragment);
                ft.commit();
            }

        }
    }

    private void openResultPage() {
        Intent intent = new Intent(GambleDetailActivity.this, GambleFinalResultActivity.class);
        intent.putExtra("gamble_info", gambleInfo);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_LOGIN) {
            // Continues only when login reports RESULT_OK. A cancel or any other result closes
            // this screen.
            if (resultCode == RESULT_OK) {
                initView();
            } else {
                finish();
            }
        }
    }

    public GambleInfo getGambleInfo() {
        return gambleInfo;
    }

    public void setGambleInfo(GambleInfo item) {
        this.gambleInfo = item;
    }

    /**
     * 显示等待Dialog
     */
    public void showWaitDialog() {
        // The dialog is built once and reused, and later calls just show it again.
        if (dialog == null) {
            View dialogView = View.inflate(this, R.layout.custom_waitting_dialog, null);
            dialog = new ProgressDialog(this, R.style.transcutestyle_dialog_style);
            dialog.setCancelable(false);
            dialog.show();
            dialog.setContentView(dialogView);
            ImageView spaceshipImage = (ImageView) dialogView.findViewById(R.id.img);
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(this, R.anim.loading_animation);
            spaceshipImage.startAnimation(hyperspaceJumpAnimation);
            // The back key finishes the whole activity even though the dialog cannot be cancelled.
            // Returning false leaves the key event unconsumed.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                        GambleDetailActivity.this.finish();
                    }
                    return false;
                }
            });
        } else {
            dialog.show();
        }
    }

    /**
     * 关闭等待Dialog
     */
    public void closeWaitDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses a dialog that is still showing before the activity goes, so its window is not
        // left attached.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
