/*
 * Shows the signed-in user's icon and name and signs the user out when the logout view is tapped.
 * On a tap with an account present, a QQ account is also logged out of Tencent, the push alias is
 * set to an empty string, user info and the gamble-state database are cleared, RESULT_OK is
 * returned with the launch intent, and the local notification service is started. The activity
 * finishes after every tap, and the back button and home menu item just finish it.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.duowan.huanjuwan.app.beans.Account;
import com.duowan.huanjuwan.app.models.GambleMyStateManager;
import com.duowan.huanjuwan.app.models.UserManager;
import com.duowan.huanjuwan.app.service.GambleLocalNotificationService;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;

public class UserLogoutActivity extends Activity{
	private static final String TAG = "UserLogoutActivity";
	
	private Button mBackButton;
	private TextView mLogoutView;
	private ImageView mIconImageView;
	private TextView mNicknameTextView;
	
	private UserManager mUserManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_user_logout);
		// Must be set before initUserInfo and initLogoutView, which both read it.
		mUserManager = UserManager.getInstance();
		initUserInfo();
		initActionBar();
		initLogoutView();
	}
	
	@Override  
	 public boolean onOptionsItemSelected(MenuItem item) {  
	    boolean rval = true;  
	    if (item.getItemId() == android.R.id.home) {  
	      finish();  
	    } else {  
	      rval = super.onOptionsItemSelected(item);  
	    }  
	    return rval;  
	  }
	
	public void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	}
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}

	private void initUserInfo(){
		mIconImageView = (ImageView)findViewById(R.id.user_icon);
		mNicknameTextView = (TextView)findViewById(R.id.nickname_textview);
		// With no account the icon and name keep their layout defaults.
		if(mUserManager.isAccountExist()){
			mIconImageView.setImageBitmap(mUserManager.getIconFromLocalFile());
			mNicknameTextView.setText(mUserManager.getName());
		}
	}
	private void initActionBar(){
		mBackButton = (Button)findViewById(R.id.back_button);
		mBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void initLogoutView(){
		mLogoutView = (TextView)findViewById(R.id.user_logout_view);
		// Captured once so the result below returns the launching intent unchanged as result data.
		final Intent intent = this.getIntent();
		mLogoutView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mUserManager.isAccountExist()){
					if(mUserManager.getAccount().getFrom() == Account.FROM_QQ)//QQ account
					{
						Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
								UserLogoutActivity.this.getApplicationContext());
						// The stored expiry number is passed as a string.
						tencent.setAccessToken(
								mUserManager.getAccount().getAccessToken(),
								String.valueOf(mUserManager.getAccount().getExpiresIn()));
						tencent.logout(getApplicationContext());
					}
					// The callback ignores its result code, so a failure to set the alias goes
					// unreported.
					JPushInterface.setAlias(getApplicationContext(),"",new TagAliasCallback(){
						@Override
						public void gotResult(int resultCode, String alias, Set<String> tags) {
						}
					});
					// The QQ logout above reads the token from the stored account, so it has to
					// run before the account is cleared.
					mUserManager.clearUserInfo();
					GambleMyStateManager.getInstance().resetDatabase();
					// Only set when an account existed; a tap with no account finishes with the
					// default result.
					UserLogoutActivity.this.setResult(RESULT_OK, intent);
					Intent gambleNotificationService = new Intent(getApplicationContext(),GambleLocalNotificationService.class);
					startService(gambleNotificationService);
				}
				finish();
			}
		});
	}
}
