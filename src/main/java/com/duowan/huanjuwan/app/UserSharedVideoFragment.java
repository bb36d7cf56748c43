/*
 * Shows the logged-in user's own shared videos as a pull-to-refresh list, two videos per row, and
 * opens a detail page when a thumbnail is tapped. onCreateView sizes the thumbnails from the
 * screen width, builds the list and adapter, and asks for the first page. updateSharedVideos then
 * fetches pages of UPDATE_VIDEOS_NUM videos from the server, starting at mRequestOffset, and
 * either replaces the adapter's videos (refresh) or appends to them (load more). Login state is
 * checked on each resume: when logged out, the rows are cleared, the pull listener is removed and
 * a hint is shown; when logged in, the list reloads from offset 0. Every list request carries one
 * tag so onStop can cancel them together.
 */
package com.duowan.huanjuwan.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.VideoInfo;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class UserSharedVideoFragment extends Fragment {

    /**
     * Page size for each request; a page shorter than this tells the list there is nothing more to
     * load.
     */
    private static final int UPDATE_VIDEOS_NUM = 10;
    
    private static final String TAG = "UserSharedVideoFragment";
    /**
     * Tag set on every list request so that onStop can cancel them as a group.
     */
    private static final String USER_SHARED_VIDEOLIST_REQUEST = "user_shared_videolist_request";
    private PullToRefreshListView mSharedVideosListView;
    private UserSharedVideoAdapter mSharedVideosAdapter;
    private TextView mNoVideosHintTextView;
    /**
     * Offset of the next page, counted in videos and not rows; 0 means the first page.
     */
    private int mRequestOffset = 0;
    /**
     * Side length in pixels of each square thumbnail. It is set in onCreateView and read when row
     * views are inflated, so it must be set before the adapter builds any row.
     */
    private int IMAGE_HEIGHT = 0;
    
    /**
     * 用户分享的视频列表展示的Adapter，每行两个视频
     */
    public class UserSharedVideoAdapter extends BaseAdapter {
        /**
         * Guards changes to mSharedVideos; notifyDataSetChanged is called after the lock is
         * released.
         */
        private final Object mLock = new Object();
        /**
         * When true, each change method notifies the list itself; see setNotifyOnChange.
         */
        private boolean mNotifyOnChange = true;
        // 存放一个行的两个视频
        private List<VideoInfo> mOneItem = null;
        private ImageLoader mImageLoader = null;
        private Context mContext;
        private LayoutInflater mInflater;
        // 所有帖子保存在mSharedVideos里面
        private List<VideoInfo> mSharedVideos;
        /**
         * Layout inflated for each row; it must contain the two thumbnails, the two titles and the
         * right-hand container that getSharedVideoView looks up.
         */
        private int mResource;

        public UserSharedVideoAdapter(Context context, int resource) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mSharedVideos = new ArrayList<VideoInfo>();
            mResource = resource;
            mImageLoader = Netroid.getInstance().getImageLoader();
        }

        public UserSharedVideoAdapter(Context context, int resource, List<VideoInfo> objects) {
            // Keeps the given list itself rather than a copy, so changes made through the adapter
            // also reach the caller's list.
            init(context, resource, objects);
        }

        public UserSharedVideoAdapter(Context context, int resource, VideoInfo[] objects) {
            // Arrays.asList gives a list view backed by the array, so the adapter works on the
            // array's own storage.
            init(context, resource, Arrays.asList(objects));
        }

        private void init(Context context, int resource, List<VideoInfo> objects) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            mSharedVideos = objects;
        }

        /**
         * Adds the specified object at the end of the array.
         * 
         * @param object
         *            The object to add at the end of the array.
         */
        public void add(VideoInfo object) {
            synchronized (mLock) {
                mSharedVideos.add(object);
            }

            // Notification is skipped while setNotifyOnChange(false) is in effect; the caller then
            // calls notifyDataSetChanged once after a batch of changes.
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Adds the specified objects at the end of the array.
         * 
         * @param objects
         *            The objects to add at the end of the array.
         */
        public void add(List<VideoInfo> objects) {
            // All items are added under a single hold of the lock and followed by one
            // notification, so the list redraws once per page rather than once per video.
            synchronized (mLock) {
                for (VideoInfo object : objects) {
                    mSharedVideos.add(object);
                }
            }

            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Adds the specified Collection at the end of the array.
         * 
         * @param collection
         *            The Collection to add at the end of the array.
         */
        public void addAll(Collection<? extends VideoInfo> collection) {
            synchronized (mLock) {
                mSharedVideos.addAll(collection);
            }

            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Adds the specified items at the end of the array.
         * 
         * @param items
         *            The items to add at the end of the array.
         */
        public void addAll(VideoInfo... items) {
            synchronized (mLock) {
                Collections.addAll(mSharedVideos, items);
            }

            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Inserts the specified object at the specified index in the array.
         * 
         * @param object
         *            The object to insert into the array.
         * @param index
         *            The index at which the object must be inserted.
         */
        public void insert(VideoInfo object, int index) {
            synchronized (mLock) {
                mSharedVideos.add(index, object);
            }

            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Removes the specified object from the array.
         * 
         * @param object
         *            The object to remove.
         */
        public void remove(VideoInfo object) {
            synchronized (mLock) {
                mSharedVideos.remove(object);
            }

            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Remove all elements from the list.
         */
        public void clear() {
            synchronized (mLock) {
                mSharedVideos.clear();
            }

            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            // Resetting the flag here means setNotifyOnChange(false) lasts only until the next
            // notification, whatever triggers it.
            mNotifyOnChange = true;
        }

        /**
         * Control whether methods that change the list ({@link #add},
         * {@link #insert}, {@link #remove}, {@link #clear}) automatically call
         * {@link #notifyDataSetChanged}. If set to false, caller must manually
         * call notifyDataSetChanged() to have the changes reflected in the
         * attached view. The default is true, and calling notifyDataSetChanged()
         * resets the flag to true.
         * 
         * @param notifyOnChange
         *            if true, modifications to the list will automatically call
         *            {@link #notifyDataSetChanged}
         */
        public void setNotifyOnChange(boolean notifyOnChange) {
            mNotifyOnChange = notifyOnChange;
        }

        /**
         * Returns the context associated with this array adapter. The context is
         * used to create views from the resource passed to the
         * constructor.
         * 
         * @return The Context associated with this adapter.
         */
        public Context getContext() {
            return mContext;
        }

        /**
         * 
         * 返回帖子总数量
         * 
         */
        public int getLength() {
            return mSharedVideos.size();
        }

        /**
         * 
         * 返回帖子的行数
         * 
         */
        @Override
        public int getCount() {
            // Counts rows, not videos: two videos per row, rounded up, so 5 videos give ceil(2.5)
            // = 3 rows and 0 videos give 0 rows.
            return (int) Math.ceil(mSharedVideos.size() / 2.0);
        }

        /**
         * 
         * 根据position取出视频列表中的一个行，索引从0开始
         * 
         */
        @Override
        public List<VideoInfo> getItem(int position) {
            // The same list object is reused on every call, so a returned row is overwritten by
            // the next getItem call and must be read before then.
            if (mOneItem == null) {
                mOneItem = new ArrayList<VideoInfo>();
            } else if (mOneItem.size() != 0) {
                mOneItem.clear();
            }

            // Row p holds videos 2p and 2p+1. With 5 videos, row 1 gives indices 2 and 3, and row
            // 2 gives only index 4. p must be below getCount, or get throws
            // IndexOutOfBoundsException.
            mOneItem.add(mSharedVideos.get(position * 2));

            // The right-hand video exists only when the list reaches index 2p+1, so the last row
            // of an odd-length list has one entry.
            if (position * 2 + 1 < mSharedVideos.size()) {
                mOneItem.add(mSharedVideos.get(position * 2 + 1));
            }

            return mOneItem;
        }

        /**
         * Returns the position of the specified item in the array.
         * 
         * @param item
         *            The item to retrieve the position of.
         * 
         * @return The position of the specified item.
         */
        public int getPosition(VideoInfo item) {
            // Maps a video's index to its row by integer division; for example, index 5 gives row
            // 2.
            return mSharedVideos.indexOf(item) / 2;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are just row positions, so they change when videos are inserted or removed
            // ahead of a row.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            return getSharedVideoView(position, convertView, parent);
        }

        private View getSharedVideoView(final int position, View convertView, ViewGroup parent) {
            final UserSharedVideoHolder holder;
            // A new row is inflated only when there is no recycled view. The holder caches the
            // child views in the row's tag so that recycled rows skip findViewById.
            if (convertView == null) {
                convertView = mInflater.inflate(mResource, parent, false);
                holder = new UserSharedVideoHolder();
                holder.videoThumbnailLeft = (NetworkImageView) convertView.findViewById(R.id.video_thumbnail_left);
                RelativeLayout.LayoutParams paramsL = (RelativeLayout.LayoutParams) holder.videoThumbnailLeft.getLayoutParams();
                // Thumbnails are made square at IMAGE_HEIGHT once, at inflation; recycled rows
                // keep that size.
                paramsL.height = IMAGE_HEIGHT;
                paramsL.width = IMAGE_HEIGHT;
                holder.videoThumbnailLeft.setLayoutParams(paramsL);
                holder.videoThumbnailRight = (NetworkImageView) convertView.findViewById(R.id.video_thumbnail_right);
                RelativeLayout.LayoutParams paramsR = (RelativeLayout.LayoutParams) holder.videoThumbnailRight.getLayoutParams();
                paramsR.height = IMAGE_HEIGHT;
                paramsR.width = IMAGE_HEIGHT;
                holder.videoThumbnailRight.setLayoutParams(paramsR);
                holder.videoTitleLeft = (TextView) convertView.findViewById(R.id.video_title_left);
                holder.videoTitleRight = (TextView) convertView.findViewById(R.id.video_title_right);
                holder.videoRightRect = (RelativeLayout) convertView.findViewById(R.id.video_list_right_tag);
                convertView.setTag(holder);
            } else {
                holder = (UserSharedVideoHolder) convertView.getTag();
            }

            // The row's videos are copied into final locals at once, because the shared row list
            // is refilled on the next getItem call.
            final List<VideoInfo> infoArray = getItem(position);
            final VideoInfo leftInfo = infoArray.get(0);

            // A non-empty question is shown as the title; otherwise the video's content text is
            // shown.
            if (leftInfo.getQuestion() != null && !leftInfo.getQuestion().isEmpty()) {
                holder.videoTitleLeft.setText(leftInfo.getQuestion());
            }else {
                holder.videoTitleLeft.setText(leftInfo.getContent());
            }

            if (leftInfo.getCoverUrl() != null) {
                holder.videoThumbnailLeft.setImageUrl(leftInfo.getCoverUrl(), mImageLoader);
            } else {
                // Clearing the image matters on a recycled row, which would otherwise keep showing
                // the previous video's cover.
                holder.videoThumbnailLeft.setImageBitmap(null);
            }

            // The listener is replaced on every bind so that it captures this row's video. It
            // reports a click event, then opens VideoDetailPageActivity with the video passed as
            // the "video_info" extra.
            holder.videoThumbnailLeft.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doShareItemClickDataReport(mContext, leftInfo.getId());
                    Intent intent = new Intent(mContext, VideoDetailPageActivity.class);
                    intent.putExtra("video_info", leftInfo);
                    mContext.startActivity(intent);
                }
            });

            // Only a full row shows the right-hand cell.
            if (infoArray.size() == 2) {
                holder.videoRightRect.setVisibility(View.VISIBLE);
                final VideoInfo rightInfo = infoArray.get(1);
                if (rightInfo.getQuestion() != null && !rightInfo.getQuestion().isEmpty()) {
                    holder.videoTitleRight.setText(rightInfo.getQuestion());
                }else {
                    holder.videoTitleRight.setText(rightInfo.getContent());
                }

                if (rightInfo.getCoverUrl() != null) {
                    holder.videoThumbnailRight.setImageUrl(rightInfo.getCoverUrl(), mImageLoader);
                } else {
                    holder.videoThumbnailRight.setImageBitmap(null);
                }

                holder.videoThumbnailRight.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        doShareItemClickDataReport(mContext, rightInfo.getId());
                        Intent intent = new Intent(mContext, VideoDetailPageActivity.class);
                        intent.putExtra("video_info", rightInfo);
                        mContext.startActivity(intent);
                    }
                });

            } else {
                // INVISIBLE, unlike GONE, keeps the right-hand cell's space in the layout.
                holder.videoRightRect.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }

        /**
         * Holds the view lookups for one row and is stored in the row view's tag.
         */
        class UserSharedVideoHolder {
            public TextView videoTitleLeft;
            public TextView videoTitleRight;
            public RelativeLayout videoRightRect;
            public NetworkImageView videoThumbnailLeft;
            public NetworkImageView videoThumbnailRight;

        }

    }
    
    /**
     * 帖子点击数据统计
     * 
     * @param context
     * @param videoID
     */
    private static void doShareItemClickDataReport(Context context, int videoID) {
        HashMap<String, String> map = new HashMap<String, String>();
        // The id is sent as a string under the key "videoID", with the event name
        // "my_video_page_detail".
        map.put("videoID", String.valueOf(videoID));
        MobclickAgent.onEvent(context, "my_video_page_detail", map);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_shared_video, container, false);
        DisplayMetrics metrics =new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Two thumbnails side by side share the screen width less 21 dp of margins. For example,
        // 1080 px at density 3 gives (1080 − 63) / 2 = 508.5, which truncates to 508.
        IMAGE_HEIGHT = (int) ((metrics.widthPixels - (21 * metrics.density)) / 2);
        mRequestOffset = 0;
        // initView must run before the request, because updateSharedVideos and its callbacks use
        // the list view and adapter it creates.
        initView(view);
        updateSharedVideos(true);
        // The pull listener is attached only when logged in; when logged out, the list has no
        // refresh or load-more callback.
        setViewDataChangedListener();
        return view;
    }
    
    @Override
    public void onStop() {
        // Cancels queued and running list requests by their tag so their callbacks do not update
        // this fragment's views after it stops.
        Netroid.getInstance().getRequestQueue().cancelAll(USER_SHARED_VIDEOLIST_REQUEST);
        super.onStop();
    }

    @Override
    public void onResume(){
        Utils.LogDebug(TAG, "onResume -----> ");
        // Login is checked again on each resume, since the user may have logged in or out while
        // this screen was hidden.
        if (isUserLoggedIn()) {
            mRequestOffset = 0;
            updateSharedVideos(true);
            setViewDataChangedListener();
        } else if (!isUserLoggedIn()) {
            // When logged out, the rows are cleared, the offset is reset, and the list's pull
            // callbacks, indicators and footer are removed before the not-logged-in hint is shown.
            if (mSharedVideosAdapter.getCount() != 0) {
                mSharedVideosAdapter.clear();
            }
            mRequestOffset = 0;
            resetSharedVideosListView();
            showViewHint();
        }
        super.onResume();

    }
    
    private void initView(View view) {
        mSharedVideosListView = (PullToRefreshListView) view.findViewById(R.id.user_shared_video_listview);
        mNoVideosHintTextView = (TextView) view.findViewById(R.id.user_shared_video_no_videos_hint);

        // Both pull-down refresh and pull-up load-more are enabled; updateSharedVideos later hides
        // the footer or marks loading complete based on the size of each page.
        mSharedVideosListView.setPullRefreshEnable(true);
        // Toggle pullLoadEnable
        mSharedVideosListView.setPullLoadEnable(true);
        mSharedVideosAdapter = new UserSharedVideoAdapter(view.getContext(), R.layout.listitem_user_shared_video);
        mSharedVideosListView.setAdapter(mSharedVideosAdapter);
    }
    
    private boolean isUserLoggedIn() {
        return UserManager.getInstance().isAccountExist();
    }
    
    private void setViewDataChangedListener() {
        if (isUserLoggedIn()) {
            mSharedVideosListView.setListViewDataChangedListener(new PullToRefreshListView.ListViewDataChangedListener() {

                @Override
                public void onRefresh() {
                    // Refresh restarts from offset 0 and passes true, so the old rows are replaced
                    // once the first page arrives.
                    mRequestOffset = 0;
                    updateSharedVideos(true);
                }

                @Override
                public void onLoadMore() {
                    // Load more keeps the current offset, which equals the number of videos
                    // already shown, and appends the next page.
                    updateSharedVideos(false);
                }
            });
        }
    }
    
    private void resetSharedVideosListView() {
        // Removing the listener stops further pull gestures from starting requests while logged
        // out.
        mSharedVideosListView.setListViewDataChangedListener(null);
        mSharedVideosListView.stopRefresh();
        mSharedVideosListView.stopLoadMore();
        mSharedVideosListView.hideFooterView();
    }
    
    private void showViewHint() {
        // Handles three states in order: not logged in, logged in with no videos, and logged in
        // with videos, which hides the hint.
        if (!isUserLoggedIn()) {
            mNoVideosHintTextView.setText(getResources().getText(R.string.user_share_video_not_login));
            mNoVideosHintTextView.setVisibility(View.VISIBLE);
        } else if(mSharedVideosAdapter.getCount() == 0) {
            mNoVideosHintTextView.setText(getResources().getText(R.string.user_not_shared_video));
            mNoVideosHintTextView.setVisibility(View.VISIBLE);
        } else {
            mNoVideosHintTextView.setVisibility(View.INVISIBLE);
        }
    }
    
    private void updateSharedVideos(final boolean isClearOldData) {
        // When logged out, no request is made; only the hint is updated.
        if (!isUserLoggedIn()) {
            showViewHint();
        } else {
            // The URL template is filled with the offset, the page size,
            // HuanjuwanAPI.VIDEO_TYPE_MYVIDEO and the current user's id. For example, offset 20
            // asks for the videos that follow the first 20.
            String requestURL = String.format(HuanjuwanAPI.VIDEO_LIST, mRequestOffset, UPDATE_VIDEOS_NUM, HuanjuwanAPI.VIDEO_TYPE_MYVIDEO,
                    UserManager.getInstance().getId());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestURL, null, new Listener<JSONObject>() {

                @Override
                public void onSuccess(JSONObject response) {
                    List<VideoInfo> videos = RequestResultParse.parseVideoList(response);
                    // Either way both indicators stop.
                    mSharedVideosListView.stopRefresh();
                    mSharedVideosListView.stopLoadMore();
                    // A null parse result leaves the rows unchanged, as an error does.
                    if (videos != null) {
                        // Old rows are cleared only when the parsed page is there, so they stay
                        // visible while a refresh is in flight.
                        if (isClearOldData) {
                            mSharedVideosAdapter.clear();
                        }
                        mSharedVideosAdapter.add(videos);
                        // The offset is set from the adapter's size rather than incremented, so it
                        // is 10 after a 10-video refresh and 20 after one more full page.
                        mRequestOffset = mSharedVideosAdapter.getLength();

                        // An empty list hides the footer. A short page, such as 7 videos when 10
                        // were asked for, tells the list that loading is complete. A full page
                        // leaves load-more available.
                        if (mSharedVideosAdapter.getLength() == 0) {
                            mSharedVideosListView.hideFooterView();
                        } else if (videos.size() < UPDATE_VIDEOS_NUM) {
                            mSharedVideosListView.loadingCompleted();
                        }
                        showViewHint();
                    } else {
                        // A refresh set the offset to 0; the next page follows the rows kept.
                        mRequestOffset = mSharedVideosAdapter.getLength();
                    }
                }

                @Override
                public void onError(NetroidError error) {
                    // On failure both indicators stop but rows are kept and the offset follows
                    // them again (a refresh set it to 0), so a retry asks for the same page.
                    mRequestOffset = mSharedVideosAdapter.getLength();
                    mSharedVideosListView.stopRefresh();
                    mSharedVideosListView.stopLoadMore();
                    Log.e(TAG, "Network task error", error);
                }

            });
            jsonObjectRequest.setTag(USER_SHARED_VIDEOLIST_REQUEST);
            // The response is cached with a 10-second expiry.
            jsonObjectRequest.setCacheExpireTime(TimeUnit.SECONDS, 10);
            Netroid.getInstance().addToRequestQueue(jsonObjectRequest);
        }
        
    }

}
