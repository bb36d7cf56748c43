/*
 * Holds one process-wide feature-switch bitmask and reads the gamble switch from its lowest bit.
 */
package com.duowan.huanjuwan.app.models;

public class HuanjuwanSwitchManager {

    private static final String TAG = "HuanjuwanSwitchManager";

    private static HuanjuwanSwitchManager mHuanjuwanSwitchManager = null;
    private long mSwitchMark=-1;

    public static synchronized HuanjuwanSwitchManager getInstance() {
        if (null == mHuanjuwanSwitchManager) {
            mHuanjuwanSwitchManager = new HuanjuwanSwitchManager();
        }
        return mHuanjuwanSwitchManager;
    }
	
	public void setSwitchMark(long mark){
		mSwitchMark=mark;
	}
	
	public boolean isOpenGambleSwitch(){
		// The mark starts at -1, all bits set, so the switch reads open until setSwitchMark runs.
		return (mSwitchMark & 1)==1;
	}
}
