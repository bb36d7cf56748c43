/*
 * Shows one scene's games on a ring around a central button and launches the game the user picks.
 * The current SceneInfo supplies offline game ids (type 1) and local game ids (type 0), which are
 * merged and shuffled into mAllGameList. A scale animation plays on the ring image; when it ends,
 * one icon per game is placed on a circle and the icons are revealed one at a time, ending with
 * the centre button. Tapping an icon launches that game, and the centre button picks one at random
 * after a zoom animation. Icon placement relies on circle_center and radius, which runnables
 * posted after layout fill in before the ring animation finishes.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.GameManager;
import com.duowan.huanjuwan.app.models.Netroid;
import com.duowan.huanjuwan.app.models.OfflineDataManager;
import com.duowan.huanjuwan.app.models.SceneManager;
import com.duowan.huanjuwan.app.views.ClickableImageView;
import com.duowan.mobile.netroid.request.ImageRequest;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * 类描述：场景的游戏选择页面
 */
public class SceneChooseGameActivity extends Activity{

    private static final String TAG= "SceneChooseGameActivity";
    
    /**
     * Taken from the "sceneID" extra (0 when absent) and forwarded to local games. Scene details
     * come from SceneManager instead.
     */
    private int mSceneId = 0 ;
    private SceneInfo mSceneInfo ;
    private View mSceneHeaderRectView ; 
    private View mSceneBackBtn ;
    private TextView mSceneHeaderTitleView ;
    private TextView mSceneHeaderDescribeView ;
    
    private List<AllTypeGame> mAllGameList = null;
    private GameManager mGameManager = null;
    private ImageView rotation_round = null; // 旋转的圆圈对象
    /**
     * Position in animViewList for the sequential reveal; advanced by gameIconAmplifyAnminListener
     * and never reset here.
     */
    private int show_game_icon_index = 0; // 显示游戏项的游标变量
    /**
     * The view most recently animated, shared by the reveal and the random-pick animations.
     */
    private View view = null; //显示动画游戏项的view
    private Button random_game_btn = null ; // 中心的Button
    /**
     * Screen coordinates of the centre button, adjusted in getGamePosition; used as the origin of
     * the icon circle.
     */
    private int[] circle_center  = new int[2];
    /**
     * Half the ring image's width, set after layout; distance from the centre at which icons are
     * placed.
     */
    int radius = 0 ;
    /**
     * Looked up with the offline game id as a 1-based index, so id "1" maps to the first entry.
     */
    private static final int[] mOfflineGameIconRes = new int[] {
            R.drawable.offline_game_caiquan_icon,
            R.drawable.offline_game_seven_icon,
    };
    
