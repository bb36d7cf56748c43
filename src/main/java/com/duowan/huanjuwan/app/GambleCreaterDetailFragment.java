/*
 * Shows the screen for a bet that the current user created, reading the bet from its host
 * GambleDetailActivity. onCreateView binds the views and fills the title, penalty, deadline and
 * remaining places from that bet. It then starts two requests under TAG. The detail request merges
 * the creator name, icon, player limit and a possibly higher player count into the shared
 * GambleInfo, then loads the creator icon. The stat request gathers the voters of every option
 * into one list that fills the grid. Each request opens the host's wait dialog and each reply
 * closes it. The buttons open the result-commit screen or the share popup, or finish the host.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.beans.GamblePlayer;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.CircleImageView;
import com.duowan.huanjuwan.app.views.CustomGridView;
import com.duowan.huanjuwan.app.views.StatAdapter;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏创建者详情
 */
public class GambleCreaterDetailFragment extends Fragment {
    /**
     * Tag for every request this fragment starts, so onDestroy can cancel them all together.
     */
    private final static String TAG = "GambleCreaterDetailFragment";
    private View back_button = null;
    private View share_button = null;
    private TextView question_title_textview = null;
    private TextView punish_textview = null;
    
    private TextView remain_places = null;
    private TextView remain_time = null;
    private ScrollView scroll_view = null;
     private TextView join_users = null;
    private CustomGridView user_gridview = null;
    /**
     * The same object the host activity holds, because getGambleInfo returns its field. Counts and
     * names merged here are therefore seen by the host and by the intents built below.
     */
    private GambleInfo mGambleInfo = null;
    private TextView mGambleCreatorNameView;
    private CircleImageView mGambleCreatorIconView;
    private Button mGambleResultSetBtn;
    /**
     * Voters of every option, appended in reply order. Its size becomes the shown joiner count and
     * the bet's player count.
     */
    private List<GamblePlayer> userForJoinInfos = null;
    
