/*
 * Shows a video stored on the device: its cover as a square image, a play button that opens
 * VideoDetailActivity, a delete button that removes the local video after a confirmation dialog,
 * and a share button that starts ShareVideoActivity for a result. The video comes from the
 * "video_info" intent extra read in initView, so onCreate must call initView before initVideoInfo
 * and initBottomInfo, which both use it. A share that returns RESULT_OK deletes the local copy and
 * closes this screen, just as a confirmed delete does.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.duowan.huanjuwan.app.beans.VideoInfo;
import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.models.LocalVideoManager;
import com.umeng.analytics.MobclickAgent;

public class VideoDetailPageLocalActivity extends Activity{
    
    private static final String TAG = "VideoDetailPageActivity";
    /**
     * Request code for the share screen, matched in onActivityResult.
     */
    private static final int SHARE_LOCAL_VIDEO = 1;
    /**
     * Side length in pixels of the square cover, set in onCreate before initView applies it.
     */
    private int IMAGE_HEIGHT = 0;
    private ImageView mActionbarBackView;
    private ImageView mVideoPlayerView;
    private ImageView mVideoPlayerBtn;
    private RelativeLayout mVideoDeleteRectView;
    private RelativeLayout mVideoShareRectView;
    private VideoInfo mVideoInfo;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android requires window features to be
        // requested before the content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_video_detail_page_local);
        DisplayMetrics metrics =new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Screen width less 16 dp of margin; for example, 1080 px at density 3 gives 1080 − 48 =
        // 1032.
        IMAGE_HEIGHT = (int) ((metrics.widthPixels - (16 * metrics.density)));
        initView();
        initVideoInfo();
        initBottomInfo();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case SHARE_LOCAL_VIDEO:
            // Only a completed share removes the local copy; a cancelled share keeps it, and the
            // screen stays open.
            if (resultCode == RESULT_OK) {
                LocalVideoManager.getInstance().deleteLocalVideo(mVideoInfo.getId());
                finish();
            }
        default:
            break;
        }
    }
    
    private void initView() {
        mActionbarBackView = (ImageView) findViewById(R.id.btn_video_detail_page_back);
        mActionbarBackView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mVideoPlayerView = (ImageView) findViewById(R.id.video_player);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoPlayerView.getLayoutParams();
        params.height = IMAGE_HEIGHT;
        params.width = IMAGE_HEIGHT;
        mVideoPlayerView.setLayoutParams(params);
        mVideoPlayerBtn = (ImageView) findViewById(R.id.video_player_icon);
        mVideoDeleteRectView = (RelativeLayout) findViewById(R.id.video_delete_rect);
        mVideoShareRectView = (RelativeLayout) findViewById(R.id.video_share_rect);
        
        // mVideoInfo is set here, so this method must run before any method that reads it.
        mVideoInfo = (VideoInfo) getIntent().getSerializableExtra("video_info");
    }
    
    private void initVideoInfo() {
        // decodeFile returns null when the file cannot be decoded, which leaves the image empty.
        if (mVideoInfo.getLocalCoverPath() != null) {
            Bitmap bm = BitmapFactory.decodeFile(mVideoInfo.getLocalCoverPath());
            mVideoPlayerView.setImageBitmap(bm);
        }
       
        mVideoPlayerBtn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              Intent intent = new Intent(VideoDetailPageLocalActivity.this, VideoDetailActivity.class);
              // The whole VideoInfo is passed on as the "video_info" extra.
              intent.putExtra("video_info", mVideoInfo);
              startActivity(intent);
            }
        });
    }
    
    private void initBottomInfo() {
        setBottomListener();
    }
    
    private void setBottomListener() {
        mVideoDeleteRectView.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoDetailPageLocalActivity.this);
                // Nothing is deleted until the positive button is pressed; the negative button
                // only closes the dialog.
                builder.setMessage(R.string.video_detail_page_confirm_delete);
                builder.setTitle(R.string.delete_confirm_tip);
                builder.setPositiveButton(R.string.button_ok,new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LocalVideoManager.getInstance().deleteLocalVideo(mVideoInfo.getId());
                        finish();
                    }
                });
                builder.setNegativeButton(R.string.button_cancel,new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        
        mVideoShareRectView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoDetailPageLocalActivity.this, ShareVideoActivity.class);
                intent.putExtra("video_id", mVideoInfo.getId());
                intent.putExtra("videoPath", mVideoInfo.getLocalVideoPath());
                intent.putExtra("question_id", mVideoInfo.getQuestionId());
                intent.putExtra("sceneID", mVideoInfo.getSceneId());
                intent.putExtra("question_name", mVideoInfo.getQuestionName());
                // The cover is decoded and sent to the share screen as JPEG bytes at quality 100
                // under "image_data", alongside the id, path, question and scene extras.
                intent.putExtra("image_data", BitmapUtils.bmpToByteArray(BitmapFactory.decodeFile(mVideoInfo.getLocalCoverPath()), Bitmap.CompressFormat.JPEG, 100, false));
                startActivityForResult(intent, SHARE_LOCAL_VIDEO);
            }
        });
    }
    
    @Override
    public void onResume(){
        super.onResume();
        // Paired with MobclickAgent.onPause below for the analytics session, so each resume has a
        // matching pause.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
    }

}
