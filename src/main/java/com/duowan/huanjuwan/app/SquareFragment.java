/*
 * Builds a two-page square screen: a ViewPager with a most-popular list and a look-around grid,
 * switched by two header tabs whose colors follow the selected page. Each page is a child fragment
 * that pulls ten videos at a time from HuanjuwanAPI.VIDEO_LIST through the Netroid queue.
 * Pull-to-refresh restarts at offset 0, and load-more continues from the adapter's current size.
 * The child fragments reach back through getParentFragment to create their adapters, which are
 * inner classes of this fragment, read its screen-derived image sizes and stop the list
 * animations. Most-popular rows also fetch per-video like, collect and share data, and they toggle
 * likes and collects at once, undoing the toggle when the request fails.
 */
package com.duowan.huanjuwan.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.VideoInfo;
import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.PullToRefreshListView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.image.NetworkImageView;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.duowan.mobile.netroid.toolbox.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hosts the tab header and the pager, and holds the activity reference, the tab holders and the
 * image sizes that the inner adapters read while inflating rows.
 */
@SuppressLint("ValidFragment")
public class SquareFragment extends Fragment { 
	private static final String TAG = "SquareFragment";
	/**
	 * Number of header tabs that setSelectedTab walks; getTabHolderByPosition maps only 0 and 1 to
	 * distinct holders.
	 */
	private static final int mTopTabSize = 2;
	
	/**
	 * Set in onAttach and used for the display metrics, toasts, share intents and analytics
	 * events; it is null before attach.
	 */
	private Activity mActivity = null;
	private ViewPager mViewPager;
	private SquareAdapter mAdapter;
	/**
	 * Page that is shown, highlighted and reported when the pager is first built.
	 */
	private int mCurrentPosition = 0;
	private TabHolder topTab1;
	private TabHolder topTab2;
	
