/*
 * Shows the summary of a gamble held by GambleSceneManager and shares it to WeChat (chat or
 * timeline), Weibo or QQ through the platform SDKs. onCreate reads the gamble and an optional
 * share URL, builds the shared title, link and description once, then creates the three SDK
 * clients. onResume fills the text views and attaches click listeners, each of which builds a
 * message from mShareValues and hands it to its SDK. Finishing, going back or tapping the finish
 * icon all route to the user's gamble list.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.huanjuwan.app.models.GambleSceneManager;
import com.duowan.huanjuwan.app.models.UserManager;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.constant.WBConstants;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

/**
 * Also acts as the Weibo response handler; Weibo results arrive through onNewIntent and are passed
 * on to onResponse.
 */
public class GambleResultPreviewActivity extends Activity implements IWeiboHandler.Response {

    private static final String TAG = "GambleShareActivity";

    /**
     * Platform-neutral share payload; each share path copies these three fields into its own SDK
     * message type.
     */
    public static class ShareValues {
        public String title;
        public String webPageUrl;
        public String description;
    }

    /**
     * Taken from the GambleSceneManager singleton, so a gamble must be stored there before this
     * activity starts or initContent and initShareValues will fail on null.
     */
    private GambleInfo mGambleInfo = null;
    private String mGambleName = null;
    private String mGambleWager = null;
    private String mGambleMaxplayer = null;
    private String mGambleDeadline = null;
    /**
     * Stays null when the launching intent has no shareUrl extra.
     */
    private String mShareUrl = null;
    /**
     * Built once in init, so it does not pick up later changes to the gamble's name.
     */
    private ShareValues mShareValues = null;

    private IWXAPI mWeixinAPI = null;
    private IWeiboShareAPI mWeiboShareAPI;
    /**
     * Package-private, unlike the other SDK handles.
     */
    Tencent mTencent = null;
    
    private TextView mGambleNameView;
    private TextView mGambleWagerView;
    private TextView mGambleMaxplayerView;
    private TextView mGambleDeadlineView;
    private ImageView mWeixinFriendShareView;
    private ImageView mWeixinCircleShareView;
    private ImageView mWeiboShareView;
    private ImageView mQQShareView;
    private ImageView mFinishView;
    
    /**
     * Order matters: mShareUrl must be read before init, because init builds mShareValues from it,
     * and mGambleInfo must be set before both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_gamble_content_preview);
        mGambleInfo=GambleSceneManager.getInstance().getGambleInfo();
        Intent intent=getIntent();
        if(intent!=null&&intent.hasExtra("shareUrl")){
            mShareUrl=intent.getStringExtra("shareUrl");
        }
        init();
        initShare();
    }
    
    /**
     * The views are refilled and the listeners set again on every resume, so the screen follows
     * the current fields of mGambleInfo.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        initContent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    /**
     * Opens the gamble list, which also finishes this activity, before the default back handling
     * runs.
     */
    @Override
    public void onBackPressed() {
        openMyGamblesPage();
        super.onBackPressed();
    }

    private void init(){
        mGambleNameView=(TextView)findViewById(R.id.gamble_result_title);
        mGambleWagerView=(TextView)findViewById(R.id.gamble_result_wager);
        mGambleMaxplayerView=(TextView)findViewById(R.id.gamble_result_maxplayer);
        mGambleDeadlineView=(TextView)findViewById(R.id.gamble_result_deadline);
        mWeixinFriendShareView = (ImageView) findViewById(R.id.wx_friend_share_button);
        mWeixinCircleShareView = (ImageView) findViewById(R.id.wx_circle_share_button);
        mWeiboShareView = (ImageView) findViewById(R.id.weibo_share_button); 
        mQQShareView = (ImageView) findViewById(R.id.qq_share_button); 
        // Runs after mShareUrl and mGambleInfo are set in onCreate; the view lookups around it do
        // not affect it.
        initShareValues();
        mFinishView=(ImageView)findViewById(R.id.gamble_result_finish);
    }
    
