/*
 * Stand-in for Umeng share's PlatformConfig, written for this project from the app's calls
 * (XrmApplication): records the share keys of each platform. Sharing goes through Android's own
 * share sheet, which needs no keys.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public final class PlatformConfig {
    static final Map<SHARE_MEDIA, String[]> sKeys = new HashMap<>();

    private PlatformConfig() {
    }

    public static void setWeixin(String appId, String appKey) {
        sKeys.put(SHARE_MEDIA.WEIXIN, new String[]{appId, appKey});
    }

    public static void setQQZone(String appId, String appKey) {
        sKeys.put(SHARE_MEDIA.QQ, new String[]{appId, appKey});
    }

    public static void setSinaWeibo(String appId, String appKey, String redirectUrl) {
        sKeys.put(SHARE_MEDIA.SINA, new String[]{appId, appKey, redirectUrl});
    }
}