    /**
     * Game icon views in mAllGameList order, followed by the centre button as the last entry.
     */
    private List<View> animViewList = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scene_choose_game);
        
        Intent intent = getIntent() ;
        if(intent != null && intent.hasExtra("sceneID")){
            mSceneId = intent.getIntExtra("sceneID", 0) ;
        }
       
        // The scene is read from the SceneManager singleton, not looked up by mSceneId.
        mSceneInfo = SceneManager.getInstance().getSceneInfo();
       
        mGameManager = GameManager.getInstance();

        // Order matters. initView fills mAllGameList, and the rotation animation's end callback
        // reads it together with circle_center and radius, which the runnables posted by
        // getGamePosition fill after layout.
        initView();
        initViewContent();
        initViewListener();
        startRotationRound(); //启动旋转的圆圈
        getGamePosition();
    }

    /**
     * 旋转圆圈动画播放完后，将游戏放到指定的位置
     */
    private void startRotationRound(){
		// Ring intro animation; icon placement waits for its end.
		Animation scaleAnimation = AnimationUtils.loadAnimation(this,
				R.anim.rotation_round_scale);
		rotation_round.startAnimation(scaleAnimation);
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				// The placement starts only here, giving the posted layout runnables time to fill
				// circle_center and radius.
				createGameIconInPosition();
			}
		});
	}
    
	/**
	 * 将游戏项放置到正确的位置
	 */
	private void createGameIconInPosition() {
		// With no games the loop is skipped and only the centre button is revealed.
		int count = mAllGameList.size();
		animViewList = new ArrayList<View>() ;
		for (int i = 0; i < count; i++) {
			int[] location = new int[2];
			// The step is integer division, so 7 games get 51° apart rather than 51.4°. With 4
			// games, i=0 lands left of centre, i=1 on top, i=2 right and i=3 at the bottom. The
			// point is used as the icon's top-left margin, not its centre.
			double radian = Math.toRadians(360 - (i - 1) * (360 / count));
			location[0] = (int) (radius * Math.sin(radian - Math.PI)
					+ circle_center[0]);
			location[1] = (int) (radius * Math.cos(radian - Math.PI)
					+ circle_center[1]);
			addGameIconToScreen(i, location);
		}
		// The button goes last so the reveal ends with it, while indices 0..count-1 still match
		// mAllGameList for startSelectGameAnim.
		animViewList.add(random_game_btn);// 最后在加上中心的
		startIconAnim();
	}
    
    /**
     * 将游戏项添加到屏幕的指定位置
     */
    private void addGameIconToScreen(int index,int[] location) {
    	FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
    			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		// The view is inflated without a parent; its layout params come from addContentView below.
		View view = LayoutInflater.from(this).inflate(R.layout.game_icon_view,
				null);
		TextView textView = (TextView) view.findViewById(R.id.scene_game_name);
		ClickableImageView imageView = (ClickableImageView )view.findViewById(R.id.scene_game_thumbnail);
		// Fills in the title, icon and click handler for the game at the same index in
		// mAllGameList.
		setGameContent(index, textView, imageView);
		
		// Hidden until startIconAnim reaches it.
		view.setVisibility(View.INVISIBLE);
		layoutParams.leftMargin = location[0];
		layoutParams.topMargin = location[1];
		// Adds the icon on top of the existing content, positioned by its margins.
		addContentView(view, layoutParams);
		animViewList.add(view);
    }

	/**
	 * 设置游戏每个游戏项的内容
	 * @param index
	 * @param textView
	 * @param imageView
	 */
	private void setGameContent(int index, TextView textView,
			ClickableImageView imageView) {
		// Guards the list lookup; indices outside the list leave the icon view empty.
		if (index < mAllGameList.size()) {
			AllTypeGame allTypeGameInfo = mAllGameList.get(index);
			// Type 1 marks an offline game; its icon comes from the local array instead of
			// GameManager.
			if (allTypeGameInfo.type == 1) {
				//线下游戏
				setGameTitle(textView,
						mGameManager.getOfflineGameTitle(allTypeGameInfo.gameId));
				// gameId must parse as an integer; it is used as a 1-based index into
				// mOfflineGameIconRes.
				setGameIconByRes(imageView, mOfflineGameIconRes[Integer.valueOf(allTypeGameInfo.gameId) - 1]);
			}else{
				//线上游戏
				setGameTitle(textView,
						mGameManager.getLocalGameTitle(allTypeGameInfo.gameId));
				setGameIconByRes(imageView,
						mGameManager.getLocalGameIcon(allTypeGameInfo.gameId));
			}
			// The click handler is bound to the image only, not the title text.
			setViewClickListener(imageView, allTypeGameInfo.type,
					allTypeGameInfo.gameId);
		}
	}
    
    private void getGamePosition(){
    	// Posted runnables run after the views are laid out, when their screen position and size
    	// are known.
    	random_game_btn.post(new Runnable() {
			
			@Override
			public void run() {
				random_game_btn.getLocationOnScreen(circle_center) ;
		  		//根据布局中设置的中心按钮的位置调整坐标的y
		  		circle_center[1] = circle_center[1] - random_game_btn.getHeight()/2 + 20;
			}
		});
    	
    	rotation_round.post(new Runnable() {
			
			@Override
			public void run() {
				// Read after layout, because the ring's width is 0 before it is measured.
				radius = rotation_round.getWidth()/2 ;
			}
		}) ;
    }
    
    private void initView() {
        mSceneHeaderRectView = findViewById(R.id.scene_detail_header_rect);
        // The header background takes the scene's colour.
        mSceneHeaderRectView.setBackgroundColor(mSceneInfo.getBgColor());
        mSceneBackBtn = findViewById(R.id.btn_choose_game_page_back);
        mSceneHeaderTitleView = (TextView) findViewById(R.id.scene_detail_header_title) ;
        mSceneHeaderDescribeView = (TextView)findViewById(R.id.scene_detail_header_describe) ;
        // This must run before startRotationRound and getGamePosition, which use rotation_round
        // and random_game_btn.
        initRandomGameView();
        initAllGameList();
    }

	private void initAllGameList() {
        //所有游戏的id列表
        if(mAllGameList == null){
        	mAllGameList = new ArrayList<AllTypeGame>();
        }
        mAllGameList.clear();
        SceneManager sceneMan = SceneManager.getInstance();
        // Ids come from the scene's offline and local id sets, with 1 and 0 matching the type
        // codes stored below.
        List<String> offlineGameList = GameManager.getGameIdList(sceneMan.getSceneInfo().getOfflineGameIds(),1);
        
        List<String> localGameList = GameManager.getGameIdList(sceneMan.getSceneInfo().getGameIds(), 0);
        
        for(String offlineId: offlineGameList){
        	AllTypeGame allTypeGame = new AllTypeGame();
        	allTypeGame.gameId = offlineId;
        	allTypeGame.type = 1 ;
        	mAllGameList.add(allTypeGame);
        }
        
		for (String localId : localGameList) {
			AllTypeGame allTypeGame = new AllTypeGame();
			allTypeGame.gameId = localId;
			allTypeGame.type = 0;
			mAllGameList.add(allTypeGame);
		}
        // Offline and local games are mixed, so both the ring order and the index used by the
        // random pick change on each onCreate.
        Collections.shuffle(mAllGameList);
	}
    
    private void initRandomGameView(){
    	rotation_round = (ImageView)findViewById(R.id.rotation_round);
    	random_game_btn = (Button)findViewById(R.id.random_game_btn);
    	random_game_btn.setOnClickListener(new randomBtnClicklistener());
    }
    
    private void setGameTitle(TextView view,String title){
    	view.setText(title);
    }
    
    private void setGameIconByRes(ImageView view,int resId){
    	view.setImageResource(resId);
    }
    
    private void setGameIconByUrl(ImageView view,String url){
    	// Without a network the cached bitmap is shown. Otherwise the request is tagged with TAG
    	// so that onStop can cancel it, and its result is cached for two days.
    	if(!Utils.networkConnected(this)){
        	Bitmap image = OfflineDataManager.getInstance().getCachedImage(url);
        	view.setImageBitmap(image);
        }else{
        	ImageRequest request = new ImageRequest(url,new Netroid.ImageViewListener(url,view),0,0,null);
        	request.setTag(TAG) ;
        	request.setCacheExpireTime(TimeUnit.DAYS,2) ;
        	Netroid.getInstance().addToRequestQueue(request) ;
        }
    }
    
    /**
     * Type 0 starts the local game's intent, carrying the scene id and the scene's punish type as
     * "resultType". Any other type opens OfflineGameActivity with the game id.
     */
    private void setViewClickListener(View view,final int gameType,final String gameId){
    	view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				sceneDetailUmengReport(gameId);
				if(gameType == 0 ){
					Intent gameIntent = GameManager.getInstance().getLocalGameIntent(gameId);
		            gameIntent.putExtra("sceneID", mSceneId);
		            gameIntent.putExtra("resultType", mSceneInfo.getPunishType());
		            startActivity(gameIntent);
				}else{
					Intent intent = new Intent(SceneChooseGameActivity.this, OfflineGameActivity.class);
					intent.putExtra("offlinegameId", gameId) ;
					startActivity(intent);
				}
			}
		});
    }
    
    private void initViewContent() {
        // Null fields leave whatever text the layout already holds.
        if (mSceneInfo.getName() != null) {
            mSceneHeaderTitleView.setText(mSceneInfo.getName());
        }
        if (mSceneInfo.getDescription() != null) {
            mSceneHeaderDescribeView.setText(mSceneInfo.getDescription());
        }
    }

    private void initViewListener() {
        mSceneBackBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
                // The slide-right transition is applied right after finish, both here and on the
                // system back key.
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    private void sceneDetailUmengReport(String gameId){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("sceneID", String.valueOf(mSceneInfo.getId()));
        map.put("gameId", String.valueOf(gameId));
        MobclickAgent.onEvent(this, "HUANJUWAN_scene", map);
    }

    @Override
    public void onResume() {
        // Analytics pause and resume reporting, paired with onPause below.
        MobclickAgent.onResume(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels pending image requests tagged with this activity's TAG when the activity is no
        // longer visible.
        Netroid.getInstance().getRequestQueue().cancelAll(TAG) ;
    }

    /**
     * 从指定的位置一个一个的显示动画
     */
    private void startIconAnim() {
        // Recursion through the listener: each finished zoom bumps the index and calls this again,
        // and it stops once the index passes the last entry, the centre button.
        if (show_game_icon_index <= animViewList.size() - 1) {
            view = animViewList.get(show_game_icon_index);
            Animation amplifyAnimation = AnimationUtils.loadAnimation(this,R.anim.game_icon_amplify);
            view.startAnimation(amplifyAnimation);
            // The view is made visible at the start of its own zoom, having been hidden since it
            // was added.
            view.setVisibility(View.VISIBLE);
            amplifyAnimation.setAnimationListener(new gameIconAmplifyAnminListener(view));
        }
    }

    /**
     * 放大动画结束后恢复原大小，将视图索引加一，再启动下一个游戏项的动画
     *
     */
    class gameIconAmplifyAnminListener implements Animation.AnimationListener{

        /**
         * The icon whose zoom this listener watches, so it can be scaled back to normal size.
         */
        View view = null ;

        public gameIconAmplifyAnminListener(View v){
            view = v ;
        }
        @Override
        public void onAnimationEnd(Animation arg0) {
            // The scale-back animation starts at the same time as the next icon's zoom, so the
            // reveals overlap slightly.
            Animation toNormalAnimation = AnimationUtils.loadAnimation(SceneChooseGameActivity.this,R.anim.game_icon_scaleto_nomal);
            view.startAnimation(toNormalAnimation);
            show_game_icon_index++;
            startIconAnim(); //放大缩小动画执行完毕之后开启新游戏项的放大动画
        }
        @Override
        public void onAnimationRepeat(Animation arg0) {
        }
        @Override
        public void onAnimationStart(Animation arg0) {
        }
    }
    
    /**
     * 启动随机选中项的放大动画
     */
    private void startSelectGameAnim(){
    	// Picks a uniform index in [0, size). Random.nextInt throws when the list is empty.
    	final int index = new Random().nextInt(mAllGameList.size()) ;
    	final AllTypeGame game = mAllGameList.get(index);
    	// The same index works here because animViewList lists the icons in mAllGameList order.
    	view = animViewList.get(index);
    	Animation amplifyAnimation = AnimationUtils.loadAnimation(this,R.anim.amplify);
    	view.startAnimation(amplifyAnimation);
    	amplifyAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				// The button is re-enabled before launching, so it can be used again on return.
				random_game_btn.setEnabled(true);
				sceneDetailUmengReport(game.gameId);
				if(game.type == 0 ){
					Intent gameIntent = GameManager.getInstance().getLocalGameIntent(game.gameId);
		            gameIntent.putExtra("sceneID",mSceneId);
		            gameIntent.putExtra("resultType", mSceneInfo.getPunishType());
		            startActivity(gameIntent);
				}else{
					Intent intent = new Intent(SceneChooseGameActivity.this, OfflineGameActivity.class);
					intent.putExtra("offlinegameId", game.gameId) ;
					startActivity(intent);
				}
			}
		});
    }
    
    /**
     * 点击随机选中一个游戏
     *
     */
    class randomBtnClicklistener implements View.OnClickListener {

        @Override
        public void onClick(View arg0) {
        	// Disabled until the pick animation ends, which blocks a second pick while one is
        	// running.
        	random_game_btn.setEnabled(false);
            startSelectGameAnim();
        }
    }
	
    /**
     * One entry in the ring: type 1 is an offline game and 0 a local one; gameId is kept as a
     * string for both.
     */
    public static class AllTypeGame{
    	public int type ;
    	public String gameId ;
    }

}
