// Stand-in for the Weibo SDK's sign-in listener.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

public interface WeiboAuthListener {
	/** values: "uid", "access_token", "expires_in" (seconds from now), all strings */
	void onComplete(Bundle values);
}
