/*
 * Shows a popup that slides up from the bottom and sends one piece of content to WeChat friends,
 * WeChat Moments, Weibo or QQ Zone. The launching Intent supplies an int share type and a
 * serialized ShareValues. onCreate reads both into fields, creates the three SDK clients and wires
 * each button. Each button handler branches on mShareType to pick an image or web-page builder,
 * sends the message through its SDK and logs an analytics event named for the platform and the
 * type. The WeChat buttons close the popup straight after sending, QQ Zone closes after share()
 * runs, and Weibo closes only when its result comes back through onResponse.
 */
package com.duowan.huanjuwan.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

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
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

/**
 * Implements IWeiboHandler.Response so that the Weibo SDK can hand share results back to
 * onResponse when it is given an Intent from onCreate or onNewIntent.
 */
public class SharePopupActivity extends Activity implements IWeiboHandler.Response{
    private final static String TAG = "SharePopupWindow";
    /**
     * Extra keys the launching code must use: the type goes in as an int under PARAMS_SHARE_TYPE,
     * and the content goes in as a ShareValues under PARAMS_SHARE_VALUE.
     */
    public final static String PARAMS_SHARE_TYPE = "shareType";
    public final static String PARAMS_SHARE_VALUE = "shareValues";

    /**
     * Values for PARAMS_SHARE_TYPE. Any other value, including the default -1, matches no branch
     * in the handlers, so nothing is sent.
     */
    public final static int SHARE_TYPE_IMAGE = 0;
    public final static int SHARE_TYPE_VIDEO_URL = 1;
    public final static int SHARE_TYPE_INVITE_URL = 2;

    /**
     * Stays -1 when the Intent lacks the type extra.
     */
    private int mShareType = -1;
    private ShareValues mShareValues;

    // common buttons
    private Button mCancelButton;
    private TextView mWeixinFriendButton;
    private TextView mWeixinCircleButton;
    private TextView mWeiboButton;
    private TextView mQZoneButton;
    private TextView mTitleTextView;

    // weixin
    private IWXAPI mIwxapi = null;

    // weibo
    private IWeiboShareAPI  mWeiboShareAPI;

    // qzone
    Tencent                 mTencent = null;

    // title string
    private String          mTitle;

