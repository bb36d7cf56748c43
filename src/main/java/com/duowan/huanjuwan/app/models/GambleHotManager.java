package com.duowan.huanjuwan.app.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the hot bet templates last received from the server, in list order.
 * A template's options string is "index:description" entries joined by ';',
 * e.g. "1:谁先到;2:谁后到".
 */
public class GambleHotManager {

	private static GambleHotManager mInstance = null;

	private List<GambleHotInfo> mGambleHotList = new ArrayList<GambleHotInfo>();

	public static class GambleHotInfo {
		public String name;
		public String options;
		public int maxPlayer;
		public String wager;
	}

	public static class GambleOption {
		public String description;
	}

	private GambleHotManager() {
	}

	public synchronized static GambleHotManager getInstance() {
		if (mInstance == null) {
			mInstance = new GambleHotManager();
		}
		return mInstance;
	}

	/**
	 * Replaces the held templates.
	 */
	public synchronized void updateGambleHotList(List<GambleHotInfo> list) {
		mGambleHotList = new ArrayList<GambleHotInfo>(list);
	}

	public synchronized GambleHotInfo getGambleHot(int index) {
		return mGambleHotList.get(index);
	}

	/**
	 * Splits an options string into its entries, in order. An entry without ':' is taken as the
	 * description itself; blank entries are skipped. null or "" gives an empty list.
	 */
	public static List<GambleOption> getOptionsArrayWithIndex(String options) {
		List<GambleOption> result = new ArrayList<GambleOption>();
		if (options == null) {
			return result;
		}
		for (String entry : options.split(";")) {
			int colon = entry.indexOf(':');
			String description = (colon >= 0 ? entry.substring(colon + 1) : entry).trim();
			if (description.length() > 0) {
				GambleOption option = new GambleOption();
				option.description = description;
				result.add(option);
			}
		}
		return result;
	}
}
