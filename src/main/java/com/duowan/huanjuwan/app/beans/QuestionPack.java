/*
 * Groups one selected Question with a list of candidate Questions; the constructor creates the
 * candidate list empty.
 */
package com.duowan.huanjuwan.app.beans;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QuestionPack implements Serializable {

	/**
	 * 题目包, 包含所有候选的题目列表
	 */
    private static final long serialVersionUID = -1768826577284698264L;
    private Question selected = null; // 包含唯一选中的数据
    private List<Question> candidates = null; // 包含所有候选的数据
    
    public QuestionPack() {
    	selected = null;
    	candidates = new ArrayList<Question>();
    }
    
	public Question getSelected() {
		return selected;
	}
	public void setSelected(Question selected) {
		this.selected = selected;
	}
	public List<Question> getCandidates() {
		return candidates;
	}
	public void addCandidate(Question item) {
		candidates.add(item);
	}
	
	/**
	 * Counts the selected question too. For example, 3 candidates plus a selection give 4, and 3
	 * candidates with none selected give 3.
	 */
	public int getCount() {
		return candidates.size() + (selected == null ? 0 : 1);
	}
}
