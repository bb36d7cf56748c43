/*
 * Shows the players passed in the launching Intent under "userForJoinInfos" through a
 * BetUserAdapter, without fetching anything. Both the back button and the back key close the
 * screen.
 */
package com.duowan.huanjuwan.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.duowan.huanjuwan.app.beans.GamblePlayer;
import com.duowan.huanjuwan.app.models.Netroid;

import java.util.ArrayList;
import java.util.List;

public class GambleMoreUserActivity extends BaseActivity {
	private static final String TAG = "MoreBetUserActivity";
	
    private ListView user_list = null;
    private BetUserAdapter betUserAdapter = null;
    
    private List<GamblePlayer> userForJoinInfos = null;
    
    private RelativeLayout back_button = null;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.more_bet_user);
		getIntentData();
		initUI();
		UpdateStatInfo();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
	}
	
	private void getIntentData(){
		Intent intent = getIntent();
		if(intent != null && intent.hasExtra("userForJoinInfos")){
			// A missing extra leaves the field null; an extra that is not an ArrayList makes this
			// cast throw ClassCastException.
			userForJoinInfos = (ArrayList<GamblePlayer>) intent.getSerializableExtra("userForJoinInfos");
		}
	}
	
	private void initUI(){
		user_list = (ListView)findViewById(R.id.user_list);
		
		back_button = (RelativeLayout)findViewById(R.id.back_button);
		back_button.setOnClickListener(new backBtnClick());
	}
	
	private void UpdateStatInfo(){
		// A null or empty list means no adapter is set, so the ListView stays empty.
		if(userForJoinInfos != null && userForJoinInfos.size() != 0){
			betUserAdapter = new BetUserAdapter(GambleMoreUserActivity.this, userForJoinInfos);
			user_list.setAdapter(betUserAdapter);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Calls finish and then still passes the key to super, whose default back handling also
		// finishes the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	
	private class backBtnClick implements View.OnClickListener{

		@Override
		public void onClick(View arg0) {
			GambleMoreUserActivity.this.finish();
		}
	}
}
