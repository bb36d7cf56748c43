/*
 * Gives each subclass one wait dialog that is built the first time it is needed. showWaitDialog
 * creates and shows it, closeWaitDialog hides it, and onDestroy closes it so it does not outlive
 * the activity.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * Base of the bet screens: a shared wait dialog for network calls.
 */
public class BaseActivity extends Activity {

	private Dialog mWaitDialog;

	/**
	 * 显示等待Dialog
	 */
	public void showWaitDialog() {
		// The dialog is built once per activity and later calls show the same instance, so the
		// spinner animation starts only this one time.
		if (mWaitDialog == null) {
			View view = View.inflate(this, R.layout.custom_waitting_dialog, null);
			mWaitDialog = new Dialog(this, R.style.transcutestyle_dialog_style);
			mWaitDialog.setCancelable(true);
			mWaitDialog.setContentView(view);
			ImageView img = (ImageView) view.findViewById(R.id.img);
			img.startAnimation(AnimationUtils.loadAnimation(this, R.anim.loading_animation));
		}
		mWaitDialog.show();
	}

	/**
	 * 关闭等待Dialog
	 */
	public void closeWaitDialog() {
		// Does nothing when the dialog was never created or is already hidden, so callers need not
		// check first.
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
	}

	@Override
	protected void onDestroy() {
		// Dismissed before super.onDestroy so the dialog's window is not left attached to a
		// destroyed activity.
		closeWaitDialog();
		super.onDestroy();
	}
}
