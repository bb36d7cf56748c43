/*
 * Lets the user pick the wager (punishment) text for a gamble and saves it to GambleSceneManager.
 * On start it fills the edit box with any saved result, wires the listeners, and requests the
 * punish list over the network. A successful reply builds up to three rows of wager entries, with
 * a custom entry last. Tapping an entry parses its punish string into options and opens an
 * expanding detail panel under its row, with a triangle pointing at the entry. Picking an option
 * tints the entry's icon and copies the option's description into the edit box. The confirm button
 * stores that text and finishes with RESULT_OK.
 */
package com.duowan.huanjuwan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.GamblePunishInfo;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.GambleSceneManager;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.views.AsyncImageView;
import com.duowan.huanjuwan.app.views.ExpandCollapseAnimation;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GambleWagerSetActivity extends Activity {

    /**
     * Serves as the log tag and also as the request tag, so onStop can cancel the punish-list
     * request with cancelAll(TAG).
     */
    private static final String TAG = "GambleWagerSetNewActivity";

    private LayoutInflater mLayoutInflater = null;

    /**
     * One entry per punish info in list order, then the custom entry last. For i below
     * mPunishInfoList.size(), index i here matches index i in mPunishInfoList.
     */
    private List<WagerSetView> mWagerViewList = null;

    /**
     * Option rows of the wager that is open now. addAllWagerDetailView rebuilds them on each tap.
     * A row holds one option, or two when there are four or more options.
     */
    private List<WagerDetailView> mWagerDetailViewList = null;

    private View mFakeActionBarBackBtn;
    private View mWagerRectView;
    private View mLoadingProgressBar;

    private View mWagerSetRectView;
    private ViewGroup mWagerRow1, mWagerRow2, mWagerRow3;

    /**
     * These containers are expanded and collapsed by animation. The matching mDetailRow groups
     * inside them hold the option rows.
     */
    private ViewGroup mDetailRow1Rect, mDetailRow2Rect, mDetailRow3Rect;

    private ViewGroup mDetailRow1, mDetailRow2, mDetailRow3;

    /**
     * One pointer per row. It is moved under the centre of the tapped entry.
     */
    private View mRow1Triangle, mRow2Triangle, mRow3Triangle;
    private EditText mWagerContentEditText;
    private Button mConfirmWagerBtn;

    private View mCustomBtnRect;
    private Button mCustomCancelBtn;
    private Button mCustomOkBtn;

    /**
     * Read once when the class loads; the pixel sizes below depend on it. With density 2.0,
     * EDITTEXT_CHANGED_HEIGHT is 168 px and WAGER_DETAIL_RECT_HEIGHT is 262 px.
     */
    private static final float METRICS_DENSITY = Utils.getMetrics(HuanjuwanApplication.getAppContext()).density;
    private static final int EDITTEXT_CHANGED_HEIGHT = (int) (84 * METRICS_DENSITY);
    private static final int WAGER_DETAIL_RECT_HEIGHT = (int) (131 * METRICS_DENSITY);

    /**
     * Drawable and colour ids passed to setDetailItemChoosedState for the unselected and selected
     * look of an option.
     */
    private static final int option_default_icon = R.drawable.point_normal;
    private static final int option_hover_icon = R.drawable.point_hover;
    private static final int option_text_default_color = R.color.gamble_wager_detail_option_default;
    private static final int option_text_hover_color = R.color.gamble_wager_detail_option_selected;
    /**
     * Plain pixels with no density scaling. It is subtracted so the triangle's centre, not its
     * left edge, lines up with the entry's centre.
     */
    private static final int TRIANGLE_WIDTH_HALF = 20;

    /**
     * Stays null until a reply is parsed (or if parsing gives null). onRestart uses null to decide
     * whether to request again.
     */
    private List<GamblePunishInfo> mPunishInfoList = null;
    /**
     * The wager text accepted last. The custom cancel button puts it back into the edit box.
     */
    private String mWagerContent = null;

    /**
     * Index into mWagerViewList of the icon that is tinted now; -1 means none.
     */
    private int mLastChoosedWagerIndex = -1;
    /**
     * Flat index into mDetailWagerList of the chosen option. It only means something together with
     * mLastChoosedWagerIndex.
     */
    private int mLastChoosedOptionIndex = -1;

    /**
     * Set on every tap of a non-custom entry. A second tap on the same entry collapses its open
     * panel. It starts at -1.
     */
    private int mLastClickedWagerIndex = -1;

    /**
     * Options parsed from the wager tapped last. The option listeners read descriptions from it by
     * flat index.
     */
    private List<DetailWager> mDetailWagerList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android needs window features requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gamble_wagerset);

        mLayoutInflater = LayoutInflater.from(this);

        // init must run first: the steps after it dereference the views it looks up.
        init();

        initContent();

        initAnimation();

        setListener();

        // Sent after the listeners are set. Its success callback builds the wager entries and
        // their click handlers.
        initWagerSet();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng session tracking; paired with MobclickAgent.onPause below.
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
        // Restores the wager area over the progress bar. It also cancels pending punish-list
        // requests tagged with TAG, so their callbacks do not run after the screen stops;
        // onRestart asks again for a list that has not arrived.
        showWagerRect();
        Netroid.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A list that is already loaded keeps the views built from it. Requesting again would add
        // a second set of entries to the rows.
        if (mPunishInfoList == null) {
            initWagerSet();
        }
    }

    /**
     * Swaps the progress indicator for the wager area. INVISIBLE keeps the indicator's space in
     * the layout.
     */
    private void showWagerRect() {
        mLoadingProgressBar.setVisibility(View.INVISIBLE);
        mWagerRectView.setVisibility(View.VISIBLE);
    }

    /**
     * The casts depend on the layout's view types. Every later method relies on these fields being
     * set here.
     */
    private void init() {
        mFakeActionBarBackBtn = findViewById(R.id.btn_wagerset_page_back_rect);
        mWagerRectView = findViewById(R.id.wager_rect);
        mLoadingProgressBar = findViewById(R.id.wager_loading_progress);
        mWagerSetRectView = findViewById(R.id.gamble_wager_set_rect);
        mWagerRow1 = (ViewGroup) findViewById(R.id.gamble_wager_row1);
        mWagerRow2 = (ViewGroup) findViewById(R.id.gamble_wager_row2);
        mWagerRow3 = (ViewGroup) findViewById(R.id.gamble_wager_row3);

        mDetailRow1Rect = (ViewGroup) findViewById(R.id.gamble_wager_row1_detail_rect);
        mDetailRow2Rect = (ViewGroup) findViewById(R.id.gamble_wager_row2_detail_rect);
        mDetailRow3Rect = (ViewGroup) findViewById(R.id.gamble_wager_row3_detail_rect);
        mDetailRow1 = (ViewGroup) findViewById(R.id.gamble_wager_row1_detail);
        mDetailRow2 = (ViewGroup) findViewById(R.id.gamble_wager_row2_detail);
        mDetailRow3 = (ViewGroup) findViewById(R.id.gamble_wager_row3_detail);

        mRow1Triangle = findViewById(R.id.gamble_wager_row1_triangle);
        mRow2Triangle = findViewById(R.id.gamble_wager_row2_triangle);
        mRow3Triangle = findViewById(R.id.gamble_wager_row3_triangle);
        mWagerContentEditText = (EditText) findViewById(R.id.gamble_wager_custom_edittext);
        mCustomBtnRect = findViewById(R.id.gamble_wager_custom_btn_rect);
        mCustomCancelBtn = (Button) findViewById(R.id.gamble_wager_custom_cancel_btn);
        mCustomOkBtn = (Button) findViewById(R.id.gamble_wager_custom_confirm_btn);
        mConfirmWagerBtn = (Button) findViewById(R.id.gamble_confirm_wager_btn);
    }

    /**
     * Pre-fills the box from an earlier result. With a null or empty result the box keeps its
     * layout text and mWagerContent stays null.
     */
    private void initContent() {
        String resultContent = GambleSceneManager.getInstance().getGambleInfo()
                .getResultContent();
        if (resultContent != null && !resultContent.equals("")) {
            mWagerContentEditText.setText(resultContent);
            mWagerContent = resultContent;
        }
    }

    private void initAnimation() {
    }

    private void setListener() {
        setActionBarListener();
        setButtonListener();
        setCustomEditTextListener();
    }

    private void setActionBarListener() {
        mFakeActionBarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Confirm stores the untrimmed text; text that is only whitespace shows a toast and keeps the
     * screen open. The custom OK button, by contrast, stores trimmed text.
     */
    private void setButtonListener() {
        mConfirmWagerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWagerContent = mWagerContentEditText.getText().toString();
                if (mWagerContent.trim().equals("")) {
                    Toast.makeText(GambleWagerSetActivity.this,
                            R.string.gamble_please_input_wager_content, Toast.LENGTH_SHORT).show();
                } else {
                    GambleSceneManager.getInstance().setGambleResult(mWagerContent);
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
        // Cancelling custom editing throws away typed text by restoring the last accepted wager.
        mCustomCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWagerContentEditText.setText(mWagerContent);
                hideOnlyEditText();
            }
        });
        mCustomOkBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideOnlyEditText();
                // Selecting custom text tints the custom item's icon, which is always the last
                // entry. There is none while the punish list is missing.
                if (mWagerViewList != null) {
                    changeWagerIconState(mWagerViewList.size() - 1);
                }
                // Only the stored copy is trimmed; the edit box keeps what the user typed.
                mWagerContent = mWagerContentEditText.getText().toString().trim();

            }
        });
    }

    /**
     * Moves the caret to the end so further typing appends to the inserted text.
     */
    private void setWagerEditTextContent(String content) {
        mWagerContentEditText.setText(content);
        mWagerContentEditText.setSelection(mWagerContentEditText.length());
    }

    /**
     * Fetches the punish list. Success parses it, builds the entries and then their listeners;
     * that order matters because initWagerListener reads mWagerViewList. An error shows a toast
     * and logs, but does not call showWagerRect.
     */
    private void initWagerSet() {
        JsonObjectRequest objectRequest = new JsonObjectRequest(HuanjuwanAPI.GAMBLE_PUNISH_URL,
                null, new Listener<JSONObject>() {

                    @Override
                    public void onSuccess(JSONObject json) {
                        mPunishInfoList = RequestResultParse.parseGamblePunishList(json);
                        initWagerView();
                        initWagerListener();
                    }

                    @Override
                    public void onError(NetroidError error) {
                        Toast.makeText(GambleWagerSetActivity.this,
                                R.string.gamble_wager_request_failure, Toast.LENGTH_SHORT).show();
                        Log.e(TAG, "Error on JsonObjectRequest: ", error);
                        super.onError(error);
                    }
                });
        objectRequest.setTag(TAG);
        // Netroid may answer from its cache for up to one hour.
        objectRequest.setCacheExpireTime(TimeUnit.HOURS, 1);
        Netroid.getInstance().addToRequestQueue(objectRequest);
    }

    /**
     * Entries 0–2 go in row 1, 3–5 in row 2 and 6–8 in row 3. Entries past index 8 are made and
     * listed but added to no row. For example, with 4 items, row 1 gets items 0–2 and row 2 gets
     * item 3 and then the custom entry.
     */
    private void initWagerView() {
        showWagerRect();
        if (mPunishInfoList != null) {
            if (mWagerViewList == null) {
                mWagerViewList = new ArrayList<WagerSetView>();
            }
            for (int i = 0; i < mPunishInfoList.size(); i++) {
                GamblePunishInfo info = mPunishInfoList.get(i);
                WagerSetView wagerSet = addWagerFromNetwork(mLayoutInflater, info.getName(),
                        info.getIconUrl());
                mWagerViewList.add(wagerSet);
                if (i <= 2) {
                    mWagerRow1.addView(wagerSet.rootView);
                } else if (i <= 5) {
                    mWagerRow2.addView(wagerSet.rootView);
                } else if (i <= 8) {
                    mWagerRow3.addView(wagerSet.rootView);
                }
            }
            //添加"自定义"赌注
            WagerSetView customWagerSet = addWagerFromRes(mLayoutInflater,
                    getString(R.string.gamble_custom), R.drawable.custom_set_normal);
            mWagerViewList.add(customWagerSet);
            // The custom entry's index equals mPunishInfoList.size(), so for sizes up to 8 it sits
            // in row size/3. Size 3 puts it first in row 2, and size 6 puts it first in row 3.
            if (mPunishInfoList.size() < 3) {
                mWagerRow1.addView(customWagerSet.rootView);
            } else if (mPunishInfoList.size() < 6) {
                mWagerRow2.addView(customWagerSet.rootView);
                mWagerRow2.setVisibility(View.VISIBLE);
            } else {
                mWagerRow3.addView(customWagerSet.rootView);
                mWagerRow3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Wires every entry but the last (custom). The row is chosen by index / 3, which matches the
     * placement in initWagerView. Each tap rebuilds that row's options, moves the triangle, and
     * opens that panel while hiding the other two.
     */
    private void initWagerListener() {
        // No wager views were made when the punish list could not be parsed.
        if (mWagerViewList == null) {
            return;
        }
        for (int i = 0; i < mWagerViewList.size() - 1; i++) {
            final WagerSetView view = mWagerViewList.get(i);
            final int index = i;
            view.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Integer division picks the row, e.g. index 4 / 3 = 1, which is row 2.
                    if (index / 3 == 0) {
                        addAllWagerDetailView(mDetailRow1, index);
                        changeDetailTrianglePosition(mRow1Triangle,
                                getTriangleLocationX(view.rootView));
                        Utils.LogDebug(TAG, "height:    =======> "
                                + mDetailRow1Rect.getMeasuredHeight());
                        // The boolean turns a repeat tap on the same entry into a collapse,
                        // provided its panel is visible.
                        changeThreeDetailRectVisible(mDetailRow1Rect, mDetailRow2Rect,
                                mDetailRow3Rect, index == mLastClickedWagerIndex);
                    } else if (index / 3 == 1) {
                        addAllWagerDetailView(mDetailRow2, index);
                        changeDetailTrianglePosition(mRow2Triangle,
                                getTriangleLocationX(view.rootView));
                        changeThreeDetailRectVisible(mDetailRow2Rect, mDetailRow1Rect,
                                mDetailRow3Rect, index == mLastClickedWagerIndex);
                    } else {
                        addAllWagerDetailView(mDetailRow3, index);
                        changeDetailTrianglePosition(mRow3Triangle,
                                getTriangleLocationX(view.rootView));
                        changeThreeDetailRectVisible(mDetailRow3Rect, mDetailRow1Rect,
                                mDetailRow2Rect, index == mLastClickedWagerIndex);
                    }
                    // Must come after addAllWagerDetailView, because it walks the
                    // mWagerDetailViewList that call just rebuilt.
                    addDetailWagerListener(index);
                    mLastClickedWagerIndex = index;
                }
            });
        }

        // The custom entry switches to editing mode: the wager grid hides, the custom buttons
        // show, and the keyboard opens. The panel of the row tapped last is hidden at once, with
        // no animation.
        final WagerSetView customView = mWagerViewList.get(mWagerViewList.size() - 1);
        customView.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                hideAllLeaveEditText();
                Utils.autoVirtualKeyboard(GambleWagerSetActivity.this, mWagerContentEditText);
                // Before any tap mLastClickedWagerIndex is -1. Java division truncates toward
                // zero, so -1 / 3 is 0 and row 1's panel is hidden.
                int rowIndex = mLastClickedWagerIndex / 3;
                if (rowIndex == 0) {
                    mDetailRow1Rect.setVisibility(View.GONE);
                } else if (rowIndex == 1) {
                    mDetailRow2Rect.setVisibility(View.GONE);
                } else {
                    mDetailRow3Rect.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Works out the flat option index of each row's left item: +1 per row with three or fewer
     * options, +2 per row otherwise. The right item is index + 1. With 5 options the rows start at
     * 0, 2 and 4.
     */
    private void addDetailWagerListener(final int currChooseWagerIndex) {
        int detailWagerIndex = 0;
        for (WagerDetailView view : mWagerDetailViewList) {
            final int index = detailWagerIndex;
            view.left.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // changeDetailItemState has to compare against the previously chosen wager, so
                    // it runs before changeWagerIconState overwrites mLastChoosedWagerIndex.
                    changeDetailItemState(v, currChooseWagerIndex, index);
                    changeWagerIconState(currChooseWagerIndex);
                    hideDetailRectView(currChooseWagerIndex, View.GONE);
                    mWagerContent = mDetailWagerList.get(index).description;
                    setWagerEditTextContent(mWagerContent);
                }
            });
            if (view.right != null) {
                view.right.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        changeDetailItemState(v, currChooseWagerIndex, index + 1);
                        changeWagerIconState(currChooseWagerIndex);
                        hideDetailRectView(currChooseWagerIndex, View.GONE);
                        mWagerContent = mDetailWagerList.get(index + 1).description;
                        setWagerEditTextContent(mWagerContent);
                    }
                });
            }
            // Same step rule as the row layout in addAllWagerDetailView.
            if (mDetailWagerList.size() <= 3) {
                detailWagerIndex += 1;
            } else {
                detailWagerIndex += 2;
            }
        }
    }


    /**
     * Runs the collapse 200 ms later through a Handler made on the calling thread, after the
     * option highlight is set. Any visibility other than VISIBLE collapses. Indices of 9 or more
     * fall to default and nothing happens.
     */
    private void hideDetailRectView(final int currChooseWagerIndex, final int visibility) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                switch (currChooseWagerIndex / 3) {
                case 0:
                    startOptionRectAnimation(mDetailRow1Rect, visibility);
                    break;
                case 1:
                    startOptionRectAnimation(mDetailRow2Rect, visibility);
                    break;
                case 2:
                    startOptionRectAnimation(mDetailRow3Rect, visibility);
                    break;

                default:
                    break;
                }
            }
        }, 200);
    }

    /**
     * Clears the filter from the previous icon and tints the current one with opaque 0xffec3061,
     * then records the index. The icon is cast to ImageView; AsyncImageView is assigned to it.
     */
    private void changeWagerIconState(int currChooseWagerIndex) {
        View currChoosedView = mWagerViewList.get(currChooseWagerIndex).icon;
        if (mLastChoosedWagerIndex != -1) {
            mWagerViewList.get(mLastChoosedWagerIndex).icon.setColorFilter(0);
        }
        ((ImageView) currChoosedView).setColorFilter(0xffec3061);
        mLastChoosedWagerIndex = currChooseWagerIndex;
    }

    /**
     * Used while rows are built. An option is highlighted only if it was chosen earlier for this
     * same wager, so reopening a wager shows its earlier choice, and other wagers show defaults.
     */
    private void initDetailItemState(View textView, int currChooseWagerIndex, int currOptionIndex) {
        if (currChooseWagerIndex == mLastChoosedWagerIndex
                && currOptionIndex == mLastChoosedOptionIndex) {
            setDetailItemChoosedState(textView,option_hover_icon,option_text_hover_color);
                           
        }else{
            setDetailItemChoosedState(textView, option_default_icon, option_text_default_color);
        }
    }

    /**
     * Highlights the tapped option. Within the same wager it also un-highlights the old option,
     * found from its flat index: with three or fewer options the row is the index; otherwise the
     * row is index / 2, left if even and right if odd. For example, old index 3 of 5 is row 1,
     * right.
     */
    private void changeDetailItemState(View v, int currChooseWagerIndex, int currOptionIndex) {
        setDetailItemChoosedState(v, option_hover_icon, option_text_hover_color);

        // For a different wager the old option's views are already gone (rebuilt), so there is
        // nothing to reset.
        if (currChooseWagerIndex == mLastChoosedWagerIndex) {
            if (currOptionIndex == mLastChoosedOptionIndex) {
                return;
            }
            if (mDetailWagerList.size() <= 3) {
                setDetailItemChoosedState(mWagerDetailViewList.get(mLastChoosedOptionIndex).left,
                        option_default_icon, option_text_default_color);
            } else {
                int wagerDetailIndex = mLastChoosedOptionIndex / 2;
                if (mLastChoosedOptionIndex % 2 == 0) {
                    setDetailItemChoosedState(mWagerDetailViewList.get(wagerDetailIndex).left,
                            option_default_icon, option_text_default_color);
                } else {
                    setDetailItemChoosedState(mWagerDetailViewList.get(wagerDetailIndex).right,
                            option_default_icon, option_text_default_color);
                }
            }
        }
        mLastChoosedOptionIndex = currOptionIndex;
    }

    /**
     * setCompoundDrawables draws only drawables whose bounds are set, so the bounds are set to the
     * drawable's minimum size first.
     */
    private void setDetailItemChoosedState(View textView, int imgRes, int textColorRes) {
        ((TextView) textView).setTextColor(getResources().getColor(textColorRes));
        Drawable drawable = getResources().getDrawable(imgRes);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        ((TextView) textView).setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * The chosen panel expands unless the tap repeats on a panel that is visible, in which case it
     * collapses. The other two are hidden at once, with no animation.
     */
    private void changeThreeDetailRectVisible(ViewGroup selectedView, ViewGroup hideView1,
            ViewGroup hideView2, boolean isHideSelected) {
        if (isHideSelected && selectedView.getVisibility() == View.VISIBLE) {
            startOptionRectAnimation(selectedView, View.GONE);
        } else {
            startOptionRectAnimation(selectedView, View.VISIBLE);
        }
        hideView1.setVisibility(View.GONE);
        hideView2.setVisibility(View.GONE);

    }


    @SuppressLint("NewApi")
    private void changeDetailTrianglePosition(View triangle, float x) {
        if (Utils.hasHoneycomb()) {
            triangle.setX(x);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) triangle
                    .getLayoutParams();
            params.leftMargin = (int) x;
            triangle.setLayoutParams(params);
        }

    }

    @SuppressLint("NewApi")
    private float getTriangleLocationX(View referView) {
        return Utils.hasHoneycomb() ? referView.getX() + referView.getWidth() / 2.0f
                - TRIANGLE_WIDTH_HALF : referView.getLeft() + referView.getWidth() / 2.0f
                - TRIANGLE_WIDTH_HALF;
    }

    /**
     * Inflates one entry and loads its icon with an ImageRequest cached for two days; the Netroid
     * listener puts the result into the AsyncImageView.
     */
    private WagerSetView addWagerFromNetwork(LayoutInflater inflater, String title,
            String iconUrl) {
        WagerSetView wagerSet = new WagerSetView();
        View view = inflater.inflate(R.layout.item_gamble_wager_set, null);
        wagerSet.rootView = view;
        wagerSet.icon = (AsyncImageView) view.findViewById(R.id.wager_icon);
        wagerSet.title = (TextView) view.findViewById(R.id.wager_title);
        wagerSet.title.setText(title);
        wagerSet.icon.setClickableEffect(false);
        wagerSet.icon.setUrlString(iconUrl);
        ImageRequest request = new ImageRequest(iconUrl,
                new Netroid.AsyncImageViewListener(iconUrl, wagerSet.icon), 0, 0, null);
        request.setCacheExpireTime(TimeUnit.DAYS, 2);
        Netroid.getInstance().addToRequestQueue(request);
        // Width 0 with weight 1 makes the entries share a row's width equally.
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        return wagerSet;
    }

    /**
     * Same as addWagerFromNetwork, but the icon is decoded from a local resource on the calling
     * thread, with no request.
     */
    private WagerSetView addWagerFromRes(LayoutInflater inflater, String title, int iconRes) {
        WagerSetView wagerSet = new WagerSetView();
        View view = inflater.inflate(R.layout.item_gamble_wager_set, null);
        wagerSet.rootView = view;
        wagerSet.icon = (AsyncImageView) view.findViewById(R.id.wager_icon);
        wagerSet.title = (TextView) view.findViewById(R.id.wager_title);
        wagerSet.title.setText(title);
        wagerSet.icon.setClickableEffect(false);
        wagerSet.icon.setImageBitmap(BitmapFactory.decodeResource(getResources(), iconRes));
        view.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        return wagerSet;
    }

    /**
     * Views of one wager entry.
     */
    static class WagerSetView {
        TextView title;
        AsyncImageView icon;
        View rootView;
    }

    /**
     * Views of one option row; right shows the second option when the row has two.
     */
    static class WagerDetailView {
        TextView left;
        TextView right;
        View rootView;
    }

    /**
     * Expects "brief:description" pairs joined by ';', for example "A:x;B:y" gives two entries.
     * Null or empty input leaves the list empty. A segment with no description after a ':' takes
     * its brief as the description. A segment with an empty brief stops parsing and keeps only the
     * entries before it.
     */
    public void parseDetailPunish(String wagerStr) {
        if (mDetailWagerList == null) {
            mDetailWagerList = new ArrayList<DetailWager>();
        }
        // Cleared on every call so the list holds only the wager being opened.
        mDetailWagerList.clear();
        if (wagerStr == null || wagerStr.equals("")) {
            return;
        }
        // String.split drops trailing empty strings, so "A:x;" gives one entry, not an empty one.
        String[] segments = wagerStr.split(";");
        for (String s : segments) {
            String[] punishs = s.split(":");
            if (punishs[0].trim().equals("")) {
                return;
            }
            DetailWager detailPunish = new DetailWager();
            detailPunish.brief = punishs[0];
            // Only the first two parts count: "A:x:y" gives brief "A" and description "x". The
            // brief is not trimmed.
            detailPunish.description = punishs.length > 1 ? punishs[1] : punishs[0];
            mDetailWagerList.add(detailPunish);
        }
    }

    /**
     * Parses the tapped wager's punish string and replaces the views in the container. With two
     * per row, i is the left item's flat index; 5 options give rows (0,1), (2,3), (4,none).
     */
    private void addAllWagerDetailView(ViewGroup viewGroup, int currChooseWagerIndex) {
        parseDetailPunish(mPunishInfoList.get(currChooseWagerIndex).getPunish());
        if (mWagerDetailViewList == null) {
            mWagerDetailViewList = new ArrayList<WagerDetailView>();
        }
        mWagerDetailViewList.clear();
        viewGroup.removeAllViews();
        if (mDetailWagerList != null) {
            // Up to three options get one row each; four or more go two to a row.
            if (mDetailWagerList.size() <= 3) {
                int index = 0;
                for (DetailWager wager : mDetailWagerList) {
                    WagerDetailView view = addOneRowWagerDetail(mLayoutInflater, wager.brief, null,
                            currChooseWagerIndex,index++);
                    mWagerDetailViewList.add(view);
                    viewGroup.addView(view.rootView);
                }
            } else if (mDetailWagerList.size() >= 4) {
                for (int i = 0; i < mDetailWagerList.size(); i += 2) {
                    DetailWager wagerLeft = mDetailWagerList.get(i);
                    DetailWager wagerRight = null;
                    if (i + 1 < mDetailWagerList.size()) {
                        wagerRight = mDetailWagerList.get(i + 1);
                    }
                    WagerDetailView view = addOneRowWagerDetail(mLayoutInflater, wagerLeft.brief,
                            wagerRight != null ? wagerRight.brief : null, currChooseWagerIndex,i);
                    mWagerDetailViewList.add(view);
                    viewGroup.addView(view.rootView);
                }
            }
        }
    }

    /**
     * Inflates one option row and sets each visible item's first highlight from its flat index. A
     * row with no right item gives the left item weight 2, so with one option per row the left
     * item always gets it.
     */
    private WagerDetailView addOneRowWagerDetail(LayoutInflater inflater, String left,
            String right, int currChooseWagerIndex, int currOptionIndex) {
        WagerDetailView wagerDetailView = new WagerDetailView();
        View view = inflater.inflate(R.layout.item_gamble_wager_detail_set, null);
        wagerDetailView.rootView = view;
        wagerDetailView.left = (TextView) view.findViewById(R.id.wager_option_left);
        wagerDetailView.right = (TextView) view.findViewById(R.id.wager_option_right);
        if (left != null) {
            wagerDetailView.left.setVisibility(View.VISIBLE);
            wagerDetailView.left.setText(left);
            initDetailItemState(wagerDetailView.left, currChooseWagerIndex, currOptionIndex);
        }
        if (right != null) {
            wagerDetailView.right.setVisibility(View.VISIBLE);
            wagerDetailView.right.setText(right);
            initDetailItemState(wagerDetailView.right, currChooseWagerIndex, currOptionIndex + 1);
        } else {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wagerDetailView.left
                    .getLayoutParams();
            params.weight = 2;
            wagerDetailView.left.setLayoutParams(params);
        }
        return wagerDetailView;
    }

    /**
     * brief is the label shown on the option; description is written into the edit box when the
     * option is chosen.
     */
    public class DetailWager {
        public String brief;
        public String description;
    }

    /**
     * Limits input to 50 characters, sets up the Enter key, and changes the box's height and the
     * screen mode on focus changes.
     */
    private void setCustomEditTextListener() {
        Utils.setEditTextLimit(this, mWagerContentEditText, 50);
        mWagerContentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // EditorInfo.IME_NULL is what the Enter key reports. It closes the keyboard and
                // moves focus to the confirm button.
                if (actionId == EditorInfo.IME_NULL) {
                    Utils.hideVirtualKeyboard(GambleWagerSetActivity.this, v);
                    v.clearFocus();
                    mConfirmWagerBtn.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });
        mWagerContentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus hides the grid and confirm button, shows the custom buttons and grows the
                // box to EDITTEXT_CHANGED_HEIGHT. Losing focus restores the grid and wrap_content
                // height.
                if (hasFocus) {
                    hideAllLeaveEditText();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v
                            .getLayoutParams();
                    params.height = EDITTEXT_CHANGED_HEIGHT;
                    v.setLayoutParams(params);
                } else {
                    hideOnlyEditText();
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v
                            .getLayoutParams();
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    v.setLayoutParams(params);
                }

            }
        });
    }

    /**
     * Editing mode: INVISIBLE keeps the confirm button's space, and the caret goes to the end of
     * the text.
     */
    private void hideAllLeaveEditText() {
        mWagerSetRectView.setVisibility(View.GONE);
        mConfirmWagerBtn.setVisibility(View.INVISIBLE);
        mCustomBtnRect.setVisibility(View.VISIBLE);
        mWagerContentEditText.requestFocus();
        mWagerContentEditText.setSelection(mWagerContentEditText.length());
    }

    /**
     * Leaves editing mode: the keyboard closes and focus moves to the confirm button.
     */
    private void hideOnlyEditText() {
        Utils.hideVirtualKeyboard(GambleWagerSetActivity.this, mWagerContentEditText);
        mWagerSetRectView.setVisibility(View.VISIBLE);
        mConfirmWagerBtn.setVisibility(View.VISIBLE);
        mCustomBtnRect.setVisibility(View.GONE);
        mWagerContentEditText.clearFocus();
        mConfirmWagerBtn.requestFocus();
    }

    /**
     * clearAnimation cancels any expand or collapse still running. Expanding needs
     * WAGER_DETAIL_RECT_HEIGHT as its target height; collapsing takes no height. Both last 400 ms.
     */
    private void startOptionRectAnimation(ViewGroup viewGroup, int visibility) {
        viewGroup.clearAnimation();
        if (visibility == View.VISIBLE) {
            ExpandCollapseAnimation animation = new ExpandCollapseAnimation(viewGroup, ExpandCollapseAnimation.EXPAND,
                    WAGER_DETAIL_RECT_HEIGHT);
            animation.setDuration(400);
            viewGroup.startAnimation(animation);
        } else {
            ExpandCollapseAnimation animation = new ExpandCollapseAnimation(viewGroup, ExpandCollapseAnimation.COLLAPSE);
            animation.setDuration(400);
            viewGroup.startAnimation(animation);
        }
    }

}
