/*
 * Shows one scene banner image in a pager page and opens the matching scene screen when it is
 * tapped. onCreateView sizes the image from the screen width and fetches the offline data manager.
 * onResume first shows the cached bitmap for the banner URL; when the network is connected it then
 * queues a network image request tagged with TAG, and onStop cancels every request with that tag.
 * A tap logs an analytics event, stores the scene in SceneManager and picks the next activity from
 * the scene id and punish type.
 */
package com.duowan.huanjuwan.app;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.OfflineDataManager;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.duowan.huanjuwan.app.views.AsyncImageView;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

@SuppressLint("ValidFragment")
public class ScrollBannerFragment extends Fragment {
	/**
	 * Tag put on every image request so onStop can cancel this fragment's pending loads in one
	 * call.
	 */
	public static final String TAG = "ScrollBannerFragment";
	private AsyncImageView mSceneHeaderImageView;
	private int BANNER_IMAGE_HEIGHT = 0;
	/**
	 * Set only by the one-argument constructor; with the no-argument constructor it stays null, so
	 * onResume shows no image and installs no click listener.
	 */
	private SceneInfo mBannerInfo = null;
	private OfflineDataManager mOfflineDataManager;

	public ScrollBannerFragment() {
		
	}
	
	public ScrollBannerFragment(SceneInfo bannerInfo) {
		mBannerInfo =  bannerInfo;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.scene_viewpager_content, container, false);
		initBannerView(rootView);
		mOfflineDataManager = OfflineDataManager.getInstance();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs before the network check so the cached bitmap is shown at once, even offline.
		setOfflineBanner(mBannerInfo);
		boolean isNetworking =  Utils.networkConnected(getActivity());
		if (isNetworking && mBannerInfo != null ) {
			setBannerContent(mBannerInfo);
		}
		// Installed even when offline, so a cached banner can still be tapped.
		setBannerListener(mBannerInfo);
	}
	
	@Override
	public void onStop() {
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
		super.onStop();
	}
	
	private void initBannerImageHeight () {
		DisplayMetrics metric = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
		// Takes the screen width minus 24 dp and scales it by 40/69; for example, 1080 px wide at
		// density 3 gives (1080 - 72) * 40 / 69 = 584 px after truncation.
		BANNER_IMAGE_HEIGHT = (int) (((metric.widthPixels - 24*metric.density) * 40) / 69);
	}
	
	private void initBannerView (View rootView) {
		initBannerImageHeight();
		mSceneHeaderImageView = (AsyncImageView) rootView.findViewById(R.id.scene_header_image);
		// The cast assumes the image view's parent in the layout is a LinearLayout.
		LinearLayout.LayoutParams paramsL = (LinearLayout.LayoutParams) mSceneHeaderImageView.getLayoutParams();
		paramsL.height = BANNER_IMAGE_HEIGHT;
		mSceneHeaderImageView.setLayoutParams(paramsL);
	}
	
	private void setOfflineBanner (SceneInfo bannerInfo) {
		if (bannerInfo == null || bannerInfo.getBgUrl() == null) {
			return;
		}
		// mOfflineDataManager is assigned in onCreateView, which runs before onResume calls this.
		Bitmap image = mOfflineDataManager.getCachedImage(bannerInfo.getBgUrl());
		mSceneHeaderImageView.setImageBitmap(image);
	}
	
	private void startGameActivity(SceneInfo bannerInfo) {
		Intent intent = new Intent(getActivity(), SceneChooseGameActivity.class);
		intent.putExtra("sceneID", bannerInfo.getId());
		startActivity(intent);
	}
	
	private void startPunishActivity(SceneInfo bannerInfo) {
		Intent intent = new Intent(getActivity(), SceneChoosePunishActivity.class);
		intent.putExtra("sceneID", bannerInfo.getId());
		startActivity(intent);
	}
	
	private void startGambleActivity() {
		Intent intent = new Intent(getActivity(), GambleHomeActivity.class);
		startActivity(intent);
	}
	
	private void chooseDiffActivity (SceneInfo bannerInfo) {
		// Checked before the punish type, so scene 1009 always goes to the gamble screen whatever
		// its punish type.
		if (bannerInfo.getId() == 1009) {
			//是不是博彩，姑且这么判断
			startGambleActivity();
		} else if (bannerInfo.getPunishType() == 0) {
			startGameActivity(bannerInfo);
		} else if (bannerInfo.getPunishType() == 1) {
			startPunishActivity(bannerInfo);
		}
	}
	
	private void setBannerContent (final SceneInfo bannerInfo) {
		if (bannerInfo.getBgUrl() == null) {
			return;
		}
		mSceneHeaderImageView.setUrlString(bannerInfo.getBgUrl());
		ImageRequest imageRequest = new ImageRequest(bannerInfo.getBgUrl(), 
    			new Netroid.AsyncImageViewListener(bannerInfo.getBgUrl(), mSceneHeaderImageView), 
    			0, 0, null);
		imageRequest.setTag(TAG);
		// Cached responses for this image expire after two days.
		imageRequest.setCacheExpireTime(TimeUnit.DAYS, 2);//2天
		Netroid.getInstance().addToRequestQueue(imageRequest);
	}
	
	private void setBannerListener (final SceneInfo bannerInfo) {
		// Without game ids no listener is set, even though the click itself never reads them.
		if (bannerInfo == null || bannerInfo.getGameIds() == null) {
			return;
		}
		mSceneHeaderImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("bannerID", String.valueOf(bannerInfo.getId()));
				MobclickAgent.onEvent(getActivity(), "HUANJUWAN_scene_banner", map);
				// The scene is stored before the next activity starts, so that screen can read it
				// from SceneManager.
				SceneManager.getInstance().saveSceneInfo(bannerInfo);
				chooseDiffActivity(bannerInfo);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		});
	}

}
