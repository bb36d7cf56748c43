/*
 * Holds a signed-in user's account data (ids, tokens, profile fields, login source) and converts
 * it to and from a JSON string. toJsonString and parseAccount share the private key constants, so
 * a string written by one is read back field for field by the other. The constructor and
 * parseAccount both start from reset(), so any field missing from the JSON keeps its reset
 * default. Only id is volatile; the other fields have no cross-thread visibility guarantee.
 */
package com.duowan.huanjuwan.app.beans;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

    /**
     * Values for userGender. setUserGender does not check against them, so any int can be stored
     * and is written to JSON as is.
     */
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_UNKNOWN = -1;

    private volatile String  id            = null;
    private String  name          = null;
    /**
     * Defaults to the empty string, not null, so toJsonString writes user_openid even for a fresh
     * account. A null openId is dropped from the JSON and comes back as "" after parseAccount.
     */
    private String  openId        = "";
    private String  accessToken   = null;
    /**
     * Has no initializer; the constructor's reset() sets it to 0.
     */
    private long    expiresIn;
    private String  userIconUrl   = null;
    private int     userGender    = GENDER_UNKNOWN;
    private long    updateTime    = 0L;
    private String  refreshToken  = null;
    private int     from          = -1;    // 登陆来源

    private static final String TAG            = "Account";
    /**
     * JSON key names shared by toJsonString and parseAccount. Renaming one stops strings written
     * earlier from being read back into that field.
     */
    private static final String USER_ID        = "user_id";
    private static final String USER_NAME      = "user_name";
    private static final String USER_OPENID    = "user_openid";
    private static final String USER_TOKEN     = "user_token";
    private static final String USER_EXPRESSIN = "user_expressin";
    private static final String USER_ICON_URL  = "user_iconurl";
    private static final String USER_GENDER    = "user_gender";
    private static final String UPDATE_TIME    = "update_time";
    private static final String REFRESH_TOKEN  = "refresh_token";
    private static final String FROM           = "from";

    /**
     * Values for from. The field and reset() both default to FROM_UNKNOWN (-1).
     */
    public static final int FROM_UNKNOWN = -1;
    public static final int FROM_WEIBO = 1;
    public static final int FROM_QQ = 2;
    public static final int FROM_WEIXIN = 3;

    public Account(){
        reset();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        this.expiresIn = expiresIn;
    }

    public String getUserIconUrl() {
        return userIconUrl;
    }

    public void setUserIconUrl(String userIconUrl) {
        this.userIconUrl = userIconUrl;
    }

    public int getUserGender() {
        return userGender;
    }

    public void setUserGender(int userGender) {
        this.userGender = userGender;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return this.refreshToken;
    }

    /**
     * Null string fields are left out of the output. expiresIn, gender, updateTime and from are
     * always written. Returns null if a JSONException is thrown.
     */
    public String toJsonString() {
        String jsonStr = null;
        try {
            JSONObject jsonObject = new JSONObject();
            // Each optional string is added only when it is non-null. parseAccount then finds the
            // key absent and keeps its reset default for that field.
            if (this.id != null) {
                jsonObject.put(USER_ID, this.id);
            }
            if (this.name != null) {
                jsonObject.put(USER_NAME, this.name);
            }
            if (this.openId != null) {
                jsonObject.put(USER_OPENID, this.openId);
            }
            if (this.accessToken != null) {
                jsonObject.put(USER_TOKEN, this.accessToken);
            }
            // Primitive fields are written every time; a fresh account writes user_expressin 0,
            // user_gender -1, update_time 0 and from -1.
            jsonObject.put(USER_EXPRESSIN, this.expiresIn);
            if (this.userIconUrl != null) {
                jsonObject.put(USER_ICON_URL, this.userIconUrl);
            }
            jsonObject.put(USER_GENDER, this.userGender);
            jsonObject.put(UPDATE_TIME, this.updateTime);
            if (this.refreshToken != null) {
                jsonObject.put(REFRESH_TOKEN, this.refreshToken);
            }
            jsonObject.put(FROM, this.from);

            jsonStr = jsonObject.toString();
        } catch (JSONException e) {
            Log.e(TAG, "Error: String convert to Json", e);
        }

        return jsonStr;
    }

    /**
     * Returns null for null or empty input and an Account otherwise. If the text is not valid
     * JSON, the account keeps all its reset defaults. If a later value cannot be read as the
     * needed type, fields read before it are kept and the rest stay at their defaults.
     */
    public static Account parseAccount(String jsonStr) {
        Account account = null;
        if (jsonStr != null && !jsonStr.equals("")) {
            account = new Account();
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                // Each key is read only when it is present and not JSON null, so a JSON null
                // leaves the field at its reset default instead of being read.
                if (jsonObject.has(USER_ID) && !jsonObject.isNull(USER_ID)) {
                    account.id = jsonObject.getString(USER_ID);
                }
                if (jsonObject.has(USER_NAME) && !jsonObject.isNull(USER_NAME)) {
                    account.name = jsonObject.getString(USER_NAME);
                }
                if (jsonObject.has(USER_OPENID) && !jsonObject.isNull(USER_OPENID)) {
                    account.openId = jsonObject.getString(USER_OPENID);
                }
                if (jsonObject.has(USER_TOKEN) && !jsonObject.isNull(USER_TOKEN)) {
                    account.accessToken = jsonObject.getString(USER_TOKEN);
                }
                // getLong and getInt throw JSONException when the value cannot be converted, which
                // ends parsing at that key.
                if (jsonObject.has(USER_EXPRESSIN) && !jsonObject.isNull(USER_EXPRESSIN)) {
                    account.expiresIn = jsonObject.getLong(USER_EXPRESSIN);
                }
                if (jsonObject.has(USER_ICON_URL) && !jsonObject.isNull(USER_ICON_URL)) {
                    account.userIconUrl = jsonObject.getString(USER_ICON_URL);
                }
                if (jsonObject.has(USER_GENDER) && !jsonObject.isNull(USER_GENDER)) {
                    account.userGender = jsonObject.getInt(USER_GENDER);
                }
                if (jsonObject.has(UPDATE_TIME) && !jsonObject.isNull(UPDATE_TIME)) {
                    account.updateTime = jsonObject.getLong(UPDATE_TIME);
                }
                if (jsonObject.has(REFRESH_TOKEN) && !jsonObject.isNull(REFRESH_TOKEN)) {
                    account.refreshToken = jsonObject.getString(REFRESH_TOKEN);
                }
                if (jsonObject.has(FROM) && !jsonObject.isNull(FROM)) {
                    account.from = jsonObject.getInt(FROM);
                }
            } catch (JSONException e) {
                Log.e(TAG, "Error: Parse to Json" + e);
            }
        }
        return account;
    }

    /**
     * Restores the defaults of a new Account: strings become null except openId, which becomes "",
     * times and expiry become zero, and gender and login source become UNKNOWN. The constructor
     * calls this, and the field initializers repeat the same values, so keep both in step.
     */
    public void reset() {
        id = null;
        name = null;
        openId = "";
        accessToken = null;
        expiresIn = 0;
        userIconUrl = null;
        userGender = GENDER_UNKNOWN;
        updateTime = 0L;
        refreshToken = null;
        from = FROM_UNKNOWN;
    }
}
