package cn.com.garrolix.xrm.social;

import com.umeng.weixin.callback.WXCallbackActivity;

/**
 * 用于接收来之微信的返回
 */
public class WXEntryActivity extends WXCallbackActivity {

}
