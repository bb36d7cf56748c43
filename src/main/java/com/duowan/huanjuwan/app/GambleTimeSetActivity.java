/*
 * Lets the user pick a gamble deadline as days and hours from now on two cyclic number wheels. The
 * wheel listeners keep mDay and mHour current, starting from one day and zero hours. Confirm
 * checks that the pick is at least one hour ahead, writes it to the shared GambleSceneManager and
 * returns RESULT_OK. Cancel or a tap outside the sheet finishes without setting a result.
 */
package com.duowan.huanjuwan.app;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.models.GambleSceneManager;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.views.NumberWheelView;
import com.duowan.huanjuwan.app.views.NumericWheelAdapter;
import com.duowan.huanjuwan.app.views.OnWheelChangedListener;

import java.util.Calendar;

public class GambleTimeSetActivity extends BaseActivity {
	private static final String TAG = "GambleLimitActivity";

	private Button mCancelBtn;
	private Button mOkBtn;
	private View emptyView;
	
	private NumberWheelView mDayPicker;
	private NumberWheelView mHourPicker;

	private int mDay;
	private int mHour;

	Calendar mCalendar;

	private GambleSceneManager mGambleSceneManager = null;
	private GambleInfo mGambleInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gamble_time_set);
		overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
		
		mCalendar = Calendar.getInstance();
		mGambleSceneManager = GambleSceneManager.getInstance();
		mGambleInfo = mGambleSceneManager.getGambleInfo();
		
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		// Drops any request in the shared Netroid queue tagged with TAG when the screen stops.
		Netroid.getInstance().getRequestQueue().cancelAll(TAG);
		super.onStop();
	}

	private void init() {
		mDay = 1;
		mHour = 0;

		initView();
	}

	private void initView() {
		mDayPicker = (NumberWheelView) findViewById(R.id.gamble_limit_day);
		mHourPicker = (NumberWheelView) findViewById(R.id.gamble_limit_hour);

		mCancelBtn = (Button) findViewById(R.id.gamble_wager_detail_cancel_btn);
		mOkBtn = (Button) findViewById(R.id.gamble_wager_detail_confirm_btn);
		
		initViewContent();
		setBtnListener();

		emptyView = findViewById(R.id.window_view);
        // Tapping outside the sheet acts like cancel: the activity finishes without setting
        // RESULT_OK.
        emptyView.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
                finish();  
            }  
        });
	}

	private void initViewContent() {
		// The day wheel runs from 0 up to the number of days in the current month, for example
		// 0–30 in a 30-day month, with each entry padded to two digits.
		mDayPicker.setViewAdapter(new NumericWheelAdapter(this, 0, mCalendar.getActualMaximum(Calendar.DATE), "%02d"));
		mDayPicker.setCurrentItem(mDay);
		mDayPicker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(View wheel, int oldValue, int newValue) {
				mDay = newValue;
			}
		});
		mDayPicker.setCyclic(true);
		mDayPicker.setInterpolator(new AnticipateOvershootInterpolator());

		mHourPicker.setViewAdapter(new NumericWheelAdapter(this, 0, 23, "%02d"));
		mHourPicker.setCurrentItem(mHour);
		mHourPicker.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(View wheel, int oldValue, int newValue) {
				mHour = newValue;
			}
		});
		mHourPicker.setCyclic(true);
		mHourPicker.setInterpolator(new AnticipateOvershootInterpolator());
	}

	private void setBtnListener() {
		mOkBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isDeadlineSatisfaction()) {
					Toast.makeText(GambleTimeSetActivity.this, R.string.gamble_deadline_not_satisfaction,
							Toast.LENGTH_SHORT).show();
				} else {
					saveGambleInfo();
					setResult(RESULT_OK);
					finish();
				}
			}
		});

		mCancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * First stores the day and hour pair, then the absolute deadline in epoch milliseconds. For
	 * example, 2 days and 3 hours gives (2880 + 180) minutes × 60 × 1000 = 183,600,000 ms added to
	 * now. The final 1000L makes that last multiplication long.
	 */
	private void saveGambleInfo() {
		mGambleSceneManager.setGambleDeadline(mDay, mHour);
		mGambleSceneManager.setGambleDeadline(System.currentTimeMillis() + (mDay * 24 * 60 + mHour * 60) * 60 * 1000L);
	}

	private boolean isDeadlineSatisfaction() {
		// Accepts any pick of at least one hour: 0 days and 0 hours fails, while 0 days and 1
		// hour, or any non-zero day count, passes.
		return ((mDay > 0) || (mHour >= 1)) ? true : false;
	}

}
