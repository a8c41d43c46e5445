// Stand-in for the Umeng update SDK's callback (the SDK and its service are not served here).
package com.umeng.update;

public interface UmengUpdateListener {

    /** updateStatus: 0 an update exists, 1 no update, 3 time out. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
