/*
 * Shows a gamble's details to someone taking part, first from the GambleInfo held by the hosting
 * GambleDetailActivity and then refreshed by two network replies. onCreateView binds the views and
 * calls setGambleInfoLayout, which fills the title, punishment, deadline and remaining places and
 * sends the detail request; it then calls setStatLayout, which sends the stat request. The detail
 * reply merges creator name, icon URL, player limit and a larger player count into mGambleInfo,
 * then loads the creator icon. The stat reply gathers the voters of every item into a grid and
 * writes their total back as the player count. Requests tagged TAG are cancelled in onDestroy, and
 * requests tagged by StatAdapter are cancelled in onStop.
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
import android.widget.ScrollView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.beans.GamblePlayer;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.AsyncImageView;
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
 * The host must be a GambleDetailActivity, because onCreate and the request callbacks cast the
 * activity to it for the gamble data and the wait dialog.
 */
public class GamblePaticipantDetailFragment extends Fragment
{
    /**
     * Serves both as the log tag and as the request tag that onDestroy cancels by.
     */
    private final static String TAG = "GamblePaticipantDetailFragment";

    /**
     * Kept from onAttach and used by the stat callbacks to reach the wait dialog, while the detail
     * callbacks call getActivity() instead.
     */
    private Activity mAttachActivity;

    // 引用 UserManager 类的实例
    private UserManager mUserManager;

    private View back_button = null;

    private View share_button = null;

    // View 区
    private TextView question_title_textview = null;
    private TextView punish_textview = null;
    private TextView remain_places = null;
    private TextView remain_time = null;

    // 昵称与图标显示
    private TextView mGambleCreatorNameView;
    private CircleImageView mGambleCreatorIconView;

    private ScrollView scroll_view = null;

    // 统计区
    private TextView join_users = null;

    // Grid View 区
    private CustomGridView user_gridview = null;

    /**
     * Taken from the activity in onCreate, before onCreateView reads it; the detail and stat
     * replies later write player count, player limit and creator fields into it.
     */
    private GambleInfo mGambleInfo = null;

    // 参与者信息
    private List<GamblePlayer> userForJoinInfos = null;
    @Override
    public void onAttach(Activity activity)
    {
        mAttachActivity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mUserManager = UserManager.getInstance();
        // Throws ClassCastException if the fragment is hosted by any other activity.
        mGambleInfo = ((GambleDetailActivity)getActivity()).getGambleInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.gamble_my_paticipation, container, false);

        scroll_view = (ScrollView)rootView.findViewById(R.id.scroll_view);

        back_button = rootView.findViewById(R.id.back_button);

        share_button = rootView.findViewById(R.id.share_button);

        question_title_textview = (TextView)rootView.findViewById(R.id.question_title_textview);

        punish_textview = (TextView)rootView.findViewById(R.id.punish_textview);
        remain_places = (TextView)rootView.findViewById(R.id.remain_places);
        remain_time = (TextView)rootView.findViewById(R.id.remain_time);

        join_users = (TextView)rootView.findViewById(R.id.join_users);

        user_gridview = (CustomGridView)rootView.findViewById(R.id.user_gridview);

        mGambleCreatorNameView = (TextView)rootView.findViewById(R.id.gamble_result_creator_name);
        mGambleCreatorIconView = (CircleImageView)rootView.findViewById(R.id.gamble_result_creator_icon);

