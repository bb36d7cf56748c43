/*
 * Runs the truth-or-dare screen, where a shake or the punish button draws a question from the
 * topics chosen in settings and spins a cyclic wheel to land on it. QuestionManager supplies a
 * pack of candidate questions plus one selected question. getQuestions inserts the selected one at
 * a random index, and chooseQuestion loads the list into the wheel and scrolls to that index.
 * isChooseQuestion blocks further shakes until the wheel reports the scroll finished. The video
 * button passes the drawn question's id and text to the recording screen.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import com.duowan.huanjuwan.app.beans.Question;
import com.duowan.huanjuwan.app.beans.QuestionPack;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.QuestionManager;
import com.duowan.huanjuwan.app.views.ArrayWheelAdapter;
import com.duowan.huanjuwan.app.views.OnWheelScrollListener;
import com.duowan.huanjuwan.app.views.ShakeDetector;
import com.duowan.huanjuwan.app.views.WheelView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TruthDareActivity extends Activity implements OnWheelScrollListener {

	private static final String TAG = "TruthDareActivity";

	private ImageButton mTopBackButton;
	private ImageButton mTopicSettingButton;
	private Button mTakeVideoButton;
	private Button mPunishButton;
	private WheelView mQuestionWheelView;
	private ArrayWheelAdapter<Question> mAdapter;
	private QuestionManager mQuestionManager;
	private List<Integer> mTopicList;
	private List<Question> mQuestions;
	/**
	 * Size of the placeholder list shown before the first draw.
	 */
	private static final int DEFAULT_QUESTION_COUNT = 5;
	private Random mRandom;
	private static final int REQUEST_CODE_SETTING = 31;
	/**
	 * Index of the drawn question inside mQuestions. It stays -1 until the first draw and is read
	 * by getQuestionId and the video button.
	 */
	private int mSelectedQuestionIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_truth_or_dare);

		truthDareYYReport();
		mQuestionManager = QuestionManager.getInstance();
		mQuestionManager.reset();
		// Seeded from the clock so each launch draws a different index sequence.
		mRandom = new Random(System.currentTimeMillis());
		initView();
		setShakeListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 重新获取话题列表
		mTopicList = mQuestionManager.getSelectedTopics();
        // The shake detector runs only between onResume and onPause, and it is released in
        // onDestroy.
        ShakeDetector.start();
        MobclickAgent.onResume(this);
	}

	/**
	 * A shake sets this before drawing and onScrollingFinished clears it, so shakes during a spin
	 * are ignored. The punish button does not check it.
	 */
	private boolean isChooseQuestion = false;

	private void setShakeListener() {
		ShakeDetector.create(this, new ShakeDetector.OnShakeListener() {

            @Override
            public void OnShake() {
                if (!isChooseQuestion) {
                    isChooseQuestion = true;
                    chooseQuestion();
                }
            }
        });
	}

	@Override
	protected void onPause() {
		super.onPause();
        MobclickAgent.onPause(this);
        ShakeDetector.stop();
	}

	@Override
	protected void onDestroy() {
		ShakeDetector.destroy();
		super.onDestroy();
	}

	private void initView() {
		mPunishButton = (Button) findViewById(R.id.punish_button);
		mQuestionWheelView = (WheelView) findViewById(R.id.question_wheelview);
		initWheelView();

		mTopBackButton = (ImageButton) findViewById(R.id.top_btn_back_home);
		mTopBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TruthDareActivity.this.finish();
			}
		});

		mPunishButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    MobclickAgent.onEvent(TruthDareActivity.this, "punish_button_click");
				chooseQuestion();
			}
		});

		mTopicSettingButton = (ImageButton) findViewById(R.id.top_btn_question_setting);
		mTopicSettingButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    MobclickAgent.onEvent(TruthDareActivity.this, "punish_config_button_click");
				Intent intent = new Intent(TruthDareActivity.this, QuestionBankSettingActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SETTING);
			}
		});

		mTakeVideoButton = (Button) findViewById(R.id.take_video_button);
		mTakeVideoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			    MobclickAgent.onEvent(TruthDareActivity.this, "startvideo_button_click");
				Intent intent = new Intent(TruthDareActivity.this, MediaActivity.class);
				// Before the first draw mQuestions is null, and the recording screen opens with no
				// question extras. After a draw, the extras are added only for a positive id.
				if (mQuestions != null) {
					int qId = mQuestions.get(mSelectedQuestionIndex).getId();
					if (qId > 0) {
						intent.putExtra("question_id", qId);
						intent.putExtra("question_name",
								mQuestions.get(mSelectedQuestionIndex).getContent());
					}
				}
				startActivity(intent);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private void finishSelf() {

		Intent intent = new Intent(TruthDareActivity.this, SceneChooseGameActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if (outState == null) {
			outState = new Bundle();
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * pack.getCount() must be positive, since Random.nextInt throws for a bound of zero or less.
	 * The drawn index must also not exceed the candidate count, or the insert below throws. The
	 * list is reused and cleared rather than replaced. Example: with four candidates and a drawn
	 * index of 2, the result is candidate 0, candidate 1, the selected question, candidate 2,
	 * candidate 3, so index 2 points at the selected one.
	 */
	private void getQuestions() {
		QuestionPack pack = mQuestionManager.getQuestions(mTopicList);
		mSelectedQuestionIndex = mRandom.nextInt(pack.getCount());
		if (mQuestions == null) {
			mQuestions = new ArrayList<Question>();
		} else {
			mQuestions.clear();
		}
		for (int i = 0; i < pack.getCandidates().size(); i++) {
			mQuestions.add(pack.getCandidates().get(i));
		}
		// 添加最终的题目
		mQuestions.add(mSelectedQuestionIndex, pack.getSelected());
	}

	/**
	 * init WheelView
	 */
	private void initWheelView() {
		mAdapter = new ArrayWheelAdapter<Question>(getInitData());
		mQuestionWheelView.setAdapter(mAdapter);
		mQuestionWheelView.setCurrentItem(0);
		mQuestionWheelView.setCyclic(true);
		mQuestionWheelView.addScrollingListener(this);
		mQuestionWheelView.setInterpolator(new AnticipateOvershootInterpolator());
	}

	/**
	 * Generates array of Question with initial data
	 *
	 * @return array of questions
	 */
	private Question[] getInitData() {
		// Placeholder wheel content in which only the first entry carries text and the other four
		// are empty. These ids are never read, because mQuestions stays null until a draw.
		Question[] items = new Question[DEFAULT_QUESTION_COUNT];
		Question item = null;
		item = new Question();
		item.setId(1);
		item.setContent("\u70b9\u51fb\u4e0b\u65b9\u7684\u6309\u94ae\u5f00\u59cb\u9009\u9898");
		items[0] = item;

		item = new Question();
		item.setId(2);
		item.setContent("");
		items[1] = item;

		item = new Question();
		item.setId(3);
		item.setContent("");
		items[2] = item;

		item = new Question();
		item.setId(4);
		item.setContent("");
		items[3] = item;

		item = new Question();
		item.setId(5);
		item.setContent("");
		items[4] = item;
		return items;
	}

	/**
	 * 获取选择的问题ID
	 *
	 * @return 如果摇到了手机，则返回ID,否则返回-1;
	 */
	public int getQuestionId() {
		if (mSelectedQuestionIndex != -1) {
			return mQuestions.get(mSelectedQuestionIndex).getId();
		}
		return -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The manager is reset whatever the result code. onResume runs after this and then
		// re-reads the selected topics.
		if (requestCode == REQUEST_CODE_SETTING) {
			// when resume from question setting, need reset,fetch all changed config.
			mQuestionManager.reset();
		}
	}

	private void truthDareYYReport() {
		MobclickAgent.onEvent(this, "HUANJUWAN_punish");
	}

	@Override
	public void onScrollingStarted(View wheel) {
	}

	@Override
	public void onScrollingFinished(View wheel) {
		isChooseQuestion = false;
	}

	/**
	 * Swaps the wheel's data for the freshly built list, spins to the drawn index, then vibrates.
	 * The spin's end triggers onScrollingFinished, which re-enables shake drawing.
	 */
	private void chooseQuestion() {
		getQuestions();
		Question[] items = new Question[mQuestions.size()];
		mAdapter.setData(mQuestions.toArray(items));
		mQuestionWheelView.startScrolling(mSelectedQuestionIndex);
		Utils.vibratePhone(this);
	}
}
