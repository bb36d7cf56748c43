/*
 * Shows the logged-in user's collected videos in a pull-to-refresh list, two videos to a row. The
 * fragment requests pages of UPDATE_VIDEOS_NUM videos as JSON through the shared Netroid queue and
 * parses them with RequestResultParse. It appends them to the inner adapter and uses the adapter's
 * flat video count as the offset of the next page. onCreateView and onResume start a first-page
 * request when an account exists; otherwise onResume empties the list and shows a login hint.
 * onStop cancels all requests carrying this fragment's tag. The adapter keeps one flat list and
 * hands the list view pairs of videos, one pair per row.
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

import org.json.JSONObject;

/**
 * Lifecycle callbacks, the pull listener and the request callbacks all share mRequestOffset and
 * the adapter, and all run on the main thread.
 */
public class UserCollectVideoFragment extends Fragment {
    private static final String TAG = "UserCollectVideoFragment";
    /**
     * Tag set on every list request so that onStop can cancel exactly these requests through
     * cancelAll.
     */
    private static final String USER_COLLECT_VIDEOLIST_REQUEST = "user_collect_videolist_request";
    private PullToRefreshListView mCollectVideosListView;
    private UserCollectVideoAdapter mCollectVideosAdapter;
    private TextView mNoVideosHintTextView;
    /**
     * Page size sent with every request; a reply with fewer videos than this marks the end of the
     * list.
     */
    private static final int UPDATE_VIDEOS_NUM = 10;
    /**
     * Side length in pixels of both square thumbnails in a row, computed in onCreateView before
     * any row is inflated.
     */
    private int IMAGE_HEIGHT = 0;
    