	/**
	 * Height in pixels of each look-around thumbnail, set by initImageHeight before any row is
	 * inflated; it is 0 until then.
	 */
	private int IMAGE_HEIGHT            = 0;
	/**
	 * Side in pixels of the square most-popular cover, also set by initImageHeight.
	 */
	private int POPULAR_IMAGE_HEIGHT    = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept so initImageHeight can read the window's display metrics from onCreateView.
		mActivity = activity;
		
	}
	
	/**
	 * Public no-argument constructor, which the framework uses when it recreates the fragment.
	 */
	public SquareFragment() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The holders are created here, and initTab fills in their views once the layout is
        // inflated.
        topTab1 = new TabHolder();
        topTab2 = new TabHolder();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_square, container, false);
		
		// Sizes are computed first so they are ready when the child pages inflate their rows.
		initImageHeight();
		
		// Tabs are wired before the pager because initTabViewPage calls setSelectedTab, which
		// reads the holders' views.
		initTab(rootView);
		initTabViewPage(rootView);
		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
        // Clears the support Fragment's private mChildFragmentManager field by reflection after
        // detaching. A missing field or refused access is rethrown as a RuntimeException, and any
        // other exception is swallowed.
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
        }
    }
	
	/**
	 * Binds both tab holders to the header views and makes each tab select its page. A tap
	 * recolors the tabs directly and then moves the pager; when the page actually changes, the
	 * pager's listener recolors them again and records the analytics event.
	 */
	private void initTab(View rootView){
		topTab1.tab = rootView.findViewById(R.id.top_tab_1);
		topTab2.tab = rootView.findViewById(R.id.top_tab_2);
		
		topTab1.text = (TextView)rootView.findViewById(R.id.top_tab1_text);
		topTab2.text = (TextView)rootView.findViewById(R.id.top_tab2_text);
		
		topTab1.image = (ImageView)rootView.findViewById(R.id.top_tab1_image);
		topTab2.image = (ImageView)rootView.findViewById(R.id.top_tab2_image);
		
		topTab1.tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedTab(0);
				mViewPager.setCurrentItem(0);
			}
		});
		
		topTab2.tab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectedTab(1);
				mViewPager.setCurrentItem(1);				
			}
		});
	}

	
	/**
	 * 计算图片高度和宽度大小
	 */
	private void initImageHeight(){
		//获取屏幕宽度和高度
        DisplayMetrics metric = new DisplayMetrics();
        // Needs mActivity from onAttach. Look-around rows show two thumbnails side by side, so
        // each gets half the width left after 15 dp of margins, and the popular cover takes the
        // width minus 32 dp. At 1080 px wide and density 3 that gives (1080 - 45) / 2 = 517 after
        // truncation, and 1080 - 96 = 984.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metric);
		//计算图片高度
		IMAGE_HEIGHT = (int) ((metric.widthPixels - 15 * metric.density)/2);

        //选出最受欢迎列表中大图高度和宽度大小
        POPULAR_IMAGE_HEIGHT = (int) (metric.widthPixels - 32 * metric.density);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Declares that this fragment takes part in the options menu; onCreateOptionsMenu adds no
		// items of its own.
		setHasOptionsMenu(true);		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Gives the chosen tab the selected indicator and text color and the other tab the unselected
	 * ones. A position outside 0..1 matches no tab, so both end up unselected.
	 */
	private void setSelectedTab(int position) {
		for(int i = 0; i < mTopTabSize; ++i) {
			TabHolder tabHolder = getTabHolderByPosition(i);
			if(i == position) {
				tabHolder.image.setBackgroundResource(R.drawable.user_tab_selected_color);
				tabHolder.text.setTextColor(getSelectedFontColor());
			}else {
				tabHolder.image.setBackgroundResource(R.drawable.user_tab_unselected_color);
				tabHolder.text.setTextColor(getUnselectedFontColor());							
			}
		}
	}
	
	/**
	 * Maps a tab index to its holder; any index other than 1 falls back to the first tab.
	 */
	private TabHolder getTabHolderByPosition(int position) {
		TabHolder holder;
		switch (position) {
		case 0:
			holder = topTab1;
			break;
		case 1:
			holder = topTab2;
			break;
		default:
			holder = topTab1;
			break;
		}
		
		return holder;
	}
		
	/**
	 * Builds the pager with the two pages in a fixed order, most-popular at 0 and look-around at
	 * 1, to match the tab indexes. It then shows, highlights and reports the initial page.
	 */
	private void initTabViewPage(View rootView) {
		// The child fragment manager ties the pages to this fragment, which is what lets them
		// reach it through getParentFragment.
		mAdapter = new SquareAdapter(getChildFragmentManager());
		// addFragment inserts by list index, so pages must be added in ascending order starting at
		// 0.
		mAdapter.addFragment(0, new MostPopularFragment());
		mAdapter.addFragment(1, new LookAroundFragment());					

		mViewPager = (ViewPager) rootView.findViewById(R.id.square_viewpager);		
		mViewPager.setAdapter(mAdapter);
		mViewPager.setCurrentItem(mCurrentPosition);
		setSelectedTab(mCurrentPosition);
		doDataReport(mCurrentPosition);		
		
		// Keeps the tab colors and analytics in step with swipes as well as with tab taps.
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int state) {	
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageSelected(int position) {
				setSelectedTab(position);
				mViewPager.setCurrentItem(position);		
				doDataReport(position);
			}
		});
	}	
	
	
	/**
	 * Pager adapter over a list of page fragments, indexed by page position.
	 */
	public class SquareAdapter extends FragmentPagerAdapter {
		ArrayList<Fragment> fragments = new ArrayList<Fragment>();
		public SquareAdapter(FragmentManager fm) {
			super(fm);
		}
		
		public void addFragment(int pos, Fragment fragment) {
			fragments.add(pos, fragment);
		}
		
		public Fragment getFragment(int pos) {
			return fragments.get(pos);
		}
		
		/**
		 * FragmentPagerAdapter asks for a page here only when the child manager does not already
		 * hold a fragment for that position. Asking past the end throws instead of returning null.
		 */
		@Override
		public Fragment getItem(int pos) {
			if(pos >= fragments.size()) {
				throw new IllegalStateException("No fragment at position " + pos);
			}		
			
			return fragments.get(pos);
		}
				
		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	
	/**
	 * First page: a pull-to-refresh list of the most popular videos, loaded ten at a time. After
	 * each reply, mRequestOffset is set to the number of videos the adapter holds.
	 */
	public static class MostPopularFragment extends Fragment {
		private static final String MOST_POPULAR_VIDEOLIST_REQUEST = "most_popular_videolist_request";
		
		private MostPopularVideoAdapter mMostPopularVideoAdapter;
		private PullToRefreshListView mMostPopularVideoView;
		
		/**
		 * Server offset for the next request; a refresh resets it to 0 before asking.
		 */
		private int mRequestOffset = 0;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_square_mostpopular, container, false);
			initView(view);
			
			// Each new view starts again from the first page, and the reply may come from the
			// one-hour cache because no refresh is forced.
			mRequestOffset = 0;
			updateSharedVideos(true, false);
			
			setViewDataChangedListener();
			return view;
		}
		

		// static, as the support library adds only static fragments; the pages live in SquareFragment
		private SquareFragment square() {
			return (SquareFragment) getParentFragment();
		}

		@Override
		public void onStop() {
			// Cancels this page's list requests, matched by the tag set in updateSharedVideos,
			// when the page stops.
			Netroid.getInstance().getRequestQueue().cancelAll(MOST_POPULAR_VIDEOLIST_REQUEST);
			super.onStop();
		}
		
		private void initView(View view) {
			mMostPopularVideoView = (PullToRefreshListView) view.findViewById(R.id.square_mostpopular_video_listview);			
			mMostPopularVideoView.setPullRefreshEnable(true);
			mMostPopularVideoView.setPullLoadEnable(true);

			// The adapter is an inner class of SquareFragment, so it is created through the parent
			// instance and shares its image sizes and helpers.
			mMostPopularVideoAdapter = square().new MostPopularVideoAdapter(view.getContext(), R.layout.listitem_square_mostpopular);
			mMostPopularVideoView.setAdapter(mMostPopularVideoAdapter);
		}

		private void setViewDataChangedListener() {
			// Pull-down refresh restarts at offset 0, clears the old rows when the reply arrives
			// and bypasses the cache. Pull-up load-more keeps the rows and continues from the
			// current offset.
			mMostPopularVideoView.setListViewDataChangedListener(new PullToRefreshListView.ListViewDataChangedListener() {
				@Override
				public void onRefresh() {
					mRequestOffset = 0;
					updateSharedVideos(true, true);					
				}
		
				@Override
				public void onLoadMore() {
					updateSharedVideos(false, false);
				}
			});
		}

		/**
		 * Requests ten videos starting at mRequestOffset and applies the reply to the adapter.
		 * isClearOldData replaces the rows instead of appending to them, and isForceRefresh skips
		 * the cached reply.
		 */
		private void updateSharedVideos(final boolean isClearOldData, boolean isForceRefresh) {
			// The page size of 10 is also the threshold used below to decide that no pages remain.
			String requestURL = String.format(HuanjuwanAPI.VIDEO_LIST, mRequestOffset, 10, HuanjuwanAPI.VIDEO_TYPE_MOSTPOPULAR, "");
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestURL, null, new Listener<JSONObject>() {

				@Override
				public void onSuccess(JSONObject response) {
					List<VideoInfo> videos = RequestResultParse.parseVideoList(response);
					if(videos != null) {
						if(isClearOldData) {
							mMostPopularVideoAdapter.clear();
						}
						mMostPopularVideoAdapter.add(videos);
						// After a refresh the offset equals the size of the new first page; after
						// a load-more it grows by the page just added. When parsing yields null,
						// nothing is added and the offset follows the rows kept.
						mRequestOffset = mMostPopularVideoAdapter.getLength();
						// A short page ends paging. Offset 0 with a reply of 10 gives offset 10
						// with more to load; a following reply of 4 gives offset 14 and marks
						// loading complete.
						boolean isUpdateCompleted = videos.size() < 10 ? true : false;
						square().clearUpdateAnimation(mMostPopularVideoView, isUpdateCompleted);
					} else {
						// A refresh set the offset to 0; the next page follows the rows kept.
						mRequestOffset = mMostPopularVideoAdapter.getLength();
						square().clearUpdateAnimation(mMostPopularVideoView, false);
					}
				}
				
				@Override
				public void onError(NetroidError error) {
					// On failure the offset falls back to the rows already shown, so after a
					// failed refresh the next load-more continues after them rather than from 0.
					mRequestOffset = mMostPopularVideoAdapter.getLength();
					square().clearUpdateAnimation(mMostPopularVideoView, false);
					square().toastNetworkErrorHint();
					Log.e(TAG, "Network task error", error);
				}
			});
			// The tag lets onStop cancel this request.
			jsonObjectRequest.setTag(MOST_POPULAR_VIDEOLIST_REQUEST);
			jsonObjectRequest.setForceUpdate(isForceRefresh);
			// Replies are cached for one hour unless isForceRefresh asks for a fresh one.
			jsonObjectRequest.setCacheExpireTime(TimeUnit.HOURS, 1);
			Netroid.getInstance().addToRequestQueue(jsonObjectRequest);
		}
		
	}	
	
	
	/**
	 * Second page: the same ten-per-request paging as the most-popular page, for the look-around
	 * video type, shown two videos per row.
	 */
	public static class LookAroundFragment extends Fragment {
		private static final String LOOK_AROUND_VIDEOLIST_REQUEST = "look_around_videolist_request";
		
		private LookAroundVideoAdapter mLookAroundVideoAdapter;
		private PullToRefreshListView mLookAroundVideoView;
		
		private int mRequestOffset = 0;
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_square_lookaround, container, false);
			initView(view);
			
			// Starts again at the first page each time the view is built.
			mRequestOffset = 0;			
			updateLookaroundVideos(true, false);
				
			setViewDataChangedListener();
			return view;
		}
		
		
		// static, as the support library adds only static fragments; the pages live in SquareFragment
		private SquareFragment square() {
			return (SquareFragment) getParentFragment();
		}

		@Override
		public void onStop() {
			// Cancels queued look-around requests by their tag when the page stops.
			Netroid.getInstance().getRequestQueue().cancelAll(LOOK_AROUND_VIDEOLIST_REQUEST);
			super.onStop();
		}
		
		private void initView(View view) {
			mLookAroundVideoView = (PullToRefreshListView) view.findViewById(R.id.square_lookaround_video_listview);			
			mLookAroundVideoView.setPullRefreshEnable(true);
			mLookAroundVideoView.setPullLoadEnable(true);

			// Created through the parent so the adapter can read IMAGE_HEIGHT for its thumbnails.
			mLookAroundVideoAdapter = square().new LookAroundVideoAdapter(view.getContext(), R.layout.listitem_square_lookaround);
			mLookAroundVideoView.setAdapter(mLookAroundVideoAdapter);
		}

		private void setViewDataChangedListener() {
			// Same refresh and load-more split as the most-popular page: refresh restarts at 0 and
			// forces a fresh reply.
			mLookAroundVideoView.setListViewDataChangedListener(new PullToRefreshListView.ListViewDataChangedListener() {
				@Override
				public void onRefresh() {
					mRequestOffset = 0;
					updateLookaroundVideos(true, true);					
				}
		
				@Override
				public void onLoadMore() {
					updateLookaroundVideos(false, false);
				}
			});
		}


		private void updateLookaroundVideos(final boolean isClearOldData, boolean isForceRefresh) {
			// Offset and page size count videos, not rows, so one reply of 10 fills 5 rows of the
			// grid.
			String requestURL = String.format(HuanjuwanAPI.VIDEO_LIST, mRequestOffset, 10, HuanjuwanAPI.VIDEO_TYPE_LOOKAROUND, "");
			JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestURL, null, new Listener<JSONObject>() {

				@Override
				public void onSuccess(JSONObject response) {
					List<VideoInfo> videos = RequestResultParse.parseVideoList(response);
					if(videos != null) {
						if(isClearOldData) {
							mLookAroundVideoAdapter.clear();
						}
						mLookAroundVideoAdapter.add(videos);
						// The offset tracks the number of videos held. After replies of 10 and
						// then 7 it is 17, and the short reply marks loading complete.
						mRequestOffset = mLookAroundVideoAdapter.getLength();
						boolean isUpdateCompleted = videos.size() < 10 ? true : false;
						square().clearUpdateAnimation(mLookAroundVideoView, isUpdateCompleted);
					} else {
						mRequestOffset = mLookAroundVideoAdapter.getLength();
						square().clearUpdateAnimation(mLookAroundVideoView, false);
					}
				}
				
				@Override
				public void onError(NetroidError error) {
					// A failed request keeps the rows already shown and sets the offset to their
					// count before stopping the animation.
					mRequestOffset = mLookAroundVideoAdapter.getLength();
					square().clearUpdateAnimation(mLookAroundVideoView, false);
					square().toastNetworkErrorHint();
					Log.e(TAG, "Network task error", error);
				}
			});
			jsonObjectRequest.setTag(LOOK_AROUND_VIDEOLIST_REQUEST);
			jsonObjectRequest.setForceUpdate(isForceRefresh);
			jsonObjectRequest.setCacheExpireTime(TimeUnit.HOURS, 1);		
			Netroid.getInstance().addToRequestQueue(jsonObjectRequest);
		}
		
	}	

	
	/**
	 * Adapter for the most-popular list: one video per row with a square cover, owner, upload
	 * time, play count, description, and a like, collect, share and detail bar. As an inner class
	 * it uses the parent fragment for strings, resources, startActivity and mActivity.
	 */
	public class MostPopularVideoAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		/**
		 * Backing list of videos. The two-argument constructor creates a new ArrayList; the other
		 * constructors keep the caller's list as it is.
		 */
		private List<VideoInfo> mMostPopularVideos;
		
		/** 锁定对象，如果ArrayAdapter是基于另一个线程上的数据进行操作的，则需要该全局锁 */
		private final Object mLock = new Object();
		/** 如果是真，当底层数据发生变化的时候，这个adapter会被通知 */
		private boolean mNotifyOnChange = true;
		
		/**
		 * Netroid image loader shared by the NetworkImageViews; only the two-argument constructor
		 * sets it.
		 */
		private ImageLoader mImageLoader = null;
		private int mResource;
		
		/**
		 * Constructor used by MostPopularFragment; it starts with an empty list.
		 */
		public MostPopularVideoAdapter(Context context, int resource) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mMostPopularVideos = new ArrayList<VideoInfo>();
			mResource = resource;
			mImageLoader = Netroid.getInstance().getImageLoader();
		}
		
		public MostPopularVideoAdapter(Context context, int resource, List<VideoInfo> objects) {
			init(context, resource, objects);
		}
		
		public MostPopularVideoAdapter(Context context, int resource, VideoInfo[] objects) {
			init(context, resource, Arrays.asList(objects));
		}
		
		/**
		 * Each mutator changes the list under mLock and then notifies the list view unless
		 * notification has been turned off.
		 */
		public void add(VideoInfo object) {
			synchronized(mLock) {
				mMostPopularVideos.add(object);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Appends a whole reply in order with one notification at the end; an empty list still
		 * notifies.
		 */
		public void add(List<VideoInfo> objects) {
			synchronized(mLock) {
				for(VideoInfo object : objects) {
					mMostPopularVideos.add(object);
				}			
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void addAll(Collection<? extends VideoInfo> collection) {
			synchronized(mLock) {
				mMostPopularVideos.addAll(collection);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void addAll(VideoInfo... items) {
			synchronized(mLock) {
				Collections.addAll(mMostPopularVideos, items);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void insert(VideoInfo object, int index) {
			synchronized(mLock) {
				mMostPopularVideos.add(index, object);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void remove(VideoInfo object) {
			synchronized(mLock) {
				mMostPopularVideos.remove(object);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void clear() {
			synchronized (mLock) {
				mMostPopularVideos.clear();
			}

			if (mNotifyOnChange) {
				notifyDataSetChanged();
			}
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
		
		/**
		 * Number of videos held; the fragments use it as the next request offset.
		 */
		public int getLength() {
			return mMostPopularVideos.size();
		}
		
		@Override
		public int getCount() {
			return mMostPopularVideos.size();
		}

		@Override
		public VideoInfo getItem(int position) {
			return mMostPopularVideos.get(position);
		}

		public int getPosition(VideoInfo item) {
			return mMostPopularVideos.indexOf(item);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getMostPopularVideoView(position, convertView, parent);
		}
		
		/**
		 * On first use, inflates a row, sizes its cover as a POPULAR_IMAGE_HEIGHT square and
		 * caches the found views in a holder stored as the view's tag. A recycled view reuses that
		 * holder and is rebound to the video at this position.
		 */
		private View getMostPopularVideoView(int position, View convertView, ViewGroup parent) {
			final View view;
			final MostPopularVideoHolder holder;
			
			if (convertView == null) {
				view = mInflater.inflate(mResource, parent, false);
				
				holder = new MostPopularVideoHolder();
				
				//视频缩略图布局
				holder.videoPlayerView = (NetworkImageView)view.findViewById(R.id.item_user_video_player);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.videoPlayerView.getLayoutParams();
				params.height = POPULAR_IMAGE_HEIGHT;
				params.width = POPULAR_IMAGE_HEIGHT;
				holder.videoPlayerView.setLayoutParams(params);
				// Keeps a drawing cache of the cover so the share listener can take its bitmap as
				// the thumbnail.
				holder.videoPlayerView.setDrawingCacheEnabled(true);
				
				//用户头像&名称与视频时间布局
				holder.userIconView = (NetworkImageView)view.findViewById(R.id.item_user_info_icon);
				holder.userNameView = (TextView)view.findViewById(R.id.item_user_info_name);
				holder.userUploadingDateView = (TextView)view.findViewById(R.id.item_user_uploading_date);
				
				//视频播放次数布局
				holder.videoPlayedCntView = (TextView)view.findViewById(R.id.item_user_video_played_cnt);
				
				holder.videoPlayRectView = view.findViewById(R.id.item_user_video_rect);
				
				//视频描述布局
				holder.videoDescription = (TextView)view.findViewById(R.id.item_user_video_description);
				
				//底部按钮布局
				holder.bottomCollectImageView = (ImageView) view.findViewById(R.id.video_collect);
				holder.bottomCollectNumView = (TextView) view.findViewById(R.id.video_collect_num);
				holder.bottomCollectRectView = view.findViewById(R.id.video_collect_rect);
				
				holder.bottomLikeImageView = (ImageView) view.findViewById(R.id.video_like);
				holder.bottomLikeNumView = (TextView) view.findViewById(R.id.video_like_num);
				holder.bottomLikeRectView = view.findViewById(R.id.video_like_rect);				
						
				holder.bottomShareRectView = view.findViewById(R.id.video_share_rect);
				holder.bottomDetailRectView = view.findViewById(R.id.video_detail_rect);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (MostPopularVideoHolder) view.getTag();
			}

			// The holder's views are rebound on every call, whether the row view was just inflated
			// or recycled.
			final VideoInfo info = getItem(position);
			setVideoInfoToWidget(holder, info);
			return view;
		}


		/**
		 * Fills a row from one video. holder.videoInfo is set first, so detail replies still
		 * pending for the video this recycled row showed before are ignored.
		 */
		private void setVideoInfoToWidget(final MostPopularVideoHolder holder, final VideoInfo info) {
			holder.videoInfo = info;
			//显示头像 
			holder.userIconView.setImageUrl(info.getVideoOwnerUserIconUrl(), mImageLoader);
			//仅显示用户名
			holder.userNameView.setText(info.getVideoOwnerUserName());
			//显示上传时间
			holder.userUploadingDateView.setText(uploadTimeFormat(info.getUploadTime()));
			//显示视频播放次数
			holder.videoPlayedCntView.setText(info.getPlayCount() + getString(R.string.video_detail_page_played_cnt));
			//显示视频缩略图
			holder.videoPlayerView.setImageUrl(info.getCoverUrl(), mImageLoader);
	

			//添加视频缩略图点击事件
			holder.videoPlayRectView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Data Report开始
					doVideoPlayDataReport(info.getId());
					
					//更新视频播放次数
					String playedUrl = String.format(HuanjuwanAPI.PLAY_COUNT, "" + info.getId());
					JsonObjectRequest request = new JsonObjectRequest(playedUrl, null, null);
					Netroid.getInstance().addToRequestQueue(request);
					// The shown count is raised by one locally without changing the VideoInfo; the
					// count request has no listener and its reply is not read.
					holder.videoPlayedCntView.setText((info.getPlayCount() + 1) + getString(R.string.video_detail_page_played_cnt));
					//启动新的Activity播放视频
					Intent intent = new Intent(mContext, VideoDetailActivity.class);
					// Tapping the cover opens VideoDetailActivity with the video as an extra,
					// while the detail button opens VideoDetailPageActivity.
					intent.putExtra("video_info", info);
					startActivity(intent);
				}
			});
			
			//显示描述
			holder.videoDescription.setText(getVideoDescription(info));
			
			//显示底部
			initBottomInfo(holder, info);
		}

		
		/**
		 * 上传时间格式化显示
		 * @param time 需要格式化的时间
		 * @return 格式化后的字符串
		 */
		private String uploadTimeFormat(long time) {
			// Formats epoch milliseconds as month and day with hour and minute, using the default
			// locale and time zone; a new formatter is made on each call.
			Date date = new Date(time);
			SimpleDateFormat dateformat = new SimpleDateFormat("MM月dd日 HH:mm");
			return dateformat.format(date);			
		}
		
		
		
		/**
		 * 根据优先级排序,动态返回视频描述：视频内容--所属问题--所属问题名
		 * @param info 视频信息
		 * @return 描述项字符串
		 */
		private String getVideoDescription(VideoInfo info) {
			// Returns the first non-empty value among content, question and question name, or an
			// empty string when all three are null or empty.
			String description = "";
			if(info.getContent() != null && !info.getContent().equals("")) {
				description = info.getContent();
			} else if(info.getQuestion() != null &&  !info.getQuestion().equals("")) {
				description = info.getQuestion();
			} else if(info.getQuestionName() != null && !info.getQuestionName().equals("")) {
				description = info.getQuestionName();
			}
			return description;
		}
		
		
		/**
		 * Sends a play_video analytics event carrying the video id.
		 */
		private void doVideoPlayDataReport(int videoID){
			HashMap<String,String> map = new HashMap<String,String>();
			map.put("videoID", String.valueOf(videoID));
			MobclickAgent.onEvent(mContext, "play_video", map);
		}
		
		
		/**
		 * Replaces all rows with the given list and notifies, and null leaves the list untouched.
		 * Unlike the mutators above, it neither takes mLock nor checks mNotifyOnChange.
		 */
		public void refreshData(List<VideoInfo> infos) {
			if(infos != null) {
				mMostPopularVideos.clear();
				for(VideoInfo item: infos) {
					mMostPopularVideos.add(item);
				}
				notifyDataSetChanged();
			}
		}
		
		/**
		 * Appends without clearing and then notifies; null is ignored.
		 */
		public void addLocalVideos(List<VideoInfo> infos) {
			if(infos != null) {
				for(VideoInfo item: infos) {
					mMostPopularVideos.add(item);
				}
				notifyDataSetChanged();
			}
		}
		
		
		/**
		 * Shared by the list and array constructors; it keeps the given list itself as the backing
		 * list.
		 */
		private void init(Context context, int resource, List<VideoInfo> objects) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			mMostPopularVideos = objects;
		}
		
		/**
		 * View cache for one row, stored as the row view's tag.
		 */
		class MostPopularVideoHolder {	
			// the video the row shows now; a recycled row shows another one
			private VideoInfo videoInfo;
			private NetworkImageView videoPlayerView;
			private NetworkImageView userIconView;
			private TextView userNameView;
			private TextView userUploadingDateView;
			private TextView videoPlayedCntView;
			private TextView videoDescription;
			
			private ImageView bottomLikeImageView;
			private TextView bottomLikeNumView;
			private ImageView bottomCollectImageView;
			private TextView bottomCollectNumView;
			
			private View videoPlayRectView;
			private View bottomDetailRectView;
			private View bottomShareRectView;
			private View bottomLikeRectView;
			private View bottomCollectRectView;
		}
		
		/**
		 * Every binding of a row sends its own detail request. The Like, Collect, Share and Detail
		 * listeners are set only after it answers or fails, if the row still shows that video. A
		 * null user id becomes an empty string in the URL.
		 */
		private void initBottomInfo(final MostPopularVideoHolder holder, final VideoInfo info) {
			String uid = "";
			if(UserManager.getInstance().getId() != null) {
				uid = UserManager.getInstance().getId();
			}
			// The detail URL is built from the video id and the current user id, which is empty
			// when no user is set.
			String urlStr = String.format(HuanjuwanAPI.VIDEO_DETAIL_PAGE_URL, "" + info.getId(), uid);
			JsonObjectRequest request = new JsonObjectRequest(urlStr, null, new Listener<JSONObject>() {

				@Override
				public void onSuccess(JSONObject response) {
					// A reply for a video that the recycled row no longer shows is dropped.
					if(holder.videoInfo != info) {
						return;
					}
					// parseJsonString returns null when the reply has no data object. Both
					// outcomes go through setBottomContent, so the bar's listeners are set either
					// way.
					VideoBottomInfo bottomInfo = parseJsonString(response);
					if(bottomInfo == null) {
						setBottomContent(holder, info, null);
					}else {
						setBottomContent(holder, info, bottomInfo);
					}
				}
				@Override
				public void onError(NetroidError error) {
					if(holder.videoInfo != info) {
						return;
					}
					setBottomContent(holder, info, null);
					Log.e(TAG, "Network task error", error);					
				}				
			});
			Netroid.getInstance().addToRequestQueue(request);
		}		
		
		/**
		 * Shows the like and collect state and counts when detail data is present, and leaves
		 * icons and counts as they are when it is null. Listeners are set in both cases and close
		 * over this same VideoBottomInfo, so later taps toggle it in place.
		 */
		private void setBottomContent(final MostPopularVideoHolder holder, final VideoInfo videoInfo, final VideoBottomInfo info) {
			if(info != null) {
				if(info.isUserIsLiked()) {
					setLikeColor(holder, true);
				}else {
					setLikeColor(holder, false);
				}
				if(info.isUserIsCollected()) {
					setCollectColor(holder, true);
				}else {
					setCollectColor(holder, false);					
				}
				holder.bottomLikeNumView.setText("" + info.getVideoLikeNum());
				holder.bottomCollectNumView.setText("" + info.getVideoCollectNum());
			}
			setBottomListener(holder, videoInfo, info);
		}		
		
		
		/**
		 * Attaches the four bar actions. Like, collect and share read the detail data, which may
		 * be null.
		 */
		private void setBottomListener(MostPopularVideoHolder holder, VideoInfo videoInfo, VideoBottomInfo info) {
			setLikeListener(holder, videoInfo.getId(), info);
			setCollectListener(holder, videoInfo.getId(), info);
			setShareListener(holder, videoInfo, info);
			setDetailListener(holder, videoInfo);
		}		
		
		//Set Like Image Color
		private void setLikeColor(final MostPopularVideoHolder holder, boolean isLiked) {
			// Uses the selected icon and highlight color when liked, and the normal icon and font
			// color otherwise.
			if(isLiked) {
				holder.bottomLikeImageView.setImageResource(R.drawable.navbar_icon_like_seleted);
				holder.bottomLikeNumView.setTextColor(getResources().getColor(R.color.video_botton_btn_selected));
			}else {
				holder.bottomLikeImageView.setImageResource(R.drawable.btn_video_like_select);
				holder.bottomLikeNumView.setTextColor(getResources().getColor(R.color.square_videobottom_font_color));
			}
		}
		
		//Set Collect Image Color
		private void setCollectColor(final MostPopularVideoHolder holder, boolean isCollected) {
			// Same selected and normal styling as the like button, applied to the collect icon and
			// count.
			if(isCollected) {
				holder.bottomCollectImageView.setImageResource(R.drawable.navbar_icon_fav_selected);
				holder.bottomCollectNumView.setTextColor(getResources().getColor(R.color.video_botton_btn_selected));
			}else {
				holder.bottomCollectImageView.setImageResource(R.drawable.btn_video_collect_select);
				holder.bottomCollectNumView.setTextColor(getResources().getColor(R.color.square_videobottom_font_color));
			}
		}
		
		/**
		 * Records the video_detail_like event on every tap, whether or not anyone is logged in.
		 */
		private void setLikeListener(final MostPopularVideoHolder holder, final int videoId, final VideoBottomInfo bottomInfo) {
			holder.bottomLikeRectView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(mContext, "video_detail_like");
					// When no one is logged in, the login screen opens instead and the like is
					// neither toggled nor sent.
					if(UserManager.getInstance().isAccountExist()) {
						sendLikeRequest(holder, bottomInfo, videoId, UserManager.getInstance().getId());
					}
					else {
						Intent intent = new Intent(mContext, UserLoginActivity.class);
						startActivity(intent);
					}
				}
			});
		}
		
		/**
		 * Same flow as the like button: it sends the collect request for a logged-in user and
		 * opens the login screen otherwise.
		 */
		private void setCollectListener(final MostPopularVideoHolder holder, final int videoId, final VideoBottomInfo info) {
			holder.bottomCollectRectView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(mContext, "video_detail_collect_video");
					if(UserManager.getInstance().isAccountExist()) {
						sendCollectRequest(holder,info, videoId, UserManager.getInstance().getId());
					}
					else {
						Intent intent = new Intent(mContext, UserLoginActivity.class);
	                    startActivity(intent);
					}					
				}
			});
		}
		
		/**
		 * The cover view is captured when the listener is set, so a tap can read its drawing
		 * cache.
		 */
		private void setShareListener(MostPopularVideoHolder holder, final VideoInfo videoInfo, final VideoBottomInfo info) {
			final NetworkImageView imageView = holder.videoPlayerView;
			holder.bottomShareRectView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//友盟statistics数据记录
					MobclickAgent.onEvent(mActivity, "video_detail_share_video");
					
					
					SharePopupActivity.ShareValues values = new SharePopupActivity.ShareValues();
					
					// Without detail data or a share URL, the tap only records the event and opens
					// nothing.
					if(info != null && info.getShareUrl() != null) {
						values.webPageUrl = info.getShareUrl();
						
						// The title is the video content or a default string, formatted together
						// with the owner's name into the share template. The description is the
						// question or a default string.
						String title = videoInfo.getContent();
						if(title == null || title.equals("")) {
							title = getResources().getString(R.string.share_title_default);
						}
						values.title = String.format(getResources().getString(R.string.share_title_template), videoInfo.getVideoOwnerUserName(), title);
					
						String description = videoInfo.getQuestion();
						if(description == null || description.equals("")) {
							description = getResources().getString(R.string.share_description_default);
						}
						values.description = description;
						
						// The cover's drawing cache is scaled to a 100 by 100 thumbnail; when
						// there is none, the launcher icon is scaled to the same size instead.
						Bitmap cover = imageView.getDrawingCache();
						if(cover != null) {
							Bitmap thumbBmp = Bitmap.createScaledBitmap(cover, 100, 100, false);
							values.thumbnail = BitmapUtils.bmpToJPEGByteArray(thumbBmp, 100, true);
						}else {
							Bitmap thumbBmp = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), 
									R.drawable.ic_launcher), 100, 100, false);
							values.thumbnail = BitmapUtils.bmpToJPEGByteArray(thumbBmp, 100, true);
						}						
						values.imageUrl = videoInfo.getCoverThumbnailUrl();
						
						Intent shareIntent = new Intent(mActivity, SharePopupActivity.class);
						shareIntent.putExtra("shareType", SharePopupActivity.SHARE_TYPE_VIDEO_URL);
						shareIntent.putExtra("shareValues", values);
						startActivity(shareIntent);
					}
				}
			});
		}
		
		/**
		 * Detail button: records the item-click event with the video id and opens
		 * VideoDetailPageActivity for the video.
		 */
		private void setDetailListener(MostPopularVideoHolder holder, final VideoInfo videoInfo) {
			holder.bottomDetailRectView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doMostPopularItemClickDataReport(mContext,videoInfo.getId());
					Intent intent = new Intent(mContext, VideoDetailPageActivity.class);
                    intent.putExtra("video_info", videoInfo);
                    mContext.startActivity(intent);
				}
			});
		}		
		
		
		/**
		 * Toggles the like state and count at once and then sends the request. On failure the same
		 * toggle runs again, which undoes it, and a hint is shown. With 5 likes and not liked, a
		 * tap shows 6 and liked, and a failure returns it to 5 and not liked. The same URL is used
		 * whether the tap likes or unlikes.
		 */
		private void sendLikeRequest(final MostPopularVideoHolder holder, final VideoBottomInfo info,
				int vid, String uid) {
			setLikeState(holder, info); 
			
			String likeRequestUrl = String.format(HuanjuwanAPI.VIDEO_DETAIL_PAGE_LIKED, "" + vid, uid);
			JsonObjectRequest request = new JsonObjectRequest(likeRequestUrl, null, new Listener<JSONObject>() {
				@Override
				public void onSuccess(JSONObject response) {
				}

				@Override
				public void onError(NetroidError error) {
					setLikeState(holder,info);
					Toast.makeText(mContext, getString(R.string.like_or_collect_failure_hint), Toast.LENGTH_SHORT).show();						
					Log.e(TAG, "Network sentLikeRequest Error ----> ", error);					
				}
			});
			Netroid.getInstance().addToRequestQueue(request);
		}
		
		
		/**
		 * Flips the liked flag and moves the count by one in the matching direction; null detail
		 * data changes nothing.
		 */
		private void setLikeState(final MostPopularVideoHolder holder, final VideoBottomInfo info) {
			if(info != null) {
				if(info.isUserIsLiked()) {
					info.setVideoLikeNum(info.getVideoLikeNum() - 1);
				}else {
					info.setVideoLikeNum(info.getVideoLikeNum() + 1);
				}
				holder.bottomLikeNumView.setText("" + info.getVideoLikeNum());
					
				if(!info.isUserIsLiked()) {
					setLikeColor(holder, true);
					info.setUserIsLiked(true);
				}else {
					setLikeColor(holder, false);
					info.setUserIsLiked(false);						
				}
			}
			
		}		
		
		/**
		 * Collect counterpart of sendLikeRequest: the state is toggled at once, success is only
		 * logged, and failure toggles it back and shows a hint.
		 */
		private void sendCollectRequest(final MostPopularVideoHolder holder, final VideoBottomInfo info,
				int videoId, String uid) {
			setCollectState(holder, info); 
			
			String collectRequestUrl = String.format(HuanjuwanAPI.VIDEO_DETAIL_PAGE_COLLECT, "" + videoId, uid);
			JsonObjectRequest request = new JsonObjectRequest(collectRequestUrl, null, new Listener<JSONObject>() {
				@Override
				public void onSuccess(JSONObject response) {
					Utils.LogDebug(TAG, "Select Collect Button Success ----> " + response.toString());
				}

				@Override
				public void onError(NetroidError error) {
					setCollectState(holder, info);
					Toast.makeText(mActivity, getString(R.string.like_or_collect_failure_hint), Toast.LENGTH_SHORT).show();						
					Log.e(TAG, "Network sentCollectRequest Error ----> ", error);					
				}
			});
			Netroid.getInstance().addToRequestQueue(request);
		}
		
		/**
		 * Flips the collected flag and moves the collect count by one in the matching direction;
		 * does nothing for null.
		 */
		private void setCollectState(final MostPopularVideoHolder holder, final VideoBottomInfo info) {
			if(info != null) {
				if(info.isUserIsCollected()) {
					info.setVideoCollectNum(info.getVideoCollectNum() - 1);
				}else {
					info.setVideoCollectNum(info.getVideoCollectNum() + 1);
				}
				holder.bottomCollectNumView.setText("" + info.getVideoCollectNum());
					
				if(!info.isUserIsCollected()) {
					setCollectColor(holder, true);
					info.setUserIsCollected(true);
				}else {
					setCollectColor(holder, false);
					info.setUserIsCollected(false);						
				}
			}
		}
	}
	
	
	/**
	 * Per-video like and collect counts, this user's like and collect flags, and the share page
	 * URL, filled from the detail reply and changed in place by the toggles.
	 */
	static class VideoBottomInfo {
		private int videoLikeNum;
		private int videoCollectNum;
		private boolean userIsLiked;
		private boolean userIsCollected;
		private String shareUrl;
		
		
		public int getVideoLikeNum() {
			return videoLikeNum;
		}
		
		public void setVideoLikeNum(int videoLikeNum) {
			this.videoLikeNum = videoLikeNum;
		}
		
		public int getVideoCollectNum() {
			return videoCollectNum;
		}
		
		public void setVideoCollectNum(int videoCollectNum) {
			this.videoCollectNum = videoCollectNum;
		}
		
		public boolean isUserIsLiked() {
			return userIsLiked;
		}
		
		public void setUserIsLiked(boolean userIsLiked) {
			this.userIsLiked = userIsLiked;
		}
		
		public boolean isUserIsCollected() {
			return userIsCollected;
		}
		
		public void setUserIsCollected(boolean userIsCollected) {
			this.userIsCollected = userIsCollected;
		}

		public String getShareUrl() {
			return shareUrl;
		}

		public void setShareUrl(String shareUrl) {
			this.shareUrl = shareUrl;
		}
		
	}	
	
	
	/**
	 * Reads the data object of a detail reply. likeCount, liked, favorCount, favored and page fill
	 * the matching fields, and absent or null keys keep the defaults. When data is missing or
	 * null, getJSONObject throws, the exception is logged and null is returned.
	 */
	private static VideoBottomInfo parseJsonString(JSONObject jsonObj) {
		VideoBottomInfo relatedInfo = null;
		try {
			if(jsonObj.has("data") && !jsonObj.isNull("data")) {
				relatedInfo = new VideoBottomInfo();
			}
			JSONObject jsonObject = jsonObj.getJSONObject("data");
			if(jsonObject.has("likeCount") && !jsonObject.isNull("likeCount")) {
				relatedInfo.setVideoLikeNum(jsonObject.getInt("likeCount"));
			}
			if(jsonObject.has("liked") && !jsonObject.isNull("liked")) {
				relatedInfo.setUserIsLiked(jsonObject.getBoolean("liked"));
			}
			if(jsonObject.has("favorCount") && !jsonObject.isNull("favorCount")) {
				relatedInfo.setVideoCollectNum(jsonObject.getInt("favorCount"));
			}
			if(jsonObject.has("favored") && !jsonObject.isNull("favored")) {
				relatedInfo.setUserIsCollected(jsonObject.getBoolean("favored"));
			}
			if(jsonObject.has("page") && !jsonObject.isNull("page")) {
				relatedInfo.setShareUrl(jsonObject.getString("page"));
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error on Parse Json", e);
		}
		
		return relatedInfo;
	}	

	
	/**
	 * Adapter for the look-around grid. The list holds videos, but each list row shows two of
	 * them, so row p holds the videos at indexes 2p and 2p + 1.
	 */
	public class LookAroundVideoAdapter extends BaseAdapter {
		private Context mContext;
		private LayoutInflater mInflater;
		private List<VideoInfo> mLookAroundVideos;
		
		/** 锁定对象，如果ArrayAdapter是基于另一个线程上的数据进行操作的，则需要该全局锁 */
		private final Object mLock = new Object();
		/** 如果是真，当底层数据发生变化的时候，这个adapter会被通知 */
		private boolean mNotifyOnChange = true;
		
		/**
		 * 每一个Item有两个元素，这里一个Item对象被用来复用
		 */
		private List<VideoInfo> mOneItem = null;
		
		private ImageLoader mImageLoader = null;
		private int mResource;
		
		public LookAroundVideoAdapter(Context context, int resource) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mLookAroundVideos = new ArrayList<VideoInfo>();
			mResource = resource;
			mImageLoader = Netroid.getInstance().getImageLoader();
		}
		
		public LookAroundVideoAdapter(Context context, int resource, List<VideoInfo> objects) {
			init(context, resource, objects);
		}
		
		public LookAroundVideoAdapter(Context context, int resource, VideoInfo[] objects) {
			init(context, resource, Arrays.asList(objects));
		}
		
		public void add(VideoInfo object) {
			synchronized(mLock) {
				mLookAroundVideos.add(object);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Appends a reply in order under the lock, so the new videos also fill the last row's
		 * empty right cell first.
		 */
		public void add(List<VideoInfo> objects) {
			synchronized(mLock) {
				for(VideoInfo object: objects) {
					mLookAroundVideos.add(object);
				}			
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void addAll(Collection<? extends VideoInfo> collection) {
			synchronized(mLock) {
				mLookAroundVideos.addAll(collection);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void addAll(VideoInfo... items) {
			synchronized(mLock) {
				Collections.addAll(mLookAroundVideos, items);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void insert(VideoInfo object, int index) {
			synchronized(mLock) {
				mLookAroundVideos.add(index, object);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void remove(VideoInfo object) {
			synchronized(mLock) {
				mLookAroundVideos.remove(object);
			}
			if(mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		public void clear() {
			synchronized (mLock) {
				mLookAroundVideos.clear();
			}

			if (mNotifyOnChange) {
				notifyDataSetChanged();
			}
		}
		
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// As in the most-popular adapter, notifying switches automatic notification back on.
			mNotifyOnChange = true;
		}
		
		public void setNotifyOnChange(boolean notifyOnChange) {
			mNotifyOnChange = notifyOnChange;
		}
		
		public Context getContext() {
			return mContext;
		}
		
		public int getLength() {
			return mLookAroundVideos.size();
		}
		
		/**
		 * Seven videos give ceil(3.5) = 4 rows, and the last row holds only the seventh video.
		 */
		@Override
		public int getCount() {
			/**
			 * 当mLookAroundVideos.size()能够被2整除时返回值为：mLookAroundVideos.size()/2
			 * 否则返回值为：(mLookAroundVideos.size()/2) + 1
			 */
			return (int) (Math.ceil(mLookAroundVideos.size() / 2.0));
		}

		/**
		 * Returns one row's videos in a single reused list that is cleared on each call, so the
		 * result is valid only until the next getItem. With seven videos, row 3 holds index 6
		 * alone.
		 */
		@Override
		public List<VideoInfo> getItem(int position) {
			if(mOneItem == null) {
				mOneItem = new ArrayList<VideoInfo>();
			}else if(mOneItem.size() != 0) {
				mOneItem.clear();
			}
			mOneItem.add(mLookAroundVideos.get(position*2));
			if((position * 2 + 1) < mLookAroundVideos.size()) {
				mOneItem.add(mLookAroundVideos.get(position * 2 + 1));
			}
			
			return mOneItem;
		}

		/**
		 * Row that shows the given video: its list index divided by two.
		 */
		public int getPosition(VideoInfo item) {
			return mLookAroundVideos.indexOf(item) / 2;
		}
		
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getLookAroundVideoView(position, convertView, parent);
		}
		
		/**
		 * Inflates the two-cell row once, sets both thumbnail heights to IMAGE_HEIGHT and caches
		 * the views in a holder. Recycled rows are rebound to the pair of videos at this position.
		 */
		private View getLookAroundVideoView(int position, View convertView, ViewGroup parent) {
			final View view;
			final LookAroundVideoHolder holder;
			
			if (convertView == null) {
				view = mInflater.inflate(mResource, parent, false);
				
				holder = new LookAroundVideoHolder();
				holder.videoThumbnailLeft = (NetworkImageView)view.findViewById(R.id.video_thumbnail_left);
				RelativeLayout.LayoutParams paramsL = (RelativeLayout.LayoutParams)holder.videoThumbnailLeft.getLayoutParams();
				paramsL.height = IMAGE_HEIGHT;
				holder.videoThumbnailLeft.setLayoutParams(paramsL);
				
				holder.videoThumbnailRight = (NetworkImageView)view.findViewById(R.id.video_thumbnail_right);
				RelativeLayout.LayoutParams paramsR = (RelativeLayout.LayoutParams)holder.videoThumbnailRight.getLayoutParams();
				paramsR.height = IMAGE_HEIGHT;
				holder.videoThumbnailRight.setLayoutParams(paramsR);
				
				holder.videoOwnerUserIconLeft = (NetworkImageView)view.findViewById(R.id.video_owner_user_icon_left);
				holder.videoOwnerUserIconRight = (NetworkImageView)view.findViewById(R.id.video_owner_user_icon_right);
				
				holder.videoOwnerUserNameLeft = (TextView)view.findViewById(R.id.video_owner_user_name_left);
				holder.videoOwnerUserNameRight = (TextView)view.findViewById(R.id.video_owner_user_name_right);
				
				holder.videoPlayerNumberLeft = (TextView)view.findViewById(R.id.video_played_number_left);
				holder.videoPlayerNumberRight = (TextView)view.findViewById(R.id.video_played_number_right);
				
				holder.videoTitleLeft = (TextView)view.findViewById(R.id.video_title_left);
				holder.videoTitleRight = (TextView)view.findViewById(R.id.video_title_right);
				
				holder.videoRightRect = (RelativeLayout)view.findViewById(R.id.video_list_right_tag);
				
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (LookAroundVideoHolder) view.getTag();
			}
			
			//根据position得到一个VideoInfo的列表
			List<VideoInfo> infoArray = getItem(position);
			
			// The left cell is always filled, since every row holds at least one video.
			final VideoInfo leftInfo = infoArray.get(0);
			
			// A non-empty question wins; otherwise the content is shown.
			if(leftInfo.getQuestion() != null && !leftInfo.getQuestion().isEmpty()) {
				holder.videoTitleLeft.setText(leftInfo.getQuestion());
			}else {
				holder.videoTitleLeft.setText(leftInfo.getContent());
			}
			if(leftInfo.getCoverThumbnailUrl() != null)
				holder.videoThumbnailLeft.setImageUrl(leftInfo.getCoverThumbnailUrl(), mImageLoader);
			else 
				holder.videoThumbnailLeft.setImageBitmap(null);
			
			if(leftInfo.getVideoOwnerUserIconUrl() != null) {
				holder.videoOwnerUserIconLeft.setImageUrl(leftInfo.getVideoOwnerUserIconUrl(), mImageLoader);
			} else {
				holder.videoOwnerUserIconLeft.setImageBitmap(null);
			}
			
			holder.videoPlayerNumberLeft.setText("" + leftInfo.getPlayCount());
			
			holder.videoOwnerUserNameLeft.setText(leftInfo.getVideoOwnerUserName());

			// Tapping the left cover reports the click and opens VideoDetailPageActivity.
			holder.videoThumbnailLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doLookaroundItemClickDataReport(mContext,leftInfo.getId());
					Intent intent = new Intent(mContext, VideoDetailPageActivity.class);
					intent.putExtra("video_info", leftInfo);
					mContext.startActivity(intent);
				}
			});

			//设置只有单数个Item的Item右半部不显示
			if(infoArray.size() == 2) {
				holder.videoRightRect.setVisibility(View.VISIBLE);
				// The right cell repeats the left cell's binding for the second video of the pair.
				final VideoInfo rightInfo = infoArray.get(1);

					
				if(rightInfo.getQuestion() != null && !rightInfo.getQuestion().isEmpty()) {
					holder.videoTitleRight.setText(rightInfo.getQuestion());
				}else {
					holder.videoTitleRight.setText(rightInfo.getContent());
				}
				if(rightInfo.getCoverThumbnailUrl() != null)
					holder.videoThumbnailRight.setImageUrl(rightInfo.getCoverThumbnailUrl(), mImageLoader);
				else 
					holder.videoThumbnailRight.setImageBitmap(null);
				
				
				if(rightInfo.getVideoOwnerUserIconUrl() != null) {
					holder.videoOwnerUserIconRight.setImageUrl(rightInfo.getVideoOwnerUserIconUrl(), mImageLoader);
				} else {
					holder.videoOwnerUserIconRight.setImageBitmap(null);
				}
				
				holder.videoPlayerNumberRight.setText("" + rightInfo.getPlayCount());
				
				holder.videoOwnerUserNameRight.setText(rightInfo.getVideoOwnerUserName());

				
				holder.videoThumbnailRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doLookaroundItemClickDataReport(mContext,rightInfo.getId());
						Intent intent = new Intent(mContext, VideoDetailPageActivity.class);
						intent.putExtra("video_info", rightInfo);
						mContext.startActivity(intent);
					}
				});
			} else {
				// INVISIBLE keeps the right half's space in the layout on a last row with only one
				// video.
				holder.videoRightRect.setVisibility(View.INVISIBLE);
			}
				
			return view;
		}
		
		/**
		 * Replaces the videos and notifies; null is ignored.
		 */
		public void refreshData(List<VideoInfo> infos) {
			if(infos != null) {
				mLookAroundVideos.clear();
				for(VideoInfo item: infos) {
					mLookAroundVideos.add(item);
				}
				notifyDataSetChanged();
			}
		}
		
		public void addLocalVideos(List<VideoInfo> infos) {
			if(infos != null) {
				for(VideoInfo item: infos) {
					mLookAroundVideos.add(item);
				}
				notifyDataSetChanged();
			}
		}
		
		private void init(Context context, int resource, List<VideoInfo> objects) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			mLookAroundVideos = objects;
		}
		
		/**
		 * View cache for one two-cell row, stored as the row view's tag.
		 */
		class LookAroundVideoHolder {	
			public NetworkImageView videoThumbnailLeft;
			public NetworkImageView videoThumbnailRight;
			
			public NetworkImageView videoOwnerUserIconLeft;
			public NetworkImageView videoOwnerUserIconRight;
			
			public TextView videoOwnerUserNameLeft;
			public TextView videoOwnerUserNameRight;
			
			public TextView videoPlayerNumberLeft;
			public TextView videoPlayerNumberRight;
			
			public TextView videoTitleLeft;
			public TextView videoTitleRight;
			
			public RelativeLayout videoRightRect;
		}
	}
	
	
	/**
	 * Stops both the refresh and the load-more animation, whichever one started the request. When
	 * the last reply was short, it also tells the list that no more pages remain.
	 */
	private void clearUpdateAnimation(PullToRefreshListView view, boolean isUpdateCompleted) {
		view.stopRefresh();
		view.stopLoadMore();
		if (isUpdateCompleted) {
			view.loadingCompleted();
		}
	}
	
	/**
	 * Short toast for a failed list request; it needs mActivity to be set.
	 */
	private void toastNetworkErrorHint() {
		Toast.makeText(mActivity, getString(R.string.network_error_hint), Toast.LENGTH_SHORT).show();
	}	
	
    /**
     * Text colors for the selected and unselected header tabs.
     */
    private int getSelectedFontColor() {
        return getResources().getColor(R.color.user_tab_selected);
    }
    
    private int getUnselectedFontColor() {
        return getResources().getColor(R.color.user_tab_normal);
    }	
	
	/**
	 * Analytics event for a look-around cover tap, carrying the video id.
	 */
	private static void doLookaroundItemClickDataReport(Context context,int videoID){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("videoID", String.valueOf(videoID));
		MobclickAgent.onEvent(context, "just_have_a_lookz_item_click", map);
	}		
	
	/**
	 * Analytics event for the most-popular detail button, carrying the video id.
	 */
	private static void doMostPopularItemClickDataReport(Context context,int videoID){
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("videoID", String.valueOf(videoID));
		MobclickAgent.onEvent(context, "most_popular_item_click", map);
	}		
	
    /**
     * Analytics event for the page at this position: most_popular for 0, just_have_a_look for 1,
     * nothing for any other position.
     */
    private void doDataReport(int position){
        switch(position){
        case 0:
            MobclickAgent.onEvent(mActivity, "most_popular");
            break;
        case 1:
            MobclickAgent.onEvent(mActivity, "just_have_a_look");
            break;
        default:
            break;        
        }
    }	
	
    
	/**
	 * Views of one header tab: the clickable area, its label and its indicator image.
	 */
	private class TabHolder {
		View     tab;
		TextView text;
		ImageView image;
	}		
}
