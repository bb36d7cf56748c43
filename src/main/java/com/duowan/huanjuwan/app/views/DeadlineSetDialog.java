/*
 * A dialog with day, hour and minute pickers that sets a gamble deadline as an offset from now.
 * The constructors reset the offset to one day. onCreate binds the pickers, and their listeners
 * copy each change into mDay, mHour and mMinute. On OK, offsets under ten minutes are rejected
 * with a toast. Otherwise the deadline in milliseconds is handed to GambleSceneManager, and the
 * countdown text is written onto the view given at construction.
 */
package com.duowan.huanjuwan.app.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Toast;

import com.duowan.huanjuwan.app.R;
import com.duowan.huanjuwan.app.models.GambleSceneManager;

import java.util.Calendar;

public class DeadlineSetDialog extends Dialog {

	private static final int DEFAULT_DEADLINE_DAY = 1;
	private static final int DEFAULT_DEADLINE_HOUR = 0;
	private static final int DEFAULT_DEADLINE_MINUTE = 0;
    /**
     * mCalendar is only used to size the day picker.
     */
    Context mContext;
    Calendar mCalendar;

    /**
     * Stays 0 until OK succeeds.
     */
    private long mDeadline = 0; 

    private NumberPicker mDayPicker;
    private NumberPicker mHourPicker;
    private NumberPicker mMinutePicker;
    private Button mOkBtn;
    private Button mCancelBtn;

    /**
     * It is cast to Button on OK, so callers must pass a Button.
     */
    private View mShowTimeView;

    private int mDay;
    private int mHour;
    private int mMinute;

    public DeadlineSetDialog(Context context, int theme, View view) {
		super(context, theme);
		this.mContext = context;
		// initTime must run before onCreate, because setContent reads mCalendar and the default
		// offsets.
		initTime();
		this.mShowTimeView = view;
	}
    
    public DeadlineSetDialog(Context context, View view) {
    	super(context);
    	this.mContext = context;
    	initTime();
    	this.mShowTimeView = view;
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_deadline_setter);
        setTitle(R.string.gamble_deadline_title);
        init();
	}

	private void init() {
    	mDayPicker = (NumberPicker) findViewById(R.id.dialog_deadline_day);
    	mHourPicker = (NumberPicker) findViewById(R.id.dialog_deadline_hour);
    	mMinutePicker = (NumberPicker) findViewById(R.id.dialog_deadline_minute);
    	mOkBtn = (Button) findViewById(R.id.dialog_deadline_ok);
    	mCancelBtn = (Button) findViewById(R.id.dialog_deadline_cancel);
    	setContent();
		setListener();
	}
    
    private void setContent() {
    	mDayPicker.setMinValue(0);
		// The day range tracks the current month, for example 0 to 31 in a 31-day month.
		mDayPicker.setMaxValue(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
		mDayPicker.setValue(mDay);
		
		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(23);
		mHourPicker.setValue(mHour);
		
		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		mMinutePicker.setValue(mMinute);
	}
    
    private void setListener() {
    	mDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// The fields change only through these listeners, so OK uses the last values the
				// pickers reported.
				mDay = newVal;
			}
		});
    	mHourPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mHour = newVal;
			}
		});
    	mMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				mMinute = newVal;
			}
		});
    	mOkBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(!isDeadlineSatisfaction()) {
					Toast.makeText(mContext, R.string.gamble_deadline_not_satisfaction, Toast.LENGTH_SHORT).show();
				} else {
					// The deadline is computed at click time, not when the dialog opens.
					calcDeadline();
					GambleSceneManager.getInstance().setGambleDeadline(mDeadline);
					((Button) mShowTimeView).setText(getSettedTime());
					DeadlineSetDialog.this.dismiss();
				}
			}
		});
    	mCancelBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeadlineSetDialog.this.dismiss();
			}
		});
		
	}

	private void initTime() {
    	mCalendar = Calendar.getInstance();
    	mDay = DEFAULT_DEADLINE_DAY;
    	mHour = DEFAULT_DEADLINE_HOUR;
    	mMinute = DEFAULT_DEADLINE_MINUTE;
    }
    
    private void calcDeadline() {
    	long deadline = System.currentTimeMillis();
    	// For example, 1 day, 2 h and 30 min gives 1590 min × 60000, or 95,400,000 ms after now.
    	// The minute total stays well inside int range, and 60l widens the product to long.
    	mDeadline = deadline + (mDay * 24 * 60 + mHour * 60 + mMinute) * 60l * 1000l;
	}

    private boolean isDeadlineSatisfaction() {
    	// The offset is rejected only when the day and hour are 0 and the minutes are under 10:
    	// 0/0/9 fails, while 0/0/10 and 0/1/0 pass.
    	return !(mDay <= 0 && mHour <= 0 && mMinute < 10);
	}
    
    private String getSettedTime() {
    	// The format string receives the day, hour and minute in that order.
    	return String.format(mContext.getString(R.string.gamble_deadline_countdown_format), mDay, mHour, mMinute);
    }
}
