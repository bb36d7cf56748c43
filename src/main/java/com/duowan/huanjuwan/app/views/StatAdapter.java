/*
 * List adapter that shows each GamblePlayer's name and icon. An inflated row is reused through a
 * holder stored in its tag. Icons are fetched on Netroid's shared queue with ImageRequests tagged
 * "StatAdapter" and cached for 30 days. Each icon reaches its AsyncImageView through a listener
 * given the same URL.
 */
package com.duowan.huanjuwan.app.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.duowan.huanjuwan.app.R;
import com.duowan.huanjuwan.app.beans.GamblePlayer;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.mobile.netroid.request.ImageRequest;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class StatAdapter extends BaseAdapter {

	/**
	 * Caches a row's views so that reused rows skip findViewById.
	 */
	private static class Holder {
		TextView user_name;
		AsyncImageView user_icon_imageview;
	}

	public static final String TAG_STATE_ADAPTER = "StatAdapter";
	private List<GamblePlayer> userForJoinInfos = null;
	private Context context = null;

	public StatAdapter(Context context, List<GamblePlayer> userForJoinInfos) {
		this.userForJoinInfos = userForJoinInfos;
		this.context = context;
	}

	@Override
	public int getCount() {
		// A null list shows as empty.
		return userForJoinInfos == null ? 0 : userForJoinInfos.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the player.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new holder is made on each call, and for a reused row it is replaced by the one in the
		// tag.
		Holder holder = new Holder();
		GamblePlayer user = userForJoinInfos.get(position);
		
		View currentView = convertView;
		if (currentView == null) {
			currentView = LayoutInflater.from(context).inflate(R.layout.bet_user_icon, null);
			
			holder.user_icon_imageview = (AsyncImageView) currentView
					.findViewById(R.id.user_icon_imageview);
			
			holder.user_name = (TextView) currentView
					.findViewById(R.id.user_name);
			
			currentView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		holder.user_name.setText(user.getName());
		// Every bind issues a new image request, including for recycled rows.
		setImage(holder.user_icon_imageview, user.getUserIconUrl());
		
		return currentView;
	}

	private void setImage(AsyncImageView view, String urlString) {
		view.setClickableEffect(false);
		// Passes 0 for both size arguments.
		setImage(view, urlString, 0, 0);
	}

	private void setImage(AsyncImageView view, String urlString, int width, int height) {
		view.setClickableEffect(false);
		// The view records the URL it should show, and the listener is built with the same URL.
		view.setUrlString(urlString);
		ImageRequest request = new ImageRequest(urlString, new Netroid.AsyncImageViewListener(urlString, view), width, height, null);
		request.setTag(TAG_STATE_ADAPTER);
		// Fetched icons stay cached for 30 days.
		request.setCacheExpireTime(TimeUnit.DAYS, 30);
		Netroid.getInstance().addToRequestQueue(request);
	}
}