    private void initShare(){
        mWeixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        mWeixinAPI.registerApp("YOUR_WEIXIN_APP_ID");
        
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(GambleResultPreviewActivity.this, "YOUR_WEIBO_APP_KEY");   
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());  
        // Lets a user who signed in with QQ share without a second QQ login.
        setTencentAccessToken();
    }
    
    private void initContent(){
        // A max player count of 0 hides that row entirely rather than showing a zero.
        if(mGambleInfo.getMaxPlayer() == 0){
            mGambleMaxplayerView.setVisibility(View.GONE);
        } else{
            mGambleMaxplayerView.setVisibility(View.VISIBLE);
        }
        mGambleName=mGambleInfo.getName();
        mGambleWager=mGambleInfo.getResultContent();
        mGambleMaxplayer=String.format(getString(R.string.gamble_result_maxplayer_format), mGambleInfo.getMaxPlayer());
        String day="";
        String hour="";
        // Empty parts are left out: for example 2 days and 0 hours passes "2天" and "" to the
        // deadline format, and 0 days and 5 hours passes "" and "5小时 ".
        if(mGambleInfo.getDeadlineDay()>0){
            day=mGambleInfo.getDeadlineDay()+"天";
        }
        if(mGambleInfo.getDeadlineHour()>0){
            hour=mGambleInfo.getDeadlineHour()+"小时 ";
        }
        mGambleDeadline=String.format(getString(R.string.gamble_result_deadline_format), day,hour);
        
        
        mGambleNameView.setText(mGambleName);
        mGambleWagerView.setText(mGambleWager);
        mGambleMaxplayerView.setText(mGambleMaxplayer);
        mGambleDeadlineView.setText(mGambleDeadline);
        // Called from onResume, so each resume replaces the previous listeners with new instances.
        setListener();
    }
    
    private void setListener(){
        setWeixinShareListener();
        setWeiboShareListener();
        setQQShareListener();
        mFinishView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMyGamblesPage();
            }
        });
    }
    
    private class ShareWeixinTimeline implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(GambleResultPreviewActivity.this, "gamble_share_to_weixin_circle");
            // The timeline scene posts to WeChat Moments; ShareWeixinFriend below uses the session
            // scene for a single chat.
            shareWebPageToWeixin(SendMessageToWX.Req.WXSceneTimeline);
        }
    }

    private class ShareWeixinFriend implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(GambleResultPreviewActivity.this, "gamble_share_to_weixin_friend");
            shareWebPageToWeixin(SendMessageToWX.Req.WXSceneSession);
        }
    }

    private void setWeixinShareListener(){
        mWeixinFriendShareView.setOnClickListener(new ShareWeixinFriend());
        mWeixinCircleShareView.setOnClickListener(new ShareWeixinTimeline());
    }

    private void setWeiboShareListener(){
        mWeiboShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The app is registered with Weibo on every tap, before the install check; if
                    // the Weibo client is missing the tap does nothing and shows no hint.
                    mWeiboShareAPI.registerApp();
                    if(mWeiboShareAPI.isWeiboAppInstalled()){
                        ShareToWeiboClient(); 
                    }
            }
        });
    }

    private void setQQShareListener(){
        mQQShareView.setOnClickListener(new ShareQzone());
    }

    private class ShareQzone implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Shares at once when the Tencent session, possibly seeded by setTencentAccessToken,
            // is valid and has an open id; otherwise logs in first and shares from the login's
            // onComplete, while error and cancel are only logged.
            if(mTencent.isSessionValid()&&mTencent.getOpenId() != null){
                share();
            } else {
                mTencent.login(GambleResultPreviewActivity.this, "", new IUiListener() {
                    @Override
                    public void onError(UiError error) {
                        Utils.LogDebug(TAG, "onError :" + error.toString());
                    }

                    @Override
                    public void onComplete(Object jsonObject) {
                        Utils.LogDebug(TAG, "Login onComplete");
                        share();
                    }

                    @Override
                    public void onCancel() {
                        Utils.LogDebug(TAG, "onCancel");
                    }
                });
            }
            
        }

        /**
         * The analytics event is recorded as soon as the share call is made, whatever the user
         * then does in the QQ screen.
         */
        private void share(){
            shareWebpageToQZone();
            MobclickAgent.onEvent(GambleResultPreviewActivity.this, "gamble_share_to_qzone");
        }

        private void shareWebpageToQZone() {
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", mShareValues.title);
            params.putString("summary", mShareValues.description);
            params.putString("targetUrl", mShareValues.webPageUrl);
            // The preview image is the current user's icon URL, not the gamble artwork used for
            // WeChat and Weibo.
            params.putString("imageUrl", UserManager.getInstance().getUserIconUrl());
            // The listener only logs the outcome; nothing on this screen changes after sharing.
            mTencent.shareToQQ(GambleResultPreviewActivity.this, params, new IUiListener() {
                @Override
                public void onError(UiError error) {
                    Utils.LogDebug(TAG, "onError :" + error.toString());
                }

                @Override
                public void onComplete(Object response) {
                    Utils.LogDebug(TAG, "shareWebpageToQZone onComplete");
                }

                @Override
                public void onCancel() {
                    Utils.LogDebug(TAG, "onCancel");
                }
            });
        }
    }

    private void initShareValues(){
        mShareValues = new ShareValues();
        mShareValues.title = mGambleInfo.getName();
        mShareValues.webPageUrl = mShareUrl;
        // The description combines the current user's name with the gamble name through the
        // gamble_share_describe_format string.
        mShareValues.description = String.format(getString(R.string.gamble_share_describe_format), UserManager.getInstance().getName(),mGambleInfo.getName());
    }
    
    /**
     * CLEAR_TOP drops any activities above an existing GambelMyBetAvtivity in the task, and finish
     * removes this screen, so back from the list does not return here.
     */
    private void openMyGamblesPage(){
        Intent intent = new Intent(GambleResultPreviewActivity.this, GambelMyBetAvtivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        MobclickAgent.onEvent(GambleResultPreviewActivity.this, "gamble_my_list");
    }
    
    //**********************QQ空间*****************************//

    private void setTencentAccessToken(){
        // Only accounts that came from QQ and are still valid are copied into the Tencent client;
        // expiresIn is turned into a string for setAccessToken.
        UserManager manager = UserManager.getInstance();
        if(manager.isFromQQ() && manager.isAccountValid()){  
            mTencent.setAccessToken(manager.getAccount().getAccessToken(), String.valueOf(manager.getAccount().getExpiresIn())); 
            mTencent.setOpenId(manager.getAccount().getOpenId());
        }
    }
    
    //**********************新浪微博*****************************//
    private void ShareToWeiboClient(){
        shareWebpageToWeiboClient();
        MobclickAgent.onEvent(GambleResultPreviewActivity.this, "gamble_share_to_weibo");
    }
    
    /**
     * The Weibo client returns its result as a new intent; handleWeiboResponse decodes it and
     * calls onResponse on this activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    //**********************微信*****************************//
    private void shareWebPageToWeixin(int shareTo) {
        // Without WeChat installed the user sees a toast and nothing is sent.
        if (!mWeixinAPI.isWXAppInstalled()) {
            Toast.makeText(this, R.string.install_weixin_hint, Toast.LENGTH_SHORT).show();
            return;
        }
    
        if (mShareValues == null) {
            return;
        }


        WXWebpageObject pageObj = new WXWebpageObject();
        // Null title, URL or description fields are skipped, leaving the SDK object's own defaults
        // in place.
        if (mShareValues.webPageUrl != null) {
            pageObj.webpageUrl = mShareValues.webPageUrl;
        }
        WXMediaMessage msg = new WXMediaMessage(pageObj);

        // The thumbnail always comes from the bundled default icon, scaled to 100 by 100 pixels
        // and turned into PNG bytes through BitmapUtils before it is attached.
        BitmapDrawable db = (BitmapDrawable)getResources().getDrawable(R.drawable.share_gamble_default_icon);
        Bitmap cover = db.getBitmap();
        Bitmap thumbBmp = Bitmap.createScaledBitmap(cover, 100, 100, false);
        if (thumbBmp != null) {
            msg.thumbData = BitmapUtils.bmpToPNGByteArray(thumbBmp, 100, true);
        }
        if (mShareValues.title != null) {
            msg.title = mShareValues.title;
        }
        if (mShareValues.description != null) {
            msg.description = mShareValues.description;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with a type plus the current time in milliseconds, for example
        // "webpage" followed by the millisecond count.
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = shareTo;

        mWeixinAPI.sendReq(req);
    }

    /**
     * With a null type only the millisecond count is returned.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    //**********************新浪微博*****************************//

    private void shareWebpageToWeiboClient() { 
        TextObject textObject = getTextObj();

        // The same decoded icon bitmap is used both as the standalone image and as the web page
        // card's thumbnail.
        Bitmap thumbBitmap = getWeiboThumbBitmap();
        ImageObject imageObject=new ImageObject();
        imageObject.setImageObject(thumbBitmap);

        // The multi-message carries text, image and web page together, so Weibo receives the
        // description, the icon and the link card in one request.
        WebpageObject webpageObject =getWebpageObj(thumbBitmap);
 
        WeiboMultiMessage multiMessage = new WeiboMultiMessage();
        multiMessage.textObject = textObject;
        if(imageObject!=null){
            multiMessage.imageObject = imageObject;
        }
        multiMessage.mediaObject = webpageObject;
 
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // The transaction is just the current time in milliseconds, with no type prefix as in the
        // WeChat path.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = multiMessage;
        mWeiboShareAPI.sendRequest(request);
       
    }
    
    private WebpageObject getWebpageObj(Bitmap thumbBitmap) {
        WebpageObject mediaObject = new WebpageObject();
        // Each call gets a new GUID, so every share is sent as a new media object.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title =mShareValues.title;
        mediaObject.description =mShareValues.description;
        mediaObject.actionUrl = mShareValues.webPageUrl;
        mediaObject.setThumbImage(thumbBitmap);
        return mediaObject;
    }
    
    /**
     * An inSampleSize of 1 decodes the icon at full resolution with no downsampling.
     */
    private Bitmap getWeiboThumbBitmap() {
        BitmapFactory.Options options=new BitmapFactory.Options();
        options.inSampleSize = 1;
        return BitmapFactory.decodeResource(getResources(), R.drawable.share_gamble_default_icon,options);
    }
    
    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // The Weibo post text is the same description used as the WeChat and QQ summary.
        textObject.text = mShareValues.description;
        return textObject;
    }

    /**
     * Each of the three known Weibo result codes is only logged; any other code is ignored and the
     * screen does not react.
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        switch (baseResp.errCode) {
        case WBConstants.ErrorCode.ERR_OK:
            Utils.LogDebug(TAG, "WBConstants.ErrorCode.ERR_OK");
            break;
        case WBConstants.ErrorCode.ERR_CANCEL:
            Utils.LogDebug(TAG, "WBConstants.ErrorCode.ERR_CANCEL");
            break;
        case WBConstants.ErrorCode.ERR_FAIL:
            Utils.LogDebug(TAG, "WBConstants.ErrorCode.ERR_FAIL");
            break;
        }
    }
}
