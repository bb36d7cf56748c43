/*
 * Runs the card-dealing round for each player in turn. A face-down card is shown; tapping it
 * fetches that player's word from GameModel, swaps in a camera fragment and lets the player take a
 * picture. A saved picture advances the player index, and the card gets the picture and word. A
 * fresh face-down card is then committed in its place, and the activity finishes after the last
 * player. Player and spy counts come from the launching Intent and go into GameModel.Init. Leaving
 * early goes through a confirm dialog that calls GameModel.ExitTakePicture.
 */
package com.duowan.huanjuwan.whoisspyoffline;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.duowan.huanjuwan.huanjuwangame.R;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class DispatchActivity extends Activity implements CardFragment.OnClickBackCoverListener, TakePictureCallback {
	private static final String TAG = "DispatchActivity";	
	
	// center card fragment tag
	private static final String FRAGMENT_CENTER_CARD = "centerCardFragment";
	
	// take picture fragment tag
	private static final String FRAGMENT_TAKE_PICTURE = "takePictureFragment";

	// center card fragment
	private CardFragment mCardFragment;
	
	//Take picture fragment
	private TakePictureFragment mTakePictureFragment;
	
	// Take Picture ImageButton
	private ImageButton mTakePictureButton;
	
	// close button
	private ImageButton mCloseButton;
	
	// player's operation hint text view 
	private TextView mOperationHintTextView;
	
	//私有字段
	private GameModel mGameModel;
	private int mTotal = 0;//总人数
	private int mSpy = 0;//间谍数
	/**
	 * Zero-based: the hints show mIndex+1, and the index moves forward only after a successful
	 * save.
	 */
	private int mIndex = 0;//当前人索引
	/**
	 * Word returned by GameModel when the current player's back cover was tapped; onPictureTaken
	 * puts it on the front cover.
	 */
	private String mWord;
	private Dialog exitDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.whoisspy_dispatch);
		
		Intent data = getIntent();
		if (data != null){
			// A missing extra defaults to 0 for either count, and that 0 goes to GameModel.Init as
			// is.
			mTotal = data.getIntExtra("people_count", 0);
			mSpy = data.getIntExtra("spy_count", 0);
		} else {
			Log.e(TAG, "Error on passing illegal params, player=" + mTotal + ", spy=" + mSpy);
			finish();
		}

		//初始化分牌Model
		mGameModel = GameModel.getInstance(getApplicationContext());
		mGameModel.Init(mTotal, mSpy);
		
		//Take picture button
		mTakePictureButton = (ImageButton) findViewById(R.id.take_picture_button);
		hideTakePictureButton();

		// On recreation the framework restores the fragment already in center_container, so it is
		// not added again.
		if (savedInstanceState == null) {
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.center_container,
					getCenterCardFragment(), FRAGMENT_CENTER_CARD)
			.commit();
		} 

		//初始手动拍照按钮回调
		//点击拍照按钮
		mTakePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until onPictureTaken either hides the button after a save or
				// re-enables it after a failed one, so repeated taps cannot request another
				// picture meanwhile.
				mTakePictureButton.setEnabled(false);
				getTakePictureFragment().takePicture();
            }
		});
		
		//back button
		mCloseButton = (ImageButton) findViewById(R.id.back_button);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowExitDialog();
			}
		});

		//reset operation hint text view
		showInitOperationHint();
	}

	/**
	 * Returns the cached field, else the fragment held under FRAGMENT_TAKE_PICTURE (as after
	 * recreation), else a new, not yet added fragment; the result is cached in every case.
	 */
	private TakePictureFragment getTakePictureFragment() {
		if (mTakePictureFragment == null) {
			mTakePictureFragment = (TakePictureFragment) getFragmentManager()
					.findFragmentByTag(FRAGMENT_TAKE_PICTURE);
		}
		if (mTakePictureFragment == null) {
			mTakePictureFragment = new TakePictureFragment();
		}
		return mTakePictureFragment;

	}
	
	/**
	 * Same lookup order as getTakePictureFragment: the field, then the tag, then a new
	 * CardFragment.
	 */
	private CardFragment getCenterCardFragment() {
		if (mCardFragment == null) {
			mCardFragment = (CardFragment) getFragmentManager()
					.findFragmentByTag(FRAGMENT_CENTER_CARD);
		}
		if (mCardFragment == null) {
			mCardFragment = new CardFragment();
		}
		return mCardFragment;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void showTakePictureButton() {
		if (mTakePictureButton == null) {
			mTakePictureButton = (ImageButton) findViewById(R.id.take_picture_button);
		}
		mTakePictureButton.setEnabled(true);
		mTakePictureButton.setVisibility(View.VISIBLE);
	}

	private void hideTakePictureButton() {
		if (mTakePictureButton == null) {
			mTakePictureButton = (ImageButton) findViewById(R.id.take_picture_button);
		}
		mTakePictureButton.setVisibility(View.INVISIBLE);
	}

	private void showInitOperationHint() {
		if (mOperationHintTextView == null) {
			mOperationHintTextView = (TextView) findViewById(R.id.operation_hint_textview);
		}
		//按顺序进行分牌
		mOperationHintTextView.setText(getResources().getString(R.string.please) + String.valueOf(mIndex+1) + getResources().getString(R.string.flop_text));
	}
	
	private void showNextPlayerHint() {
		if (mOperationHintTextView == null) {
			mOperationHintTextView = (TextView) findViewById(R.id.operation_hint_textview);
		}
		//按顺序进行分牌
		mOperationHintTextView.setText(getResources().getString(R.string.please) + String.valueOf(mIndex+1) + getResources().getString(R.string.flop_text));
	}

	private void showTakePictureHint() {
		if (mOperationHintTextView == null) {
			mOperationHintTextView = (TextView) findViewById(R.id.operation_hint_textview);
		}
		mOperationHintTextView.setText(R.string.take_picture_hint);
	}

	private void showTakePictureFinish() {
		if (mOperationHintTextView == null) {
			mOperationHintTextView = (TextView) findViewById(R.id.operation_hint_textview);
		}
		mOperationHintTextView.setText("");
	}
	
	@Override
	public void onClickBackCoverListener() {
		// Each back-cover tap asks GameModel again, and the answer is kept in mWord for the
		// picture step.
		mWord = mGameModel.getWordAndIdentity();
		getFragmentManager()
		.beginTransaction()
		.replace(R.id.center_container,
				getTakePictureFragment(), FRAGMENT_TAKE_PICTURE).commit();
		// setWord runs right after commit, and commit is asynchronous, so the fragment may not be
		// attached yet when it gets the word.
		getTakePictureFragment().setWord(mWord);
		showTakePictureHint();
		showTakePictureButton();
	}
	
	@Override
	public void onPictureTaken(Bitmap bitmap) {
		boolean saved = false;
		// If saving fails, mIndex stays put, the same player is still current and the shutter,
		// disabled by the tap, is enabled again for another try.
		saved = mGameModel.SaveImg(bitmap);
		//保存分牌信息成功
		if(saved){
			// Example with mTotal 3: successive saves bring mIndex to 1, 2 and 3, and the third
			// reaches the finish check below.
			mIndex++;
			CardFragment fragment = getCenterCardFragment();
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.center_container,
					fragment).commit();
			// Pairs this picture with the mWord set when this player tapped the back cover.
			fragment.setFrontCover(bitmap, mWord);
			fragment.showFrontCover();
			showNextPlayerHint();
			hideTakePictureButton();
			// A new CardFragment, not the cached mCardFragment, is committed under
			// FRAGMENT_CENTER_CARD for the next player.
			Fragment nextCardFragment = new CardFragment();
			getFragmentManager()
			.beginTransaction()
			.replace(R.id.center_container,
					nextCardFragment, FRAGMENT_CENTER_CARD)
			.commit();
		} else {
			mTakePictureButton.setEnabled(true);
		}
		//最后一人拍照后结束分牌
		if(mIndex >= mTotal) {
			showTakePictureFinish();
			finish();
		}
	}
	
	private void ShowExitDialog() {
		// Built on first use and reused; later calls only show it again, with the listeners made
		// here.
		if (exitDialog == null){
			View dialogView = View.inflate(this, R.layout.popup_message_box, null);
	        exitDialog = new Dialog(this, R.style.dialog_style);
	        exitDialog.setContentView(dialogView);
	        // Not cancelable, so neither the back key nor a tap outside dismisses it; only its two
	        // buttons do.
	        exitDialog.setCancelable(false);
	        exitDialog.show();
	        
	        Button cancel_btn = (Button)dialogView.findViewById(R.id.cancel_btn);
	        Button confirm_btn = (Button)dialogView.findViewById(R.id.confirm_btn);
	
	        confirm_btn.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View arg0) {
	        		// GameModel is told before the dialog closes and the activity finishes.
	        		mGameModel.ExitTakePicture();
	        		exitDialog.dismiss();
	        		finish();
	        	}
	        });
	
	        cancel_btn.setOnClickListener(new View.OnClickListener() {
	        	@Override
	        	public void onClick(View arg0) {
	        		if (exitDialog != null) {
	        			exitDialog.dismiss();
	        		}
	        	}
	        });
		} else {
			exitDialog.show();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean isKeyDown = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ShowExitDialog();
			// Returning true consumes the back key, so the default handling that would finish the
			// activity never runs; only the dialog's confirm button ends it.
			isKeyDown =  true;
		} else {
			isKeyDown = super.onKeyDown(keyCode, event);
		}
		return isKeyDown;
	}
}
