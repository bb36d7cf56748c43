/*
 * Shows a bottom-sheet popup that shares one ShareValues item (title, description and page URL,
 * read from the launching intent) to Weixin friends, the Weixin timeline, Weibo or QQ. onCreate
 * creates the three SDK clients and seeds the QQ session from UserManager. Click listeners then
 * build each SDK's request from the shared mShareValues field. Every successful send ends in
 * closeSelf, so the popup closes after one share. Weibo results come back through
 * handleWeiboResponse, called from both onCreate and onNewIntent, into onResponse, which also
 * closes the popup.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.Utils;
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

import java.io.Serializable;

public class GambleSharePopupActivity extends Activity implements IWeiboHandler.Response {


    /**
     * Intent extra key whose value must be a ShareValues; onCreate reads it and casts it, so any
     * other Serializable type under this key throws ClassCastException.
     */
    public final static String PARAMS_SHARE_VALUE = "shareValues";
    public final static String PARAMS_SHARE_TYPE = "shareType";

    private static final String TAG = "SharePopupWindow";

    // share type
    public static final int SHARE_TYPE_IMAGE = 0;
    public static final int SHARE_TYPE_VIDEO_URL = 1;
    public static final int SHARE_TYPE_INVITE_URL = 2;

    private Button mCancelButton;

    private TextView mWeixinFriendShareButton;
    private TextView mWeixinCircleShareButton;
    private TextView mWeiboButton;
    private TextView mQZoneButton;
    private TextView mTitleTextView;

    /**
     * Stays null when the extra is missing, and then every share button does nothing; each click
     * path checks it before any request is built.
     */
    private ShareValues mShareValues;
    private String mTitle;

    private IWXAPI mWeixinAPI = null;
    private IWeiboShareAPI mWeiboShareAPI;

    Tencent mTencent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_share_popup_for_gamble);
        // Slides the sheet in from the bottom; closeSelf applies the matching exit animation.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
        Intent data = getIntent();
        if(data != null && data.hasExtra(PARAMS_SHARE_VALUE)){
            mShareValues = (ShareValues)data.getSerializableExtra(PARAMS_SHARE_VALUE);
        } 
        mCancelButton = (Button)findViewById(R.id.cancel_button);
        mWeixinFriendShareButton = (TextView)findViewById(R.id.weixin_friend_button);
        mWeixinCircleShareButton = (TextView)findViewById(R.id.weixin_circle_button);

        mWeiboButton = (TextView)findViewById(R.id.weibo_button);
        mQZoneButton = (TextView)findViewById(R.id.qzone_button);

        mTitleTextView = (TextView)findViewById(R.id.title_textview);
        mTitle = getResources().getString(R.string.share_to);
        mTitleTextView.setText(mTitle);
        
        mWeixinAPI = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        mWeixinAPI.registerApp("YOUR_WEIXIN_APP_ID");

        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, "YOUR_WEIBO_APP_KEY");

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        // Must run after createInstance because it writes the token into mTencent.
        setTencentAccessToken();

        mCancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });
        setButtonListener();
        // Passes the launching intent so that a Weibo result delivered when the activity is
        // created reaches onResponse; onNewIntent covers results that arrive while it is already
        // running.
        mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
    }

    private void setButtonListener() {
        setWeixinShareListener();
        mWeiboButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Registers before the install check; when Weibo is not installed, or there is
                // nothing to share, the click does nothing and the popup stays open.
                mWeiboShareAPI.registerApp();
                if(mWeiboShareAPI.isWeiboAppInstalled() && mShareValues != null) {
                    ShareToWeiboClient();
                }

            }
        });
        mQZoneButton.setOnClickListener(new ShareQzone());
    }

    /**
     * overridePendingTransition comes after finish so that the slide animation applies to this
     * exit and not the default one.
     */
    private void closeSelf(){
        finish();
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
    }

    private class ShareQzone implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            // Shares directly only with a valid session and an open id; otherwise it logs in first
            // and shares only from onComplete. Null mShareValues does nothing, as for Weixin.
            if (mShareValues == null) {
                return;
            }
            if (mTencent.isSessionValid() && mTencent.getOpenId() != null) {
                share();
            } else {
                // The empty string is the login scope. onError and onCancel only log, so a failed
                // or cancelled login leaves the popup open and shares nothing.
                mTencent.login(GambleSharePopupActivity.this, "", new IUiListener(){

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

        private void share() {
            shareWebpageToQZone();
            MobclickAgent.onEvent(GambleSharePopupActivity.this, "gamble_share_to_qzone");
        }

        /**
         * Builds the parameter bundle that shareToQQ reads. The image is the logged-in user's icon
         * URL from UserManager, not anything from mShareValues. All three callbacks close the
         * popup, so even a cancelled share dismisses it.
         */
        private void shareWebpageToQZone(){
            final Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", mShareValues.title);
            params.putString("summary", mShareValues.description);
            params.putString("targetUrl", mShareValues.webPageUrl);
            params.putString("imageUrl", UserManager.getInstance().getUserIconUrl());
            mTencent.shareToQQ(GambleSharePopupActivity.this, params, new IUiListener() {

                @Override
                public void onError(UiError error) {
                    Utils.LogDebug(TAG, "onError :" + error.toString());
                    closeSelf();
                }

                @Override
                public void onComplete(Object response) {
                    Utils.LogDebug(TAG, "shareWebpageToQZone onComplete");
                    closeSelf();
                }

                @Override
                public void onCancel() {
                    Utils.LogDebug(TAG, "onCancel");
                    closeSelf();
                }
            });
        }
    }

    /**
     * Only a QQ login with a valid account preloads the token and open id. In every other case
     * mTencent has no session, so the QZone button goes through login first. expiresIn is turned
     * into a string because setAccessToken takes both values as strings.
     */
    private void setTencentAccessToken() {
        UserManager userManager = UserManager.getInstance();
        if(userManager.isFromQQ() && userManager.isAccountValid()){
            mTencent.setAccessToken(userManager.getAccount().getAccessToken(),
                    String.valueOf(userManager.getAccount().getExpiresIn()));
            mTencent.setOpenId(userManager.getAccount().getOpenId());
        }
    }

    /**
     * Calls closeSelf after super so that the back key also uses the bottom slide-out animation.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        closeSelf();
    }

    private void ShareToWeiboClient(){
        shareWebpageToWeiboClient();
        MobclickAgent.onEvent(this, "gamble_share_to_weibo");
    }

    /**
     * Delivers Weibo results that arrive as a new intent while the popup is still alive.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    private class ShareWeixinFriend implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(GambleSharePopupActivity.this, "gamble_share_to_weixin_friend");
            shareWebPageToWeixin(SendMessageToWX.Req.WXSceneSession);
        }
    }

    private class ShareWeixinTimeline implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            MobclickAgent.onEvent(GambleSharePopupActivity.this, "gamble_share_to_weixin_circle");
            shareWebPageToWeixin(SendMessageToWX.Req.WXSceneTimeline);
        }
    }

    private void setWeixinShareListener() {
        mWeixinFriendShareButton.setOnClickListener(new ShareWeixinFriend());
        mWeixinCircleShareButton.setOnClickListener(new ShareWeixinTimeline());
    }

    /**
     * shareTo is the Weixin scene constant, session or timeline, chosen by the clicked button. If
     * Weixin is missing, a toast is shown and the popup stays open. Null share values do nothing.
     * Title, description and URL are copied only when non-null, so null fields keep the SDK
     * object's defaults. The popup closes right after sendReq without waiting for a Weixin result.
     */
    private void shareWebPageToWeixin(int shareTo){
        if (!mWeixinAPI.isWXAppInstalled()) {
            Toast.makeText(this, R.string.install_weixin_hint, Toast.LENGTH_SHORT).show();
        } else {
            if(mShareValues != null){
                WXWebpageObject pageObj = new WXWebpageObject();
                if(mShareValues.webPageUrl != null) {
                    pageObj.webpageUrl = mShareValues.webPageUrl;
                } 
                WXMediaMessage msg = new WXMediaMessage(pageObj);
                // The cast requires this drawable resource to be a bitmap; any other drawable type
                // would throw here.
                BitmapDrawable db = (BitmapDrawable)getResources().getDrawable(R.drawable.share_gamble_default_icon);
                Bitmap cover = db.getBitmap();
                // Scales the fixed default icon to a 100×100 thumbnail whatever its source size.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(cover, 100, 100, false);
                if(thumbBmp != null){
                    msg.thumbData = BitmapUtils.bmpToPNGByteArray(thumbBmp, 100, true);
                }
                if(mShareValues.title != null) {
                    msg.title = mShareValues.title;
                }
                if(mShareValues.description != null) {
                    msg.description = mShareValues.description;
                }

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = buildTransaction("webpage");
                req.message = msg;
                req.scene = shareTo;
                mWeixinAPI.sendReq(req);
                closeSelf();
            }
        }
    }

    /**
     * Makes a per-request transaction id from the type plus the current milliseconds, for example
     * "webpage" followed by the millisecond count; a null type gives the milliseconds alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();

    }

    /**
     * Sends one Weibo multi-message containing the description as text, the default icon as an
     * image and a webpage card that uses the same bitmap as its thumbnail. Only the Weibo click
     * handler reaches this, after it has checked that mShareValues is non-null. The popup closes
     * after sendRequest, and onResponse closes it again when Weibo answers.
     */
    private void shareWebpageToWeiboClient() {

        TextObject textObject = getTextObj();

        Bitmap thumbBitmap = getWeiboThumbBitmap();
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(thumbBitmap);
        imageObject.setThumbImage(thumbBitmap);

        WebpageObject webpageObject = getWebpageObj(thumbBitmap);
        WeiboMultiMessage multiMessage=new WeiboMultiMessage();
        multiMessage.textObject = textObject;
        if(imageObject != null) {
            multiMessage.imageObject = imageObject;
        }
        multiMessage.mediaObject = webpageObject;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = multiMessage;
        mWeiboShareAPI.sendRequest(request);
        closeSelf();
    }

    private WebpageObject getWebpageObj(Bitmap thumbBitmap) {
        WebpageObject mediaObject = new WebpageObject();
        // Gives each share a fresh GUID as the webpage object's identifier.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = mShareValues.title;
        mediaObject.description = mShareValues.description;
        mediaObject.actionUrl = mShareValues.webPageUrl;

        mediaObject.setThumbImage(thumbBitmap);
        return mediaObject;
    }

    private Bitmap getWeiboThumbBitmap() {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // A sample size of 1 decodes the icon at full resolution without downsampling.
        opts.inSampleSize= 1;
        return BitmapFactory.decodeResource(getResources(),
                R.drawable.share_gamble_default_icon, opts);
    }

    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        textObject.text = mShareValues.description;
        return textObject;
    }

    /**
     * Serializable so it can travel as an intent extra under PARAMS_SHARE_VALUE. The fixed
     * serialVersionUID keeps the written and read class versions compatible.
     */
    public static class ShareValues implements Serializable  {

        private static final long serialVersionUID = -4099530486226249151L;
        public String title;
        public String description;

        public String webPageUrl;

        @Override
        public String toString() {
            return "ShareValues [title=" + title + ", description=" + description + ", webPageUrl=" + webPageUrl
                    + "]";
        }


    }

    /**
     * Overloads Activity.setTitle with a String parameter. It must be called after onCreate,
     * because mTitleTextView is assigned there; a null title keeps the current text.
     */
    public void setTitle(String title){
        if(title != null) {
            mTitle = title;
            mTitleTextView.setText(mTitle);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResp) {
        // Weibo error codes: 0 = OK, 1 = cancel, 2 = fail
        switch (baseResp.errCode) {
        // All three known codes close the popup; any other code is ignored and leaves it open.
        case WBConstants.ErrorCode.ERR_OK:
            Utils.LogDebug(TAG, "WBConstants.ErrorCode.ERR_OK");
            closeSelf();
            break;
        case WBConstants.ErrorCode.ERR_CANCEL:
            Utils.LogDebug(TAG, "WBConstants.ErrorCode.ERR_CANCEL");
            closeSelf();
            break;
        case WBConstants.ErrorCode.ERR_FAIL:
            Utils.LogDebug(TAG, "WBConstants.ErrorCode.ERR_FAIL");
            closeSelf();
            break;
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause so the analytics agent records how long this popup is
        // in the foreground.
        MobclickAgent.onResume(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        
    }

}