    /**
     * Number of videos already held, sent as the start offset of the next page; reset to 0 for a
     * refresh.
     */
    private int mRequestOffset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_collect_video, container, false);
        
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen width minus 21 density-scaled pixels, halved, so that two squares fit side by
        // side; for example 1080 px wide at density 3 gives (1080 - 63) / 2 = 508.
        IMAGE_HEIGHT = (int) ((dm.widthPixels - dm.density * 21 ) / 2);

        mRequestOffset = 0;
        initView(view);

        // When no account exists, this call only shows the login hint and sends nothing.
        updateCollectVideos(true);
        setViewDataChangedListener();
        
        return view;
    }

    @Override
    public void onStop() {
        // Dropping pending requests here keeps their callbacks from touching the list after the
        // fragment is stopped.
        Netroid.getInstance().getRequestQueue().cancelAll(USER_COLLECT_VIDEOLIST_REQUEST);
        super.onStop();
    }

    @Override
    public void onResume() {
        // Checked on every resume, so logging in or out on another screen shows up when the user
        // comes back.
        if (isUserLoggedIn()) {
            mRequestOffset = 0;
            updateCollectVideos(true);
            setViewDataChangedListener();
        } else if (!isUserLoggedIn()) {
            // A first page is requested again from offset 0; if logged out, loaded videos are
            // cleared, the listener is removed and the login hint is shown.
            if (mCollectVideosAdapter.getCount() != 0)
                mCollectVideosAdapter.clear();
            mRequestOffset = 0;
            resetCollectVideosListView();
            showViewHint();
        }
        super.onResume();
    }
    
    private void initView(View fragmentView) {
        mCollectVideosListView = (PullToRefreshListView) fragmentView.findViewById(R.id.user_collect_video_listview);
        mNoVideosHintTextView = (TextView) fragmentView.findViewById(R.id.user_collect_video_no_videos_hint);
        
        // Both pull to refresh and load more at the bottom are enabled; they only do something
        // once setViewDataChangedListener installs a listener.
        mCollectVideosListView.setPullRefreshEnable(true);
        mCollectVideosListView.setPullLoadEnable(true);

        // The adapter is created against the fragment's own view context, which its click handlers
        // later use to start the detail activity.
        mCollectVideosAdapter = new UserCollectVideoAdapter(fragmentView.getContext(), R.layout.listitem_user_collect_video);
        mCollectVideosListView.setAdapter(mCollectVideosAdapter);
    }

    /**
     * An existing account in UserManager is the only test of login used by this fragment; its user
     * id goes into the request URL.
     */
    private boolean isUserLoggedIn() {
        return UserManager.getInstance().isAccountExist();
    }

    /**
     * Installed only when logged in; a refresh restarts from offset 0 and replaces the list, while
     * load more appends from the current offset.
     */
    private void setViewDataChangedListener() {
        if (isUserLoggedIn()) {
            mCollectVideosListView.setListViewDataChangedListener(new PullToRefreshListView.ListViewDataChangedListener() {

                @Override
                public void onRefresh() {
                    mRequestOffset = 0;
                    updateCollectVideos(true);
                }

                @Override
                public void onLoadMore() {
                    updateCollectVideos(false);
                }
            });
        }
    }
    
    /**
     * Called when logged out: removes the pull listener so gestures send no requests, stops both
     * indicators and hides the footer.
     */
    private void resetCollectVideosListView(){
        mCollectVideosListView.setListViewDataChangedListener(null);
        mCollectVideosListView.stopRefresh();
        mCollectVideosListView.stopLoadMore();
        mCollectVideosListView.hideFooterView();
    }
    
    /**
     * Chooses between the not-logged-in text, the no-collected-videos text and hiding the hint,
     * checked in that order.
     */
    private void showViewHint() {
        if (!isUserLoggedIn()) {
            mNoVideosHintTextView.setText(getResources().getText(R.string.user_collect_video_not_login));
            mNoVideosHintTextView.setVisibility(View.VISIBLE);
        } else if (mCollectVideosAdapter.getCount() == 0) {
            mNoVideosHintTextView.setText(getResources().getText(R.string.user_not_collect_video));
            mNoVideosHintTextView.setVisibility(View.VISIBLE);
        } else {
            mNoVideosHintTextView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * isClearOldData is true for a first page or refresh, where the reply replaces the list, and
     * false for load more, where the reply is appended.
     */
    private void updateCollectVideos(final boolean isClearOldData) {
        if (!isUserLoggedIn()) {
            showViewHint();
            return;
        }

        // The format arguments are, in order: offset, page size, collect video type and the
        // current user id.
        String requestURL = String.format(HuanjuwanAPI.VIDEO_LIST, mRequestOffset,
                UserCollectVideoFragment.UPDATE_VIDEOS_NUM, HuanjuwanAPI.VIDEO_TYPE_COLLECT, UserManager.getInstance().getId());
        // Both callbacks are delivered through the Netroid queue; onStop cancellation keeps them
        // from firing after stop.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(requestURL, null, new Listener<JSONObject>() {
            @Override
            public void onSuccess(JSONObject response) {
                List<VideoInfo> videos = RequestResultParse.parseVideoList(response);
                // Either way the loading indicators stop.
                mCollectVideosListView.stopRefresh();
                mCollectVideosListView.stopLoadMore();
                // add(List) iterates the list and would throw on null, so a response that does not
                // parse leaves the list unchanged, as an error does.
                if (videos != null) {
                    // Old data is cleared only when the parsed page is there, so the previous
                    // list stays visible during a refresh.
                    if (isClearOldData)
                        mCollectVideosAdapter.clear();
                    mCollectVideosAdapter.add(videos);
                    // The next offset is the total number of videos held; after two full pages of
                    // 10 it becomes 20.
                    mRequestOffset = mCollectVideosAdapter.getLength();
                    // An empty result leaves nothing to load more after, so the footer is hidden.
                    if (mCollectVideosAdapter.getLength() == 0) {
                        mCollectVideosListView.hideFooterView();
                    }
                    // A short page ends paging; for example 7 videos against a page size of 10
                    // tells the list that loading is completed.
                    if (videos.size() < UserCollectVideoFragment.UPDATE_VIDEOS_NUM) {
                        mCollectVideosListView.loadingCompleted();
                    }
                    showViewHint();
                } else {
                    // A refresh set the offset to 0; the next page follows the videos kept.
                    mRequestOffset = mCollectVideosAdapter.getLength();
                }
            }

            @Override
            public void onError(NetroidError error) {
                // On error only the loading indicators stop; loaded videos are kept and the
                // offset follows them again (a refresh set it to 0).
                mRequestOffset = mCollectVideosAdapter.getLength();
                mCollectVideosListView.stopRefresh();
                mCollectVideosListView.stopLoadMore();
                Log.e(TAG, "Network task error", error);
            }
        });
        // Without this tag, cancelAll in onStop would not match the request.
        jsonObjectRequest.setTag(USER_COLLECT_VIDEOLIST_REQUEST);
        Netroid.getInstance().addToRequestQueue(jsonObjectRequest);
    }
    
    /**
     * Sends an analytics event through MobclickAgent with the clicked video's id as its only
     * parameter.
     */
    private static void doCollectItemClickDataReport(Context context, int videoID) {
        HashMap<String,String> map=new HashMap<String, String>(); 
        map.put("videoID",String.valueOf(videoID)); 
        MobclickAgent.onEvent(context, "my_collect_video_page_detail", map);
    }
    
    /**
     * Holds a flat list of videos but reports rows of two to the list view, so position means row
     * and index means video.
     */
    public class UserCollectVideoAdapter extends BaseAdapter {
        /**
         * Guards changes to the list in the add, insert, remove and clear methods;
         * notifyDataSetChanged runs after the lock is released.
         */
        private final Object mLock = new Object();
        /**
         * When false, the change methods skip notifying; the next notifyDataSetChanged sets it
         * back to true.
         */
        private boolean mNotifyOnChange = true;

        private List<VideoInfo> mUserCollectVideos;
        /**
         * Reused row pair returned by getItem; each call empties and refills it, so its contents
         * are valid only until the next getItem call.
         */
        private List<VideoInfo> mOneItem = null;
        private Context mContext;

        private int mResource;
        private LayoutInflater mInflater;
        
        /**
         * Shared Netroid image loader used by every thumbnail and icon; only this constructor sets
         * it.
         */
        private ImageLoader mImageLoader = null;

        /**
         * The constructor used by the fragment: starts with an empty, growable list.
         */
        public UserCollectVideoAdapter(Context context, int resource) {
            this.mContext = context;
            mInflater = LayoutInflater.from(context);
            mUserCollectVideos = new ArrayList<VideoInfo>();
            mResource = resource;
            mImageLoader = Netroid.getInstance().getImageLoader();
        }

        /**
         * Uses the given list directly as the backing list rather than copying it.
         */
        public UserCollectVideoAdapter(Context context, int resource, List<VideoInfo> objects) {
            init(context, resource, objects);
        }

        /**
         * Constructor
         * 
         * @param context The current context.
         * @param resource The resource ID for a layout file to use when
         *            instantiating views.
         * @param objects The objects to represent in the ListView.
         */
        public UserCollectVideoAdapter(Context context, int resource, VideoInfo[] objects) {
            // Arrays.asList returns a fixed-size list backed by the array, so this adapter's list
            // is that view of the array.
            init(context, resource, Arrays.asList(objects));
        }

        /**
         * Adds the specified object at the end of the array.
         * 
         * @param object The object to add at the end of the array.
         */
        public void add(VideoInfo object) {
            synchronized (mLock) {
                mUserCollectVideos.add(object);
            }
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Appends a parsed page in order; the fragment calls this from its success callback.
         */
        public void add(List<VideoInfo> objects) {

            // Each video is added under the lock; notification follows once for the whole page.
            synchronized (mLock) {
                for (VideoInfo object : objects) {

                    mUserCollectVideos.add(object);
                }
            }
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Adds the specified Collection at the end of the array.
         * 
         * @param collection The Collection to add at the end of the array.
         */
        public void addAll(Collection<? extends VideoInfo> collection) {
            synchronized (mLock) {
                mUserCollectVideos.addAll(collection);
            }
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Adds the specified items at the end of the array.
         * 
         * @param items The items to add at the end of the array.
         */
        public void addAll(VideoInfo... items) {
            synchronized (mLock) {
                Collections.addAll(mUserCollectVideos, items);
            }
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Inserts the specified object at the specified index in the array.
         * 
         * @param object The object to insert into the array.
         * @param index The index at which the object must be inserted.
         */
        public void insert(VideoInfo object, int index) {
            synchronized (mLock) {
                mUserCollectVideos.add(index, object);
            }
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Removes the specified object from the array.
         * 
         * @param object The object to remove.
         */
        public void remove(VideoInfo object) {
            synchronized (mLock) {
                mUserCollectVideos.remove(object);
            }
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * Remove all elements from the list.
         */
        public void clear() {
            synchronized (mLock) {
                mUserCollectVideos.clear();
            }
            if (mNotifyOnChange)
                notifyDataSetChanged();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            mNotifyOnChange = true;
        }

        /**
         * Control whether methods that change the list ({@link #add}, {@link #insert},
         * {@link #remove}, {@link #clear}) automatically call {@link #notifyDataSetChanged}. If
         * set to false, caller must manually call notifyDataSetChanged() to have the changes
         * reflected in the attached view. The default is true, and calling notifyDataSetChanged()
         * resets the flag to true.
         * 
         * @param notifyOnChange if true, modifications to the list will automatically call
         *            {@link #notifyDataSetChanged}
         */
        public void setNotifyOnChange(boolean notifyOnChange) {
            mNotifyOnChange = notifyOnChange;
        }

        /**
         * Returns the context associated with this adapter.
         * 
         * @return The Context associated with this adapter.
         */
        public Context getContext() {
            return mContext;
        }

        /**
         * Number of videos, unlike getCount, which counts rows; the fragment uses this for offsets
         * and the empty check.
         */
        public int getLength() {
            return mUserCollectVideos.size();
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            // Rounds up so that an odd last video still gets its own row; for example 5 videos
            // give ceil(2.5) = 3 rows.
            return (int) Math.ceil((double) (mUserCollectVideos.size()) / 2.0);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<VideoInfo> getItem(int position) {
            // The pair list is created on first use and emptied on later calls instead of
            // allocating a new list per row.
            if (mOneItem == null) {
                mOneItem = new ArrayList<VideoInfo>();
            } else if (mOneItem.size() != 0) {
                mOneItem.clear();
            }
            // Row n holds videos 2n and 2n + 1; for 5 videos, row 2 holds index 4 only, since 5 <
            // 5 fails.
            mOneItem.add(mUserCollectVideos.get(position * 2));
            if (position * 2 + 1 < mUserCollectVideos.size())
                mOneItem.add(mUserCollectVideos.get(position * 2 + 1));
            return mOneItem;
        }

        /**
         * Returns the row position of the specified item, two items per row.
         * 
         * @param item The item to retrieve the position of.
         * @return The row position of the specified item.
         */
        public int getPosition(VideoInfo item) {
            // Integer division maps a video index to its row; for example index 3 is in row 1.
            return mUserCollectVideos.indexOf(item) / 2;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * {@inheritDoc}
         */

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getUserCollectVideoView(position, convertView, parent);
        }

        /**
         * Uses the holder pattern: views are looked up once when a row is inflated and reused
         * through the view's tag when the list recycles it.
         */
        private View getUserCollectVideoView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            final UserCollectVideoHolder holder;

            // Only a newly inflated row gets the thumbnail size set, since a recycled row keeps
            // the layout params set earlier.
            if (view == null) {
                view = mInflater.inflate(mResource, parent, false);
                holder = new UserCollectVideoHolder();
                holder.videoThumbnailLeft = (NetworkImageView) view
                        .findViewById(R.id.video_thumbnail_left);
                // The cast requires both thumbnails to sit directly in a RelativeLayout in the row
                // layout.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.videoThumbnailLeft.getLayoutParams();
                params.height = IMAGE_HEIGHT;
                params.width = IMAGE_HEIGHT;
                holder.videoThumbnailLeft.setLayoutParams(params);
                
                holder.videoThumbnailRight = (NetworkImageView) view
                        .findViewById(R.id.video_thumbnail_right);
                
                RelativeLayout.LayoutParams paramsR = (RelativeLayout.LayoutParams)holder.videoThumbnailRight.getLayoutParams();
                paramsR.height = IMAGE_HEIGHT;
                paramsR.width = IMAGE_HEIGHT;
                holder.videoThumbnailRight.setLayoutParams(paramsR);
                
                
                holder.videoOwnerUserIconLeft = (NetworkImageView) view
                        .findViewById(R.id.video_owner_user_icon_left);
                holder.videoOwnerUserIconRight = (NetworkImageView) view
                        .findViewById(R.id.video_owner_user_icon_right);
                holder.videoOwnerUserNameLeft = (TextView) view
                        .findViewById(R.id.video_owner_user_name_left);
                holder.videoOwnerUserNameRight = (TextView) view
                        .findViewById(R.id.video_owner_user_name_right);
                holder.videoPlayerNumberLeft = (TextView) view
                        .findViewById(R.id.video_played_number_left);
                holder.videoPlayerNumberRight = (TextView) view
                        .findViewById(R.id.video_played_number_right);
                holder.videoTitleLeft = (TextView) view.findViewById(R.id.video_title_left);
                holder.videoTitleRight = (TextView) view.findViewById(R.id.video_title_right);
                holder.videoRightRect = (RelativeLayout)view.findViewById(R.id.video_list_right_tag);
                

                // Storing the holder on the view lets the else branch find all child views without
                // searching again.
                view.setTag(holder);
            } else {
                holder = (UserCollectVideoHolder) view.getTag();
            }

            // The returned pair is the adapter's shared list, read right away before any other
            // getItem call can refill it.
            final List<VideoInfo> infoArray = getItem(position);

            // for left cover
            final VideoInfo leftInfo = infoArray.get(0);
            // A non-empty question is shown as the title; when it is null or empty, the content is
            // shown instead.
            if (leftInfo.getQuestion() != null && !leftInfo.getQuestion().isEmpty()) {
                holder.videoTitleLeft.setText(leftInfo.getQuestion());
            } else {
                holder.videoTitleLeft.setText(leftInfo.getContent());
            }

            // With no cover URL the bitmap is cleared, so a recycled row does not keep the image
            // of the video it showed before.
            if (leftInfo.getCoverUrl() != null) {
                holder.videoThumbnailLeft.setImageUrl(leftInfo.getCoverUrl(), mImageLoader);
            } else {
                holder.videoThumbnailLeft.setImageBitmap(null);
            }
            
            if (leftInfo.getVideoOwnerUserIconUrl() != null) {
                holder.videoOwnerUserIconLeft.setImageUrl(leftInfo.getVideoOwnerUserIconUrl(), mImageLoader);
            } else {
                holder.videoOwnerUserIconLeft.setImageBitmap(null);
            }

            // Play count is turned into text by string concatenation, since an int passed to
            // setText would be read as a resource id.
            holder.videoPlayerNumberLeft.setText("" + leftInfo.getPlayCount());
            holder.videoOwnerUserNameLeft.setText(leftInfo.getVideoOwnerUserName());
            // The listener is replaced on every bind so that a recycled row opens its current
            // video, not the one it first showed.
            holder.videoThumbnailLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCollectItemClickDataReport(mContext, leftInfo.getId());
                    Intent intent = new Intent(mContext, VideoDetailPageActivity.class);
                    intent.putExtra("video_info", leftInfo);
                    mContext.startActivity(intent);
                }
            });

            // for right cover

            if (infoArray.size() == 2) {
                // Only a full pair shows the right half; the odd last video of a list leaves it
                // hidden in the else branch.
                holder.videoRightRect.setVisibility(View.VISIBLE);
                final VideoInfo rightInfo = infoArray.get(1);
                if (rightInfo.getQuestion() != null && !rightInfo.getQuestion().isEmpty()) {
                    holder.videoTitleRight.setText(rightInfo.getQuestion());
                } else {
                    holder.videoTitleRight.setText(rightInfo.getContent());
                }

                if (rightInfo.getCoverUrl() != null) {
                    holder.videoThumbnailRight.setImageUrl(rightInfo.getCoverUrl(), mImageLoader);
                } else {
                    holder.videoThumbnailRight.setImageBitmap(null);
                }
                if (rightInfo.getVideoOwnerUserIconUrl() != null) {
                    holder.videoOwnerUserIconRight.setImageUrl(
                            rightInfo.getVideoOwnerUserIconUrl(), mImageLoader);
                } else {
                    holder.videoOwnerUserIconRight.setImageBitmap(null);
                }

                holder.videoPlayerNumberRight.setText("" + rightInfo.getPlayCount());
                holder.videoOwnerUserNameRight.setText(rightInfo.getVideoOwnerUserName());
                holder.videoThumbnailRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        doCollectItemClickDataReport(mContext, rightInfo.getId());
                        Intent intent = new Intent(mContext, VideoDetailPageActivity.class);
                        intent.putExtra("video_info", rightInfo);
                        mContext.startActivity(intent);
                    }
                });
            } else {
                // INVISIBLE rather than GONE keeps the right half's space, so a lone last video
                // stays on the left at its usual width.
                holder.videoRightRect.setVisibility(View.INVISIBLE);
            }

            return view;
        }

        /**
         * Replaces the whole list with the given videos and always notifies, without the lock or
         * the mNotifyOnChange flag; null leaves the list unchanged.
         */
        public void refreshData(List<VideoInfo> infos) {
            if (infos != null) {

                mUserCollectVideos.clear();
                for (VideoInfo item : infos) {
                    mUserCollectVideos.add(item);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Appends without clearing, with the same null handling and unconditional notify as
         * refreshData.
         */
        public void addLocalVideos(List<VideoInfo> infos) {
            if (infos != null) {
                for (VideoInfo item : infos) {
                    mUserCollectVideos.add(item);
                }
                notifyDataSetChanged();
            }
        }

        /**
         * Shared by the two constructors that take videos; it sets neither the image loader nor
         * the pair list, which getItem creates on first use.
         */
        private void init(Context context, int resource, List<VideoInfo> objects) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
            mResource = resource;
            mUserCollectVideos = objects;
        }

        /**
         * Child views of one row, looked up once when the row is inflated and reached through the
         * row view's tag; left and right fields serve the two videos of the pair.
         */
        class UserCollectVideoHolder {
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
}
