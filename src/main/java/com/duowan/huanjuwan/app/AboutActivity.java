/*
 * Shows the app's version name on the about screen; the back button only finishes the activity.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.duowan.huanjuwan.app.common.Utils;

/**
 * 关于页面: the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);

		TextView version = (TextView) findViewById(R.id.about_version);
		// getString puts the version name from Utils into the placeholder of the
		// about_version_format resource.
		version.setText(getString(R.string.about_version_format, Utils.getAppVersionName(this)));

		findViewById(R.id.about_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
