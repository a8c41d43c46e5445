// Stand-in for the JPush Android client's alias callback (the client is not served by any registry).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {

    /** responseCode 0 is success. */
    void gotResult(int responseCode, String alias, Set<String> tags);
}