        // Every view must be bound before these calls, because both layout methods and their
        // replies write into the fields set above.
        back_button.setOnClickListener(new onBackBtnClick());
        share_button.setOnClickListener(new onShareBtnClick());
        setGambleInfoLayout();
        // setStatLayout creates the voter list before its request is queued, so the reply always
        // has a list to append to.
        setStatLayout();
        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // 取消可能存在的网络请求. Not at pause: they are issued only in onCreateView, so their
        // replies must still land when the fragment resumes.
        Netroid.getInstance().getRequestQueue().cancelAll(TAG);
    }

    @Override
    public void onStop()
    {
        // Drops the requests issued under StatAdapter's tag when the screen stops, while the
        // fragment's own requests live until onDestroy.
        Netroid.getInstance().getRequestQueue().cancelAll(StatAdapter.TAG_STATE_ADAPTER);
        super.onStop();
    }

    /**
     * Builds the share payload: title is the gamble name, and the description fills the format
     * resource with the current user's name first and the gamble name second.
     */
    private GambleSharePopupActivity.ShareValues setShareValues(String gambleUrl)
    {
        GambleSharePopupActivity.ShareValues sv = new GambleSharePopupActivity.ShareValues();

        sv.title = mGambleInfo.getName();

        sv.webPageUrl = gambleUrl;

        sv.description = String.format(getString(R.string.gamble_share_describe_format), this.mUserManager.getName(),
                mGambleInfo.getName());

        Utils.LogDebug(TAG, "title -------------> " + mGambleInfo.getName());

        return sv;
    }

    /**
     *
     * 统计区域布局
     */
    private void setStatLayout()
    {

        this.userForJoinInfos = new ArrayList<GamblePlayer>();

        // Shows the count already known locally; UpdateStatInfo replaces it with the number of
        // voters collected from the reply.
        join_users.setText(String.format("已有%d人表示不服", mGambleInfo.getPlayerCount()));

        String urlstr = String.format(HuanjuwanAPI.GAMBLE_STAT_API, mGambleInfo.getId());

        Utils.LogDebug(TAG, urlstr);

        ((GambleDetailActivity)getActivity()).showWaitDialog();

        JsonObjectRequest request = new JsonObjectRequest(urlstr, null, new Listener<JSONObject>()
        {

            // Closes the dialog before passing the error on, so a failed request does not leave it
            // showing.
            @Override
            public void onError(NetroidError error)
            {
                ((GambleDetailActivity)mAttachActivity).closeWaitDialog();
                super.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                ((GambleDetailActivity)mAttachActivity).closeWaitDialog();

                try
                {

                    if (response.has("status"))
                    {
                        // Only status 200 is handled, and any other status leaves the list empty
                        // and the count as first shown.
                        if (response.getInt("status") == 200)
                        {
                            // OK
                            JSONArray root = response.getJSONArray("data");
                            if (null != root)
                            {
                                for (int i = 0; i < root.length(); ++i)
                                {
                                    JSONObject data = root.getJSONObject(i);
                                    // Each item's voters are appended to the shared list; the grid
                                    // is built once, after every item has been read.
                                    wrapperStatItem(data);
                                }
                                // Not reached if reading an item throws here, because that
                                // exception skips to the outer catch.
                                UpdateStatInfo();
                            }
                        }
                    }

                } catch (JSONException e)
                {
                    Log.e(TAG, "Error on setStatLayout", e);
                }

            }
        });

        // The tag lets onDestroy cancel this request together with the detail and icon requests.
        request.setTag(TAG);

        Netroid.getInstance().addToRequestQueue(request);
    }

    private void UpdateStatInfo()
    {
        // The shown count is the total of voters across all items, e.g. items with 2, 1 and 1
        // voters show 4.
        join_users.setText(String.format("已有%d人表示不服", userForJoinInfos.size()));
        // Overwrites the player count with that total, so later readers of mGambleInfo see the
        // voter count rather than the detail reply's count.
        mGambleInfo.setPlayerCount(userForJoinInfos.size());
        StatAdapter statAdapter = new StatAdapter(getActivity(), userForJoinInfos);
        user_gridview.setAdapter(statAdapter);

        // Returns the scroll view to the top once the grid has been filled.
        this.scroll_view.smoothScrollTo(0, 0);
    }

    private void wrapperStatItem(JSONObject data)
    {
        if (data != null)
        {
            try
            {

                JSONArray votersAry = null;
                // isNull is true for a missing key as well as for JSON null, so either case adds
                // no voters for this item.
                if (! data.isNull("voteUsers")) {
                    votersAry = data.getJSONArray("voteUsers");
                }
                StringBuilder sb = new StringBuilder();
                if (votersAry == null)
                {
                    sb.append("0%");
                } else
                {
                    // Share of all players who picked this item, e.g. 3 voters of 12 players gives
                    // 0.25 × 100 = 25 and "25%". With a player count of 0 the float division gives
                    // NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE).
                    int percent = (int)((float)votersAry.length() / (float)mGambleInfo.getPlayerCount() * 100);
                    sb.append(String.format("%d", percent));
                    sb.append("%");
                }

                if (votersAry != null)
                {
                    for (int j = 0; j < votersAry.length(); ++j)
                    {
                        GamblePlayer userInfo = new GamblePlayer();
                        JSONObject item = votersAry.getJSONObject(j);
                        // getString throws if nickName or icon is missing; the catch then ends
                        // this item, keeping the voters already added.
                        userInfo.setName(item.getString("nickName"));
                        userInfo.setUserIconUrl(item.getString("icon"));

                        userForJoinInfos.add(userInfo);
                    }
                }
            } catch (JSONException e)
            {
                Log.e(TAG, "Error on wrapperStatItem", e);
            }
        }
    }

    /**
     *
     * 布局谜语信息
     */
    private void setGambleInfoLayout()
    {
        // 发布者信息
        setCreatorInfo();

        // 截止时间
        setDeadline();

        // 剩余名额
        setRemainPlaces();

        // 设置General信息
        if (mGambleInfo.getName() != null)
        {
            question_title_textview.setText(mGambleInfo.getName());
        }

        // 惩罚信息
        punish_textview.setText(mGambleInfo.getResultContent());

    }

    /**
     * A player limit of 0 hides the line; otherwise it shows the limit minus the current count,
     * e.g. 10 - 4 = 6, and the result goes out as computed even if negative.
     */
    private void setRemainPlaces()
    {
        if (this.mGambleInfo.getMaxPlayer() == 0)
        {
            remain_places.setVisibility(View.GONE);
        } else
        {
            remain_places.setVisibility(View.VISIBLE);
            remain_places.setText(String.format(getString(R.string.gamble_result_remain_place),
                    mGambleInfo.getMaxPlayer() - mGambleInfo.getPlayerCount()));
        }
    }

    private void setDeadline()
    {
        // A null or empty answer means the gamble is still open; any answer shows the finished
        // text.
        if (mGambleInfo.getAnswer() == null || mGambleInfo.getAnswer().equals(""))
        {
            // The timeout text and cleared drawables are the default, and only a positive deadline
            // still in the future replaces the text.
            remain_time.setText(R.string.gamble_result_timeout);
            remain_time.setCompoundDrawables(null, null, null, null);
            if (mGambleInfo.getDeadline() > 0)
            {
                long currentTime = System.currentTimeMillis();
                // Comparing with System.currentTimeMillis means the deadline is read as epoch
                // milliseconds.
                if (mGambleInfo.getDeadline() > currentTime)
                {
                    long deltaTimeLong = mGambleInfo.getDeadline() - currentTime;

                    remain_time.setText(wrapperTimeString(deltaTimeLong));

                }
            }
        }
        else
        {
            remain_time.setText(R.string.gamble_result_finished);
        }

    }

    /**
     * Shows only the largest whole unit of the remaining time. For 90,061,000 ms: 90,061 s, day =
     * 1, giving the underway text plus "1" and the day unit. For 5,000,000 ms: 5,000 s, day 0,
     * hour 1. For 59,000 ms: minute is 0, so only the underway text remains.
     */
    private String wrapperTimeString(long deltaTimeLong)
    {
        long deltaTime = deltaTimeLong / 1000;

        String remainedTimeString = "";

        // Less than 1,000 ms truncates to 0 seconds and shows the timeout text instead.
        if (deltaTime == 0)
        {
            remainedTimeString = getString(R.string.gamble_result_timeout);
        } else
        {
            StringBuilder builder = new StringBuilder();
            builder.append(getString(R.string.gamble_result_underway));
            int day = (int)(deltaTime / (24 * 60 * 60));
            if (day > 0)
            {
                builder.append(day).append(getString(R.string.day_unit));
            } else
            {

                int hour = (int)(deltaTime / (60 * 60));

                if (hour > 0)
                {
                    builder.append(hour).append(getString(R.string.hour_unit));
                } else
                {

                    int minute = (int)(deltaTime / 60);

                    if (minute > 0)
                    {
                        builder.append(minute).append(getString(R.string.minute_unit));
                    }
                }
            }
            remainedTimeString = builder.toString();
        }

        return remainedTimeString;
    }

    private void setCreatorInfo()
    {

        // Shows the creator already known locally at once, before the detail reply arrives.
        this.setCreatorInfoView(mGambleInfo);

        String urlstr = String.format(HuanjuwanAPI.GAMBLE_DETAIL_API, mGambleInfo.getId());
        Utils.LogDebug(TAG, urlstr);
        ((GambleDetailActivity)getActivity()).showWaitDialog();
        JsonObjectRequest request = new JsonObjectRequest(urlstr, null, new Listener<JSONObject>()
        {

            @Override
            public void onError(NetroidError error)
            {
                ((GambleDetailActivity)getActivity()).closeWaitDialog();
                super.onError(error);
            }

            @Override
            public void onSuccess(JSONObject response)
            {
                ((GambleDetailActivity)getActivity()).closeWaitDialog();

                try
                {
                    if (response.has("status"))
                    {
                        if (response.getInt("status") == 200)
                        {
                            // OK
                            JSONObject root = response.getJSONObject("data");
                            if (null != root)
                            {
                                // Empty creator fields in the reply never overwrite values already
                                // held.
                                GambleInfo gambleInfo = RequestResultParse.createGambleInfoFromJson(root);
                                if (gambleInfo.getCreatorName() != null && !gambleInfo.getCreatorName().equals(""))
                                {
                                    mGambleInfo.setCreatorName(gambleInfo.getCreatorName());
                                }

                                if (gambleInfo.getCreatorIconUrl() != null && !gambleInfo.getCreatorIconUrl().equals(""))
                                {
                                    mGambleInfo.setCreatorIconUrl(gambleInfo.getCreatorIconUrl());
                                }

                                // The player limit is always taken from the reply.
                                mGambleInfo.setMaxPlayer(gambleInfo.getMaxPlayer());

                                // The player count is only ever raised by the reply, never
                                // lowered.
                                if (gambleInfo.getPlayerCount() > mGambleInfo.getPlayerCount())
                                {
                                    mGambleInfo.setPlayerCount(gambleInfo.getPlayerCount());
                                }

                                // Loads the icon from the reply's URL, while the name shown comes
                                // from the merged mGambleInfo.
                                setCreatorInfoView(gambleInfo);

                            }
                        }
                    }

                } catch (JSONException e)
                {
                    Log.e(TAG, "Error on setCreaterInfo", e);
                }

            }
        });

        request.setTag(TAG);
        // Lets the detail response be served from cache for up to 10 days.
        request.setCacheExpireTime(TimeUnit.DAYS, 10);

        Netroid.getInstance().addToRequestQueue(request);
    }

    /**
     * A null gambleInfo or a missing icon URL sends no request, and the icon keeps whatever the
     * layout gives it.
     */
    private void setCreatorInfoView(GambleInfo gambleInfo)
    {
        if (gambleInfo != null)
        {
            if (gambleInfo.getCreatorIconUrl() != null && !gambleInfo.getCreatorIconUrl().equals(""))
            {
                // 设置头像
                float density = Utils.getMetrics(getActivity()).density;
                // The icon is requested at 51 dp square, e.g. 102 × 102 px at density 2.0.
                int iconL = (int)(51 * density);
                ImageRequest request = new ImageRequest(gambleInfo.getCreatorIconUrl(), new Listener<Bitmap>()
                {

                    @Override
                    public void onSuccess(Bitmap bitmap)
                    {
                        mGambleCreatorIconView.setImageBitmap(bitmap);
                    }
                }, iconL, iconL, Bitmap.Config.ARGB_8888);
                // Tagged with TAG so onDestroy cancels an icon load still pending.
                request.setTag(TAG);
                Netroid.getInstance().getRequestQueue().add(request);
            }
            // Reads the name from mGambleInfo, not from the argument.
            if (this.mGambleInfo.getCreatorName() != null)
            {
                // 设置昵称
                mGambleCreatorNameView.setText(mGambleInfo.getCreatorName());
            }
        }
    }

    private void setImage(AsyncImageView image, String url)
    {
        image.setClickableEffect(false);
        this.setImage(image, url, 0, 0);

    }

    /**
     * Marks the view with its URL, then queues the load under TAG with a 30-day cache; a width and
     * height of 0 are passed when called through the two-argument form.
     */
    private void setImage(AsyncImageView image, String url, int width, int height)
    {
        image.setClickableEffect(false);
        image.setUrlString(url);
        ImageRequest request = new ImageRequest(url,
                new Netroid.AsyncImageViewListener(url, image), width, height, null);
        request.setTag(TAG);
        request.setCacheExpireTime(TimeUnit.DAYS, 30);
        Netroid.getInstance().addToRequestQueue(request);
    }

    /**
     * Finishes the whole host activity, not only this fragment.
     */
    class onBackBtnClick implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {
            activityFinish();
        }
    }

    private void activityFinish()
    {
        this.getActivity().finish();
    }

    class onShareBtnClick implements View.OnClickListener
    {

        @Override
        public void onClick(View v)
        {

            // The share link is built from the gamble's numeric id.
            String gambleUrl = String.format("http://share.example/bet/v2/%d", mGambleInfo.getId());

            Intent intent = new Intent(getActivity(), GambleSharePopupActivity.class);

            GambleSharePopupActivity.ShareValues sharedValues = setShareValues(gambleUrl);

            intent.putExtra("shareValues", sharedValues);

            startActivity(intent);

            // Records a "gamble_invite" analytics event with this screen as its source.
            Map<String, String> map = new HashMap<String, String>();
            map.put("from", "GambleDetailActivity");
            MobclickAgent.onEvent(getActivity(), "gamble_invite", map);
        }
    }

}
