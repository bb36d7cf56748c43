package com.duowan.huanjuwan.app.views;

/**
 * Wheel item selection listener
 */
public interface OnSelectedListener {
    /**
     * Callback method to be invoked when current wheel item changed.
     * 
     * @param index
     *        The selected wheel index
     */
    void onSelected(int index);
}
