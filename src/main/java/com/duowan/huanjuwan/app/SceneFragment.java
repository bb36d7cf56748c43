/*
 * Shows the scene screen: a pull-to-refresh list with an auto-scrolling banner pager as its header
 * and rows of up to three scene tiles below it. On start, cached offline scenes fill the list at
 * once. When the device is connected, two JSON requests fetch the banner and scene lists; their
 * listeners replace the shown data and, when onNetworking was called, store it back through
 * OfflineDataManager. A Handler re-posts a Runnable every DELAY_TIME ms to move the banner forward
 * while the fragment is resumed, and every request carries TAG so onPause can cancel them
 * together. A gamble switch decides whether one banner is dropped and whether a gamble tile is
 * placed first in the list.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.HuanjuwanSwitchManager;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.OfflineDataManager;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.duowan.huanjuwan.app.views.AsyncImageView;
import com.duowan.huanjuwan.app.views.CirclePageIndicator;
import com.duowan.huanjuwan.app.views.InfiniteAdapter;
import com.duowan.huanjuwan.app.views.PullToRefreshListView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SceneFragment extends Fragment {
    
    private static final String TAG         = "SceneFragment";
	
	private Activity mActivity;
	
	private PullToRefreshListView mSceneListView;
	private SceneFragmentAdapter mSceneAdapter;
	private PagerAdapter mBannerPagerAdapter;
	private ViewPager mBannerPager;
	private CirclePageIndicator mBannerPagerIndicator;
	
	/**
	 * Pixel sizes worked out from the screen width in initImageHeight. They stay 0 until onAttach
	 * has run, and initSceneBanner and adaptiveOneView read them, so views must not be built
	 * before attach.
	 */
	private int SCENE_IMAGE_HEIGHT = 0;
	private int BANNER_IMAGE_HEIGHT = 0;
	/**
	 * Page last read from the indicator by mRunnable; it is overwritten on each tick before use.
	 */
	private int mBannerIndex = 0;
	
	private final int OFFSCREEN_PAGELIMIT = 1;
	/**
	 * Page count reported to the pager whenever any banner exists, so scrolling seems endless;
	 * getItem folds any page back onto the real list with a modulo. onResume starts at page 10000,
	 * the middle of this range, which leaves room to swipe both ways.
	 */
	private final int MAX_BANNER_NUM = 20000;
	
	/**
	 * Milliseconds between automatic banner moves.
	 */
	private final int DELAY_TIME = 4000;
	
	/**
	 * Banner ticker: reads the page the indicator shows, steps one page forward only when there is
	 * more than one real banner, then posts itself again, so it keeps running until onPause
	 * removes it. With a single banner it still re-posts but never moves the page.
	 */
	private Runnable mRunnable = new Runnable() {
	    
        @Override
        public void run() {
            mBannerIndex = mBannerPagerIndicator.getCurrentPage();
            if (((BannerFragmentAdapter)mBannerPagerAdapter).getRealCount() > 1) {
                mBannerPagerIndicator.setCurrentItem(mBannerIndex + 1);
            }
            mBannerHandler.postDelayed(mRunnable, DELAY_TIME);
        }
    };
	
	private OfflineDataManager mOfflineDataManager = OfflineDataManager.getInstance();
	
	private Handler mBannerHandler = new Handler();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = activity;
		// Heights must be known before onCreateView, since initSceneBanner sizes the pager from
		// BANNER_IMAGE_HEIGHT.
		initImageHeight();
		// Created here, ahead of onCreateView, because initSceneBanner casts this adapter and
		// fills it with offline banners before attaching it to the pager. The child fragment
		// manager is used because the banner pages are fragments nested in this one.
		mBannerPagerAdapter = new BannerFragmentAdapter(getChildFragmentManager());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_scene, container, false);
	    initScenePage(inflater, rootView);
	    return rootView;
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	    // Cached scenes are shown first so the list is filled even offline; when online, the
	    // network replies later replace them through setScenesInfo.
	    useOfflineScenes();
	    boolean isNetworking = Utils.networkConnected(mActivity);
	    if (isNetworking) {
	        updateSceneHeader();
	        updateScene();	        
	    }
	}
	
	@Override
	public void onPause() {
	    // Stops the banner ticker and cancels every pending request tagged TAG, including the tile
	    // image requests from the list adapter, so no callback runs against a paused screen.
	    mBannerHandler.removeCallbacks(mRunnable);
	    Netroid.getInstance().getRequestQueue().cancelAll(TAG);
	    super.onPause();
	}
	
	@Override
	public void onResume() {
	    if (mBannerHandler != null) {
            // Jumps to page 10000 of MAX_BANNER_NUM before restarting the ticker, so each resume
            // starts in the middle of the virtual page range.
            mBannerPagerIndicator.setInitCurrentItem(10000);
	        mBannerHandler.postDelayed(mRunnable, DELAY_TIME);	        
	    }
	    super.onResume();
	}
	
	/**
	 * Example at 720 px wide and density 2.0: the banner is 720 * 19 / 36 = 380 px tall, and each
	 * scene tile is (720 - 32 * 2.0) / 3 = 218 px after the cast drops the fraction. 32 dp is
	 * subtracted before the width is split in three.
	 */
	private void initImageHeight() {
        DisplayMetrics metric = new DisplayMetrics();       
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
        BANNER_IMAGE_HEIGHT = metric.widthPixels* 19 / 36;
        SCENE_IMAGE_HEIGHT = (int)((metric.widthPixels - 32 * metric.density) / 3);
	}
	
	private void initScenePage(LayoutInflater inflater, View rootView) {
	    
        mSceneListView = (PullToRefreshListView)rootView.findViewById(R.id.scene_listview);
        // Only loading more at the bottom is enabled; pull-down refresh is turned off.
        mSceneListView.setPullRefreshEnable(false);
        mSceneListView.setPullLoadEnable(true);
        
        View bannerView = initSceneBanner(inflater);
        // The banner is added as a header view above the scene rows.
        mSceneListView.addHeaderView(bannerView);
        
        mSceneAdapter = new SceneFragmentAdapter(rootView.getContext(), R.layout.listitem_scene);
        
        mSceneListView.setAdapter(mSceneAdapter);
	}
	
	private View initSceneBanner(LayoutInflater inflater) {
	    
	    View headerView = inflater.inflate(R.layout.listview_scene_viewpage_header, null);
        
        mBannerPager = (ViewPager) headerView.findViewById(R.id.scene_banner_pager);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mBannerPager.getLayoutParams();
        // Height comes from initImageHeight; the width stays as the layout sets it.
        params.height = BANNER_IMAGE_HEIGHT;
        mBannerPager.setLayoutParams(params);
        // Offline banners go into the adapter before it is attached, so the pager's first page
        // count already includes them.
        useOfflineBanner();
        mBannerPager.setAdapter(mBannerPagerAdapter);
        
        // Keeps one page on each side of the current one alive.
        mBannerPager.setOffscreenPageLimit(OFFSCREEN_PAGELIMIT);
        
        mBannerPagerIndicator = (CirclePageIndicator) headerView
                .findViewById(R.id.scene_banner_pager_indicator);
        // The indicator is bound to the pager; mRunnable and onResume move pages through the
        // indicator rather than the pager directly.
        mBannerPagerIndicator.setViewPager(mBannerPager);
	    
	    return headerView;
	}
	
	private void useOfflineBanner() {
        List<SceneInfo> banners = mOfflineDataManager.getBannersList();
        // An empty or missing cache leaves the adapter untouched, and its count stays 0.
        if (banners != null && banners.size() > 0) {
            ((BannerFragmentAdapter)mBannerPagerAdapter).setBanners(banners);
        }	    
	}
	
	private void updateSceneHeader() {
	    JsonObjectRequest jsonRequest = new JsonObjectRequest(HuanjuwanAPI.SCENE_BANNER_URL, null,
	            new BannerListener());
	    jsonRequest.setTag(TAG);
	    // Banner replies may be served from cache for 8 hours; the scene list in updateScene is
	    // cached for 1 day.
	    jsonRequest.setCacheExpireTime(TimeUnit.HOURS, 8);
	    Netroid.getInstance().addToRequestQueue(jsonRequest);
	}
	
	private void useOfflineScenes() {
	    List<SceneInfo> infos = mOfflineDataManager.getScenesList();
	    setScenesInfo(infos);
	}
	
	private void updateScene() {
	    JsonObjectRequest jsonRequest = new JsonObjectRequest(HuanjuwanAPI.SCENE_LIST_URL, null,
	            new ScenesListener());
	    jsonRequest.setTag(TAG);
	    jsonRequest.setCacheExpireTime(TimeUnit.DAYS, 1);
	    Netroid.getInstance().addToRequestQueue(jsonRequest);
	}
 	
	/**
	 * Pager adapter that repeats the banner list across MAX_BANNER_NUM pages, building a fresh
	 * ScrollBannerFragment for each requested page.
	 */
	class BannerFragmentAdapter extends InfiniteAdapter {

	    private List<SceneInfo> mBanners;
	   
	    public void setBanners(List<SceneInfo> banners) {
	        // The list is kept by reference, not copied, so the removal below also changes the
	        // caller's list; BannerListener then saves that same, possibly shortened, list.
	        mBanners = banners;
	        
	        // When the gamble switch is closed, the first banner with id 1009 is taken out. The
	        // loop breaks right after the removal, so the iterator is not used again on the
	        // changed list and at most one entry is removed.
	        if (!HuanjuwanSwitchManager.getInstance().isOpenGambleSwitch()) {
	            for(SceneInfo info : mBanners) {
	                if (info.getId() == 1009) {
	                    mBanners.remove(info);
	                    break;
	                }
	            }
	        }
	        
	        notifyDataSetChanged();
	    }

	    public BannerFragmentAdapter(FragmentManager fm) {
	        super(fm);
	    }

	    @Override
	    public Fragment getItem(int position) {
	        // Maps a virtual page to a real banner: page 10001 with 3 banners gives 10001 % 3 = 2.
	        // mBanners is non-null here because getCount returns 0 until banners are set.
	        int realPos = position % mBanners.size();
	        SceneInfo info = mBanners.get(realPos);
	        return new ScrollBannerFragment(info);
	    }

	    @Override
	    public int getCount() {
	        // Either 0 or the fixed MAX_BANNER_NUM, never the real size.
	        return getRealCount() > 0 ? MAX_BANNER_NUM : 0;
	    }
	    
	    @Override
	    public int getRealCount() {
	        return mBanners != null ? mBanners.size() : 0;
	    }

	}
	
	/**
	 * A null or empty list is ignored, so the shown scenes stay as they were. Otherwise the old
	 * entries are cleared and replaced, then the gamble tile, if enabled, is inserted at the
	 * front. Each of these steps triggers its own notifyDataSetChanged.
	 */
	private void setScenesInfo(List<SceneInfo> infos) {
	    if (infos != null && infos.size() > 0) {
            if (mSceneAdapter.getCount() > 0) {
                mSceneAdapter.clear();
            }
            mSceneAdapter.add(infos);
            
            addGambleScene();
        }	    
	}
	
	/**
	 * 如果赌博开关已开启，在场景列表首位添加赌博场景
	 */
	private void addGambleScene() {
	    // The tile gets only a name and background colour; showOneRow recognises it by its place
	    // as the first item of row 0, not by its fields.
	    if (HuanjuwanSwitchManager.getInstance().isOpenGambleSwitch()) {
	        SceneInfo gambleInfo = new SceneInfo();
	        gambleInfo.setName(getString(R.string.gamble_title));
	        gambleInfo.setBgColor(getResources().getColor(R.color.gamble_title_bg));
	        mSceneAdapter.insert(gambleInfo, 0);	        
	    }
	}
	
	private class ScenesListener extends Listener<JSONObject> {
	    
	    /**
	     * Set once onNetworking has been called for this request; only then is the parsed list
	     * written to offline storage.
	     */
	    private boolean isNetwork = false;

        @Override
        public void onSuccess(JSONObject jsonObject) {
            List<SceneInfo> infos = RequestResultParse.parseSceneList(jsonObject);
            // The parsed result goes through setScenesInfo, so a null or empty parse keeps the
            // current list on screen.
            setScenesInfo(infos);
            if (isNetwork) {
                mOfflineDataManager.saveScenesList(infos);                
            }
        }

        @Override
        public void onError(NetroidError error) {
            Log.e(TAG, "Network Error.", error);
            super.onError(error);
        }

        @Override
        public void onNetworking() {
            super.onNetworking();
            isNetwork = true;
        }
	    
	}
		
	private class BannerListener extends Listener<JSONObject> {
	    
	    private boolean isNetworking = false;

        @Override
        public void onSuccess(JSONObject jsonObject) {
            List<SceneInfo> banners = RequestResultParse
                    .parseSceneBannerInfo(jsonObject);
            // Unlike scenes, banners are shown and saved only when the parse returned at least one
            // entry.
            if (banners != null && banners.size() > 0) {
                ((BannerFragmentAdapter) mBannerPagerAdapter).setBanners(banners);
                if (isNetworking) {
                    mOfflineDataManager.saveBannersList(banners);                    
                }
            }
        }
        
        @Override
        public void onError(NetroidError error) {
            Log.e(TAG, "Network Error.", error);
            super.onError(error);
        }
        
        @Override
        public void onNetworking() {
            super.onNetworking();
            isNetworking = true;
        }
    
	}
	
	/**
	 * List adapter that packs the flat scene list into rows of three; each list row reads its
	 * slice through getItem and fills a left, middle and right tile.
	 */
	public class SceneFragmentAdapter extends BaseAdapter {

	    class ViewHolder {
	        public AsyncImageView sceneIcon;
	        public View sceneRect;
	        public TextView sceneTitle;
	    }

	    class SceneHolder {
	        public ViewHolder leftHolder = new ViewHolder();
	        public ViewHolder middleHolder = new ViewHolder();
	        public ViewHolder rightHolder = new ViewHolder();
	    }

	    private LayoutInflater mInflater;
	    private List<SceneInfo> mSceneInfos;
	    private int mResource;

	    /**
	     * Guards edits to mSceneInfos; the reads in getCount and getItem do not take it.
	     */
	    private final Object mLock = new Object();
	    /**
	     * When false, edits do not notify. notifyDataSetChanged resets it to true, so one explicit
	     * notify ends a batch.
	     */
	    private boolean mNotifyOnChange = true;

	    private Context mContext;

	    /**
	     * Single list reused by every getItem call; its contents are replaced on each call.
	     */
	    private List<SceneInfo> mOneItem = null;

	    public SceneFragmentAdapter(Context context, int resource) {
	        this.mContext = context;
	        this.mInflater = LayoutInflater.from(context);
	        this.mSceneInfos = new ArrayList<SceneInfo>();
	        this.mResource = resource;
	    }

	    public SceneFragmentAdapter(Context context, int resource,
	            List<SceneInfo> objects) {
	        init(context, resource, objects);
	    }

	    public SceneFragmentAdapter(Context context, int resource,
	            SceneInfo[] objects) {
	        // Arrays.asList gives a fixed-size view of the array, so add, insert, remove and clear
	        // throw UnsupportedOperationException on an adapter built this way.
	        init(context, resource, Arrays.asList(objects));
	    }

	    public void add(SceneInfo object) {
	        synchronized (mLock) {
	            mSceneInfos.add(object);
	        }
	        if (mNotifyOnChange)
	            notifyDataSetChanged();
	    }

	    public void add(List<SceneInfo> objects) {
	        synchronized (mLock) {
	            for (SceneInfo object : objects)
	                mSceneInfos.add(object);
	        }
	        if (mNotifyOnChange)
	            notifyDataSetChanged();
	    }

	    public void addAll(Collection<? extends SceneInfo> collection) {
	        synchronized (mLock) {
	            mSceneInfos.addAll(collection);
	        }
	        if (mNotifyOnChange)
	            notifyDataSetChanged();
	    }

	    public void addAll(SceneInfo... items) {
	        synchronized (mLock) {
	            Collections.addAll(mSceneInfos, items);
	        }
	        if (mNotifyOnChange)
	            notifyDataSetChanged();
	    }

	    public void insert(SceneInfo object, int index) {
	        synchronized (mLock) {
	            mSceneInfos.add(index, object);
	        }
	        if (mNotifyOnChange)
	            notifyDataSetChanged();
	    }

	    public void remove(SceneInfo object) {
	        synchronized (mLock) {
	            mSceneInfos.remove(object);
	        }
	        if (mNotifyOnChange)
	            notifyDataSetChanged();
	    }

	    public void clear() {
	        synchronized (mLock) {
	            mSceneInfos.clear();
	        }
	        if (mNotifyOnChange)
	            notifyDataSetChanged();
	    }

	    @Override
	    public void notifyDataSetChanged() {
	        super.notifyDataSetChanged();
	        mNotifyOnChange = true;
	    }

	    public void setNotifyOnChange(boolean notifyOnChange) {
	        mNotifyOnChange = notifyOnChange;
	    }

	    public Context getContext() {
	        return mContext;
	    }

	    public int getLength() {
	        return mSceneInfos.size();
	    }

	    @Override
	    public int getCount() {
	        // Rows of three, rounding up: 7 scenes give ceil(7 / 3.0) = 3 rows, the last holding
	        // one scene.
	        return (int) Math.ceil((double) mSceneInfos.size() / 3);
	    }

	    @Override
	    public List<SceneInfo> getItem(int position) {
	        // Builds the slice for a row from indices position*3 up to position*3+2, skipping
	        // those past the end, so row 2 of 7 scenes holds only index 6. The returned list is
	        // the shared mOneItem, so a later call overwrites it.
	        if (mOneItem == null) {
	            mOneItem = new ArrayList<SceneInfo>();
	        } else if (mOneItem.size() != 0){
	            mOneItem.clear();
	        }
	        mOneItem.add(mSceneInfos.get(position * 3));
	        if ((position * 3 + 1) < mSceneInfos.size()) {
	            mOneItem.add(mSceneInfos.get(position * 3 + 1));            
	        }
	        if ((position * 3 + 2) < mSceneInfos.size()) {
	            mOneItem.add(mSceneInfos.get(position * 3 + 2));            
	        }
	        
	        return mOneItem;
	    }

	    public int getPosition(SceneInfo item) {
	        // Finds the row of a scene by integer division, so index 5 is in row 1. An item not in
	        // the list gives -1 / 3, which Java truncates to 0.
	        return mSceneInfos.indexOf(item) / 3;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        return getSceneView(position, convertView, parent);
	    }

	    private View getSceneView(int position, View convertView, ViewGroup parent) {
	        View view = convertView;
	        SceneHolder holder;

	        // A new row view is inflated, its tiles are found and sized once, and the holder is
	        // stored as the tag. A recycled view reuses that holder, so only showOneRow runs
	        // again.
	        if (view == null) {
	            view = mInflater.inflate(mResource, parent, false);
	            holder = new SceneHolder();
	            initHolderView(view, holder);
	            displayAdapter(holder);
	            view.setTag(holder);
	        } else {
	            holder = (SceneHolder) view.getTag();
	        }

	        showOneRow(position, holder);

	        return view;
	    }

	    private void showOneRow(int position, SceneHolder holder) {
	        List<SceneInfo> infoArray = getItem(position);
            SceneInfo infoLeft = infoArray.get(0);

            // With the gamble switch open, addGambleScene has put its tile at index 0, the left
            // tile of row 0, so that slot gets the gamble view and click handler instead.
            if (HuanjuwanSwitchManager.getInstance().isOpenGambleSwitch() && position == 0) {
                setGambleItemView(holder.leftHolder, infoLeft);
            } else {
                setOneItemView(holder.leftHolder, infoLeft);
            }

            // Missing tiles in a short last row are made INVISIBLE rather than GONE, so the
            // remaining ones keep their place. Because views are recycled, a slot hidden for one
            // row is shown again when it is reused for a full row.
            if (infoArray.size() >= 2) {
                SceneInfo infoMiddle = infoArray.get(1);
                setOneItemView(holder.middleHolder, infoMiddle);	                
                setOneItemVisibility(holder.middleHolder, View.VISIBLE);
            } else {
                setOneItemVisibility(holder.middleHolder, View.INVISIBLE);
            }

            if (infoArray.size() == 3) {
                SceneInfo infoRight = infoArray.get(2);
                setOneItemView(holder.rightHolder, infoRight);	                
                setOneItemVisibility(holder.rightHolder, View.VISIBLE);
            } else {
                setOneItemVisibility(holder.rightHolder, View.INVISIBLE);
            }	        
	    }

	    private void setOneItemVisibility(ViewHolder holder, int visibility) {
	        // Only the frame and title are toggled; the icon is not touched directly.
	        holder.sceneRect.setVisibility(visibility);
	        holder.sceneTitle.setVisibility(visibility);
	    }

	    private void displayAdapter(SceneHolder holder) {
	        adaptiveOneView(holder.leftHolder);
	        adaptiveOneView(holder.middleHolder);
	        adaptiveOneView(holder.rightHolder);
	    }

	    private void adaptiveOneView(ViewHolder viewHolder) {
	        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewHolder.sceneRect
	                .getLayoutParams();
	        // Square tiles: width and height both use SCENE_IMAGE_HEIGHT.
	        params.height = SCENE_IMAGE_HEIGHT;
	        params.width = SCENE_IMAGE_HEIGHT;
	        viewHolder.sceneRect.setLayoutParams(params);
	    }

	    private void setOneItemView(ViewHolder viewHolder, SceneInfo info) {
            boolean isNetworking = Utils.networkConnected(mContext);
	        
	        viewHolder.sceneTitle.setText(info.getName());
	        
	        // Whatever the cache returns is shown at once, which also replaces an image left over
	        // from a recycled view.
	        Bitmap icon = mOfflineDataManager.getCachedImage(info.getIconUrl());
	        viewHolder.sceneIcon.setImageBitmap(icon);
	        
	        // When online, the view is given the URL and an image request is queued with the same
	        // URL and view. The request carries TAG so onPause cancels it, and its response may be
	        // cached for 2 days.
	        if (isNetworking) {
	            viewHolder.sceneIcon.setUrlString(info.getIconUrl());
	            ImageRequest request = new ImageRequest(info.getIconUrl(),
	                    new Netroid.AsyncImageViewListener(info.getIconUrl(), viewHolder.sceneIcon), 0, 0, null);
	            request.setTag(TAG);
	            request.setCacheExpireTime(TimeUnit.DAYS, 2);
	            Netroid.getInstance().addToRequestQueue(request);
	        }	        
	        
	        // The listener is set on the icon, not the whole tile, and a new one replaces the old
	        // on each bind, so a recycled view opens the scene it now shows.
	        setOneItemClickListener(viewHolder.sceneIcon, info);
	    }
	    
	    private void setGambleItemView(ViewHolder viewHolder, SceneInfo info) {
	        viewHolder.sceneIcon.setImageResource(R.drawable.gamble_icon);
	        viewHolder.sceneTitle.setText(info.getName());
	        // Unlike normal tiles, this handler does not store the scene in SceneManager and
	        // always opens GambleHomeActivity.
	        viewHolder.sceneIcon.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // This is reported under the same id 1009 that setBanners drops from the
                    // banners when the switch is closed.
                    map.put("sceneID", "gamble 1009");
                    MobclickAgent.onEvent(mActivity, "HUANJUWAN_scene", map);
                    Intent intent = new Intent(mContext, GambleHomeActivity.class);
                    startActivity(intent);
                    getActivity().overridePendingTransition(
                            R.anim.push_left_in, R.anim.push_left_out);
                }
            });
	    }
	    
	    private void setOneItemClickListener(View itemView, final SceneInfo info) {
	        itemView.setOnClickListener(new View.OnClickListener() {
	            
	            @Override
	            public void onClick(View v) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("sceneID", String.valueOf(info.getId()));
                    MobclickAgent.onEvent(mActivity, "HUANJUWAN_scene", map);
                    // The chosen scene is stored in SceneManager before the next screen starts;
                    // the intent also carries its id as sceneID.
                    SceneManager.getInstance().saveSceneInfo(info);
	                // Punish type 0 opens the game chooser and 1 the punishment chooser. Any other
	                // value starts nothing, yet the slide transition below is still applied.
	                if (info.getPunishType() == 0) {
	                    chooseGameActivity(info);
	                } else if (info.getPunishType() == 1) {
	                    choosePunishActivity(info);
	                }
	                getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	            }
	        });
	    }
	    
	    private void choosePunishActivity(SceneInfo info) {
	        Intent intent = new Intent(mContext, SceneChoosePunishActivity.class);
	        intent.putExtra("sceneID", info.getId());
	        startActivity(intent);
	    }
	    
	    private void chooseGameActivity(SceneInfo info) {
            Intent intent = new Intent(mContext, SceneChooseGameActivity.class);
            intent.putExtra("sceneID", info.getId());
            startActivity(intent);
	    }
	    
	    private void initHolderView(View view, SceneHolder holder) {
	        holder.leftHolder.sceneIcon = (AsyncImageView) view
	                .findViewById(R.id.scene_left_icon);
	        holder.leftHolder.sceneRect = view
	                .findViewById(R.id.scene_left_item);
	        holder.leftHolder.sceneTitle = (TextView) view
	                .findViewById(R.id.scene_left_title);

	        holder.rightHolder.sceneIcon = (AsyncImageView) view
	                .findViewById(R.id.scene_right_icon);
	        holder.rightHolder.sceneRect = view
	                .findViewById(R.id.scene_right_item);
	        holder.rightHolder.sceneTitle = (TextView) view
	                .findViewById(R.id.scene_right_title);

	        holder.middleHolder.sceneIcon = (AsyncImageView) view
	                .findViewById(R.id.scene_middle_icon);
	        holder.middleHolder.sceneRect = view
	                .findViewById(R.id.scene_middle_item);
	        holder.middleHolder.sceneTitle = (TextView) view
	                .findViewById(R.id.scene_middle_title);

	    }

	    /**
	     * Used by the two list-taking constructors; mSceneInfos becomes the given list itself, so
	     * later changes made through either side are seen by both.
	     */
	    private void init(Context context, int resource, List<SceneInfo> objects) {
	        mContext = context;
	        mInflater = LayoutInflater.from(context);
	        mResource = resource;
	        mSceneInfos = objects;
	    }

	}
    /**
     * Reflection hack: clears the child fragment manager after detaching
     */
    @Override
    public void onDetach() {
        super.onDetach();
        
        try {
        	// Looks up the support Fragment's private child manager field by name and sets it to
        	// null after the normal detach. An absent field or denied access is rethrown as
        	// RuntimeException, and any other exception is ignored.
        	Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch(NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch(Exception e) {
			// no handle
		}
    }

}
