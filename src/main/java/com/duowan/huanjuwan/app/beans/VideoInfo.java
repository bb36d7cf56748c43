/*
 * Serializable record of one video: its server id and remote URLs, the local recording and cover
 * paths, the question and scene it belongs to, owner details, and play, comment, like and collect
 * counts. Every field is an int, long or String with its own getter and setter, so the whole
 * object serializes without extra handling. Unset ints are 0 except questionId, which is -1, and
 * unset strings are null.
 */
package com.duowan.huanjuwan.app.beans;

import java.io.Serializable;

public class VideoInfo implements Serializable{

    /**
     * Fixed so that serialized instances stay readable after compatible changes to the class;
     * altering it breaks reading of earlier serialized objects.
     */
    private static final long serialVersionUID = 8064732783121761280L;
    private int id = 0;    // HJW 服务端ID
    private String videoUrl = null;  // 视频url
    private String content = null;    // 视频标题
    private String coverUrl = null;   // 视频封面图片url
    private String coverThumbnailUrl = null; // 封面缩略图
    private int playCount = 0;   // 视频播放次数
    private String question = null;   // 视频关联的问题
    /**
     * Stored as passed to setUploadTime; no unit conversion happens here.
     */
    private long uploadTime = 0; //视频上传时间
    /**
     * Local paths sit beside the remote URLs, and nothing here keeps a local path in step with its
     * remote URL, so each must be set on its own.
     */
    private String localVideoPath = null;    // 录像本地路径
    private String localCoverPath = null;    // 视频封面本地路径
    private int questionId = -1;  // 视频关联的问题id,默认为-1
    private int sceneId = 0; //当前视频所属场景id
    /**
     * questionName and questionId are stored independently of question; none is derived from
     * another.
     */
    private String questionName = null; //当前视频所属问题的名称
    /**
     * Stored as given; nothing here computes it or checks it against the local file.
     */
    private String videoMd5 = null;         // 录像的MD5
    private int videoOwnerUserID = 0;   // 录像所属用户ID
    private String videoOwnerUserName= null;     // 录像所属用户昵称
    private String videoOwnerUserIconUrl= null;  // 录像所属用户图标url
    private int videoOwnerUserSharedVideoCnt = 0;  //录像所属用户已分享的视频数
    /**
     * These counters are only stored. Nothing in the class increments them or keeps them
     * non-negative, so callers must set updated values.
     */
    private int commentCount = 0;  // 评论数
    private int likeCount = 0; //点赞数
    private int collectCount = 0; //收藏数
    public int getId() {
        return id;
    }
    public void setId(int id) {
        this.id = id;
    }
    public String getVideoUrl() {
        return videoUrl;
    }
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
    public String getContent() {
        return content;
    }
    public void setContent(String content) {
        this.content = content;
    }
    public String getCoverUrl() {
        return coverUrl;
    }
    public void setCoverUrl(String coverUrl) {
        this.coverUrl = coverUrl;
    }
    public String getCoverThumbnailUrl() {
		return coverThumbnailUrl;
	}
	public void setCoverThumbnailUrl(String coverThumbnailUrl) {
		this.coverThumbnailUrl = coverThumbnailUrl;
	}
	public int getPlayCount() {
        return playCount;
    }
    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }
    public String getQuestion() {
        return question;
    }
    public void setQuestion(String question) {
        this.question = question;
    }
    public long getUploadTime() {
        return uploadTime;
    }
    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }
    public String getLocalVideoPath() {
        return localVideoPath;
    }
    public void setLocalVideoPath(String localVideoPath) {
        this.localVideoPath = localVideoPath;
    }
    public String getLocalCoverPath() {
        return localCoverPath;
    }
    public void setLocalCoverPath(String localCoverPath) {
        this.localCoverPath = localCoverPath;
    }
    public int getQuestionId() {
        return questionId;
    }
    public void setQuestionId(int questionId) {
        this.questionId = questionId;
    }
    public int getSceneId() {
        return sceneId;
    }
    public void setSceneId(int sceneId) {
        this.sceneId = sceneId;
    }
    public String getQuestionName() {
        return questionName;
    }
    public void setQuestionName(String questionName) {
        this.questionName = questionName;
    }
    public String getVideoMd5() {
        return videoMd5;
    }
    public void setVideoMd5(String videoMd5) {
        this.videoMd5 = videoMd5;
    }
    public int getVideoOwnerUserID() {
        return videoOwnerUserID;
    }
    public void setVideoOwnerUserID(int videoOwnerUserID) {
        this.videoOwnerUserID = videoOwnerUserID;
    }
    public String getVideoOwnerUserName() {
        return videoOwnerUserName;
    }
    public void setVideoOwnerUserName(String videoOwnerUserName) {
        this.videoOwnerUserName = videoOwnerUserName;
    }
    public String getVideoOwnerUserIconUrl() {
        return videoOwnerUserIconUrl;
    }
    public void setVideoOwnerUserIconUrl(String videoOwnerUserIconUrl) {
        this.videoOwnerUserIconUrl = videoOwnerUserIconUrl;
    }
    public int getCommentCount() {
        return commentCount;
    }
    
    public int getVideoOwnerUserSharedVideoCnt() {
		return videoOwnerUserSharedVideoCnt;
	}

	public void setVideoOwnerUserSharedVideoCnt(int videoOwnerUserSharedVideoCnt) {
		this.videoOwnerUserSharedVideoCnt = videoOwnerUserSharedVideoCnt;
	}

	public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }
    public int getLikeCount() {
        return likeCount;
    }
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }
    public int getCollectCount() {
        return collectCount;
    }
    public void setCollectCount(int collectCount) {
        this.collectCount = collectCount;
    }
	/**
	 * Includes only part of the state. coverThumbnailUrl, sceneId, questionName, the owner id and
	 * shared-video count, and the comment, like and collect counts are left out.
	 */
	@Override
	public String toString() {
		return "VideoInfo [id=" + id + ", videoUrl=" + videoUrl + ", content="
				+ content + ", coverUrl=" + coverUrl + ", playCount="
				+ playCount + ", question=" + question + ", uploadTime="
				+ uploadTime + ", localVideoPath=" + localVideoPath
				+ ", localCoverPath=" + localCoverPath + ", questionId="
				+ questionId + ", videoMd5=" + videoMd5 
				+ ", videoOwnerUserName=" + videoOwnerUserName
				+ ", videoOwnerUserIconUrl=" + videoOwnerUserIconUrl + "]";
	} 
}
