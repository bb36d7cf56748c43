/*
 * Shows the signed-in user's gambles in a pull-to-refresh list, fetched page by page from a JSON
 * API, with an empty-state view when there is nothing to show. Each resume re-reads the account.
 * Without an account the list is cleared and the empty layout shown. With one, a first refresh
 * starts only while mIsNeedOnResume is set. Pull-down and pull-up both go through loadGambleList,
 * whose success callback replaces or extends mGambles and advances mListOffset. An inner adapter
 * draws each gamble's status, role and player count, and opens a detail or result screen on tap.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.GambleMyStateManager;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.PullToRefreshListView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GambleMyFragment extends Fragment {

	private final static String TAG = "GambleMyActivity";
	
	private PullToRefreshListView mListView = null;
	private GamblesAdapter mAdapter = null;
	
	private List<GambleInfo> mGambles = null;
	
	private View mEmptyLayout;
	private View mEmptyCreateGambleBtn;
	
	private static final int SIZE = 20;	// default refresh listview with an 20-gap
	/**
	 * Number of items the server has returned so far, used as the offset of the next page. It
	 * counts items that failed to parse too, so paging follows the server's rows rather than
	 * mGambles.size().
	 */
	private int mListOffset = 0;
	/**
	 * Stays true until a successful response with data arrives. That response clears mGambles
	 * first, so the old rows remain visible while a refresh is in flight.
	 */
	private boolean mIsRefreshData = true;
	
	private String mCurrentUserId = null;
	
	private int mListViewHeightDp = 1;
	
	private GambleMyStateManager mGambleMyStateManager;
	
	private Context context = null;
	
	/**
	 * Gates the automatic first refresh in initMyGambleList. It is set back to true when the
	 * account is gone, or when the fragment stops before a refresh has finished.
	 */
	private boolean mIsNeedOnResume = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGambles = new LinkedList<GambleInfo>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.activity_gamble_my, container, false);
		
		// The adapter, the toasts and the analytics calls all use this context, so it must be set
		// before init builds the adapter.
		context = getActivity();
		
		init(layout);
		return layout;
	}

	private void init(View layout) {
		
		mListView = (PullToRefreshListView) layout.findViewById(R.id.listview);
		mListView.setPullRefreshEnable(true);
      	mListView.setPullLoadEnable(true);
      	mListView.setFooterSegmentVisibility(View.VISIBLE);
		
		mAdapter = new GamblesAdapter(context);
		mListView.setAdapter(mAdapter);
	    setPullToLoadMoreListener();
	    
    	mEmptyLayout = layout.findViewById(R.id.empty_layout);
    	mEmptyCreateGambleBtn = layout.findViewById(R.id.empty_create_new_gamble);
    	mEmptyCreateGambleBtn.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View arg0) {
    			Intent intent = new Intent(getActivity(), GambleHomeActivity.class);
    			startActivity(intent);
    		}
    	});
	    
	    DisplayMetrics metrics = Utils.getMetrics(context);
		mListViewHeightDp = (int)(metrics.heightPixels / metrics.density - 48);
	}
    
    private void setPullToLoadMoreListener() {
        mListView.setListViewDataChangedListener(new PullToRefreshListView.ListViewDataChangedListener() {

            @Override
            public void onRefresh() {
                // Resetting the offset to zero makes the next request fetch the first page. The
                // flag makes the success callback discard the current items rather than append to
                // them.
                mIsRefreshData = true;
                mListOffset = 0;
                mListView.hideFooterView();
                loadAllMyGambleList();
            }

            @Override
            public void onLoadMore() {
            	// No reset here, so the request uses mListOffset as advanced by the previous
            	// success and fetches the page after it.
            	loadAllMyGambleList();
            }
        });
    }
	
    private void initMyGambleList() {
		mGambleMyStateManager = GambleMyStateManager.getInstance();
		
		// mCurrentUserId and mGambleMyStateManager are first assigned here, on resume. The
		// adapter's getView reads both, so rows must not be drawn before the first onResume.
		mCurrentUserId = UserManager.getInstance().getId();
		// When signed out, the list is emptied and the flag re-armed. Signing in later then
		// triggers a fresh first load on the next resume.
		if(!UserManager.getInstance().isAccountExist()) {
			mIsNeedOnResume = true;
			mGambles.clear();
			if( mAdapter != null )
				mAdapter.notifyDataSetChanged();
			showEmptyLayout();
		} else if(UserManager.getInstance().isAccountExist() && mIsNeedOnResume) {
			mIsNeedOnResume = false;
			showList();
			mListView.firstAutoRefreshing();
		}
	}
    
    private void loadMyGambleList() {
		String uid = UserManager.getInstance().getId();
		int offset = 0;
		if(mGambles != null) {
			offset = mGambles.size();
		}
		String url = String.format(HuanjuwanAPI.GAMBLE_MY_LIST_API, 
				uid, offset, SIZE);
		
		loadGambleList(url, false);
	}
	
    private void loadJoinedGambleList() {
		String uid = UserManager.getInstance().getId();
		if(mGambles != null) {
			mListOffset = mGambles.size();
		}
		String url = String.format(HuanjuwanAPI.GAMBLE_JOINED_LIST_API, 
				uid, mListOffset, SIZE);
		
		loadGambleList(url, false);
	}
	
    private void loadAllMyGambleList() {
		String uid = UserManager.getInstance().getId();
		// The URL carries the user id, the current offset and the page size of 20. For example,
		// the third page after two full pages uses offset 40.
		String url = String.format(HuanjuwanAPI.GAMBLE_ALLMY_LIST_API, 
				uid, mListOffset, SIZE);
		
		loadGambleList(url, mListOffset == 0 ? true : false);
	}
	
	private void loadGambleList(String url, final boolean isRefreshOrLoadmore) {
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(url, null, 
				new Listener<JSONObject>() {
					@Override
					public void onPreExecute() {
						super.onPreExecute();
					}
					
					@Override
					public void onFinish() {
						super.onFinish();
					}

					@Override
					public void onError(NetroidError error) {
						// Passing true marks loading as completed, so the footer stops offering
						// more after a failed request.
						clearPullListAnimation(true);
						Toast.makeText(context, getString(R.string.network_error_hint), Toast.LENGTH_SHORT).show();
						Log.e(TAG, "Network task error", error);
					}

					@Override
					public void onSuccess(JSONObject response) {
						Utils.LogDebug(TAG, response.toString());
						 
						//parse list
						clearPullListAnimation(false);
						
						try {
							if(response.has("status") && response.getInt("status") == 200) {

								// A null data field shows the empty state and returns early. It
								// skips the final empty check and leaves the offset unchanged.
								if(response.isNull("data")) {
									showEmptyLayout();
									return;
								}
									
								JSONArray array = response.getJSONArray("data");
								if(mIsRefreshData && array == null) {
									showEmptyLayout();
									return;
								} 
								
								showList();
								
								// The list is cleared only now that replacement data exists. Later
								// load-more responses skip this branch and append.
								if(mIsRefreshData) {
									mIsRefreshData = false;
									mListOffset = 0;
									mGambles.clear();
								}
								
								for(int i=0; i<array.length(); i++) {
									JSONObject jsonObject = array.getJSONObject(i);
									GambleInfo gambleInfo = RequestResultParse.createGambleInfoFromJson(jsonObject);
									// Entries that the parser cannot turn into a GambleInfo are
									// skipped, but they are still counted in the offset below.
									if(gambleInfo != null) {
										mGambles.add(gambleInfo);
										mAdapter.notifyDataSetChanged();
									}
									
								}
								
								// A full page may mean more items exist: 20 items keep load-more
								// enabled, while 7 items mark the list completed.
								clearPullListAnimation(array.length() >= SIZE ? false : true);
								mListOffset += array.length();
							}
							
						} catch (JSONException e) {
							Log.e(TAG, "Error on loadMyGambleList", e);
						}
						
						// This runs after every success callback, including a non-200 status or a
						// parse exception. An empty list therefore always ends with the empty
						// layout.
						if(mGambles == null || mGambles.size() == 0) {
							showEmptyLayout();
						}
						
					}
				});
		// Tagging the request lets onStop cancel every pending request of this fragment at once.
		jsonObjectRequest.setTag(TAG);
		Netroid.getInstance().addToRequestQueue(jsonObjectRequest);
	}
	
	private void clearPullListAnimation(boolean isLoadCompleted) {
		mListView.stopRefresh();
		mListView.stopLoadMore();
		if(isLoadCompleted)
			mListView.loadingCompleted();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(context);
		
		initMyGambleList();	//init list
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(context);
	}
	
	@Override
	public void onStop() {
		// Drops pending requests tagged with TAG so their callbacks do not update the list after
		// the fragment has stopped. A refresh that has not come back yet starts again on resume.
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
		if(mIsRefreshData) {
			mIsNeedOnResume = true;
		}
		super.onStop();
	}
	
	private void showList() {
		mListView.setVisibility(View.VISIBLE);
		mEmptyLayout.setVisibility(View.INVISIBLE);
	}

	private void showEmptyLayout() {
		mListView.setVisibility(View.INVISIBLE);
		mEmptyLayout.setVisibility(View.VISIBLE);
	}
	
	private class ViewHolder {
		public View cornerMark;
		public ImageView icon;
		public TextView title;
		public TextView result;	//已出结果/未出结果/已结束
		public TextView player;	//多少人参与
	}

	private class GamblesAdapter extends BaseAdapter {

        private Context context = null; 
    	private LayoutInflater inflater = null;
    	
		public GamblesAdapter(Context context) {
			super();
			this.context = context;
			this.inflater = LayoutInflater.from(this.context);
		}
    	
		@Override
		public int getCount() {
			// The adapter reads the fragment's mGambles directly, so notifyDataSetChanged must
			// follow every change to that list.
			return mGambles != null ? mGambles.size() : 0;
		}

		@Override
		public GambleInfo getItem(int position) {
			return mGambles != null ? mGambles.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder holder = null;
			if(view == null) {
				// A new row is inflated only when no recycled view is offered. Its child views are
				// cached in a ViewHolder stored as the view's tag, so recycled rows skip
				// findViewById.
				view = inflater.inflate(R.layout.listitem_gamble, null);
				holder = new ViewHolder();
				holder.cornerMark = view.findViewById(R.id.icon_corner_mark);
				holder.icon = (ImageView)view.findViewById(R.id.icon_imageview);
				holder.title = (TextView)view.findViewById(R.id.title_textview);
				holder.result = (TextView)view.findViewById(R.id.result_textview);
				holder.player = (TextView)view.findViewById(R.id.player_textview);
				
				view.setTag(holder);
			} else {
				holder = (ViewHolder)view.getTag();
			}
			
			final GambleInfo item = getItem(position);

			// The corner mark depends on the item's id and update time. The click handler records
			// the same pair in the state manager.
			boolean isShowNotification = mGambleMyStateManager.isShowNotification(item.getId(), item.getUpdateTime());
			if(isShowNotification) {
				holder.cornerMark.setVisibility(View.VISIBLE);
			} else {
				holder.cornerMark.setVisibility(View.INVISIBLE);
			}
			
			if(item.getAnswer() != null && !item.getAnswer().equals("")) {
				holder.result.setText(R.string.gamble_result_finished);
				holder.result.setTextColor(getResources().getColor(R.color.gamble_participator_color));
			} else {
				holder.result.setTextColor(getResources().getColor(R.color.gamble_remain_time_color));
				holder.result.setText(R.string.gamble_result_timeout);
				if(item.getDeadline() > 0) {
					long currentTime = System.currentTimeMillis();
					if(item.getDeadline() > currentTime) {
						long remainTime = item.getDeadline() - currentTime;
						holder.result.setText(wrapperTimeString(remainTime));
					}
				}	
			}
			
			// The banker icon marks gambles the current user created, and the player icon marks
			// the ones they joined.
			if(mCurrentUserId.equals(item.getCreatorId())) {
				holder.icon.setImageResource(R.drawable.gamble_banker);
			} else {
				holder.icon.setImageResource(R.drawable.gamble_player);
			}
			
			if(item.getName() != null) {
				holder.title.setText(item.getName());
			}
			
			holder.player.setText(String.format(getString(R.string.gamble_mylist_player_num), 
					item.getPlayerCount()));
			
			
			// A new listener is set on every bind, so a recycled row always opens the item it
			// currently shows.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(context, "gamble_my_detail");
					mGambleMyStateManager.updateDatabase(item.getId(), item.getUpdateTime());
					
					// Gambles without an answer open the detail screen, and answered ones open the
					// final result screen. Both receive the item under the "gamble_info" extra.
					if(item.getAnswer() == null || item.getAnswer().equals("")) {
						goToActivity(item, GambleDetailActivity.class);
					} else {
						goToBetResultPage(item);
					}
				}
			});
			
			return view;
		}
		
		/**
		 * Only the largest whole unit is shown. For example, 90,000,000 ms is 90,000 s, which
		 * gives 1 day. 5,400,000 ms gives 0 days and then 1 hour. Under 1,000 ms the timeout text
		 * is returned. Between 1 and 59 seconds only the underway prefix is returned, with no
		 * number.
		 */
		private String wrapperTimeString(long remainTime) {
			String ret = null;
			long sec = remainTime / 1000;
			if(sec == 0) {
				ret = getString(R.string.gamble_result_timeout);
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append(getString(R.string.gamble_result_underway));
				int day = (int)(sec / (24*3600));
				if(day > 0) sb.append(day).append(getString(R.string.day_unit));
				else {
					int hour = (int)(sec / 3600);
					if(hour > 0) sb.append(hour).append(getString(R.string.hour_unit));
					else {
						int minute = (int)(sec / 60);
						if(minute > 0) sb.append(minute).append(getString(R.string.minute_unit));
					}
				}
				
				ret = sb.toString();
			}
			return ret;
		}
		
	    private void goToBetResultPage(GambleInfo item) {
	        Intent intent = new Intent(context, GambleFinalResultActivity.class);
	        intent.putExtra("gamble_info", item);
	        startActivity(intent);
	    }
	    
		private void goToActivity(GambleInfo item, Class<?> activityClass) {
			
			Intent intent = new Intent(context, activityClass);
			intent.putExtra("gamble_info", item);
			startActivity(intent);
		}
	}
}
