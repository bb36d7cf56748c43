/*
 * Shows locally stored videos in a list whose rows each hold two videos side by side, with a hint
 * text when there are none. onCreateView computes a square thumbnail size from the screen width,
 * then initView builds the adapter over the list returned by LocalVideoManager and turns off
 * pull-to-refresh and load-more. Each onResume refills the adapter from the manager and updates
 * the hint. The inner adapter pairs consecutive videos into rows, binds their titles and cover
 * images, and on a thumbnail tap logs an analytics event and opens VideoDetailPageLocalActivity.
 */
package com.duowan.huanjuwan.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.VideoInfo;
import com.duowan.huanjuwan.app.models.LocalVideoManager;
import com.duowan.huanjuwan.app.views.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UserLocalVideoFragment extends Fragment {
	private static final String TAG = UserLocalVideoFragment.class
			.getSimpleName();
	private PullToRefreshListView mLocalVideoView;
	private UserLocalVideoAdapter mLocalVideoAdapter;
	private TextView mNoVideosHintTextView;
	/**
	 * Side length in pixels of every square thumbnail; set in onCreateView and read only when a
	 * row view is first inflated.
	 */
	private int IMAGE_HEIGHT = 0;
	
	@Override
	public void onResume() {
		// The adapter exists only after onCreateView has run initView, so the refill and hint
		// update are skipped until then.
		if (mLocalVideoAdapter != null) {
			mLocalVideoAdapter.clear();
			mLocalVideoAdapter.add(LocalVideoManager.getInstance()
					.getLocalVideos());
			showViewHint();
		}
		super.onResume();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_local_video,
				container, false);
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Half of the screen width after taking off 15 dp, so two square thumbnails fit in a row;
		// for example 1080 px wide at density 3 gives (1080 - 45) / 2 = 517 after truncation.
		IMAGE_HEIGHT = (int) ((metrics.widthPixels - 15 * metrics.density) / 2);
		initView(view);
		return view;
	}

	private void initView(View view) {
		mLocalVideoView = (PullToRefreshListView) view
				.findViewById(R.id.user_local_video_listview);
		mNoVideosHintTextView = (TextView) view
				.findViewById(R.id.user_shared_video_no_videos_hint);

		mLocalVideoView.setPullRefreshEnable(false);
		mLocalVideoView.setPullLoadEnable(false);

		mLocalVideoAdapter = new UserLocalVideoAdapter(view.getContext(),
				R.layout.listitem_user_local_video, LocalVideoManager
						.getInstance().getLocalVideos());
		mLocalVideoView.setAdapter(mLocalVideoAdapter);
	}

	private void showViewHint() {
		// Checks the manager's list rather than the adapter's row count, so the hint shows exactly
		// when that list is empty.
		if (LocalVideoManager.getInstance().getLocalVideos().size() == 0) {
			mNoVideosHintTextView.setText(getResources().getText(
					R.string.user_not_local_video));
			mNoVideosHintTextView.setVisibility(View.VISIBLE);
		} else {
			mNoVideosHintTextView.setVisibility(View.INVISIBLE);
		}
	}

	public class UserLocalVideoAdapter extends BaseAdapter {
		/**
		 * Guards each change to mLocalVideos made through add, addAll, insert, remove and clear;
		 * the change notice is sent after the lock is released.
		 */
		private final Object mLock = new Object();
		private Context mContext;
		private LayoutInflater mInflater;
		private int mResource;
		/**
		 * When true, each list-changing method notifies the attached view at once.
		 */
		private boolean mNotifyOnChange = true;

		/**
		 * The list handed to the constructor, held as is rather than copied.
		 */
		private List<VideoInfo> mLocalVideos;
		/**
		 * One buffer reused by every getItem call, so a returned list is overwritten by the next
		 * call.
		 */
		private List<VideoInfo> mOneItem = null;

		public UserLocalVideoAdapter(Context context, int resource,
				List<VideoInfo> objects) {
			init(context, resource, objects);
		}

		public UserLocalVideoAdapter(Context context, int resource,
				VideoInfo[] objects) {
			init(context, resource, Arrays.asList(objects));
		}

		public void add(VideoInfo object) {
			synchronized (mLock) {
				mLocalVideos.add(object);
			}
			// Skipped when setNotifyOnChange(false) was called; the next notifyDataSetChanged then
			// sends the change and turns the flag back on.
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		public void add(List<VideoInfo> objects) {
			synchronized (mLock) {
				for (VideoInfo item : objects) {
					mLocalVideos.add(item);
				}
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();

		}

		public void addAll(Collection<? extends VideoInfo> collection) {
			synchronized (mLock) {
				mLocalVideos.addAll(collection);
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
				Collections.addAll(mLocalVideos, items);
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
				mLocalVideos.add(index, object);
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
				mLocalVideos.remove(object);
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		/**
		 * Remove all elements from the list.
		 */
		public void clear() {
			synchronized (mLock) {
				mLocalVideos.clear();
			}
			if (mNotifyOnChange)
				notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// Resetting here means a caller who turned auto-notify off gets it back after the
			// first manual notify.
			mNotifyOnChange = true;
		}

		/**
		 * Control whether methods that change the list ({@link #add},
		 * {@link #insert}, {@link #remove}, {@link #clear}) automatically call
		 * {@link #notifyDataSetChanged}. If set to false, caller must manually
		 * call notifyDataSetChanged() to have the changes reflected in the
		 * attached view.
		 * 
		 * The default is true, and calling notifyDataSetChanged() resets the
		 * flag to true.
		 * 
		 * @param notifyOnChange
		 *            if true, modifications to the list will automatically call
		 *            {@link #notifyDataSetChanged}
		 */
		public void setNotifyOnChange(boolean notifyOnChange) {
			mNotifyOnChange = notifyOnChange;
		}

		public Context getContext() {
			return mContext;
		}

		/**
		 * Number of videos, as opposed to getCount, which counts rows.
		 */
		public int getLength() {
			return mLocalVideos.size();
		}

		@Override
		public int getCount() {
			// Two videos per row, rounding up so an odd last video gets its own row: 5 videos give
			// ceil(2.5) = 3 rows, and 0 videos give 0.
			return (int) Math.ceil(mLocalVideos.size() / 2.0);
		}

		@Override
		public List<VideoInfo> getItem(int position) {
			// The buffer is created on first use and emptied on later calls.
			if (mOneItem == null) {
				mOneItem = new ArrayList<VideoInfo>();
			} else if (mOneItem.size() != 0) {
				mOneItem.clear();
			}
			// Row n covers videos 2n and 2n + 1; with 5 videos, row 2 holds only video 4, so the
			// result has one element.
			mOneItem.add(mLocalVideos.get(position * 2));
			if ((position * 2 + 1) < mLocalVideos.size()) {
				mOneItem.add(mLocalVideos.get(position * 2 + 1));
			}
			return mOneItem;
		}

		/**
		 * Returns the row position of the specified item; each row holds two
		 * items.
		 * 
		 * @param item
		 *            The item to retrieve the position of.
		 * @return The row position of the specified item.
		 */
		public int getPosition(VideoInfo item) {
			return mLocalVideos.indexOf(item) / 2;
		}

		@Override
		public long getItemId(int position) {
			// The id is the row index, not a video id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getLocalVideoView(position, convertView, parent);
		}

		private View getLocalVideoView(int position, View convertView,
				ViewGroup parent) {
			final View view;
			LocalVideoHolder holder;

			// Row views are recycled; thumbnail sizes and the holder are set only when a view is
			// first inflated, and a reused view keeps both.
			if (convertView == null) {
				view = mInflater.inflate(mResource, parent, false);
				holder = new LocalVideoHolder();

				holder.videoThumbnailLeft = (ImageView) view
						.findViewById(R.id.video_thumbnail_left);
				RelativeLayout.LayoutParams paramsL = (RelativeLayout.LayoutParams) holder.videoThumbnailLeft
						.getLayoutParams();
				paramsL.height = IMAGE_HEIGHT;
				paramsL.width = IMAGE_HEIGHT;
				holder.videoThumbnailLeft.setLayoutParams(paramsL);
				holder.videoThumbnailRight = (ImageView) view
						.findViewById(R.id.video_thumbnail_right);
				RelativeLayout.LayoutParams paramsR = (RelativeLayout.LayoutParams) holder.videoThumbnailRight
						.getLayoutParams();
				paramsR.height = IMAGE_HEIGHT;
				paramsR.width = IMAGE_HEIGHT;
				holder.videoThumbnailRight.setLayoutParams(paramsR);

				holder.videoTitleLeft = (TextView) view.findViewById(R.id.video_title_left);
				holder.videoTitleRight = (TextView) view.findViewById(R.id.video_title_right);
				holder.videoRightRect = (RelativeLayout) view
						.findViewById(R.id.video_list_right_tag);

				// The holder is stored on the view so a recycled view skips the findViewById
				// lookups.
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (LocalVideoHolder) view.getTag();
			}

			// Copy what is needed right away, since the list is the shared buffer that the next
			// getItem call overwrites.
			List<VideoInfo> infoArray = getItem(position);
			final VideoInfo leftInfo = infoArray.get(0);
			// The question name is the title when present; otherwise the video's content text is
			// shown.
			if (!leftInfo.getQuestionName().isEmpty()) {
				holder.videoTitleLeft.setText(leftInfo.getQuestionName());
			} else {
				holder.videoTitleLeft.setText(leftInfo.getContent());
			}

			if (leftInfo.getLocalCoverPath() != null) {
				// The cover file is decoded on the calling thread for each bind, at the file's own
				// size.
				Bitmap bm = BitmapFactory.decodeFile(leftInfo
						.getLocalCoverPath());
				holder.videoThumbnailLeft.setImageBitmap(bm);
			} else {
				// Clearing the image stops a recycled view from keeping the previous video's
				// cover.
				holder.videoThumbnailLeft.setImageBitmap(null);
			}

			// The listener is set again on every bind so it refers to this row's video and not to
			// the one a recycled view last showed.
			holder.videoThumbnailLeft.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					HashMap<String, String> map = new HashMap<String, String>();
					// Sends a play_video analytics event carrying the video id before opening the
					// detail screen with the VideoInfo as the video_info extra.
					map.put("videoID", String.valueOf(leftInfo.getId()));
					MobclickAgent.onEvent(mContext, "play_video", map);
					
					Intent intent = new Intent(mContext,
							VideoDetailPageLocalActivity.class);
					intent.putExtra("video_info", leftInfo);
					mContext.startActivity(intent);
				}
			});

			// A row has two videos unless it is the last row of an odd-length list.
			if (infoArray.size() == 2) {
				holder.videoRightRect.setVisibility(View.VISIBLE);
				final VideoInfo rightInfo = infoArray.get(1);
				if (!rightInfo.getQuestionName().isEmpty()) {
					holder.videoTitleRight.setText(rightInfo
							.getQuestionName());
				} else {
					holder.videoTitleRight.setText(rightInfo.getContent());
				}

				if (rightInfo.getLocalCoverPath() != null) {
					Bitmap bm = BitmapFactory.decodeFile(rightInfo
							.getLocalCoverPath());
					holder.videoThumbnailRight.setImageBitmap(bm);
				} else {
					holder.videoThumbnailRight.setImageBitmap(null);
				}

				holder.videoThumbnailRight
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("videoID", String.valueOf(rightInfo.getId()));
								MobclickAgent.onEvent(mContext, "play_video", map);
								
								Intent intent = new Intent(mContext,
										VideoDetailPageLocalActivity.class);
								intent.putExtra("video_info", rightInfo);
								mContext.startActivity(intent);
							}
						});
			} else {
				// INVISIBLE rather than GONE keeps the empty right half's space, so the left
				// thumbnail stays in the same place as in full rows.
				holder.videoRightRect.setVisibility(View.INVISIBLE);
			}

			return view;
		}

		/**
		 * Replaces the contents of the held list in place; it takes no lock and notifies whatever
		 * mNotifyOnChange holds, and a null argument changes nothing.
		 */
		public void refreshData(List<VideoInfo> infos) {
			if (infos != null) {
				mLocalVideos.clear();

				for (VideoInfo item : infos) {
					mLocalVideos.add(item);
				}

				notifyDataSetChanged();
			}
		}

		/**
		 * Appends to the held list in place and always notifies; a null argument changes nothing.
		 */
		public void addLocalVideos(List<VideoInfo> infos) {
			if (infos != null) {
				for (VideoInfo item : infos) {
					mLocalVideos.add(item);
				}

				notifyDataSetChanged();
			}
		}

		private void init(Context context, int resource, List<VideoInfo> objects) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mResource = resource;

			mLocalVideos = objects;
		}

		/**
		 * Caches a row's two thumbnails, two titles and the right-hand container so rebinding a
		 * row needs no lookups.
		 */
		class LocalVideoHolder {
			public ImageView videoThumbnailLeft;
			public TextView videoTitleLeft;
			public ImageView videoThumbnailRight;
			public TextView videoTitleRight;
			public RelativeLayout videoRightRect;
		}
	}
}
