/*
 * Stand-in for Umeng share's SHARE_MEDIA, written for this project from the app's calls: the
 * share targets the app names. MORE stands for Android's own share sheet.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    QQ, QZONE, WEIXIN, WEIXIN_CIRCLE, SINA, SMS, MORE
}
