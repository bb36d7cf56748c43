/*
 * Feeds a list of GamblePlayer entries into an AdapterView, one row per player showing the name
 * and an avatar loaded over the network. getView inflates the bet_user_horizontal_screen layout or
 * reuses a recycled row through its Holder tag, then fills it from the player at that position.
 * Avatars go through Netroid's request queue, and the target view keeps its URL so the async
 * listener can match the response to the view.
 */
package com.duowan.huanjuwan.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.GamblePlayer;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.views.AsyncImageView;
import com.duowan.mobile.netroid.request.ImageRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class BetUserAdapter extends BaseAdapter{

    /**
     * May be null; getCount then reports no rows, so getView is never asked for one.
     */
    private List<GamblePlayer> userForJoinInfos = null;
    private Context context = null;
    
    public BetUserAdapter(Context context, List<GamblePlayer> userForJoinInfos) {
        // The caller's list is stored as given, so later changes to it show once the adapter is
        // told its data changed.
        this.userForJoinInfos = userForJoinInfos;
        this.context = context;
    }
    
    @Override
    public int getCount() {
        return userForJoinInfos == null ? 0 : userForJoinInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Holder holder = new Holder();
        GamblePlayer userinfo  = userForJoinInfos.get(position);
        // A fresh row has its subviews looked up once and stored as the tag, and a recycled row
        // reads them back from the tag, so both branches leave holder filled before binding.
        if(view == null){
            view = LayoutInflater.from(context).inflate(R.layout.bet_user_horizontal_screen, null);
            holder.user_icon_imageview = (AsyncImageView) view.findViewById(R.id.user_icon_imageview);
            holder.user_name = (TextView) view.findViewById(R.id.user_name);
            view.setTag(holder);
        }else{
            holder = (Holder) convertView.getTag();
        }
        holder.user_name.setText(userinfo.getName());
        // Every bind queues a new request for this player's URL, recycled rows included.
        setImage(holder.user_icon_imageview, userinfo.getUserIconUrl());
        
        return view;
    }

    private static class Holder{
        AsyncImageView user_icon_imageview;
        TextView user_name;
    }
    
    /**
     *  没有设置size的时候
     *  */
    private void setImage(AsyncImageView imageView, String url) {
        imageView.setClickableEffect(false);
        // Zero width and height are passed on to ImageRequest as the requested size.
        setImage(imageView, url, 0, 0);
    }
    
    /**
     * @param imageView
     *            ImageView to set image
     * @param url
     *            image url
     * @param width
     *            requested image width
     * @param height
     *            requested image height
     */
    private void setImage(AsyncImageView imageView, String url, int width, int height) {
        imageView.setClickableEffect(false);
        // The URL is stored on the view before the request is queued, and
        // Netroid.AsyncImageViewListener gets the same URL and view.
        imageView.setUrlString(url);
        ImageRequest request = new ImageRequest(url, new Netroid.AsyncImageViewListener(url, imageView), width,
                height, null);
        // Cached responses for this image are kept for 30 days.
        request.setCacheExpireTime(TimeUnit.DAYS, 30);
        Netroid.getInstance().addToRequestQueue(request);
    }
    
}