    private UserManager mUserManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserManager = UserManager.getInstance();
        // Requires the host to be GambleDetailActivity, otherwise this is a ClassCastException.
        // The host adds this fragment only after its bet is set, so the value is non-null here.
        mGambleInfo = ((GambleDetailActivity) getActivity()).getGambleInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gamble_my_create, container, false);
        scroll_view = (ScrollView)rootView.findViewById(R.id.scroll_view);
        back_button = rootView.findViewById(R.id.back_button);
        share_button = rootView.findViewById(R.id.share_button);
        question_title_textview = (TextView)rootView.findViewById(R.id.question_title_textview);
        punish_textview = (TextView)rootView.findViewById(R.id.punish_textview);
        remain_places = (TextView)rootView.findViewById(R.id.remain_places);
        remain_time = (TextView)rootView.findViewById(R.id.remain_time);
        join_users = (TextView)rootView.findViewById(R.id.join_users);
        user_gridview = (CustomGridView)rootView.findViewById(R.id.user_gridview);
    
        back_button.setOnClickListener(new onBackBtnClick());
        share_button.setOnClickListener(new onShareBtnClick());
        
        mGambleResultSetBtn = (Button) rootView.findViewById(R.id.gamble_set_result_btn);
        mGambleResultSetBtn.setOnClickListener(new onGambleSetListener());
        
        mGambleCreatorNameView = (TextView) rootView.findViewById(R.id.gamble_result_creator_name);
        mGambleCreatorIconView = (CircleImageView) rootView.findViewById(R.id.gamble_result_creator_icon);
        
        // Both calls need the views bound above. The first starts the detail request and the
        // second starts the stat request.
        setGambleInfoLayout();
        setStatLayout();
        return rootView;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the detail, stat and creator-icon requests, which are all tagged with TAG, so
        // their callbacks do not run after the fragment is gone. A pause keeps them: they are
        // issued only in onCreateView, so their replies must still land when it resumes.
        Netroid.getInstance().getRequestQueue().cancelAll(TAG);
    }
    
    @Override
    public void onStop(){
        // Only requests under StatAdapter's tag are dropped on every stop. Requests under this
        // fragment's TAG live on until onDestroy.
        Netroid.getInstance().getRequestQueue().cancelAll(StatAdapter.TAG_STATE_ADAPTER);
        super.onStop();
    }
    
    class  onGambleSetListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(GambleCreaterDetailFragment.this.getActivity(), GambleResultCommitActivity.class);
            // Sends the shared bet, including any counts already updated by the replies.
            intent.putExtra("gambleInfo", mGambleInfo);
            startActivity(intent);

        }
    }
    
    class onBackBtnClick implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            activityFinish();
        }

    }

    /**
     * Title is the bet name. The description fills a format string with the logged-in user's name
     * and the bet name.
     */
    private GambleSharePopupActivity.ShareValues setShareValues(String urlString) {
        GambleSharePopupActivity.ShareValues values = new GambleSharePopupActivity.ShareValues();
        values.title = mGambleInfo.getName();
        values.webPageUrl = urlString;
        values.description = String.format(getString(R.string.gamble_share_describe_format), mUserManager.getName(), mGambleInfo.getName());
        Utils.LogDebug(TAG, "title -------------> "  + mGambleInfo.getName());
        return values;
    }
    class onShareBtnClick implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
            // Bet id 42 gives a URL ending in "/bet/v2/42".
            String shareUrlString = String.format("http://share.example/bet/v2/%d", mGambleInfo.getId());

            Intent intent = new Intent(GambleCreaterDetailFragment.this.getActivity(), GambleSharePopupActivity.class);
            intent.putExtra("shareValues", setShareValues(shareUrlString));
            startActivity(intent);
            
         // 分享统计
            Map<String, String> params = new HashMap<String, String>();
            params.put("from", "GambleDetailActivity");
            // Analytics event for the invite, with the screen it came from.
            MobclickAgent.onEvent(GambleCreaterDetailFragment.this.getActivity(), "gamble_invite", params);
        }

    }

    private void activityFinish() {
        this.getActivity().finish();
    }
    
    private void setStatLayout() {
        userForJoinInfos = new ArrayList<GamblePlayer>();
        // Shows the count stored in the bet until the stat reply replaces it in UpdateStatInfo.
        join_users.setText(String.format("已有%d人表示不服", mGambleInfo.getPlayerCount()));
        String urlString = String.format(HuanjuwanAPI.GAMBLE_STAT_API, mGambleInfo.getId());
        Utils.LogDebug(TAG, urlString);
        ((GambleDetailActivity) getActivity()).showWaitDialog();
        JsonObjectRequest request = new JsonObjectRequest(urlString, null, new Listener<JSONObject>() {

            @Override
            public void onError(NetroidError error) {
                ((GambleDetailActivity) getActivity()).closeWaitDialog();
                super.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response) {
                ((GambleDetailActivity) getActivity()).closeWaitDialog();
                try {
                    // Only status 200 is used. Any other status leaves the list empty and the
                    // first count text in place.
                    if (response.has("status") && response.getInt("status") == 200) {
                        // getJSONArray throws when "data" is missing, so that case ends in the
                        // catch and is only logged.
                        JSONArray data = response.getJSONArray("data");
                        if (data != null) {

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                // Each option appends its voters. The grid is built once, after
                                // all options are read.
                                wrapperStatItem(item);
                            }
                            UpdateStatInfo();
                        }

                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error on setStatLayout", e);
                }
            }
        });
        request.setTag(TAG);
        Netroid.getInstance().addToRequestQueue(request);

    }

    private void UpdateStatInfo() {

        join_users.setText(String.format("已有%d人表示不服", userForJoinInfos.size()));
        // Overwrites playerCount with the total number of voters across all options. This can
        // lower the value, whereas setCreatorInfo only ever raises it.
        mGambleInfo.setPlayerCount(userForJoinInfos.size());
        StatAdapter statAdapter = new StatAdapter(this.getActivity(), userForJoinInfos);
        user_gridview.setAdapter(statAdapter);
        
        // Returns the scroll view to its top once the grid has been refilled.
        scroll_view.smoothScrollTo(0, 0);
    }

    private void wrapperStatItem(JSONObject data) {
        if (data != null) {
            try {
                JSONArray voters = null;
                // isNull is true for a missing key as well as a JSON null. Either way this option
                // adds no voters.
                if (!data.isNull("voteUsers")) {
                    voters = data.getJSONArray("voteUsers");
                }

                StringBuilder sb = new StringBuilder();
                if (voters == null) {
                    sb.append("0%");
                } else {
                    int percent = (int) ((float) voters.length() / (float) mGambleInfo.getPlayerCount() * 100);
                    sb.append(String.format("%d", percent));
                    sb.append("%");
                }

                //设置选中用户头像
                if (voters != null) {
                    for (int i = 0; i < voters.length(); i++) {
                        GamblePlayer user = new GamblePlayer();
                        JSONObject voter = voters.getJSONObject(i);
                        // A voter without "nickName" or "icon" throws. The catch below then drops
                        // the rest of this option, while voters already added stay in the list.
                        user.setName(voter.getString("nickName"));
                        user.setUserIconUrl(voter.getString("icon"));
                        userForJoinInfos.add(user);
                    }
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error on wrapperStatItem", e);
            }

        }
    }

    private void setGambleInfoLayout() {
        // The detail request starts first. The deadline text and remaining places come from the
        // bet as it is now.
        setCreatorInfo();
        setDeadline();
        // Reads the fields as they are now. The detail response from setCreatorInfo arrives later
        // and does not re-run this.
        setRemainPlaces();
        if(mGambleInfo.getName() != null) {
            question_title_textview.setText(mGambleInfo.getName());
        }
        punish_textview.setText(mGambleInfo.getResultContent());
    }

    private void setRemainPlaces() {
        // A limit of 0 hides the line. Otherwise it shows limit minus players, for example 10 - 4
        // = 6.
        if(mGambleInfo.getMaxPlayer() == 0) {
            remain_places.setVisibility(View.GONE);
        } else {
            remain_places.setVisibility(View.VISIBLE);
            remain_places.setText(String.format(getString(R.string.gamble_result_remain_place), mGambleInfo.getMaxPlayer() - mGambleInfo.getPlayerCount()));
        }
    }

    private void setDeadline() {
        // A non-empty answer means the bet is settled. Otherwise the timeout text shows, unless a
        // future deadline replaces it with the time left.
        if(mGambleInfo.getAnswer() != null && !mGambleInfo.getAnswer().equals("")) {
            remain_time.setText(R.string.gamble_result_finished);
        } else {
            remain_time.setText(R.string.gamble_result_timeout);
            remain_time.setCompoundDrawables(null, null, null, null);
            if(mGambleInfo.getDeadline() > 0) {
                // The deadline is compared with epoch milliseconds, so it is held in milliseconds.
                long current = System.currentTimeMillis();
                if(mGambleInfo.getDeadline() > current){
                    long delta = mGambleInfo.getDeadline() - current;
                    remain_time.setText(wrapperTimeString(delta));
                }
            }
        }
    }

    /**
     * Shows only the largest whole unit, truncated. For example, 90,000,000 ms is 90,000 s, which
     * gives 1 day. 5,400,000 ms is 5,400 s, which gives 0 days and then 1 hour. From 1 to 59 s
     * only the underway prefix is shown, and under 1 s gives the timeout text.
     */
    private String wrapperTimeString(long delta) {
        long seconds = delta / 1000;
        if (seconds == 0) {
            return getString(R.string.gamble_result_timeout);
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.gamble_result_underway));
            
            int day = (int) (seconds / (24 * 60 * 60));
            if (day > 0) {
                builder.append(day).append(getString(R.string.day_unit));
            } else {
                int hours = (int) (seconds / 3600);
                if (hours > 0) {
                    builder.append(hours).append(getString(R.string.hour_unit));
                } else {
                    int minutes = (int) (seconds / 60);
                    if(minutes > 0) {
                        builder.append(minutes).append(getString(R.string.minute_unit));
                    }
                }
            }
    

            return builder.toString();
        }
    }

    private void setCreatorInfo(){
        String urlString = String.format(HuanjuwanAPI.GAMBLE_DETAIL_API, mGambleInfo.getId());
        Utils.LogDebug(TAG, urlString);
        ((GambleDetailActivity) getActivity()).showWaitDialog();
        JsonObjectRequest request = new JsonObjectRequest(urlString, null, new Listener<JSONObject>() {
            
            @Override
            public void onError(NetroidError error) {
                ((GambleDetailActivity) getActivity()).closeWaitDialog();
                super.onError(error);
            }
            
            @Override
            public void onSuccess(JSONObject response) {
                ((GambleDetailActivity) getActivity()).closeWaitDialog();
                try {
                    if (response.has("status") && response.getInt("status") == 200) {
                        JSONObject data = response.getJSONObject("data");
                        if (data != null) {
                            // Merge rules follow: the name and icon are taken only when non-empty,
                            // the limit is always overwritten, and the player count is only ever
                            // raised.
                            GambleInfo info = RequestResultParse.createGambleInfoFromJson(data);
                            if(info.getCreatorName() != null && !info.getCreatorName().equals("")) {
                                mGambleInfo.setCreatorName(info.getCreatorName());
                            }
                            
                            mGambleInfo.setMaxPlayer(info.getMaxPlayer());
                            
                            if(info.getPlayerCount() > mGambleInfo.getPlayerCount()) {
                                mGambleInfo.setPlayerCount(info.getPlayerCount());
                            }
                            
                            if(info.getCreatorIconUrl() != null && !info.getCreatorIconUrl().equals("")) {
                                mGambleInfo.setCreatorIconUrl(info.getCreatorIconUrl());
                            }
                            //处理创建者的头像和昵称
                            setCreatorInfoView(info);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Error on setCreaterInfo", e);
                }
            }
        });
        // Lets Netroid keep this reply in its cache for ten days.
        request.setCacheExpireTime(TimeUnit.DAYS, 10);
        request.setTag(TAG);
        Netroid.getInstance().addToRequestQueue(request);
        
    }
    
    private void setCreatorInfoView(GambleInfo gambleInfo){
        if(gambleInfo != null) {
            if(gambleInfo.getCreatorIconUrl() != null && !gambleInfo.getCreatorIconUrl().equals("")) {
                float density = Utils.getMetrics(getActivity()).density;
                // Converts 51 dp to pixels, for example density 2.0 gives 102 px. This is the
                // decode size for the icon.
                int iconL = (int) (51 * density);

                // Only success is handled, so a failed load leaves the icon view as it was.
                final ImageRequest imgRequest = new ImageRequest(gambleInfo.getCreatorIconUrl(), new Listener<Bitmap>() {
                    @Override
                    public void onSuccess(Bitmap bitmap) {
                        mGambleCreatorIconView.setImageBitmap(bitmap);
                    }
                }, iconL, iconL, Bitmap.Config.ARGB_8888);
                
                // Uses the fragment tag so onDestroy also cancels a pending icon load.
                imgRequest.setTag(TAG);
                Netroid.getInstance().getRequestQueue().add(imgRequest);
            }
            
            if(mGambleInfo.getCreatorName() != null) {
                mGambleCreatorNameView.setText(mGambleInfo.getCreatorName());
            }
        }
    }
}
