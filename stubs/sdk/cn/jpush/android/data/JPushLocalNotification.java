// Stand-in for the push service's local notification: a plain holder of what the app sets.
package cn.jpush.android.data;

/**
 * Only the notification id can be read back; toString joins every field into one line, and text
 * fields left unset show as null.
 */
public class JPushLocalNotification {
	private long builderId;
	private String title;
	private String content;
	private long notificationId;
	private long broadcastTime;
	private String extras;

	public void setBuilderId(long builderId) {
		this.builderId = builderId;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setNotificationId(long notificationId) {
		this.notificationId = notificationId;
	}

	public long getNotificationId() {
		return notificationId;
	}

	public void setBroadcastTime(long broadcastTime) {
		this.broadcastTime = broadcastTime;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	@Override
	public String toString() {
		return "#" + notificationId + " builder " + builderId + " at " + broadcastTime + ": "
				+ title + " / " + content + " " + extras;
	}
}
