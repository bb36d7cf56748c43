/*
 * Holds one process-wide scene and a list of its topic ids, parsed from the scene's
 * comma-separated topics string. saveSceneInfo must run first: until then the list is null, so
 * adds and deletes do nothing and haveTheTopic returns false. Each add, delete or list replacement
 * rewrites the scene's topics string from the list, which keeps the two in step.
 */
package com.duowan.huanjuwan.app.models;

import android.content.Context;

import com.duowan.huanjuwan.app.HuanjuwanApplication;
import com.duowan.huanjuwan.app.beans.SceneInfo;

import java.util.LinkedList;
import java.util.List;

public class SceneManager {
    private static final String TAG = "SceneManager";

    private static SceneManager instanceManager = null;
    private SceneInfo sceneInfo = null;
    /**
     * Parsed from sceneInfo, and replaced on every saveSceneInfo or setTopicList call.
     */
    private List<Integer> topicList = null;

    private Context context = HuanjuwanApplication.getAppContext();

    
    private SceneManager() {
        super();
    }
    
    public static synchronized SceneManager getInstance() {
        if (instanceManager == null) {
            instanceManager = new SceneManager();
        }
        
        return instanceManager;
    }


    /**
     * Returns the live list, so edits made through it change membership but skip the write-back
     * into the scene's topics string.
     */
    public List<Integer> getTopicList() {
        return topicList;
    }
    
    private List<Integer> createTopicList(SceneInfo sceneInfo) {
        List<Integer> topicList = new LinkedList<Integer>();        
        if (sceneInfo != null) {        
            String topics = sceneInfo.getTopics();
            
            // Tokens are trimmed and empty ones skipped, so " 3, ,7" gives [3, 7]. A non-numeric
            // token makes Integer.valueOf throw NumberFormatException.
            String[] topicArray = topics.split(",");
            for (String topicid : topicArray) {
                topicid = topicid.trim();
                if (topicid.equals("")) {
                    continue;
                }
                
                Integer topic_id = Integer.valueOf(topicid);
                if (topic_id != null) {
                    topicList.add(topic_id);
                }
            }
        }
        
        return topicList;
    }
    
    /**
     * Takes an Integer so that List.remove matches by value rather than by index, and drops only
     * the first equal id.
     */
    public void deleteSceneTopic(Integer topicId) {
        if (topicList != null) {
            topicList.remove(topicId);
            saveTopicChangedSceneInfo();
        }
    }
    
    public void addSceneTopic(Integer topicId) {
        if (topicList != null) {
            topicList.add(topicId);
            saveTopicChangedSceneInfo();
        }
    }
    
    public boolean haveTheTopic(int topicId) {
        if (topicList != null) {        
            return topicList.contains(topicId);
        }
        
        return false;
    }
    
    /**
     * Joins the ids with no trailing comma, so [3, 7, 12] becomes "3,7,12". An empty list writes
     * an empty string.
     */
    private void saveTopicChangedSceneInfo() {
        if (topicList != null) {
            StringBuilder topics = new StringBuilder();
            for (int i = 0; i < topicList.size() - 1; ++i) {
                topics.append(String.valueOf(topicList.get(i))).append(",");
            }
            if (topicList.size() > 0) {
                topics.append(topicList.get(topicList.size() - 1));
            }
            sceneInfo.setTopics(topics.toString());
        }
    }
    
    
    public SceneInfo getSceneInfo() {
        return sceneInfo;
    }
    
    /**
     * A null scene is ignored, which leaves the previous scene and list in place. Otherwise any
     * list obtained earlier from getTopicList is no longer the one being kept.
     */
    public synchronized void saveSceneInfo(SceneInfo sceneInfo) {
        // danger: do "new LinkedList<T>()" inside of the method "createTopicList"
        if (sceneInfo != null) {
            this.sceneInfo = sceneInfo;
            this.topicList = createTopicList(this.sceneInfo);     
        }
    } 
    
    /**
     * The caller's list itself is kept. Later edits the caller makes to it show up here, but they
     * reach the topics string only on the next add, delete or set.
     */
    public synchronized void setTopicList(List<Integer> topicList) {
        if (topicList != null) {
            this.topicList = topicList;
            saveTopicChangedSceneInfo();
        }
    }
}
