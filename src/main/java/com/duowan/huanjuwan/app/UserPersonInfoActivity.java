/*
 * Shows another user's profile, taken from the VideoInfo in the "video_info" extra, as a list
 * header, and pages that user's videos into a two-column grid. The list allows load-more only.
 * Each call to updateVideos asks for 10 videos at mRequestOffset, appends them to the adapter and
 * moves the offset to the adapter's video count, and a short page marks the list complete. The
 * adapter keeps videos in one flat list and shows them two per row. Requests carry one tag so
 * onStop can cancel all of them at once.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.VideoInfo;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.views.PullToRefreshListView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.image.NetworkImageView;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.duowan.mobile.netroid.toolbox.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UserPersonInfoActivity extends Activity{
	private static final String TAG = "UserPersonInfoActivity";
	private static final String USER_PERSON_INFO_REQUEST = "user_person_info_request"; 
	
	private VideoInfo mVideoInfo;
	private ImageView mFakeActionBackView;
	private TextView mFakeActionTitle;
	private TextView mUserNameView;
	private TextView mUserOwnerVideoNumView;
	private NetworkImageView mUserIconView;
	private PullToRefreshListView mUserPullToRefreshListView;
	private View mUserInfoHeaderView;
	
	/**
	 * Index of the next video to request; after each parsed page it equals the number of videos in
	 * the adapter.
	 */
	private int mRequestOffset = 0;
	
	private UserPersonInfoVideoAdapter mUserPersonInfoVideoAdapter;
	/**
	 * Side length in pixels of each square thumbnail, fixed in onCreate before any row is
	 * inflated.
	 */
	private int IMAGE_HEIGHT=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_shared_page);
		DisplayMetrics dm = new DisplayMetrics();  
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Subtracts 15dp and halves the rest so two thumbnails fit across; e.g. widthPixels 1080
		// at density 3 gives (1080-45)/2 = 517.5, truncated to 517.
		IMAGE_HEIGHT = (int)((dm.widthPixels-15*dm.density)/2);
		// The launching intent must carry this extra: initView dereferences mVideoInfo at once, so
		// a missing extra throws here.
		mVideoInfo = (VideoInfo)getIntent().getSerializableExtra("video_info");
		initView();
	}
	private void initView(){
		initFakeActionBar();
		initUserInfo();
		initVideoListView();
	}
	private void initFakeActionBar(){
		mFakeActionBackView = (ImageView)findViewById(R.id.btn_actionbar_back);
		mFakeActionBackView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		mFakeActionTitle = (TextView)findViewById(R.id.user_info_title);
		mFakeActionTitle.setText(mVideoInfo.getVideoOwnerUserName());
	}
	private void initUserInfo(){
		// Inflated without a parent and attached as the list header in initVideoListView, so
		// initUserInfo has to run first.
		mUserInfoHeaderView = LayoutInflater.from(this).inflate(R.layout.listview_userinfo_header_view, null);
		mUserNameView = (TextView)mUserInfoHeaderView.findViewById(R.id.user_info_username);
		mUserNameView.setText(mVideoInfo.getVideoOwnerUserName());
		mUserOwnerVideoNumView = (TextView)mUserInfoHeaderView.findViewById(R.id.user_info_videonum);
		mUserOwnerVideoNumView.setText(String.format(getString(R.string.user_shared_videos_num),mVideoInfo.getVideoOwnerUserSharedVideoCnt()));
		mUserIconView = (NetworkImageView)mUserInfoHeaderView.findViewById(R.id.user_info_usericon);
		mUserIconView.setImageUrl(mVideoInfo.getVideoOwnerUserIconUrl(),Netroid.getInstance().getImageLoader());
	}
	private void initVideoListView(){
		mUserPullToRefreshListView = (PullToRefreshListView)findViewById(R.id.user_shared_video_listview);
		// Pull-to-refresh is off, which is why onRefresh below is empty; only load-more fetches
		// data.
		mUserPullToRefreshListView.setPullRefreshEnable(false);
		mUserPullToRefreshListView.setPullLoadEnable(true);
		mUserPullToRefreshListView.addHeaderView(mUserInfoHeaderView);
		
		mUserPersonInfoVideoAdapter = new UserPersonInfoVideoAdapter(this,R.layout.listitem_user_shared_video);
		mUserPullToRefreshListView.setAdapter(mUserPersonInfoVideoAdapter);
		// Loads the first page at offset 0 right away; later pages come from onLoadMore.
		updateVideos();
		setVideoLoadingMoreListener();
	}
	
	private void setVideoLoadingMoreListener(){
		mUserPullToRefreshListView.setListViewDataChangedListener(new PullToRefreshListView.ListViewDataChangedListener() {
			
			@Override
			public void onRefresh() {
			}
			
			@Override
			public void onLoadMore() {
				updateVideos();
			}
		});
	}
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	@Override
	protected void onStop() {
		// Nothing reissues the cancelled request when the activity comes back, so the next load
		// waits for a load-more.
		Netroid.getInstance().getRequestQueue().cancelAll(USER_PERSON_INFO_REQUEST);
		super.onStop();
	}
	private void updateVideos(){
		// Arguments fill the API format in order: offset, page size 10, the user-video type, then
		// the owner's ID; e.g. after two full pages the offset is 20.
		String requestURL = String.format(HuanjuwanAPI.VIDEO_LIST,mRequestOffset, 10,HuanjuwanAPI.VIDEO_TYPE_USERVIDEO,mVideoInfo.getVideoOwnerUserID());

		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestURL,null, new Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject response) {
				List<VideoInfo> videos = RequestResultParse.parseVideoList(response);
				// A page that does not parse stops the indicators too, so load-more can try again.
				mUserPullToRefreshListView.stopRefresh();
				mUserPullToRefreshListView.stopLoadMore();
                if (videos != null) {
                	// Appended in response order after the videos already shown.
                	mUserPersonInfoVideoAdapter.add(videos);
                	// Taken from the adapter's count rather than summed; e.g. pages of 10 and then
                	// 7 leave the offset at 17.
                	mRequestOffset = mUserPersonInfoVideoAdapter.getLength();
					// The 10 here must match the page size in the request URL, or a full page
					// would be taken as the last one.
					if (videos.size() < 10) {//遍历完所有数据
						mUserPullToRefreshListView.loadingCompleted();
					}
				}
	        }
			@Override
			public void onError(NetroidError error) {
				// The offset is unchanged, so the next load-more asks for the same page again.
				mUserPullToRefreshListView.stopLoadMore();
				Log.e(TAG, "Network task error",error);
			}
		});
		jsonObjectRequest.setTag(USER_PERSON_INFO_REQUEST);
		jsonObjectRequest.setCacheExpireTime(TimeUnit.SECONDS, 10);
	    Netroid.getInstance().addToRequestQueue(jsonObjectRequest);
	}

	/**
	 * Sends a Umeng event with the tapped video's ID before its detail page opens.
	 */
	private void doShareItemClickDataReport(int videoID){
		HashMap<String, String> map = new HashMap<String, String>();  
		map.put("videoID", String.valueOf(videoID));
		MobclickAgent.onEvent(this, "user_detail_video_detail", map);
	}
	/**
	 * Holds the videos in one flat list, and each list row shows a pair of them. List changes
	 * happen under mLock, and the change notification is sent after the lock is released.
	 */
	public class UserPersonInfoVideoAdapter  extends BaseAdapter {
		
		private final Object mLock = new Object();
		/**
		 * When false, changes don't notify, but notifyDataSetChanged sets it back to true, so
		 * turning it off lasts only until the next explicit notify.
		 */
		private boolean mNotifyOnChange = true;
		/**
		 * One list reused by every getItem call, so each result must be read before getItem is
		 * called again.
		 */
		private List<VideoInfo> mOneItem = null;
		
		private ImageLoader mImageLoader = null;
		
		private Context mContext;
		private LayoutInflater mInflater;
		private int mResource;
		private List<VideoInfo> mSharedVideos;
		
		/**
		 * The only constructor used in this activity; it starts with an empty list and the shared
		 * Netroid image loader.
		 */
		public UserPersonInfoVideoAdapter(Context context,int resource) {
	    	mContext = context;
			mInflater = LayoutInflater.from(context);
			mSharedVideos = new ArrayList<VideoInfo>();
		    mResource = resource;
		    mImageLoader = Netroid.getInstance().getImageLoader();
	    }
		
	    public UserPersonInfoVideoAdapter(Context context, int resource,  List<VideoInfo> objects) {
	    	init(context, resource, objects);
	    }

	    public UserPersonInfoVideoAdapter(Context context, int resource,  VideoInfo[] objects) {
	        init(context, resource, Arrays.asList(objects));
	    }
	
	    /**
	     * Keeps the given list itself rather than a copy, so later adds and removes change the
	     * caller's list.
	     */
	    private void init(Context context, int resource, List<VideoInfo> objects) {
	    	mContext = context;
	    	mInflater = LayoutInflater.from(context);
	        mResource = resource;
	        mSharedVideos = objects;
	    }
	    
	    public void add(VideoInfo object) {
	        synchronized (mLock) {
	        	mSharedVideos.add(object);
	        }
	        if (mNotifyOnChange) notifyDataSetChanged();
	    }
	    /**
	     * Used for each parsed page; the caller checks for null before calling it.
	     */
	    public void add(List<VideoInfo> objects) {
	        synchronized (mLock) {
	            for (VideoInfo object : objects) {
	            	mSharedVideos.add(object);
				}
	        }
	        if (mNotifyOnChange) notifyDataSetChanged();
	    }

	    public void addAll(Collection<? extends VideoInfo> collection) {
	        synchronized (mLock) {
	        	mSharedVideos.addAll(collection);
	        }
	        if (mNotifyOnChange) notifyDataSetChanged();
	    }

	    public void addAll(VideoInfo ... items) {
	        synchronized (mLock) {
	            Collections.addAll(mSharedVideos, items);
	        }
	        if (mNotifyOnChange) notifyDataSetChanged();
	    }

	    public void insert(VideoInfo object, int index) {
	        synchronized (mLock) {
	        	mSharedVideos.add(index, object);
	        }
	        if (mNotifyOnChange) notifyDataSetChanged();
	    }

	    public void remove(VideoInfo object) {
	        synchronized (mLock) {
	        	mSharedVideos.remove(object);
	        }
	        if (mNotifyOnChange) notifyDataSetChanged();
	    }

	    public void clear() {
	        synchronized (mLock) {
	        	mSharedVideos.clear();
	        }
	        if (mNotifyOnChange) notifyDataSetChanged();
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
	        return mSharedVideos.size();
	    }
	    @Override
	    public int getCount() {
	    	// Counts rows, not videos: 7 videos give ceil(3.5) = 4 rows, the last holding one
	    	// video.
	    	return (int)Math.ceil(mSharedVideos.size()/2.0);
	    }

	    @Override
	    public List<VideoInfo> getItem(int position) {
	    	// The list is created on first use and emptied on later calls instead of being
	    	// replaced.
	    	if(mOneItem == null)
	    		mOneItem = new ArrayList<VideoInfo>();
	    	else if(mOneItem.size()!=0)
	    		mOneItem.clear();
	    	mOneItem.add(mSharedVideos.get(position*2));
	    	// With 7 videos, row 3 takes index 6, and index 7 fails the bound check, so that row
	    	// gets one video.
	    	if(position*2+1<mSharedVideos.size())
	    		mOneItem.add(mSharedVideos.get(position*2+1));
	        return mOneItem;
	    }

	    public int getPosition(VideoInfo item) {
	        // Maps a video to its row by halving its index; an absent video gives -1/2, which is 0
	        // in Java integer division.
	        return mSharedVideos.indexOf(item)/2;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	return getSharedVideoView(position,convertView,parent);
	    }
	    
	    private View getSharedVideoView(int position,View convertView, ViewGroup parent){
	    	View view;
	        final UserSharedVideoHolder holder;
	        // A new row gets its two thumbnails sized to IMAGE_HEIGHT once at inflation, and the
	        // holder is stored in the tag; a recycled row keeps those sizes and reuses its holder.
	        if (convertView == null) {
	            view = mInflater.inflate(mResource, parent, false);
	            holder = new UserSharedVideoHolder();
	            holder.videoThumbnailLeft = (NetworkImageView) view.findViewById(R.id.video_thumbnail_left);
	            RelativeLayout.LayoutParams paramsL=(RelativeLayout.LayoutParams)holder.videoThumbnailLeft.getLayoutParams();
	            paramsL.height=IMAGE_HEIGHT;
	            paramsL.width=IMAGE_HEIGHT;
	            holder.videoThumbnailLeft.setLayoutParams(paramsL);
	            holder.videoThumbnailRight = (NetworkImageView) view.findViewById(R.id.video_thumbnail_right);
	            RelativeLayout.LayoutParams paramsR=(RelativeLayout.LayoutParams)holder.videoThumbnailRight.getLayoutParams();
	            paramsR.height=IMAGE_HEIGHT;
	            paramsR.width=IMAGE_HEIGHT;
	            holder.videoThumbnailRight.setLayoutParams(paramsR);
	            holder.videoTitleLeft = (TextView)view.findViewById(R.id.video_title_left);
	            holder.videoTitleRight = (TextView)view.findViewById(R.id.video_title_right);
	            holder.videoRightRect = (RelativeLayout)view.findViewById(R.id.video_list_right_tag);
	            view.setTag(holder);
	        } else {
	            view = convertView;
	            holder = (UserSharedVideoHolder) view.getTag();
	        }
	        List<VideoInfo> infoArray = getItem(position);
	        final VideoInfo leftInfo = infoArray.get(0);
	        // A non-empty question is used as the title; otherwise the content is.
	        if(leftInfo.getQuestion()!=null && !leftInfo.getQuestion().isEmpty())
	        	holder.videoTitleLeft.setText(leftInfo.getQuestion());
	        else
		        holder.videoTitleLeft.setText(leftInfo.getContent());
	        // A null cover clears the bitmap so a recycled row does not keep the previous video's
	        // image.
	        if(leftInfo.getCoverUrl()!=null)
	        	holder.videoThumbnailLeft.setImageUrl(leftInfo.getCoverUrl(), mImageLoader);
	        else
	        	holder.videoThumbnailLeft.setImageBitmap(null);
	        // Replaced on every bind so the tap opens the video now shown in this row, not a
	        // recycled one.
	        holder.videoThumbnailLeft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					doShareItemClickDataReport(leftInfo.getId());
					Intent intent  = new Intent(mContext, VideoDetailPageActivity.class);
					intent.putExtra("video_info", leftInfo);
					mContext.startActivity(intent);
				}
			});
	        // Size 2 only when the row's second index exists, i.e. not for the last row of an odd
	        // count.
	        if(infoArray.size()==2){
	            holder.videoRightRect.setVisibility(View.VISIBLE);
	        	final VideoInfo rightInfo = infoArray.get(1);
	        	if(rightInfo.getQuestion()!=null && !rightInfo.getQuestion().isEmpty())
	        		holder.videoTitleRight.setText(rightInfo.getQuestion());
	        	else
	        		holder.videoTitleRight.setText(rightInfo.getContent());
	        	if(rightInfo.getCoverUrl()!=null)
	        		holder.videoThumbnailRight.setImageUrl(rightInfo.getCoverUrl(), mImageLoader);
	        	else
	        		holder.videoThumbnailRight.setImageBitmap(null);
	        	holder.videoThumbnailRight.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						doShareItemClickDataReport(rightInfo.getId());
						Intent intent  = new Intent(mContext, VideoDetailPageActivity.class);
						intent.putExtra("video_info", rightInfo);
						mContext.startActivity(intent);
					}
				});
	        }	
	        else{
	            // INVISIBLE still takes layout space, unlike GONE.
	            holder.videoRightRect.setVisibility(View.INVISIBLE);
	        }
	         
	        return view;
	    }
	    /**
	     * Caches one row's views in its tag so binding skips repeated findViewById calls.
	     */
	    class UserSharedVideoHolder {
	    	public NetworkImageView videoThumbnailLeft;
	    	public NetworkImageView videoThumbnailRight;
	        public TextView videoTitleLeft;
	        public TextView videoTitleRight;
	        public RelativeLayout videoRightRect;
	    }
	}

}
