/*
 * Keeps the signed-in account for the whole app. The account is saved as its toJsonString text in
 * UTF-8 in a cache-directory file, and the avatar is stored as a JPEG named by the MD5 of its URL.
 * The constructor loads the saved account before looking up the avatar file, because that file
 * name comes from the account's icon URL. Token checks depend on the login source. WeChat tokens
 * are renewed by an asynchronous request whose result only updates memory until
 * saveAccountToLocalFile is called.
 */
package com.duowan.huanjuwan.app.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.beans.Account;
import com.duowan.huanjuwan.app.common.BitmapUtils;
import com.duowan.huanjuwan.app.common.FileUtils;
import com.duowan.huanjuwan.app.common.Utils;
import com.duowan.mobile.netroid.Listener;
import com.duowan.mobile.netroid.NetroidError;
import com.duowan.mobile.netroid.request.JsonObjectRequest;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class UserManager {
    private static final String TAG = "UserManager";

    // 账号信息文件名
    private static final String accountLocalFilename = "registuserinfo";    
    // 账号信息编码方式
    private static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8"); 
    
    private static UserManager instance;
    /**
     * Starts as an empty Account and is replaced by the parsed saved account when the file exists.
     */
    private Account account;  // 账号信息

    private Context context = null;
    private File accountLocalFile = null;
    /**
     * Cached avatar file. It is reassigned by saveIconToLocalFile and getIconFromLocalFile and
     * cleared by clearUserInfo.
     */
    private File iconFile = null;
    
    private UserManager () {        
        context = HuanjuwanApplication.getAppContext();
        account = new Account();
        accountLocalFile = new File(context.getCacheDir(), accountLocalFilename);        
        loadAccountFromLocalFile();
        iconFile = getIconFile();
    }
    
    public static synchronized UserManager getInstance() {
        if (instance == null) {           
            instance = new UserManager();
        }
        
        return instance;
    }
    
    /**
     * Returns the shared Account itself, so changes made to it are what saveAccountToLocalFile
     * writes.
     */
    public Account getAccount() {
        return this.account;
    }
    
    public String getId() {
        return account == null ? null : account.getId(); 
    }
    
    public String getName() {
        return account == null ? null : account.getName(); 
    }
    
    public String getUserIconUrl() {
        return account == null ? null : account.getUserIconUrl();
    }
    
    /**
     * 保存账号信息为本地文件
     */
    public synchronized void saveAccountToLocalFile() {        
        if (account != null) {
            String info = account.toJsonString();
            try {
                // A write failure is only logged, and the in-memory account is unchanged either
                // way.
                FileUtils.write(info, accountLocalFile, DEFAULT_CHARSET);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
    
    /**
     * 保存用户头像到本地文件
     */
    public synchronized void saveIconToLocalFile(Bitmap bitmap) {
        // Skips entirely when there is no account or the icon URL is null or empty, so no file is
        // ever named from a blank URL.
        if (account != null && account.getUserIconUrl() != null 
                  && !account.getUserIconUrl().equals("")) {
            // The old avatar is removed before the new name is built, so a changed URL does not
            // leave a stale file behind.
            if (iconFile != null && iconFile.exists() && iconFile.isFile()) {
                iconFile.delete();
            }
            
            try {             
                String filename = Utils.getMD5(account.getUserIconUrl());            
                iconFile = new File(context.getCacheDir(), filename);                                     
                
                // Encoded as JPEG at quality 80. If encoding or writing throws IOException,
                // iconFile already names the new path.
                byte[] bytes = BitmapUtils.bmpToJPEGByteArray(bitmap, 80, false);
                FileUtils.write(bytes, iconFile);
            } catch(IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
    
    /**
     * 从本地文件获取用户头像
     */
    public Bitmap getIconFromLocalFile() {        
        // Uses the current icon URL, so after a URL change this looks for a file saved under the
        // new name and returns null if none was written.
        String filename = Utils.getMD5(account.getUserIconUrl());            
        iconFile = new File(context.getCacheDir(), filename);     
        Bitmap bitmap = null;
        if (!iconFile.exists()) {
            return null;
        }
                
        try {
            // Passes 400, 400 to the decoder. An IOException is logged and leaves bitmap null.
            bitmap = BitmapUtils.decodeOriginalImage(FileUtils.toByteArray(iconFile), 400, 400);
        } catch(IOException e) {
            Log.e(TAG, e.toString());
        }

        return bitmap;
    }
    
    /**
     * 删除用户头像和账号信息
     */
    public void clearUserInfo() {
        // The same Account object is reset in place, so a reference obtained from getAccount sees
        // the change.
        account.reset();
        if (accountLocalFile.exists() && accountLocalFile.isFile()) {
            accountLocalFile.delete();
        }
            
        if (iconFile != null && iconFile.exists() && iconFile.isFile()) {
            iconFile.delete();
            // Clearing the reference makes a second call skip the icon step.
            iconFile = null;
        }            
    }
    
    /**
     * 设置更新时间
     */
    public void setUpdateTimeByCurrentTime() {
        // Stored in whole seconds, the unit that isAccountValid uses when it compares QQ and
        // WeChat expiry.
        account.setUpdateTime(System.currentTimeMillis() / 1000);
    }
    
    public boolean isAccountExist() {
        // True only for a non-null, non-empty id.
        return account != null && account.getId() != null && !account.getId().equals(""); 
    }
    
    /**
     * Token是否有效
     * @return Token未过期时返回true
     */
    public boolean isAccountValid() {
        // Any other login source, and a missing or empty id, leave the result false.
        boolean isValid = false;
        
        if (account != null  && isAccountExist()) {
            long currentTime = System.currentTimeMillis() / 1000;
            switch (account.getFrom()) {
            case Account.FROM_WEIBO: // 微博
                // For Weibo, expiresIn is an absolute time in milliseconds, so it is scaled to
                // seconds before comparing.
                isValid = (currentTime < account.getExpiresIn() / 1000) ? true : false;
                break;
            case Account.FROM_QQ: // QQ
                // For QQ and WeChat, expiresIn is a lifetime in seconds counted from updateTime.
                // With updateTime 1000 and expiresIn 7200, the token is valid while now is below
                // 8200.
                isValid = (currentTime < (account.getExpiresIn() + account.getUpdateTime())) ? true : false;
                break;
            // Follows the QQ rule: the token expires at updateTime plus expiresIn seconds.
            case Account.FROM_WEIXIN: // 微信
                isValid = (currentTime < (account.getExpiresIn() + account.getUpdateTime())) ? true : false;
                break;
            default:
                break;   
            }
        }
        
        return isValid;
    }
    
    // 以下三个方法是帐号属于哪个sns登陆
    public boolean isFromQQ() {
        return account.getFrom() == Account.FROM_QQ;
    }
    
    public boolean isFromWeibo() {
        return account.getFrom() == Account.FROM_WEIBO;
    }
    
    public boolean isFromWeixin() {
        return account.getFrom() == Account.FROM_WEIXIN;
    }
    
    /**
     * 刷新微信的Token
     */
    public void refreshWeixinToken(final RefreshWeixinListener listener) {
        // The refresh token is placed into the query string as the account returns it, without URL
        // encoding.
        String url = String.format("https://api.weixin.qq.com/sns/oauth2/refresh_token?appid=%s&grant_type=refresh_token&refresh_token=%s", 
                                   "YOUR_WEIXIN_APP_ID",
                                   account.getRefreshToken());
        
        JsonObjectRequest request = new JsonObjectRequest(url,
                                                          null,
                                                          new Listener<JSONObject>() {
                                                              @Override
                                                              public void onSuccess(JSONObject response) {
                                                                  // A response without access_token is a failure.
                                                                  // Only the in-memory account changes here.
                                                                  // saveAccountToLocalFile persists it.
                                                                  if (response.has("access_token")) {
                                                                     try {
                                                                         account.setAccessToken(response.getString("access_token"));
                                                                         // getLong and getString throw JSONException when a
                                                                         // key is missing. Any fields set before that stay
                                                                         // changed, and onFailed runs.
                                                                         account.setExpiresIn(response.getLong("expires_in"));
                                                                         account.setRefreshToken(response.getString("refresh_token"));
                                                                         // Restarts the expiry clock, because isAccountValid
                                                                         // adds expiresIn to updateTime for WeChat.
                                                                         setUpdateTimeByCurrentTime();
                                                                         
                                                                         if (listener != null) {
                                                                             listener.onCompleted();
                                                                         }
                                                                    } catch (JSONException e) {
                                                                        Log.e(TAG, "Error on refreshWeixinToken", e);
                                                                        if (listener != null) {
                                                                            listener.onFailed();
                                                                        }
                                                                    }
                                                                 } else if (listener != null) {
                                                                     listener.onFailed();
                                                                 }
                                                              }

                                                              // Network or server errors go straight to onFailed,
                                                              // and the account is left untouched.
                                                              @Override
                                                              public void onError(NetroidError error) {
                                                                  if (listener != null) {
                                                                      listener.onFailed();
                                                                  }
                                                              }                                                              
                                                          });
        // Queued for asynchronous delivery, so this method returns before the listener is called.
        Netroid.getInstance().addToRequestQueue(request);
    }
        
    /**
     * Returns true whenever the file exists, even if reading it throws. In that case the account
     * stays as it was.
     */
    private boolean loadAccountFromLocalFile() {
        boolean success = false;
        if (accountLocalFile.exists() && accountLocalFile.isFile()) {
            try {
                String content = FileUtils.readFile(accountLocalFile, DEFAULT_CHARSET); 
                // Replaces the empty Account created in the constructor.
                account = Account.parseAccount(content);
            } catch (IOException e) {
                Log.e(TAG, e.toString());
            }
            success = true;
        }
        
        return success;
    }
    
    /**
     * Returns the avatar file only if it already exists as a regular file under
     * Utils.getDiskCacheDir. A null icon URL or a missing file gives null.
     */
    private File getIconFile() {
        File file = null;
        if (account.getUserIconUrl() == null) {
            return file;
        }
        
        String filename = Utils.getMD5(account.getUserIconUrl());               
        file = new File(Utils.getDiskCacheDir(context), filename);     
        if (file.exists() && file.isFile()) {
            return file;
        }
        
        return null;
    }
    

    /**
     * With a non-null listener, each refresh ends in exactly one call: onCompleted after all three
     * fields are stored, or onFailed.
     */
    public static interface RefreshWeixinListener {
        public void onCompleted();
        public void onFailed();
    }
}
