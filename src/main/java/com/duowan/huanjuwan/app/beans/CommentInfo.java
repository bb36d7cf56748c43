/*
 * Serializable holder for one comment: the commenter's numeric id, display name, avatar URL, the
 * user name being replied to, the comment text and its time. It has plain getters and setters
 * only; ints and the time default to 0 and strings to null.
 */
package com.duowan.huanjuwan.app.beans;

import java.io.Serializable;

public class CommentInfo implements Serializable{

    /**
     * Fixed so that serialized instances stay readable after compatible class changes; changing it
     * makes earlier serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 2718757056591285655L;
    private int commenterHjwID = 0;
    private String commenterReplyToUserName = null; //评论回复的用户名
    private String commenterIconUrl = null;  //用户头像
    private String commenterName = null;     // 评论昵称
    private String commenterContent = null;    // 评论消息
    /**
     * Stored as given by setCommenterTime; no unit or conversion is applied here.
     */
    private long commenterTime = 0; //评论时间
    
  
    public int getCommenterHjwID() {
        return commenterHjwID;
    }
    public void setCommenterHjwID(int commenterHjwID) {
        this.commenterHjwID = commenterHjwID;
    }
    public String getCommenterReplyToUserName() {
        return commenterReplyToUserName;
    }
    public void setCommenterReplyToUserName(String commenterReplyToUserName) {
        this.commenterReplyToUserName = commenterReplyToUserName;
    }
    public String getCommenterIconUrl() {
        return commenterIconUrl;
    }
    public void setCommenterIconUrl(String commenterIconUrl) {
        this.commenterIconUrl = commenterIconUrl;
    }
    public String getCommenterName() {
        return commenterName;
    }
    public void setCommenterName(String commenterName) {
        this.commenterName = commenterName;
    }
    public String getCommenterContent() {
        return commenterContent;
    }
    public void setCommenterContent(String commenterContent) {
        this.commenterContent = commenterContent;
    }
    public long getCommenterTime() {
        return commenterTime;
    }
    public void setCommenterTime(long commenterTime) {
        this.commenterTime = commenterTime;
    }

}
