/*
 * Gathers the server endpoint URLs, query parameter names and fixed values the app sends, mostly
 * as templates that callers fill with String.format. Most templates end with the platform and app
 * version. The suffix is added with a leading '&' when the URL already has a query and with a
 * leading '?' when it does not, and some endpoints carry no such suffix. The version is read once,
 * when the class is initialized.
 */
package com.duowan.huanjuwan.app.models;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.common.Utils;

public class HuanjuwanAPI {

    /**
     * This is read during class initialization, so the application context must already be
     * available by then. The value then stays fixed for the life of the process.
     */
    public static final String HJWAPP_VERSION = Utils.getAppVersionName(HuanjuwanApplication.getAppContext());
    /**
     * Appended after an existing query. Example with version 1.0.0: VIDEO_LIST formatted with 0,
     * 20, "1", "abc" becomes
     * .../video/list?offset=0&size=20&type=1&uid=abc&platform=android&version=1.0.0.
     */
    public static final String PLATFORM_AND_VERSION = "&platform=android&version=" + HJWAPP_VERSION;
	/**
	 * Starts the query itself, for URLs that have none, as in FUNCTION_SWITCH_API.
	 */
	public static final String ONLY_PLATFORM_VERSION = "?platform=android&version=" + HJWAPP_VERSION;

    public static final String PARAM_UID = "uid";

	/**
	 * Values sent as text under the key PARAM_IS_PUBLIC.
	 */
	public static final String IS_PUBLIC = "1";
	public static final String NOT_PUBLIC = "0";
	
	public static final String ICON_URL = "http://img.cdn.example/topic_cover/hjw_logo.png";

    //通过API获取用户信息
    public final static String GET_USERINFO = "http://app-server.example/gamecenter/user/get?uuid=%s";

    //更新开关API
    public final static String FUNCTION_SWITCH_API = "http://app-server.example/other/switch" + ONLY_PLATFORM_VERSION; //ONLY_PLATFORM_VERSION是：?platform=android&version=APP版本号  例如：?platform=android&version=1.0.0
    
    //调用添加用户API接口
	public final static String ADD_USER = "http://app-server.example/gamecenter/user/add?uuid=%s";

    //report feedback btn url
	public final static String FEEDBACK = "http://app-server.example/gamecenter/user/post_wishlist?uuid=%s&wishlistContent=%s"+PLATFORM_AND_VERSION;

    /**
     * These ints fill the type slot of VIDEO_LIST. Since %s formats an int as its decimal text,
     * VIDEO_TYPE_MOSTPOPULAR gives type=2.
     */
    public static final int VIDEO_TYPE_MYVIDEO = 1; //我的视频
    public static final int VIDEO_TYPE_MOSTPOPULAR = 2; //最热视频
    public static final int VIDEO_TYPE_LOOKAROUND = 3; //随便看看
    public static final int VIDEO_TYPE_COLLECT = 4; //视频详情-觉得不错
    public static final int VIDEO_TYPE_USERVIDEO = 5; //用户中心

	//视频流相关api
	public final static String VIDEO_LIST = "http://app-server.example/video/list?offset=%d&size=%d&type=%s&uid=%s"+PLATFORM_AND_VERSION;
	/**
	 * The video id goes in through %s, and source is fixed to app.
	 */
	public final static String PLAY_COUNT = "http://app-server.example/video/play?videoId=%s&source=app"+PLATFORM_AND_VERSION;

    //视频详情页 视频相关接口
    public final static String VIDEO_DETAIL_PAGE_URL = "http://app-server.example/video/detail?id=%s&uid=%s"+PLATFORM_AND_VERSION;
    /**
     * Like and favor take the same id-then-uid pair as the detail URL.
     */
    public final static String VIDEO_DETAIL_PAGE_LIKED = "http://app-server.example/video/like?id=%s&uid=%s" + PLATFORM_AND_VERSION;
    public final static String VIDEO_DETAIL_PAGE_COLLECT = "http://app-server.example/video/favor?id=%s&uid=%s" + PLATFORM_AND_VERSION;
    // 视频详情页 -查看评论列表
    public final static String VIDEO_DETAIL_PAGE_COMMENTS_LIST = "http://app-server.example/video/comments?id=%s&offset=%d&size=%d" + PLATFORM_AND_VERSION;

	// 获取话题列表api
	public final static String TOPIC_INIT_API = "http://app-server.example/question/initTopics" + ONLY_PLATFORM_VERSION;
	//话题列表更新
	public final static String TOPIC_QUERY_API = "http://app-server.example/question/query?topicids=%s"+PLATFORM_AND_VERSION;
	//话题更新接口（和topic query配合使用）
	public final static String TOPIC_UPDATE_API = "http://app-server.example/question/sync?topicid=%s&uptime=%s"+PLATFORM_AND_VERSION;

    /**
     * These scene and game list URLs have no placeholders, so they can be used as they are,
     * without String.format.
     */
    public final static String SCENE_LIST_URL="http://app-server.example/question/scene/normal"+ONLY_PLATFORM_VERSION;

    public final static String SCENE_BANNER_URL="http://app-server.example/question/scene/banner/v2"+ONLY_PLATFORM_VERSION;
	public final static String PARAM_SCENEID = "sceneId";

    public final static String OFFLINE_GAMEINFO_URL="http://app-server.example/question/games"+ONLY_PLATFORM_VERSION;