    /**
     * Decoded in onCreate from ShareValues.image. It stays null when no image bytes came in, and
     * decodeByteArray also returns null for bytes it cannot decode.
     */
    private Bitmap mVideoCover;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.window_share_popup);

        // Plays the same animation pair that closeSelf uses when the popup closes.
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);

        // retrieve the share type and the share values
        Intent data = getIntent();
        if (data != null) {
            if (data.hasExtra(PARAMS_SHARE_TYPE)) {
                mShareType = data.getIntExtra(PARAMS_SHARE_TYPE, -1);
            }
            if (data.hasExtra(PARAMS_SHARE_VALUE)) {
                // The cast needs the extra to be a ShareValues. When the extra is absent,
                // mShareValues stays null, and both WeChat builders check for that.
                mShareValues = (ShareValues)data.getSerializableExtra(PARAMS_SHARE_VALUE);
                // The decode runs only when image bytes were sent; without them mVideoCover stays
                // null.
                if (mShareValues.image != null) {
                    mVideoCover = BitmapFactory.decodeByteArray(mShareValues.image, 0, mShareValues.image.length);
                }
            }
        }

        mCancelButton = (Button)findViewById(R.id.cancel_button);
        mWeixinFriendButton = (TextView)findViewById(R.id.weixin_friend_button);
        mWeixinCircleButton = (TextView)findViewById(R.id.weixin_circle_button);
        mWeiboButton = (TextView)findViewById(R.id.weibo_button);
        mQZoneButton = (TextView)findViewById(R.id.qzone_button);
        mTitleTextView = (TextView)findViewById(R.id.title_textview);

        mTitle = getResources().getString(R.string.share_to);
        mTitleTextView.setText(mTitle);

        // init weixin module
        mIwxapi = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID", true);
        // Registers with the same id that created the client. This runs once per popup, before any
        // sendReq in the WeChat builders.
        mIwxapi.registerApp("YOUR_WEIXIN_APP_ID");

        // init mWeiboShareAPI and qq
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(SharePopupActivity.this, "YOUR_WEIBO_APP_KEY");
        // Uses the application context so the client does not hold this short-lived activity. The
        // next call copies in the app's QQ login, so the session check in ShareQzone can pass
        // without a new login.
        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
        setTencentAccessToken();

        // create listeners
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeSelf();
            }
        });

        // The friend and Moments listeners differ only in the WeChat scene they pass and the event
        // names they log.
        mWeixinFriendButton.setOnClickListener(new ShareWeixinFriend());
        mWeixinCircleButton.setOnClickListener(new ShareWeixinTimeline());

        mWeiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Registers on every tap, before the install check. If the Weibo app is missing,
                // the tap does nothing and the popup stays open.
                mWeiboShareAPI.registerApp();
                if (mWeiboShareAPI.isWeiboAppInstalled()) {
                    shareToWeiboClient(mShareType);
                }
            }
        });

        mQZoneButton.setOnClickListener(new ShareQzone());

        // Gives the launch Intent to the Weibo SDK, which calls onResponse when that Intent
        // carries a share result. onNewIntent does the same for Intents sent to an instance that
        // is already running.
        mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
    }

    /**
     * overridePendingTransition has to follow finish directly to set the exit animation for this
     * close.
     */
    private void closeSelf() {
        finish();
        overridePendingTransition(R.anim.push_bottom_in, R.anim.push_bottom_out);
    }

    /**
     * Copies the token only when the user signed in with QQ and the account is still valid;
     * otherwise the Tencent client starts without a session. The expiry is turned into a String
     * because setAccessToken takes both values as strings.
     */
    private void setTencentAccessToken() {
        UserManager userManager = UserManager.getInstance();
        if (userManager.isFromQQ() && userManager.isAccountValid()) {
            mTencent.setAccessToken(userManager.getAccount().getAccessToken(),
                    String.valueOf(userManager.getAccount().getExpiresIn()));
            mTencent.setOpenId(userManager.getAccount().getOpenId());
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Calling closeSelf after super sets the slide-out animation for a back press too.
        closeSelf();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Image shares send text with the thumbnail image. Both URL types send the same web-page
     * message and differ only in the event name. An unknown type sends nothing and logs no event.
     */
    private void shareToWeiboClient(int shareType) {
        if (shareType == SHARE_TYPE_IMAGE) {
            shareImageToWeiboClient();
            MobclickAgent.onEvent(SharePopupActivity.this, "picture_weibo_share");
        } else if (shareType == SHARE_TYPE_VIDEO_URL) {
            shareWebpageToWeiboClient();
            MobclickAgent.onEvent(SharePopupActivity.this, "weibo_share");
        } else if (shareType == SHARE_TYPE_INVITE_URL) {
            shareWebpageToWeiboClient();
            MobclickAgent.onEvent(SharePopupActivity.this, "share_weibo_url_share");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Routes a Weibo result sent to the running popup into onResponse, which closes it.
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    /**
     * Builds a post from the hashtag text, the thumbnail image if there is one, and a link card.
     * Weibo shows all three together.
     */
    private void shareWebpageToWeiboClient() {
        TextObject textObj = getTextObj();
        ImageObject imageObj = getImageObj();
        WebpageObject webObj = getWebpageObj();

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = textObj;
        if (imageObj != null) {
            weiboMessage.imageObject = imageObj;
        }
        weiboMessage.mediaObject = webObj;

        SendMultiMessageToWeiboRequest weiboRequest = new SendMultiMessageToWeiboRequest();
        // The current time in milliseconds, as a string, tags the request; each tap gets its own
        // value.
        weiboRequest.transaction = String.valueOf(System.currentTimeMillis());
        weiboRequest.multiMessage = weiboMessage;

        mWeiboShareAPI.sendRequest(weiboRequest);
    }

    private void shareImageToWeiboClient() {
        TextObject textObj = getTextObj();
        ImageObject imageObj = getImageObj();

        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        weiboMessage.textObject = textObj;
        // Unlike the web-page path, this sets imageObject without a null check, so a missing
        // thumbnail leaves the field null.
        weiboMessage.imageObject = imageObj;

        SendMultiMessageToWeiboRequest weiboRequest = new SendMultiMessageToWeiboRequest();
        weiboRequest.transaction = String.valueOf(System.currentTimeMillis());
        weiboRequest.multiMessage = weiboMessage;

        mWeiboShareAPI.sendRequest(weiboRequest);
    }

    /**
     * Each call makes a fresh GUID for identify, so two shares of the same page are separate
     * objects. actionUrl is the link the card opens.
     */
    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = mShareValues.title;
        mediaObject.description = mShareValues.description;

        // The thumbnail bytes may be null (a cover with no drawing cache): the page then goes without one.
        if (mShareValues.thumbnail != null) {
            mediaObject.setThumbImage(BitmapFactory.decodeByteArray(mShareValues.thumbnail, 0, mShareValues.thumbnail.length));
        }
        mediaObject.actionUrl = mShareValues.webPageUrl;
        return mediaObject;
    }

    private TextObject getTextObj() {
        TextObject textObject = new TextObject();
        // Wraps the app name in hashes and adds the description. For example, app name "Fun" and
        // description "watch this" give "#Fun#watch this".
        textObject.text = "#" + getString(R.string.app_name) + "#" + mShareValues.description;
        return textObject;
    }

    /**
     * This decodes the thumbnail bytes, not the image bytes, so image shares to Weibo carry only
     * the thumbnail. Without thumbnail bytes it returns null, and the post goes without an image.
     */
    private ImageObject getImageObj() {
        if (mShareValues.thumbnail == null) {
            return null;
        }
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(BitmapFactory.decodeByteArray(mShareValues.thumbnail, 0, mShareValues.thumbnail.length));
        return imageObject;
    }

    /**
     * shareTo is WXSceneSession for a friend chat or WXSceneTimeline for Moments. The install
     * check comes before the content check, so the hint toast shows even when there is nothing to
     * send. Null fields keep the SDK defaults.
     */
    private void shareWebPageToWeixin(int shareTo) {
        if(!mIwxapi.isWXAppInstalled()) {
            Toast.makeText(this, R.string.install_weixin_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        if (mShareValues == null) {
            return;
        }

        // 用url初始化WXWebpageObject.
        WXWebpageObject webpage = new WXWebpageObject();
        if (mShareValues.webPageUrl != null) {
            webpage.webpageUrl = mShareValues.webPageUrl;
        }

        // 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        if (mShareValues.thumbnail != null) {
            msg.thumbData = mShareValues.thumbnail;
        }
        if (mShareValues.title != null) {
            msg.title = mShareValues.title;
        }
        if (mShareValues.description != null) {
            msg.description = mShareValues.description;
        }
        
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = shareTo;
        mIwxapi.sendReq(req);
    }

    private void shareImageToWeixin(int shareTo) {
        if(!mIwxapi.isWXAppInstalled()) {
            Toast.makeText(this, R.string.install_weixin_hint, Toast.LENGTH_SHORT).show();
            return;
        }

        // An image share needs the full image bytes and returns silently without them; the
        // thumbnail, title and description are optional.
        if (mShareValues == null || mShareValues.image == null) {
            return;
        }

        // WeChat gets the full image bytes here, while thumbData below gets the smaller thumbnail.
        WXImageObject imgObj = new WXImageObject(mShareValues.image);

        WXMediaMessage msg = new WXMediaMessage(imgObj);
        if (mShareValues.thumbnail != null) {
            msg.thumbData = mShareValues.thumbnail;
        }
        if (mShareValues.title != null) {
            msg.title = mShareValues.title;
        }
        if (mShareValues.description != null) {
            msg.description = mShareValues.description;
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = shareTo;
        mIwxapi.sendReq(req);
    }

    /**
     * Adds the current milliseconds to the type. For example, "img" at 12345 ms gives "img12345",
     * and a null type gives just "12345".
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Sends to a WeChat friend chat. It then closes whether or not anything was sent, including
     * when WeChat is not installed and only the toast was shown.
     */
    private class ShareWeixinFriend implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mShareType == SHARE_TYPE_IMAGE) {
                shareImageToWeixin(SendMessageToWX.Req.WXSceneSession);
                MobclickAgent.onEvent(SharePopupActivity.this, "picture_friend_share");
            } else if (mShareType == SHARE_TYPE_VIDEO_URL) {
                shareWebPageToWeixin(SendMessageToWX.Req.WXSceneSession);
                MobclickAgent.onEvent(SharePopupActivity.this, "share_friend_page_share");
            } else if (mShareType == SHARE_TYPE_INVITE_URL) {
                shareWebPageToWeixin(SendMessageToWX.Req.WXSceneSession);
                MobclickAgent.onEvent(SharePopupActivity.this, "share_friend_url_share");
            }
            closeSelf();
        }
    }

    /**
     * Same flow as ShareWeixinFriend, but uses the Moments scene and its own event names.
     */
    private class ShareWeixinTimeline implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mShareType == SHARE_TYPE_IMAGE) {
                shareImageToWeixin(SendMessageToWX.Req.WXSceneTimeline);
                MobclickAgent.onEvent(SharePopupActivity.this, "picture_friend_circle_share");
            } else if (mShareType == SHARE_TYPE_VIDEO_URL) {
                shareWebPageToWeixin(SendMessageToWX.Req.WXSceneTimeline);
                MobclickAgent.onEvent(SharePopupActivity.this, "share_friend_circle_page_share");
            } else if (mShareType == SHARE_TYPE_INVITE_URL) {
                shareWebPageToWeixin(SendMessageToWX.Req.WXSceneTimeline);
                MobclickAgent.onEvent(SharePopupActivity.this, "share_friend_circle_url_share");
            }
            closeSelf();
        }
    }

    /**
     * Shares at once when the client has a valid session and an open id. Otherwise it starts a QQ
     * login with an empty scope string and shares only on completion. A login error or cancel just
     * logs, and the popup stays open.
     */
    private class ShareQzone implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (mTencent.isSessionValid() &&
                    mTencent.getOpenId() !=null) {
                share();
            } else {
                mTencent.login(SharePopupActivity.this, "", new IUiListener() {
                    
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
         * Maps the share type to a QZone request and logs the event. It then closes the popup
         * after the request is handed to the SDK, before the QQ listener reports any result.
         */
        private void share() {
            if (mShareType == SHARE_TYPE_IMAGE) {
                shareImageToQZone();
                MobclickAgent.onEvent(SharePopupActivity.this, "picture_qzone_share");
            } else if (mShareType == SHARE_TYPE_VIDEO_URL) {
                shareWebpageToQZone();
                MobclickAgent.onEvent(SharePopupActivity.this, "qzone_share");
            } else if (mShareType == SHARE_TYPE_INVITE_URL) {
                shareWebpageToQZone();
                MobclickAgent.onEvent(SharePopupActivity.this, "share_qzone_url_share");
            }
            closeSelf();
        }

        // 分享图片
        private void shareImageToQZone() {
            Bundle params = new Bundle();
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", mShareValues.localImageUrl);
            params.putString("appName", getString(R.string.app_name));
            mTencent.shareToQQ(SharePopupActivity.this, params , new IUiListener() {

                @Override
                public void onError(UiError error) {
                    Utils.LogDebug(TAG, "onError :" + error.toString());
                }

                @Override
                public void onComplete(Object arg0) {
                    Utils.LogDebug(TAG, "shareImageToQZone onComplete");
                }

                @Override
                public void onCancel() {
                    Utils.LogDebug(TAG, "onCancel");
                }
            });
        }

        // 分享网页
        private void shareWebpageToQZone() {
            // Sends a link card with req_type 1. The picture comes from the remote imageUrl, not
            // from the thumbnail bytes used by WeChat and Weibo.
            Bundle params = new Bundle();
            params.putInt("req_type", 1);
            params.putString("title", mShareValues.title);
            params.putString("summary", mShareValues.description);
            params.putString("targetUrl", mShareValues.webPageUrl);
            params.putString("imageUrl", mShareValues.imageUrl);
            mTencent.shareToQQ(SharePopupActivity.this, params , new IUiListener() {


                @Override
                public void onError(UiError error) {
                    Utils.LogDebug(TAG, "onError :" + error.toString());
                }

                @Override
                public void onComplete(Object arg0) {
                    Utils.LogDebug(TAG, "shareWebpageToQZone onComplete");
                }

                @Override
                public void onCancel() {
                    Utils.LogDebug(TAG, "onCancel");
                }
            });
        }
    }

    /**
     * Updates only this popup's title view and ignores null. It has to run after onCreate, because
     * mTitleTextView is assigned there.
     */
    public void setTitle(final String value) {
        if (value != null) {
            mTitle = value;
            mTitleTextView.setText(mTitle);
        }
    }

    /**
     * Each of the three codes logs and closes the popup. Any other code leaves it open.
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        // weibo error codes: 0 ok, 1 cancel, 2 fail
        switch (baseResp.errCode) {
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

    /**
     * Carries the content between activities as a Serializable extra. Each sender reads its own
     * subset: WeChat uses the image and thumbnail bytes, Weibo uses the thumbnail, QZone uses
     * localImageUrl or imageUrl, and the link shares use title, description and webPageUrl.
     */
    public static class ShareValues implements Serializable {

        /**
         * A fixed id keeps the serialized form of this class stable for the Intent extra.
         */
        private static final long serialVersionUID = -1958190581403939640L;

        public String localImageUrl;
        public String title;
        public String description;
        public String webPageUrl;
        public String imageUrl;
        public byte[] thumbnail;
        public byte[] image;
    }


}
