// Stand-in for the Umeng update SDK's answer (the SDK and its service are not served here).
package com.umeng.update;

public class UpdateResponse {

    public final boolean hasUpdate;
    public final String version;

    UpdateResponse(boolean hasUpdate, String version) {
        this.hasUpdate = hasUpdate;
        this.version = version;
    }
}
