/*
 * Turns server JSON responses into lists of beans (videos, comments, scenes, offline games, hot
 * gambles, recommended punishments), a single GambleInfo, or a long used as a bit mask of feature
 * switches. Each public list parser first checks the response envelope, then walks the "data"
 * array and hands each element to a private parseOne method. Those methods copy only keys that are
 * present and non-null into the bean, so absent fields keep the bean's defaults. The list parsers
 * catch JSONException and log it. They return null for a rejected envelope and otherwise return
 * the list as far as it got.
 */
package com.duowan.huanjuwan.app.common;

import android.util.Log;

import com.duowan.huanjuwan.app.beans.CommentInfo;
import com.duowan.huanjuwan.app.beans.GambleInfo;
import com.duowan.huanjuwan.app.beans.GamblePunishInfo;
import com.duowan.huanjuwan.app.beans.OfflineGameInfo;
import com.duowan.huanjuwan.app.beans.SceneInfo;
import com.duowan.huanjuwan.app.beans.VideoInfo;
import com.duowan.huanjuwan.app.models.GambleHotManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestResultParse {
    private final static String TAG = "RequestResultParse";

    // 将JSON转换成List<VideoInfo>
    public static List<VideoInfo> parseVideoList(JSONObject json) {
        List<VideoInfo> objects = null;
        try {
            // Returns null when a "status" key is present and is not 200, or when "data" is null.
            // Examples: {"status":500} gives null and {"status":200,"data":null} gives null. With
            // no "status" key the envelope check is skipped, so {"data":[]} gives an empty list.
            // {"status":200} with no "data" makes getJSONArray throw; the exception is logged and
            // the already created empty list is returned.
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                return objects;
            }

            objects = new ArrayList<VideoInfo>();
            JSONArray jsonObjs = json.getJSONArray("data");

            // A JSONException from any element ends the loop, and the caller receives only the
            // items parsed before it. For example, if element 3 has a non-numeric "id", the list
            // holds elements 0 to 2.
            for (int i = 0; i < jsonObjs.length(); i++) {
                objects.add(parseOneVideoInfo(jsonObjs.getJSONObject(i)));
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error on parseVideoList.", e);
        }

        return objects;
    }

    private static VideoInfo parseOneVideoInfo(JSONObject jsonObj) throws JSONException {
        VideoInfo info = new VideoInfo();

        // 视频ID
        if (jsonObj.has("id") && !jsonObj.isNull("id")) {
            info.setId(jsonObj.getInt("id"));
        }

        // 视频所属用户名
        if (jsonObj.has("nickName") && !jsonObj.isNull("nickName")) {
            info.setVideoOwnerUserName(jsonObj.getString("nickName"));
        }

        // 题库ID
        if (jsonObj.has("tikuId") && !jsonObj.isNull("tikuId")) {
            info.setQuestionId(jsonObj.getInt("tikuId"));
        }

        // 视频题目
        if (jsonObj.has("timu") && !jsonObj.isNull("timu")) {
            info.setQuestion(jsonObj.getString("timu"));
        }

        // 视频描述
        if (jsonObj.has("words") && !jsonObj.isNull("words")) {
            info.setContent(jsonObj.getString("words"));
        }

        // 视频所属用户ID
        if (jsonObj.has("uid") && !jsonObj.isNull("uid")) {
            info.setVideoOwnerUserID(jsonObj.getInt("uid"));
        }

        // 视频所属用户头像
        if (jsonObj.has("icon") && !jsonObj.isNull("icon")) {
            info.setVideoOwnerUserIconUrl(jsonObj.getString("icon"));
        }

        // 视频所属用户分享视频的数量
        if (jsonObj.has("videoCount") && !jsonObj.isNull("videoCount")) {
            info.setVideoOwnerUserSharedVideoCnt(jsonObj.getInt("videoCount"));
        }

        // 上传时间
        if (jsonObj.has("uploadTime") && !jsonObj.isNull("uploadTime")) {
            // Read with getLong because timestamp values can exceed the int range.
            info.setUploadTime(jsonObj.getLong("uploadTime"));
        }

        // 视频URL
        if (jsonObj.has("url") && !jsonObj.isNull("url")) {
            info.setVideoUrl(jsonObj.getString("url"));
        }

        // 视频封面缩略图
        if (jsonObj.has("coverW320H320") && !jsonObj.isNull("coverW320H320")) {
            info.setCoverThumbnailUrl(jsonObj.getString("coverW320H320"));
        }

        // 视频封面
        if (jsonObj.has("cover") && !jsonObj.isNull("cover")) {
            info.setCoverUrl(jsonObj.getString("cover"));
        }

        // 播放数
        if (jsonObj.has("shown") && !jsonObj.isNull("shown")) {
            info.setPlayCount(jsonObj.getInt("shown"));
        }

        // 评论数
        if (jsonObj.has("commentCount") && !jsonObj.isNull("commentCount")) {
            info.setCommentCount(jsonObj.getInt("commentCount"));
        }

        // 点赞数
        if (jsonObj.has("likeCount") && !jsonObj.isNull("likeCount")) {
            info.setLikeCount(jsonObj.getInt("likeCount"));
        }

        // 收藏数
        if (jsonObj.has("favorCount") && !jsonObj.isNull("favorCount")) {
            info.setCollectCount(jsonObj.getInt("favorCount"));
        }

        return info;
    }

    // 将JSON转换成List<CommentInfo>
    public static List<CommentInfo> parseCommentsList(JSONObject json) {
        List<CommentInfo> objects = null;
        try {
            // Uses the same envelope rule as parseVideoList. A non-200 status or null data yields
            // null, while a missing status with valid data still parses.
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                return objects;
            }

            objects = new ArrayList<CommentInfo>();
            JSONArray jsonObjs = json.getJSONArray("data");

            for (int i = 0; i < jsonObjs.length(); i++) {
                objects.add(parseOneCommentInfo(jsonObjs.getJSONObject(i)));
            }

        } catch (JSONException e) {
            Log.e(TAG, "Error on parseVideoList.", e);
        }

        return objects;
    }

    /**
     * Builds one CommentInfo from a single element of the comment array. Only non-null keys are
     * copied, so a comment without "replyTo" leaves the reply-to name at the bean default.
     */
    private static CommentInfo parseOneCommentInfo(JSONObject jsonObj) throws JSONException {
        CommentInfo info = new CommentInfo();

        // 评论者ID
        if (jsonObj.has("hjwId") && !jsonObj.isNull("hjwId")) {
            info.setCommenterHjwID(jsonObj.getInt("hjwId"));
        }

        // 评论内容
        if (jsonObj.has("content") && !jsonObj.isNull("content")) {
            info.setCommenterContent(jsonObj.getString("content"));
        }

        // 评论者头像
        if (jsonObj.has("icon") && !jsonObj.isNull("icon")) {
            info.setCommenterIconUrl(jsonObj.getString("icon"));
        }

        // 评论者昵称
        if (jsonObj.has("nickName") && !jsonObj.isNull("nickName")) {
            info.setCommenterName(jsonObj.getString("nickName"));
        }

        // 评论者评论时刻
        if (jsonObj.has("ts") && !jsonObj.isNull("ts")) {
            info.setCommenterTime(jsonObj.getLong("ts"));
        }

        // 评论回复的用户
        if (jsonObj.has("replyTo") && !jsonObj.isNull("replyTo")) {
            info.setCommenterReplyToUserName(jsonObj.getString("replyTo"));
        }

        return info;
    }

    /**
     * Sorts scenes by ascending getOrder. Comparing the values instead of subtracting them cannot
     * overflow. Equal orders return 0, and Collections.sort is stable, so scenes with the same
     * order keep the sequence the server sent. For example, orders 3, 1, 3 come out as 1, 3, 3
     * with the two 3s in their original order.
     */
    private static class orderComparator implements Comparator<SceneInfo> {
        @Override
        public int compare(SceneInfo lhs, SceneInfo rhs) {
            if (lhs.getOrder() == rhs.getOrder()) {
                return 0;
            }
            return lhs.getOrder() < rhs.getOrder() ? -1 : 1;
        }

    }

    // 将JSON转换成List<SceneInfo>
    public static List<SceneInfo> parseSceneList(JSONObject json) {
        // Logs the whole raw response at debug level through Utils.LogDebug before parsing.
        Utils.LogDebug(TAG, "parseSceneList: ----> " + json.toString());  //解析场景列表请求返回的数据
        
        List<SceneInfo> objects = null;
        try {
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                return objects;
            }

            objects = new ArrayList<SceneInfo>();
            JSONArray jsonObjs = json.getJSONArray("data");

            for (int i = 0; i < jsonObjs.length(); i++) {
                objects.add(parseOneSceneInfo(jsonObjs.getJSONObject(i)));
            }

            // Sorting runs only after every element has parsed. If an element throws, the partial
            // list is returned in server order, unsorted.
            Collections.sort(objects, new orderComparator());

        } catch (JSONException e) {
            Log.e(TAG, "Error on parseVideoList.", e);
        }

        return objects;
    }
    
    
    // 将JSON转换成List<SceneInfo>
    public static List<SceneInfo> parseSceneBannerInfo(JSONObject json) {
        // Parses the same scene structure as parseSceneList, using the same envelope check,
        // per-item parser and order sort. It differs only in its debug and error log text.
        Utils.LogDebug(TAG, "parseSceneBannerInfo: ----> " + json.toString()); //解析Banner请求返回的数据
        
        List<SceneInfo> objects = null;
        try {
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                return objects;
            }

            objects = new ArrayList<SceneInfo>();
            JSONArray jsonObjs = json.getJSONArray("data");

            for (int i = 0; i < jsonObjs.length(); i++) {
                SceneInfo info = parseOneSceneInfo(jsonObjs.getJSONObject(i));
                objects.add(info);
            }

            // Banner entries are put in the same ascending "iorder" sequence as the scene list.
            Collections.sort(objects, new orderComparator());

        } catch (JSONException e) {
            Log.e(TAG, "Error on parseSceneBannerInfo.", e);
        }

        return objects;
    }
    

    /**
     * Shared by parseSceneList and parseSceneBannerInfo. A scene without "iorder" keeps the
     * SceneInfo default order value and is sorted by that value.
     */
    private static SceneInfo parseOneSceneInfo(JSONObject jsonObj) throws JSONException {
        SceneInfo info = new SceneInfo();

        // 场景背景色
        if (jsonObj.has("bgcolor") && !jsonObj.isNull("bgcolor")) {
            info.setBgColor(jsonObj.getString("bgcolor"));
        }
        // 场景描述
        if (jsonObj.has("description") && !jsonObj.isNull("description")) {
            info.setDescription(jsonObj.getString("description"));
        }
        // 游戏组
        if (jsonObj.has("games") && !jsonObj.isNull("games")) {
            // The game list is stored as the raw string from the server and is not split here;
            // "offlinegames" below is handled the same way.
            info.setGameIds(jsonObj.getString("games"));
        }
        // 场景图标
        if (jsonObj.has("icon") && !jsonObj.isNull("icon")) {
            info.setIconUrl(jsonObj.getString("icon"));
        }
        // 场景id
        if (jsonObj.has("id") && !jsonObj.isNull("id")) {
            info.setId(jsonObj.getInt("id"));
        }
        // 排序
        if (jsonObj.has("iorder") && !jsonObj.isNull("iorder")) {
            info.setOrder(jsonObj.getInt("iorder"));
        }
        // 场景名
        if (jsonObj.has("name") && !jsonObj.isNull("name")) {
            info.setName(jsonObj.getString("name"));
        }
        // 惩罚玩法
        if (jsonObj.has("ptype") && !jsonObj.isNull("ptype")) {
            info.setPunishType(jsonObj.getInt("ptype"));
        }
        // 惩罚后显示文字
        if (jsonObj.has("rdescription") && !jsonObj.isNull("rdescription")) {
            info.setResultDescription(jsonObj.getString("rdescription"));
        }
        // 游戏提示
        if (jsonObj.has("tips") && !jsonObj.isNull("tips")) {
            info.setHint(jsonObj.getString("tips"));
        }
        // 标签
        if (jsonObj.has("topics") && !jsonObj.isNull("topics")) {
            info.setTopics(jsonObj.getString("topics"));
        }
        
        //banner大图
        if (jsonObj.has("bannerpic") && !jsonObj.isNull("bannerpic")) {
            // The banner image URL comes from "bannerpic" and is stored through setBgUrl.
            info.setBgUrl(jsonObj.getString("bannerpic"));
        }
        //updateTime
        if (jsonObj.has("updateTime") && !jsonObj.isNull("updateTime")) {
            // Read as a long through getLong, like the other time fields in this class.
            info.setUpdateTime(jsonObj.getLong("updateTime"));
        }
        //off-line games
        if (jsonObj.has("offlinegames") && !jsonObj.isNull("offlinegames")) {
            info.setOfflineGameIds(jsonObj.getString("offlinegames"));
        }
        //retpic
        if (jsonObj.has("retpic") && !jsonObj.isNull("retpic")) {
            info.setRetPic(jsonObj.getString("retpic"));
        }
        
        return info;
    }

    // 将JSON转换成List<OfflineGameInfo>
    public static List<OfflineGameInfo> parseOfflineGamesInfo(JSONObject json) {
        // Logs the whole response before parsing. The envelope handling matches the other list
        // parsers: null for a rejected envelope, a partial list after a JSONException.
        Utils.LogDebug(TAG, "解析离线游戏列表信息 --------------> \n" + json.toString());  //解析离线游戏列表信息
        
        List<OfflineGameInfo> objects = null;
        try {
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                return objects;
            }

            objects = new ArrayList<OfflineGameInfo>();
            JSONArray jsonObjs = json.getJSONArray("data");

            for (int i = 0; i < jsonObjs.length(); i++) {
                OfflineGameInfo info = parseOneOfflineGameInfo(jsonObjs.getJSONObject(i));
                objects.add(info);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error on parseOfflineGamesInfo.", e);
        }

        return objects;
    }

    // 解析一条OfflineGameInfo
    private static OfflineGameInfo parseOneOfflineGameInfo(JSONObject jsonObj) throws JSONException {
        // "enable" is kept as the raw int from the server; this method does not filter out
        // disabled games.
        OfflineGameInfo info = new OfflineGameInfo();
        // id
        if (jsonObj.has("id") && !jsonObj.isNull("id")) {
            info.setId(jsonObj.getInt("id"));
        }
        // 游戏名称
        if (jsonObj.has("name") && !jsonObj.isNull("name")) {
            info.setName(jsonObj.getString("name"));
        }
        // 游戏状态
        if (jsonObj.has("enable") && !jsonObj.isNull("enable")) {
            info.setEnable(jsonObj.getInt("enable"));
        }
        // 游戏图标
        if (jsonObj.has("icon") && !jsonObj.isNull("icon")) {
            info.setIconUrl(jsonObj.getString("icon"));
        }
        // pic
        if (jsonObj.has("pic") && !jsonObj.isNull("pic")) {
            info.setPicUrl(jsonObj.getString("pic"));
        }
        // 描述
        if (jsonObj.has("description") && !jsonObj.isNull("description")) {
            info.setDescription(jsonObj.getString("description"));
        }
        // 适合场合
        if (jsonObj.has("suitfor") && !jsonObj.isNull("suitfor")) {
            info.setSuitfor(jsonObj.getString("suitfor"));
        }
        return info;
    }

    /**
     * 解析最热赌局数据
     */
    public static List<GambleHotManager.GambleHotInfo> parseGambleHotList(JSONObject json) {
        // Produces GambleHotManager.GambleHotInfo objects. Their fields are assigned directly
        // rather than through setters.
        Utils.LogDebug(TAG, "解析最热赌局信息 --------------> \n" + json.toString());  //解析最热赌局信息
        
        List<GambleHotManager.GambleHotInfo> objects = null;
        try {
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                return objects;
            }

            objects = new ArrayList<GambleHotManager.GambleHotInfo>();
            JSONArray jsonObjs = json.getJSONArray("data");

            for (int i = 0; i < jsonObjs.length(); i++) {
                GambleHotManager.GambleHotInfo info = parseOneGambleHotInfo(jsonObjs.getJSONObject(i));
                objects.add(info);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error on parseGambleHotList.", e);
        }

        return objects;
    }

    /**
     * Only "name", "options", "maxplayer" and "punish" are copied into the bean.
     */
    private static GambleHotManager.GambleHotInfo parseOneGambleHotInfo(JSONObject jsonObj) throws JSONException {
        GambleHotManager.GambleHotInfo info = new GambleHotManager.GambleHotInfo();
        // 最热赌局名称 name
        if (jsonObj.has("name") && !jsonObj.isNull("name")) {
            info.name = jsonObj.getString("name");
        }
        // type 竞猜类别id
        if (jsonObj.has("type") && !jsonObj.isNull("type")) {
        }
        // 选项
        if (jsonObj.has("options") && !jsonObj.isNull("options")) {
            info.options = jsonObj.getString("options");
        }
        // 最大玩家数
        if (jsonObj.has("maxplayer") && !jsonObj.isNull("maxplayer")) {
            info.maxPlayer = jsonObj.getInt("maxplayer");
        }
        // 惩罚
        if (jsonObj.has("punish") && !jsonObj.isNull("punish")) {
            // The server's "punish" text is stored in the wager field.
            info.wager = jsonObj.getString("punish");
        }
        return info;
    }

    /**
     * 解析推荐惩罚
     */
    public static List<GamblePunishInfo> parseGamblePunishList(JSONObject json) {
        // Uses the same envelope and partial-result rules as the other list parsers, and builds
        // GamblePunishInfo items.
        Utils.LogDebug(TAG, "解析推荐惩罚信息列表 --------------> \n" + json.toString());  //解析推荐惩罚信息列表
        
        List<GamblePunishInfo> objects = null;
        try {
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                return objects;
            }

            objects = new ArrayList<GamblePunishInfo>();
            JSONArray jsonObjs = json.getJSONArray("data");

            for (int i = 0; i < jsonObjs.length(); i++) {
                GamblePunishInfo info = parseOneGamblePunishInfo(jsonObjs.getJSONObject(i));
                objects.add(info);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error on parseGamblePunishList.", e);
        }

        return objects;
    }

    private static GamblePunishInfo parseOneGamblePunishInfo(JSONObject jsonObject) throws JSONException {
        GamblePunishInfo info = new GamblePunishInfo();
        // 推荐惩罚 ID
        if (jsonObject.has("id") && !jsonObject.isNull("id")) {
            info.setId(jsonObject.getInt("id"));
        }
        // 推荐惩罚 name
        if (jsonObject.has("name") && !jsonObject.isNull("name")) {
            info.setName(jsonObject.getString("name"));
        }
        // 推荐惩罚 type
        if (jsonObject.has("type") && !jsonObject.isNull("type")) {
            info.setType(jsonObject.getInt("type"));
        }
        // 推荐惩罚 description
        if (jsonObject.has("description") && !jsonObject.isNull("description")) {
            info.setDescription(jsonObject.getString("description"));
        }
        // 推荐惩罚 iconUrl
        if (jsonObject.has("icon") && !jsonObject.isNull("icon")) {
            info.setIconUrl(jsonObject.getString("icon"));
        }
        // 推荐惩罚 maxPlayers
        if (jsonObject.has("maxplayer") && !jsonObject.isNull("maxplayer")) {
            info.setMaxPlayers(jsonObject.getInt("maxplayer"));
        }
        // 推荐惩罚 punish
        if (jsonObject.has("examples") && !jsonObject.isNull("examples")) {
            info.setPunish(jsonObject.getString("examples"));
        }
        return info;
    }

    /**
     * 从Json解析生成GambleInfo对象
     * 
     * @throws org.json.JSONException
     */
    public static GambleInfo createGambleInfoFromJson(JSONObject json) throws JSONException {
        // Unlike the list parsers, this method does not catch JSONException. A field of the wrong
        // type propagates to the caller, and no partial GambleInfo is returned. A null argument
        // returns null without any parsing.
        GambleInfo info = null;
        if (json == null) {
            return info;
        }

        info = new GambleInfo();

        // 赌局 ID
        if (json.has("id") && !json.isNull("id")) {
            info.setId(json.getInt("id"));
        }

        // 创建者ID
        if (json.has("creatorid") && !json.isNull("creatorid")) {
            // The creator id is read as a string, while the gamble "id" above is read as an int.
            info.setCreatorId(json.getString("creatorid"));
        }

        // 问题开始收集结果
        if (json.has("deadline") && !json.isNull("deadline")) {
            info.setDeadline(json.getLong("deadline"));
        }

        // 赌局名称
        if (json.has("name") && !json.isNull("name")) {
            info.setName(json.getString("name"));
        }

        // 问题类型
        if (json.has("type") && !json.isNull("type")) {
            info.setType(json.getInt("type"));
        }

        // 问题惩罚
        if (json.has("punishtype") && !json.isNull("punishtype")) {
            info.setPunishType(json.getInt("punishtype"));
        }

        // 惩罚结果
        if (json.has("punish") && !json.isNull("punish")) {
            // The server's "punish" text is stored as the result content.
            info.setResultContent(json.getString("punish"));
        }

        // 答案选项
        if (json.has("answer") && !json.isNull("answer")) {
            info.setAnswer(json.getString("answer"));
        }

        // 设置选项
        if (json.has("options") && !json.isNull("options")) {
            info.setOption(json.getString("options"));
        }

        // 当前玩家数量
        if (json.has("playercount") && !json.isNull("playercount")) {
            info.setPlayerCount(json.getInt("playercount"));
        }

        // 创建者名称
        if (json.has("nickName") && !json.isNull("nickName")) {
            info.setCreatorName(json.getString("nickName"));
        }

        // 创建者头像
        if (json.has("icon") && !json.isNull("icon")) {
            info.setCreatorIconUrl(json.getString("icon"));
        }

        // 最大玩家数量
        if (json.has("maxplayer") && !json.isNull("maxplayer")) {
            info.setMaxPlayer(json.getInt("maxplayer"));
        }

        // 更新时间
        if (json.has("uptime") && !json.isNull("uptime")) {
            info.setUpdateTime(json.getLong("uptime"));
        }

        return info;
    }

    /**
     * 解析功能开关Json数据，按bit位表示标志位
     */
    public static long parseFunctionSwitchJson(JSONObject json) {
        // Returns 0 when the status is not 200, when "data" is missing or null, or when parsing
        // throws. A caller cannot tell these cases apart from a response in which every switch is
        // off. For example, data 5 (binary 101) sets bits 0 and 2.
        long switchMark = 0;
        try {
            if (json.has("status") && (json.getInt("status") != 200 || json.isNull("data"))) {
                return switchMark;
            }

            if (json.has("data") && !json.isNull("data")) {
                // getLong throws if "data" is not numeric; the exception is caught below and the
                // method returns 0.
                switchMark = json.getLong("data");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error on parseFunctionSwitchJson.", e);
        }
        return switchMark;
    }
}
