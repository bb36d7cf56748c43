// Stand-in for the push service's alias/tag result callback.
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
	void gotResult(int resultCode, String alias, Set<String> tags);
}