	/**
	 * Paged with two %d slots, offset then size, which need integer arguments or String.format
	 * throws. GAMBLE_ALLHOT_URL hits the same path without paging.
	 */
	public final static String GAMBLE_HOT_URL = "http://app-server.example/bet/topic?offset=%d&size=%d"+PLATFORM_AND_VERSION;
	public final static String GAMBLE_ALLHOT_URL = "http://app-server.example/bet/topic"+ONLY_PLATFORM_VERSION;
	public final static String GAMBLE_PUNISH_URL = "http://app-server.example/bet/punish"+ONLY_PLATFORM_VERSION;
	/**
	 * The user id goes in through %s, and the paging values through %d.
	 */
	public final static String GAMBLE_ALLMY_LIST_API = "http://app-server.example/bet/allmybets?userid=%s&offset=%d&size=%d"+PLATFORM_AND_VERSION;
	public final static String GAMBLE_MY_LIST_API = "http://app-server.example/bet/mybets?userid=%s&offset=%d&size=%d"+PLATFORM_AND_VERSION;
	public final static String GAMBLE_JOINED_LIST_API = "http://app-server.example/bet/involvedbets?userid=%s&offset=%d&size=%d"+PLATFORM_AND_VERSION;
	/**
	 * Unlike its neighbours, this URL names the user parameter uid and adds no platform or
	 * version.
	 */
	public final static String GAMBLE_MY_UNFINISHED_LIST_API = "http://app-server.example/bet/unfinished?uid=%s";
	/**
	 * Has no placeholders and no version suffix, and the same holds for GAMBLE_RESULT_COMMIT_API,
	 * GAMBLE_COMMIT_URL and GAMBLE_UPLOAD_PUNISH_PHOTO_API.
	 */
	public final static String GAMBLE_SET_ANSWER_API = "http://app-server.example/bet/answer";
	/**
	 * Uses the same path as GAMBLE_EVIDENCE_API, but this one appends the platform and version.
	 */
	public final static String GAMBLE_DETAIL_API = "http://app-server.example/bet/detail/%d"+ONLY_PLATFORM_VERSION;
	public final static String GAMBLE_RESULT_COMMIT_API = "http://app-server.example/bet/commitproof";
	public final static String GAMBLE_COMMIT_URL = "http://app-server.example/bet/create";
	/**
	 * The %d takes an integer id, and no version suffix is added.
	 */
	public final static String GAMBLE_SHARE_API = "http://app-server.example/bet/v2/%d";
	public final static String GAMBLE_STAT_API = "http://app-server.example/bet/options/%d"+ONLY_PLATFORM_VERSION;
	/**
	 * A %d for the bet id comes first, then a %s for the user id.
	 */
	public final static String GAMBLE_VOTE_STATUS_API = "http://app-server.example/bet/votestatus?betid=%d&userid=%s"+PLATFORM_AND_VERSION;
	public final static String GAMBLE_EVIDENCE_API = "http://app-server.example/bet/detail/%d";
	public final static String GAMBLE_UPLOAD_PUNISH_PHOTO_API = "http://app-server.example/bet/commitpunish";
	/**
	 * The key under which callers send the question id.
	 */
	public final static String PARAM_QUESTION_ID = "tikuId";
	

	//上传视频文件地址
	public final static String UPLOAD_VIDEO="http://app-server.example/video/upload";

    //视频详情页 提交评论内容
    public final static String VIDEO_DETAIL_PAGE_COMMENT_POST = "http://app-server.example/video/postComment";

    //topic cover image url
    public static String getTopicCoverURL(int topicID){return String.format("http://img.cdn.example/topic_cover/%d.png", topicID);}

	//昵称修改
	public final static String UPDATE_NICKNAME = "http://app-server.example/gamecenter/user/update_nickname?uuid=%s&nickname=%s";
	//用户头像上传接口
	public final static String UPDATE_AVATAR = "http://app-server.example/gamecenter/user/upload_face";
	/**
	 * Parameter keys; PARAM_IS_PUBLIC pairs with the IS_PUBLIC and NOT_PUBLIC values.
	 */
	public static final String PARAM_IMG = "img";
    public static final String PARAM_URL = "url";
    public static final String PARAM_IS_PUBLIC = "public";
    public static final String PARAM_WORDS = "words";

	//用户注册登录接口
	public final static String REGISTER_LOGIN_DOMAIN = "https://app-server.example/account/login";

	//决斗挑战每天随机任务url
	public final static String TODAY_ADVENTURE_URL = "http://app-server.example/question/daily";
    //真心话大冒险url
    public final static String TOD_DOMAIN = "http://app-server.example/game/";
    /**
     * The %s takes a version value, and the platform suffix follows it.
     */
    public final static String TOD_DO_UPDATE = "http://app-server.example/game/zxh/do_update?version=%s" + PLATFORM_AND_VERSION;
    public final static String TOD_QUERY_VERSION = "http://app-server.example/game/zxh/query";

    // 自动更新
    public final static String UPDATE_API = "http://update-server.example/client/hjw/%s/update.info?t=%s";

    /**
     * Base path for the gamecenter endpoints. CREATE_ROOM and the user URLs spell the same prefix
     * out in full rather than building on it.
     */
    public final static String DOMAIN = "http://app-server.example/gamecenter/";
	// 创建房间
    public final static String CREATE_ROOM = "http://app-server.example/gamecenter/create_room?uuid=%s&gameId=%s";
}
