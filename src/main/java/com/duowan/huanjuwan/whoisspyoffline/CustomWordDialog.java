/*
 * Collects two words, one from civy_txt and one from spy_txt, and passes them to native code
 * through CustomWordFinish before closing. Confirm does nothing while either field is empty;
 * cancel and the back key close the screen without passing anything on. A touch on the screen
 * hides the soft keyboard, and an Enter key event in either field is marked handled so the field
 * does not act on it.
 */
package com.duowan.huanjuwan.whoisspyoffline;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.duowan.huanjuwan.huanjuwangame.R;

public class CustomWordDialog extends Activity {

	private EditText civy_txt = null;
	private EditText spy_txt = null;
	private Button cancel_btn = null;
	private Button confirm_btn = null;

	private InputMethodManager manager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.whoisspy_custom_word_edit);
		
		initUI();
		
		// Fetched after initUI, but it is only read in onTouchEvent, which cannot run before
		// onCreate returns.
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
	}
	
	private void initUI() {
		civy_txt = (EditText) findViewById(R.id.civy_txt);
		spy_txt = (EditText) findViewById(R.id.spy_txt);
		cancel_btn = (Button) findViewById(R.id.cancel_btn);
		confirm_btn = (Button) findViewById(R.id.confirm_btn);

		cancel_btn.setOnClickListener(new cancelBtnClick());
		confirm_btn.setOnClickListener(new confirmBtnClick());
		
		civy_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Returning true marks an Enter key event as handled. Other actions, including
				// ones that arrive with a null event, return false and get the default handling.
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}

				return false;
			}
		});
		spy_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					return true;
				}

				return false;
			}
		});
	}

	private class cancelBtnClick implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			finish();
		}
	}

	private class confirmBtnClick implements View.OnClickListener {

		@Override
		public void onClick(View arg0) {
			// Only the exact empty string is rejected; a field holding just spaces passes and is
			// sent as it is.
			if (civy_txt.getText().toString().equals("") || spy_txt.getText().toString().equals("")) {
				return;
			}
			
			CustomWordFinish(civy_txt.getText().toString(), spy_txt.getText().toString());
			// finish runs after the native call returns, so both words are handed over before the
			// screen closes.
			finish();
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN hides the keyboard, and only when a focused view with a window token
		// exists; the event still goes on to super.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getCurrentFocus() != null && getCurrentFocus().getWindowToken()!=null)
				manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// After finish() the key still goes to super, whose default back handling also ends
			// the activity.
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
 	/**
 	 * Declared native, so its body comes from a JNI library. The class, method name and (String,
 	 * String) signature must match the native side, or the call throws UnsatisfiedLinkError.
 	 */
 	private native void CustomWordFinish(String civyWord, String spyWord);
}
