/*
 * Shows the current scene's header and a cyclic wheel of questions, and lets the user spin the
 * wheel to land on a question. The question comes from QuestionManager for SceneManager's topic
 * list. onCreate fills the wheel with six placeholder questions. Each onResume and each later spin
 * start replace them with a fresh pack, with the pack's selected question inserted at a random
 * index. When the wheel is told to stop it scrolls to that index, and the choose button animates
 * in. Tapping the button writes the question's content into the scene info, saves it, reports an
 * analytics event and opens PunishChooseGameActivity.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.Question;
import com.duowan.huanjuwan.app.beans.QuestionPack;
import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.models.QuestionManager;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.duowan.huanjuwan.app.views.ArrayWheelAdapter;
import com.duowan.huanjuwan.app.views.TrackView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class SceneChoosePunishActivity extends Activity implements TrackView.TrackViewListener
{	
	/**
	 * Default-preferences key that turns true when the button animation first starts; after that,
	 * initHintView leaves the hint as the layout defines it.
	 */
	private final static String KEY_HAS_SHOW_HINT = "hasShowHint";
	private static final String TAG = "SceneChoosePunishActivity";
	private final static int DEFAULT_QUESTION_COUNT = 6;
	
	private int mSceneId = 0;
	private TextView mSceneHeaderTitleView;
	private TextView mSceneHeaderDescribeView;
	private View mSceneHeaderRectView;
	private View mSceneBackBtn;
	
	private SceneInfo mSceneInfo;
	private TrackView trackView;
	private Button mChooseGameBtn;
	private List<Question> mQuestions;
	private ArrayWheelAdapter<Question> mAdapter;
	private QuestionManager mQuestionManager;
	private List<Integer> mTopicList;
	/**
	 * Index of the pack's selected question inside mQuestions. It is -1 until onResume's first
	 * getQuestions call.
	 */
	private int mSelectedQuestionIndex = -1;
	private Random mRandom;
	private TextView hintView = null;
	/**
	 * Set by onResume after it loads questions, so the first onStartNavigate afterwards does not
	 * draw a second set.
	 */
	private boolean hasInitQuestions = false;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	
		setContentView(R.layout.activity_scene_choose_punish);
		
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("sceneID")) 
		{
			mSceneId = intent.getIntExtra("sceneID", 0);
		}
		// The header content and the scene ID passed to the next activity both come from this
		// SceneManager object.
		mSceneInfo = SceneManager.getInstance().getSceneInfo();
		initView();
		initViewContent();
		initViewListener();
		initHintView();
	}
	
	
	private void initView()
	{
		mSceneHeaderRectView = findViewById(R.id.scene_detail_header_rect);
		mSceneBackBtn       = findViewById(R.id.btn_choose_punish_page_back);
		mSceneHeaderTitleView = (TextView)findViewById(R.id.scene_detail_header_title);
		mSceneHeaderDescribeView = (TextView)findViewById(R.id.scene_detail_header_describe);
		trackView   = (TrackView) this.findViewById(R.id.trackview);
		mChooseGameBtn = (Button) this.findViewById(R.id.start_choose_game);
		hintView = (TextView) this.findViewById(R.id.hint_textview);
		initTrackView();
	}
	

    private void initTrackView() 
    {
    	mQuestionManager = QuestionManager.getInstance();
    	// Runs once per activity creation, before onResume first asks the manager for questions.
    	mQuestionManager.reset();
    	// Time-seeded generator whose nextInt picks where the selected question is inserted in
    	// getQuestions.
    	mRandom = new Random(System.currentTimeMillis());
        // The wheel starts with getInitData's six placeholders until onResume swaps in real
        // questions.
        mAdapter = new ArrayWheelAdapter<Question>(getInitData());
        trackView.setAdapter(mAdapter);
        trackView.setCurrentItem(0);
        trackView.setCyclic(true);
        trackView.setInterpolator(new DecelerateInterpolator()); 
        trackView.setTrackViewListener(this);
    }
	
	
	private void initViewContent()
	{
		mSceneHeaderRectView.setBackgroundColor(mSceneInfo.getBgColor());
		if(mSceneInfo.getName() != null )
		{
			mSceneHeaderTitleView.setText(mSceneInfo.getName());
		}
		if(mSceneInfo.getDescription() != null )
		{
			mSceneHeaderDescribeView.setText(mSceneInfo.getDescription());
		}
	}
	
	
	private void initViewListener()
	{
		mChooseGameBtn.setOnClickListener( new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				// Reads the question at the inserted index, the one onStartBack scrolled the wheel
				// to.
				Question question = mQuestions.get( mSelectedQuestionIndex );
				mSceneInfo.setResultDescription(question.getContent());
				// The result description is stored through SceneManager before the next activity
				// is started.
				SceneManager.getInstance().saveSceneInfo(mSceneInfo);
				sceneDetailUmengReport(question.getContent());
				
				Intent intent = new Intent(SceneChoosePunishActivity.this, PunishChooseGameActivity.class);
				intent.putExtra("sceneID", mSceneInfo.getId());
				SceneChoosePunishActivity.this.startActivity(intent);
			}
		});
		
		mSceneBackBtn.setOnClickListener( new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				SceneChoosePunishActivity.this.finish();
				// Same slide-out transition as onBackPressed.
				SceneChoosePunishActivity.this.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			}
		});
	}
	

    private void initHintView()
    {
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasShowHint  = sp.getBoolean(SceneChoosePunishActivity.KEY_HAS_SHOW_HINT, false);
        // A false or absent flag reveals the hint; once the flag is true, nothing here changes its
        // visibility.
        if( !hasShowHint )
        {
        	hintView.setVisibility(View.VISIBLE);
        }
    }
    
    
    private void saveHintShown()
    {
    	// Writes only the first time. commit writes synchronously, so later reads see true.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean hasShowHint  = sp.getBoolean(SceneChoosePunishActivity.KEY_HAS_SHOW_HINT, false);
        if( !hasShowHint )
        {
        	SharedPreferences.Editor editor = sp.edit();
        	editor.putBoolean(SceneChoosePunishActivity.KEY_HAS_SHOW_HINT, true);
        	editor.commit();
        }
    }
	
	private void showButtonAnimation()
    {
		// true makes both loaded animations share the set's interpolator.
		AnimationSet buttonAnimationSet = new AnimationSet( true );
		Animation amplifyAnimation  = AnimationUtils.loadAnimation(this, R.anim.button_amplify);
		Animation toNormalAnimation = AnimationUtils.loadAnimation(this, R.anim.button_scale_to_nomal);
		
		buttonAnimationSet.addAnimation(amplifyAnimation);
		buttonAnimationSet.addAnimation(toNormalAnimation);
		buttonAnimationSet.setAnimationListener( new Animation.AnimationListener() 
		{
			
			@Override
			public void onAnimationStart(Animation animation)
			{
				// The hint counts as shown as soon as the button first animates, which happens
				// after the first finished spin.
				saveHintShown();
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// The button becomes visible only when the animation ends. Until then it stays as
				// setChooseGameBtnState(false) left it.
				mChooseGameBtn.setVisibility(View.VISIBLE);
			}
		});
		
		mChooseGameBtn.startAnimation(buttonAnimationSet);
    }
	

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Keeps the button hidden until the wheel finishes a spin.
		setChooseGameBtnState(false);
		mTopicList = SceneManager.getInstance().getTopicList();
		getQuestions();
		// Each resume, including a return from the next activity, refills the wheel with a freshly
		// drawn set.
		Question[] array = new Question[mQuestions.size()];
		mAdapter.setData(mQuestions.toArray(array));
		hasInitQuestions = true;
		MobclickAgent.onResume(this);
	}
	
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	
	@Override
	public void onBackPressed() 
	{
		super.onBackPressed();
		finish();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
	
	
	private void getQuestions()
	{
		QuestionPack questionPack = mQuestionManager.getQuestions(mTopicList);
		// nextInt throws if getCount is zero or less. The index must also not exceed the candidate
		// count, or the insert below throws. Example: with five candidates and nextInt returning
		// 2, the candidates are copied in order and the selected question becomes element 2,
		// shifting the last three up one place.
		mSelectedQuestionIndex = mRandom.nextInt(questionPack.getCount());
		if(mQuestions == null) {
			mQuestions = new ArrayList<Question>();
		} else {
			// The same list object is reused across draws.
			mQuestions.clear();
		}
		for ( int i=0; i<questionPack.getCandidates().size(); i++) {
			mQuestions.add(questionPack.getCandidates().get(i));
		}
		mQuestions.add(mSelectedQuestionIndex, questionPack.getSelected());
	}
	
	
    private Question[] getInitData() 
    {
    	Question[] items = new Question[SceneChoosePunishActivity.DEFAULT_QUESTION_COUNT];
    	Question item = new Question();
    	item.setId(1);
    	items[0] = item;
    	// Entries 1 to 5 get ids 2 to 6 and content set explicitly, while entry 0 has id 1 and its
    	// content left unset.
    	for( int i=1; i<DEFAULT_QUESTION_COUNT; i++ )
    	{
    		item = new Question();
    		item.setId(i+1);
    		item.setContent("");
    		items[i] = item;
    	}
        return items;
    }
    
	
	private void setChooseGameBtnState(boolean isSelected)
    {
    	// true plays the animation, which reveals the button at its end. false hides it at once
    	// with INVISIBLE, which keeps its layout space.
    	if( isSelected )
    	{
    		showButtonAnimation();
    		
    	}
    	else
    	{
    		mChooseGameBtn.setVisibility(View.INVISIBLE);
    	}
    }
	
	
    private void sceneDetailUmengReport(String punishName) 
    {
		HashMap<String, String> umengMap = new HashMap<String, String>();
		// The event carries the scene ID and the chosen question's content as strings.
		umengMap.put("sceneID", String.valueOf(this.mSceneInfo.getId()));
		umengMap.put("punishQuestion", String.valueOf(punishName));
		MobclickAgent.onEvent(this,"HUANJUWAN_scene",umengMap);
    }


    /** TrackView Listener Start **/

	@Override
	public void onMoveNavigate(int angle)
	{}
	
	
	@Override
	public void onStopNavigate()
	{}

	
	@Override
	public void onBackNavigate(int angle)
	{}
	
	
	/** 启动逻辑 
	 * 
	 *  1.启动时隐藏提示
	 *  2.启动时需要对问题的随机和显示（onResume 之后的第一次已完成，跳过）
	 */
	@Override
	public void onStartNavigate() 
	{
		// Starting a spin removes the hint for the rest of this activity.
		hintView.setVisibility(View.GONE);
		// The first spin after onResume uses the questions onResume loaded. Every later spin draws
		// a new pack before the wheel runs, so the selected index changes each time.
		if( hasInitQuestions )
		{
			hasInitQuestions = false;
		}
		else
		{
			getQuestions();
			Question[] array = new Question[mQuestions.size()];
			mAdapter.setData(mQuestions.toArray(array));
		}
	}
	
	
	@Override
	public void onStartBack() 
	{
		// Makes the wheel stop on the selected question that getQuestions placed at
		// mSelectedQuestionIndex.
		trackView.startScrolling(mSelectedQuestionIndex);
	}


	@Override
	public void onWheelChanged(View wheel, int oldValue, int newValue) 
	{}
	

	@Override
	public void onScrollingStarted(View wheel) 
	{
		// The button is hidden while the wheel moves, so it cannot be tapped mid-spin.
		setChooseGameBtnState(false);
	}
	

	@Override
	public void onScrollingFinished(View wheel) 
	{
		// Each finished scroll replays the button animation.
		setChooseGameBtnState(true);
	}
	
	/** TrackView Listener End **/
}
