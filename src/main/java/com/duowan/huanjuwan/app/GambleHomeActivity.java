/*
 * Shows a list of "hot" gamble templates fetched from the server and sends the user on to create a
 * blank gamble, create one prefilled from a tapped template, or open their own gambles. onCreate
 * binds the views and listeners, then initAllHotList queues a tagged JSON request. Its success
 * handler stores the parsed items in the shared GambleHotManager and loads their names into the
 * adapter, in the same order. Each user action first records itself in create_gamble_type. Without
 * an account it opens login for a result, and onActivityResult replays the recorded action on
 * RESULT_OK.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.common.RequestResultParse;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.GambleHotManager;
import com.duowan.huanjuwan.app.models.GambleSceneManager;
import com.duowan.huanjuwan.app.models.HuanjuwanAPI;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.views.ClickableImageView;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GambleHomeActivity extends Activity {
	private static final String TAG = "GambleHomeActivity";
	private static final int DELAY_TIME = 3000;
	
	private static final int REQUEST_CODE_LOGIN = 1;
	/**
	 * Values for create_gamble_type, the action to replay after login; the initial 0 matches none
	 * of them, so onActivityResult then does nothing.
	 */
	private static final int CREATE_CUSTOM_GAMBLE = 1;
	private static final int CREATE_HOT_GAMBLE = 2;
	private static final int CREATE_MY_GAMBLE = 3;
	
	private View mFakeActionBackBtn;
	private ClickableImageView mCreateNewGambleBtn;
	private View mMyGambleBtn;
	
	private ListView mHotGambleList;
	private GambleHotAdapter mAdapter;
	/**
	 * Stays null until the first successful hot-list response, and onRestart uses that null to
	 * decide whether to fetch again; afterwards the same list is cleared and refilled.
	 */
	private List<String> mHotGamesName = null;
	private GambleHotManager mGambleHotManager;
	private int create_gamble_type = 0;
	/**
	 * Position of the tapped row. It indexes GambleHotManager's list correctly because the
	 * adapter's names and that list come from the same parsed hotList in the same order.
	 */
	private int hot_gamble_index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws once content is
		// installed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_gamble_home);
		
		mGambleHotManager = GambleHotManager.getInstance();
		
		init();
		
		initContent();
	}
	
	private void init(){
		mFakeActionBackBtn = findViewById(R.id.btn_mygamble_page_back);
		mCreateNewGambleBtn = (ClickableImageView)findViewById(R.id.gamble_home_newgamble_btn);
		mMyGambleBtn = findViewById(R.id.gamble_home_mygamble);
		mHotGambleList = (ListView)findViewById(R.id.gamble_home_hotgamble);
		mAdapter = new GambleHotAdapter(this, R.layout.listitem_gamble_hot);
		mHotGambleList.setAdapter(mAdapter);
		
		setListener();
		
	}
	
	private void initContent(){
		// Stays hidden until the first successful response from initAllHotList; after a network
		// error it is asked for again only when the screen comes back from a stop.
		mHotGambleList.setVisibility(View.GONE);
		initAllHotList();
	}
	
	/**
	 * Holds the hot gamble names shown in the list. Every mutator locks mLock and calls
	 * notifyDataSetChanged, because mNotifyOnChange is never set false in this class.
	 */
	public class GambleHotAdapter extends BaseAdapter{
		private final Object mLock = new Object();
		private boolean mNotifyOnChange = true;
		private List<String> mGambleHotList = null;
		
		private Context mContext;
		private LayoutInflater mInflater;
		private int mResource;
		public GambleHotAdapter(Context context, int resource){
			super();
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mResource = resource;
			
			mGambleHotList = new ArrayList<String>();
		}
		
		/**
		 * Unlike the other mutators, this one notifies after releasing the lock.
		 */
		public void add(String object){
			synchronized (mLock) {
				if(mGambleHotList != null){
					mGambleHotList.add(object);
				}
			}
			
			if(mNotifyOnChange){
				notifyDataSetChanged();
			}
		}
		
		public void add(List<String> objects){
			synchronized (mLock) {
				if(mGambleHotList != null){
					for(String obj:objects){
						mGambleHotList.add(obj);
					}
				}
				if (mNotifyOnChange) notifyDataSetChanged();
			}
		}
		
		public void add(String[] objects){
			synchronized (mLock) {
				if(mGambleHotList != null){
					for(String obj:objects){
						mGambleHotList.add(obj);
					}
				}
				if (mNotifyOnChange) notifyDataSetChanged();
			}
		}
		
		public void addAll(Collection<? extends String> collection){
			synchronized (mLock) {
				if(mGambleHotList != null){
					mGambleHotList.addAll(collection);
				}
				
				if (mNotifyOnChange) notifyDataSetChanged();
			}
		}
		
		/**
		 * index must be in 0..size, or ArrayList throws IndexOutOfBoundsException.
		 */
		public void insert(String object, int index) {
			synchronized (mLock) {
				if(mGambleHotList != null){
					mGambleHotList.add(index, object);
				}
				
				if (mNotifyOnChange) notifyDataSetChanged();
			}
		}
		
		/**
		 * Removes only the first equal string; if none matches, the list is unchanged but
		 * observers are still notified.
		 */
		public void remove(String object) {
	        synchronized (mLock) {
	        	if(mGambleHotList != null)
	        		mGambleHotList.remove(object);
	        	if (mNotifyOnChange) notifyDataSetChanged();
	        }
		}
		
		public void clear() {
	        synchronized (mLock) {
	            if(mGambleHotList != null){
	            	mGambleHotList.clear();
	            }
	            if (mNotifyOnChange) notifyDataSetChanged();
	        }
	    }

		@Override
		public int getCount() {
			// Reads without mLock; the list is created in the constructor and never set to null.
			return mGambleHotList.size();
		}

		@Override
		public String getItem(int position) {
			return mGambleHotList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position, so ids change whenever the list is refilled.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view;
			Holder holder;
			// Inflates only when there is no recycled row; a recycled row reuses the Holder stored
			// in its tag, which skips repeated findViewById calls.
			if (convertView == null) {
				view = mInflater.inflate(mResource, parent, false);
				holder = new Holder();
				initHolder(holder, view);
				
	            view.setTag(holder);
			}else{
				view = convertView;
				holder = (Holder) convertView.getTag();
			}
			holder.contentView.setText(mGambleHotList.get(position));
			// The listener is replaced on every bind because a recycled row may still carry the
			// listener of the position it showed before.
			holder.rectView.setOnClickListener(new View.OnClickListener() {
				int clickedPos = position;
				@Override
				public void onClick(View v) {
					hot_gamble_index = clickedPos;
					createHotGamble();
				}});
			return view;
		}
		
		private void initHolder(Holder holder, View rootView){
			holder.rectView = rootView.findViewById(R.id.gamble_hot_item);
            holder.contentView = (TextView) rootView.findViewById(R.id.gamble_hot_content);
			
		}
		public class Holder{
			View rectView;
			TextView contentView;
			
		}
		
	}
	
	private void setListener(){
		mFakeActionBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Calling overridePendingTransition right after finish swaps the exit animation
				// for a slide to the right, the same as onBackPressed uses.
				GambleHomeActivity.this.finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
		mCreateNewGambleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				createCustomGamble();
			}
		});
		
		mMyGambleBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				MobclickAgent.onEvent(GambleHomeActivity.this, "gamble_my_all");
				openMyGamblePage();
			}
		});
		
	}
	
	/**
	 * Reached only from createHotGamble, after GambleSceneManager has been filled from the chosen
	 * hot item; with no network it stops here after showing a toast.
	 */
	private void createOfficialGamble(){
		if(Utils.noNetworkToast(GambleHomeActivity.this)){
			return;
		}
		
		// Extra value 0 marks a gamble prefilled from a hot item; createCustomGamble passes 1 for
		// a blank one.
		startGambleContentSetActivity(0);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("from", "GambleHomeActivity");
		params.put("selected", "GambleHotList");
		MobclickAgent.onEvent(GambleHomeActivity.this, "gamble_start", params);
	}
	
	private void createCustomGamble(){
		// Recorded before the network and login checks, so that a login started below can resume
		// this action in onActivityResult.
		create_gamble_type = CREATE_CUSTOM_GAMBLE;
		if(Utils.noNetworkToast(GambleHomeActivity.this)){
			return;
		}
		
		if(UserManager.getInstance().isAccountExist() == false){
			openLoginPage();
			return;
		}
		
		//clear edit item information.
		GambleSceneManager.getInstance().getGambleInfo().clear();
		startGambleContentSetActivity(1);
		
		Map<String, String> params = new HashMap<String, String>();
		params.put("from", "GambleHomeActivity");
		MobclickAgent.onEvent(GambleHomeActivity.this, "gamble_start", params);
		
	}
	
	private void startGambleContentSetActivity(int createdGambleType){
		Intent intent = new Intent(GambleHomeActivity.this, GambleContentSetActivity.class);
		intent.putExtra("createGambleType", createdGambleType);
		startActivity(intent);
	}
	
	private void openLoginPage(){
		Intent intent = new Intent(this, UserLoginActivity.class);
		// The result comes back to onActivityResult under this request code.
		startActivityForResult(intent, REQUEST_CODE_LOGIN);
	}
	
	/**
	 * Puts sort and maxnum into the GAMBLE_HOT_URL pattern. It then handles the response the same
	 * way as initAllHotList, except that it does not make the list visible.
	 */
	public void initHotList(int sort, int maxnum){
		String url = String.format(HuanjuwanAPI.GAMBLE_HOT_URL, sort, maxnum);
		JsonObjectRequest objectRequest = new JsonObjectRequest(url, null, new Listener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				List<GambleHotManager.GambleHotInfo> hotList = RequestResultParse.parseGambleHotList(response);
				// When parsing returns null, the manager, the name list and the adapter keep their
				// previous contents.
				if (hotList == null) return;
				mGambleHotManager.updateGambleHotList(hotList);
				
				if(mHotGamesName == null){
					mHotGamesName = new ArrayList<String>();
				}else if(mHotGamesName.size() > 0){
					mHotGamesName.clear();
				}
				
				for(GambleHotManager.GambleHotInfo item:hotList){
					mHotGamesName.add(item.name);
				}
				// clear and addAll each notify the list, so the list is redrawn twice.
				if(mAdapter.getCount()>0){
					mAdapter.clear();
				}
				mAdapter.addAll(mHotGamesName);
			}
			
			@Override
            public void onError(NetroidError error) {
                Log.e(TAG, "Error on JsonObjectRequest: ", error);
                super.onError(error);
            }
		});
		
		objectRequest.setTag(TAG);
		// Lets the Netroid cache answer this request for up to one hour.
		objectRequest.setCacheExpireTime(TimeUnit.HOURS, 1);
		Netroid.getInstance().addToRequestQueue(objectRequest);
	}
	
	private void initAllHotList(){
		String url = HuanjuwanAPI.GAMBLE_ALLHOT_URL;
		JsonObjectRequest objectRequest = new JsonObjectRequest(url, null, new Listener<JSONObject>() {

			@Override
			public void onSuccess(JSONObject response) {
				List<GambleHotManager.GambleHotInfo> hotList = RequestResultParse.parseGambleHotList(response);
				// A null parse result returns before setVisibility, so the list stays hidden.
				if (hotList == null) return;
				mGambleHotManager.updateGambleHotList(hotList);
				
				if(mHotGamesName == null){
					mHotGamesName = new ArrayList<String>();
				}else if(mHotGamesName.size() > 0){
					mHotGamesName.clear();
				}
				
				for(GambleHotManager.GambleHotInfo item:hotList){
					mHotGamesName.add(item.name);
				}
				if(mAdapter.getCount()>0){
					mAdapter.clear();
				}
				mAdapter.addAll(mHotGamesName);
				// Shown only now, so the list never appears while it is empty.
				mHotGambleList.setVisibility(View.VISIBLE);
			}
			
			@Override
            public void onError(NetroidError error) {
                Log.e(TAG, "Error on JsonObjectRequest: ", error);
                super.onError(error);
            }
		});
		
		objectRequest.setTag(TAG);
		objectRequest.setCacheExpireTime(TimeUnit.HOURS, 1);
		Netroid.getInstance().addToRequestQueue(objectRequest);
	}
	
	
	@Override
	protected void onResume() {		
		super.onResume();
		// Umeng's session tracking needs onResume and onPause to be called in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// A hot list cancelled here before it arrived is asked for again by onRestart.
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// A list that has already loaded is kept and not fetched again.
		if(mHotGamesName == null){
			initAllHotList();
		}
	}
	
	@Override
	public void onBackPressed() {
		// super.onBackPressed already finishes the activity; the override here only changes the
		// exit animation.
		super.onBackPressed();
		
		GambleHomeActivity.this.finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	private void createHotGamble(){
		// Records the action before the login check, like createCustomGamble. The network check
		// comes later, inside createOfficialGamble.
		create_gamble_type = CREATE_HOT_GAMBLE;
		if(UserManager.getInstance().isAccountExist() == false){
			openLoginPage();
			return;
		}else{
			// Clears the scene first so nothing from an earlier gamble stays behind, then copies
			// the template's fields, with a deadline of 0.
			GambleSceneManager.getInstance().clear();
			GambleHotManager.GambleHotInfo gambleHotInfo = mGambleHotManager.getGambleHot(hot_gamble_index);
			GambleSceneManager gambleSceneMgr = GambleSceneManager.getInstance();
			gambleSceneMgr.setGambleName(gambleHotInfo.name);
			gambleSceneMgr.setGambleOption(gambleHotInfo.options);
			gambleSceneMgr.setGambleResult(gambleHotInfo.wager);
			gambleSceneMgr.setGambleMaxPlayer(gambleHotInfo.maxPlayer);
			gambleSceneMgr.setGambleDeadline(0L);
		}
		// Reached only with an account, because the login branch returns first.
		createOfficialGamble();
	}
	
	private void openMyGamblePage(){
		create_gamble_type = CREATE_MY_GAMBLE;
		if(Utils.noNetworkToast(GambleHomeActivity.this)){
			return;
		}
		if(UserManager.getInstance().isAccountExist() == true){
			Intent intent = new Intent(this, GambelMyBetAvtivity.class);
			startActivity(intent);
		}else {
			openLoginPage();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, and a cancelled login, are ignored, and no action is replayed.
		if(requestCode == REQUEST_CODE_LOGIN){
			if(resultCode == RESULT_OK){
				if(create_gamble_type == CREATE_CUSTOM_GAMBLE){
					createCustomGamble();
				}else if(create_gamble_type == CREATE_HOT_GAMBLE){
					createHotGamble();
				}else if(create_gamble_type == CREATE_MY_GAMBLE){
					openMyGamblePage();
				}
			}
		}
	}
}
