/*
 * Runs the step of creating a gamble where the user sets a title, a wager text and a player cap,
 * then hands off to a time-setting screen and finally posts the gamble to the server. State is
 * kept in this activity's fields and in the GambleInfo taken from GambleSceneManager; after the
 * wager screen returns OK, the wager is re-read from that object, and the request parameters are
 * read from it too. onCreate reads the create type, init binds the views, initContent fills them
 * for official (0) or custom (1) mode, and setListener wires the handlers. The create button
 * validates the input and saves it into GambleSceneManager before starting GambleTimeSetActivity.
 * An OK result from that screen sends the request; on success the share URL is stored, the
 * notification service is started and a preview opens.
 */
package com.duowan.huanjuwan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.GambleHotManager;
import com.duowan.huanjuwan.app.models.GambleSceneManager;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;
import com.duowan.huanjuwan.app.views.ClickableImageView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.StringRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GambleContentSetActivity extends BaseActivity {
    /**
     * Starting player cap in custom mode. Official mode takes its cap from GambleInfo instead.
     */
    private static final int DEFAULT_PLAYER = 10;
    /**
     * Used both as the log tag and as the tag on the create request.
     */
    private static final String TAG = "GambleOfficialSetActivity";
    /**
     * Request code for GambleWagerSetActivity. onActivityResult uses it to tell this result apart
     * from LIMIT_REQUEST_CODE.
     */
    public static final int WAGER_REQUEST_CODE = 0;
    public static final int LIMIT_REQUEST_CODE = 1;

    private View mFakeActionBackBtn;
    private EditText mCustomTitleEditText;
    private View mTitleRectView;
    private TextView mTitle;
    private Button mGambleNameSwitch;

    private EditText mCustomWagerEditText;
    private Button mChooseWagerBtn;
    private TextView mOfficialWagerTextView;

    private View mPlayerContentDeleteLineView;
    private Button mInfiniteBtn;
    private ClickableImageView mPlayerMinusView;
    private ClickableImageView mPlayerAddView;
    private TextView mPlayerContent;

    private Button mCreateGambleBtn;

    private ScrollView scrollView;

    /**
     * Index into mGambleOption. The name-switch button advances it cyclically.
     */
    private int mSwitchIndex = 0;// start from 0 ,which is the default
    /**
     * When true, the cap is drawn in gray with the strike line shown, and it is sent as 0 on
     * create. mMaxPlayer keeps its count, so turning the flag off restores the previous number.
     */
    private boolean mIsNotLimitPlayer = false;
    /**
     * A value of 0 in official GambleInfo means unlimited; the create handler also writes 0 here
     * when mIsNotLimitPlayer is set.
     */
    private int mMaxPlayer = 0;
    private String mSetGambleName = null;
    private String mWagerContent = null;
    /**
     * Filled only by initOptionList, which runs only in official mode, so it stays null in custom
     * mode.
     */
    private List<GambleHotManager.GambleOption> mGambleOption = null;
    private GambleInfo mGambleInfo = null;
    private int mCreateType = 0; // 0 official; 1 custom
    private String mShareUrl = null;
    /**
     * Set by parseGambleShareUrl when the server reports a non-200 status or null data; the error
     * toast appends it.
     */
    private String mErrorCode = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, otherwise Android throws when the window feature is
        // requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.setContentView(R.layout.activity_gamble_content_set);
        // Fetched before init because initContent reads the name, wager, options and cap from this
        // object.
        mGambleInfo = GambleSceneManager.getInstance().getGambleInfo();
        Intent intent = getIntent();
        // Without the extra, mCreateType stays 0 and the official layout is used.
        if (null != intent && intent.hasExtra("createGambleType")) {
            mCreateType = intent.getIntExtra("createGambleType", 0);
        }
        init();
    }

    private void init() {
        mFakeActionBackBtn = findViewById(R.id.gamble_contentset_header_rect);
        mTitleRectView = findViewById(R.id.gamble_position_rect_text);
        mTitle = (TextView) findViewById(R.id.gamble_position_name);
        mCustomTitleEditText = (EditText) findViewById(R.id.gamble_position_name_edit);
        // Both editable fields are given the same limit of 50 through Utils.setEditTextLimit.
        Utils.setEditTextLimit(this, mCustomTitleEditText, 50);
        if (mCreateType == 1) {
            // 如果是自定义
            mCustomTitleEditText.setVisibility(View.VISIBLE);
            mTitleRectView.setVisibility(View.GONE);
        } else {
            mCustomTitleEditText.setVisibility(View.GONE);
            mTitleRectView.setVisibility(View.VISIBLE);
        }
        mGambleNameSwitch = (Button) findViewById(R.id.gamble_position_switch);

        mCustomWagerEditText = (EditText) findViewById(R.id.gamble_wager_custom_description);
        Utils.setEditTextLimit(this, mCustomWagerEditText, 50);
        mOfficialWagerTextView = (TextView) findViewById(R.id.gamble_wager_official_description);
        mChooseWagerBtn = (Button) findViewById(R.id.gamble_wager_recommend);

        mPlayerContentDeleteLineView = findViewById(R.id.gamble_limit_delete_line);
        mInfiniteBtn = (Button) findViewById(R.id.gamble_limit_infinite);
        mPlayerMinusView = (ClickableImageView) findViewById(R.id.gamble_limit_maxplayer_minus);
        mPlayerAddView = (ClickableImageView) findViewById(R.id.gamble_limit_maxplayer_add);
        mPlayerContent = (TextView) findViewById(R.id.gamble_limit_maxplayer_content);

        mCreateGambleBtn = (Button) findViewById(R.id.gamble_create_btn);

        scrollView = (ScrollView) findViewById(R.id.gamble_official_fullbody);

        // Runs after every findViewById, because it writes into these views and calls
        // changeLimitState. Listeners are attached last.
        initContent();

        setListener();

    }

    /**
     * Official mode shows the name and wager read-only and loads the switchable name options.
     * Custom mode shows edit fields and starts with a limited cap of DEFAULT_PLAYER.
     */
    private void initContent() {
        if (mCreateType == 1) {
            mChooseWagerBtn.setText(R.string.gamble_wager_recommend);
            mCustomWagerEditText.setVisibility(View.VISIBLE);
            mOfficialWagerTextView.setVisibility(View.GONE);
            // The custom wager field starts with whatever result content the shared GambleInfo
            // already holds.
            mCustomWagerEditText.setText(mGambleInfo.getResultContent());
            mMaxPlayer = DEFAULT_PLAYER;
            mIsNotLimitPlayer = false;
        } else {
            mChooseWagerBtn.setText(R.string.gamble_wager_mofify);
            mSetGambleName = mGambleInfo.getName();
            mWagerContent = mGambleInfo.getResultContent();
            mTitle.setText(mSetGambleName);

            // May replace the name set above with the first parsed option; it falls back to
            // GambleInfo's name when there are no options.
            initOptionList(mGambleInfo.getOption());

            mCustomWagerEditText.setVisibility(View.GONE);
            mOfficialWagerTextView.setVisibility(View.VISIBLE);
            mOfficialWagerTextView.setText(mWagerContent);
            mMaxPlayer = mGambleInfo.getMaxPlayer();
            // For example, a stored cap of 0 starts in unlimited mode, while a cap of 8 starts
            // limited to 8.
            mIsNotLimitPlayer = (mMaxPlayer == 0) ? true : false;
        }
        // Draws the cap text and the infinite button for the mode chosen above.
        changeLimitState();
    }

    private void setListener() {
        mFakeActionBackBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                GambleContentSetActivity.this.finish();
            }
        });
        setGambleNameListener();
        setGambleWagerListener();
        setGamblePlayerListener();
        setCreateGambleListener();
    }

    /**
     * Wires the name switch and chains the Enter key from the title field to the wager field and
     * then to the create button.
     */
    private void setGambleNameListener() {
        mGambleNameSwitch.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mGambleOption.size() > 0) {
                    // Wraps around the list: with 3 options and index 2, the index becomes (2+1)%3
                    // = 0, so the first option shows again.
                    mSwitchIndex = (mSwitchIndex + 1) % mGambleOption.size();
                    mSetGambleName = mGambleOption.get(mSwitchIndex).description;
                    mTitle.setText(mSetGambleName);
                }
            }
        });
        setEditTextDownListener(mCustomTitleEditText, mCustomWagerEditText);
        setEditTextDownListener(mCustomWagerEditText, mCreateGambleBtn);
    }

    private void setGambleWagerListener() {
        // When an empty wager field gains focus, it is prefilled with the default wager prefix and
        // the cursor is placed after it.
        mCustomWagerEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (((EditText) v).getText().toString().equals("")) {
                        // 如果没有文字，默认加上赌注前缀
                        ((EditText) v).setText(R.string.gamble_custom_wager_default_head);
                        // 跳到尾部
                        ((EditText) v).setSelection(((EditText) v).length());
                    }
                }
            }
        });
        mChooseWagerBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GambleContentSetActivity.this, GambleWagerSetActivity.class);
                // The chosen wager is picked up in onActivityResult under WAGER_REQUEST_CODE.
                GambleContentSetActivity.this.startActivityForResult(intent, WAGER_REQUEST_CODE);
            }
        });
    }

    private void setGamblePlayerListener() {
        mInfiniteBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the flag flips; mMaxPlayer is untouched, so the displayed count returns
                // when limiting is turned back on.
                mIsNotLimitPlayer = !mIsNotLimitPlayer;
                changeLimitState();
            }
        });
        mPlayerMinusView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any minus press leaves unlimited mode, even when the count does not change.
                mIsNotLimitPlayer = false;
                // The minus button turns itself off at 1 (or 0, unlimited), so the cap never goes
                // below that. The add handler turns it back on.
                if (mMaxPlayer <= 1) {
                    v.setClickable(false);
                } else {
                    mMaxPlayer -= 1;
                }
                changeLimitState();
            }
        });
        mPlayerAddView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Turns the minus button back on once the count leaves 1, for example going from 1
                // to 2.
                if (mMaxPlayer == 1 && !mPlayerMinusView.isClickable()) {
                    mPlayerMinusView.setClickable(true);
                }
                mIsNotLimitPlayer = false;
                // This handler sets no upper bound on the count.
                mMaxPlayer += 1;
                changeLimitState();
            }
        });
    }

    private void setCreateGambleListener() {
        mCreateGambleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Custom mode reads the title from the edit field and rejects whitespace-only
                // text. Official mode relies on the name already chosen by initContent or the
                // switch, which is checked without trimming.
                if (mCreateType == 1) {
                    // 防止空格
                    mSetGambleName = mCustomTitleEditText.getText().toString();
                    if ((mSetGambleName == null || mSetGambleName.trim().equals(""))) {
                        toastContentHint(R.string.gamble_choose_content_hint);
                        return;
                    }
                } else {
                    if (mSetGambleName == null || mSetGambleName.equals("")) {
                        toastContentHint(R.string.gamble_choose_content_hint);
                        return;
                    }
                }
                // 赌注
                if (mCreateType == 1) {
                    // 如果是自定义
                    mWagerContent = mCustomWagerEditText.getText().toString().trim();
                }
                // A null or empty wager stops here with a hint, and nothing is saved.
                if (mWagerContent == null || mWagerContent.equals("")) {
                    toastContentHint(R.string.gamble_choose_wager_hint);
                } else {
                    // 判断是否是无限制
                    if (mIsNotLimitPlayer) {
                        // Unlimited is encoded as 0, which overwrites the counter value shown on
                        // screen.
                        mMaxPlayer = 0;
                    }
                    // Writes the values into GambleSceneManager before GambleTimeSetActivity
                    // starts; an OK result from that screen triggers the server request.
                    saveGambleContentInfo();
                    Intent intent = new Intent(GambleContentSetActivity.this, GambleTimeSetActivity.class);
                    GambleContentSetActivity.this.startActivityForResult(intent, LIMIT_REQUEST_CODE);
                }
            }
        });
    }

    private void toastContentHint(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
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
    public void onBackPressed() {
        // Finishes explicitly and then lets the default back handling run.
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A wager OK result refreshes the field that matches the mode. A time-set OK result sends
        // the create request, so the request is only sent after that screen confirms.
        if (requestCode == WAGER_REQUEST_CODE && resultCode == RESULT_OK) {
            // 一次性数据，通过数据中心传递
            mWagerContent = mGambleInfo.getResultContent();
            if (mCreateType == 1) {
                mCustomWagerEditText.setText(mWagerContent);
                // 让光标跳到文字最后
                mCustomWagerEditText.setSelection(mCustomWagerEditText.length());
            } else {
                mOfficialWagerTextView.setText(mWagerContent);
            }
            // Posted so that the scroll runs after the view has laid out the new text; calling it
            // directly could scroll to the old bottom.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        } else if (requestCode == LIMIT_REQUEST_CODE && resultCode == RESULT_OK) {
            sendCreateGambleRequest();
        }
    }

    // 点击空白键盘消失
    public boolean onTouchEvent(MotionEvent event) {
        // Only reached for touches that no child view consumed. A press down on empty space hides
        // the keyboard for the focused view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (this.getCurrentFocus() != null) {
                if (this.getCurrentFocus().getWindowToken() != null) {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        return super.onTouchEvent(event);
    }

    // 失去焦点的时候隐藏虚拟键盘
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            // Utils.isShouldHideInput decides from the focused view and the touch whether the
            // keyboard should close. The title field also loses focus, so its Enter chaining
            // starts fresh.
            if (Utils.isShouldHideInput(v, ev)) {

                Utils.hideVirtualKeyboard(this, v);
                mCustomTitleEditText.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @SuppressLint("NewApi")
    private void initOptionList(String option) {
        // Parses the option string into the list that the name switch cycles through.
        mGambleOption = GambleHotManager.getOptionsArrayWithIndex(option);
        // With options, the switch button is made visible and the first option becomes the name.
        // Without options, the switch keeps its layout visibility and the GambleInfo name is used.
        if (mGambleOption.size() > 0) {
            mSwitchIndex = 0;
            mGambleNameSwitch.setVisibility(View.VISIBLE);
            mSetGambleName = mGambleOption.get(mSwitchIndex).description;
        } else {
            mSetGambleName = mGambleInfo.getName();
        }
        mTitle.setText(mSetGambleName);
    }

    /**
     * Copies the validated screen values into the shared manager. The question type is always 0
     * here, and the creator id comes from UserManager.
     */
    private void saveGambleContentInfo() {
        GambleSceneManager manager = GambleSceneManager.getInstance();
        manager.setGambleName(mSetGambleName);
        manager.setGambleResult(mWagerContent);
        manager.setGambleMaxPlayer(mMaxPlayer);
        manager.setGambleQuestionType(0);
        manager.setGambleCreatorId(UserManager.getInstance().getId());
    }

    private void setHtmlContentRed(TextView view, int count) {
        // The count replaces %s and is shown enlarged, in a color different from the surrounding
        // text, before Html.fromHtml renders it.
        String formatStr = "<font color=\"#929292\">限制</font><big><font color=\"#f40c53\">%s</font></big><font color=\"#929292\">个人参加</font>";
        formatStr = String.format(formatStr, count);
        view.setText(Html.fromHtml(formatStr));
    }

    private void setHtmlContentGray(TextView view, int count) {
        // Same layout as the limited version, but the number uses the same gray as the text, so it
        // reads as inactive.
        String formatStr = "<font color=\"#929292\">限制</font><big><font color=\"#929292\">%s</font></big><font color=\"#929292\">个人参加</font>";
        formatStr = String.format(formatStr, count);
        view.setText(Html.fromHtml(formatStr));
    }

    /**
     * Switches between the two looks: unlimited highlights the infinite button, grays the count
     * and shows the strike line; limited resets the button and shows the count in the accent
     * color.
     */
    private void changeLimitState() {
        if (mIsNotLimitPlayer) {
            mInfiniteBtn.setBackgroundResource(R.drawable.gamble_limit_infinite_hover);
            mInfiniteBtn.setTextColor(getResources().getColor(R.color.white));
            setHtmlContentGray(mPlayerContent, mMaxPlayer);
            mPlayerContentDeleteLineView.setVisibility(View.VISIBLE);
        } else {
            mInfiniteBtn.setBackgroundResource(R.drawable.gamble_circular_bg);
            mInfiniteBtn.setTextColor(getResources().getColor(R.color.gamble_default_gray));
            setHtmlContentRed(mPlayerContent, mMaxPlayer);
            mPlayerContentDeleteLineView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Handles only the action id IME_NULL, which Enter key events deliver. It moves focus to
     * nextView and consumes the event, and returns false for every other action so the default
     * handling runs.
     */
    public void setEditTextDownListener(EditText editText, final View nextView) {
        editText.setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_NULL) {
                    v.clearFocus();
                    nextView.requestFocus();
                    return true;
                }
                return false;
            }
        });
    }
    
    /**
     * Shows the wait dialog and queues a POST through Netroid. Both callbacks close the dialog
     * before doing anything else.
     */
    private void sendCreateGambleRequest(){
        showWaitDialog();
        
        // 1 = POST
        StringRequest request = new StringRequest(1, "http://bet.example/bet/create", new Listener<String>() {
            @Override
            public void onSuccess(String response) {
                closeWaitDialog();
                // Null when the response is not valid JSON, carries a non-200 status, or lacks
                // data. In that case showGamblePreview shows the failure toast.
                mShareUrl = parseGambleShareUrl(response);
                GambleSceneManager.getInstance().setGambleShareUrl(mShareUrl);
                Intent gambleService = new Intent(GambleContentSetActivity.this, GambleLocalNotificationService.class);
                GambleContentSetActivity.this.startService(gambleService);
                showGamblePreview();
            }
            
            @Override
            public void onError(NetroidError error) {
                closeWaitDialog();
                // mErrorCode holds only what an earlier parse set; otherwise nothing is appended
                // to the message.
                Toast.makeText(GambleContentSetActivity.this, getString(R.string.gamble_share_error_description) + (mErrorCode != null ? mErrorCode : ""), Toast.LENGTH_SHORT).show();
                super.onError(error);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Every value is read from mGambleInfo when the queue builds the body. Numbers are
                // turned into strings by concatenation with an empty string, options is always
                // sent empty, and apiversion and platform are fixed.
                Map<String, String> map = new HashMap<String, String>();
                map.put("creatorid", ""+mGambleInfo.getCreatorId());
                map.put("deadline", ""+mGambleInfo.getDeadline());
                map.put("name", mGambleInfo.getName());
                Utils.LogDebug(TAG, "name: -----------> " + mGambleInfo.getName());
                map.put("options", "");
                map.put("punish", mGambleInfo.getResultContent());
                map.put("punishtype", ""+mGambleInfo.getPunishType());
                map.put("questiontype", ""+mGambleInfo.getType());
                map.put("maxplayer", ""+mGambleInfo.getMaxPlayer());
                map.put("apiversion", "v2");
                map.put("platform", "android");
                map.put("version", HuanjuwanAPI.HJWAPP_VERSION);
                return map;
            }
        };
        // The tag marks this request in the shared Netroid queue with the screen's TAG string.
        request.setTag(TAG);
        Netroid.getInstance().addToRequestQueue(request);
    } 
    
    /**
     * For example, {"status":200,"data":"u"} returns "u". {"status":500} sets mErrorCode to
     * "（Error code:500）" and returns null, and status 200 with null data does the same with code
     * 200. A JSON body that has no status but non-null data also returns the data. Parse errors
     * are printed, and the method returns null.
     */
    private String parseGambleShareUrl(String response){
        Utils.LogDebug(TAG, "jsonString --------------------> " + response);
        String gambleShareUrl = null;
        try {
            JSONObject json = new JSONObject(response);
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                mErrorCode = "（Error code:" + json.getInt("status") +"）";
            } else if (json.has("data") && !json.isNull("data")) {
                gambleShareUrl = json.getString("data");
                Utils.LogDebug(TAG, "url --------------------> " + gambleShareUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return gambleShareUrl;
    }
    
    private void showGamblePreview() {
        // Reads the share URL back from mGambleInfo, not from mShareUrl. Both outcomes log a
        // gamble_create analytics event with a success or failure value before opening the preview
        // or showing the server-failure toast.
        if (mGambleInfo.getShareUrl() != null && !mGambleInfo.getShareUrl().equals("")) {
            Map<String, String> eventResultMap = new HashMap<String, String>();
            eventResultMap.put("createResult", "success");
            MobclickAgent.onEvent(this, "gamble_create", eventResultMap);

            Intent intent = new Intent(this, GambleResultPreviewActivity.class);
            intent.putExtra("shareUrl", mGambleInfo.getShareUrl());
            this.startActivity(intent);
        } else {
            Map<String, String> eventResultMap = new HashMap<String, String>();
            eventResultMap.put("createResult", "failure");
            MobclickAgent.onEvent(this, "gamble_create", eventResultMap);

            Toast.makeText(this, R.string.gamble_create_failure_from_server, Toast.LENGTH_SHORT).show();
        }
    }
}
