/*
 * Settings screen whose five text buttons are routed through one onClick: about and feedback open
 * their activities after an analytics event, invite opens a share popup, and back finishes. The
 * bug report reads the crash file from CrashHandler, and if it has content, posts it on a
 * background thread while a progress dialog is shown. The thread reports the outcome only by
 * sending SUCCESS or FAIL to sendCrashInfoHandler, which dismisses the dialog, shows a toast and,
 * on success, deletes the crash file so the same report is not sent again.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.FileUtils;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class SettingActivity  extends Activity implements View.OnClickListener {
	private static final String TAG="SettingActivity";
	private TextView aboutButton = null;
	private TextView feedbackButton = null;
	private TextView reportButton = null;
	private TextView inviteButton = null;
	private TextView backButton = null;
	private ProgressDialog progressDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_setting_page);
		initUI();
	}
	
	private void initUI(){
		aboutButton = (TextView)findViewById(R.id.about_btn);
		feedbackButton = (TextView) findViewById(R.id.feedback_btn);
		reportButton = (TextView) findViewById(R.id.report_btn);
		inviteButton = (TextView) findViewById(R.id.invite_btn);
		backButton = (TextView)findViewById(R.id.back_btn);
		aboutButton.setOnClickListener(this);
		feedbackButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics sessions are paired: each onResume call here is matched by onPause below.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public void onBackPressed(){
		// Back behaves like the back button and just finishes this screen.
		finish();
	}
	
	public void onClick(View v){
		switch (v.getId()){
		case R.id.feedback_btn:
			feedback();
			break;
		case R.id.back_btn:
			finish();
			break;
		case R.id.about_btn:
			openAboutPage();
			break;
		case R.id.report_btn:
			errorReport();
			break;
		case R.id.invite_btn:
			invite();
			break;
		default:break;
		}
	}
	
	private void openAboutPage(){
		MobclickAgent.onEvent(this, "HUANJUWAN_about");
		Intent intent = new Intent(this,AboutActivity.class);
		startActivity(intent);
	}
	
	private void feedback(){
		MobclickAgent.onEvent(this, "HUANJUWAN_feedback");
		Intent intent = new Intent(this,FeedbackActivity.class);
		startActivity(intent);
	}
	
	private void errorReport(){
		File errorFile;
		try {
			errorFile = CrashHandler.getInstance().getCrashInfoFile();
			// A missing crash file only shows a toast; an IOException while reading is logged
			// without any message to the user.
			if(errorFile.exists())  {
			    String value = FileUtils.readFile(errorFile, Charset.forName("utf-8"));
			    postCrashMesg(value);
			}	else {
				Toast.makeText(this, R.string.no_bug_report_send_txt, Toast.LENGTH_SHORT).show();
			}
			
		} catch (IOException e) {
			Log.e(TAG, "Error in readCrashFile", e);
		}
	}
		
	/**
	 * Message codes in msg.what, sent by the upload thread and read by sendCrashInfoHandler.
	 */
	private static final int SUCCESS = 0;
	private static final int FAIL = 1;
	/**
	 * Created with the no-argument constructor while the activity is built on the main thread, so
	 * handleMessage runs there and may touch the dialog and show toasts that the worker thread
	 * cannot.
	 */
	Handler sendCrashInfoHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			if (progressDialog != null){
				progressDialog.dismiss();
			}
			switch (msg.what){
			case SUCCESS: {
				Toast.makeText(SettingActivity.this, getResources().getString(R.string.send_bug_report_successed), Toast.LENGTH_SHORT).show();
				// Deleted only after a confirmed upload; a failed send keeps the file so the user
				// can retry.
				CrashHandler.getInstance().deleteCrashInfoFile();
				break;
			}
			case FAIL: {
				Toast.makeText(SettingActivity.this, getResources().getString(R.string.send_bug_report_failed), Toast.LENGTH_SHORT).show();
				break;
			}
			default:break;
			}
		}
	};
	
	private void postCrashMesg(final String value) {
		// An existing but empty crash file is treated like a missing one and nothing is sent.
		if (value.equals("")) {
			Toast.makeText(this, getResources().getString(R.string.no_bug_report_send_txt), Toast.LENGTH_SHORT).show();
			return; 
		}
		
		// A new dialog is stored in the field each time, so the handler dismisses the one from the
		// latest send.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.bug_report_sending));
		progressDialog.show();
		
		new Thread(new Runnable() {
			HttpPost httpRequest = null;
			HttpResponse httpResponse;
			@Override
			public void run() {
			try {  
		        httpRequest = new HttpPost("http://app.example/report.php");
		        httpRequest.setEntity(new StringEntity(value, "UTF-8"));
		        HttpClient httpClient = new DefaultHttpClient();    
		        httpResponse = httpClient.execute(httpRequest); 
		        httpClient.getConnectionManager().shutdown();
		        // Only HTTP 200 counts as success; any other status, and any exception during the
		        // request, sends FAIL.
		        if(httpResponse.getStatusLine().getStatusCode() == 200) {   
		            sendCrashInfoHandler.sendEmptyMessage(SUCCESS);
		       } else {
		    	   sendCrashInfoHandler.sendEmptyMessage(FAIL);
		       }
			} catch(Exception e) {
				sendCrashInfoHandler.sendEmptyMessage(FAIL);
			}
			}
		}).start();
	}
	
	private void invite(){
		SharePopupActivity.ShareValues shareValues = new SharePopupActivity.ShareValues();
		shareValues.webPageUrl = "http://app.example/index.html";
		shareValues.title = getResources().getString(R.string.share_title);
		shareValues.description = getResources().getString(R.string.share_description);
		BitmapDrawable qrCode = (BitmapDrawable) getResources().getDrawable( R.drawable.dating_qrcode);
		// The QR code bitmap is scaled to 100 x 100 without filtering before it is encoded into
		// the thumbnail bytes.
		shareValues.thumbnail = BitmapUtils.bmpToPNGByteArray(Bitmap.createScaledBitmap(qrCode.getBitmap(), 100, 100, false), 100, true);
		shareValues.imageUrl = "http://img.example/topic_cover/hjw_logo.png";
		
		Intent intent = new Intent(this,SharePopupActivity.class);
		// Share type 2 is the value this screen passes to SharePopupActivity, together with the
		// ShareValues built above.
		intent.putExtra("shareType", 2);
		intent.putExtra("shareValues", shareValues);
		startActivity(intent);
	}
}
