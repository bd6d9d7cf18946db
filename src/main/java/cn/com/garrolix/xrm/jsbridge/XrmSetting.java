/*
 * Lets the page open SystemSettingActivity or MineActivity by starting it from the Context given
 * at creation. Each getInstance call returns a new object holding the Context it was given.
 */
package cn.com.garrolix.xrm.jsbridge;

import android.content.Context;
import android.content.Intent;

import cn.com.garrolix.xrm.setting.MineActivity;
import cn.com.garrolix.xrm.setting.SystemSettingActivity;

import org.xwalk.core.JavascriptInterface;

public class XrmSetting {

    private Context context;


    public static XrmSetting getInstance(Context context) {
        return new XrmSetting(context);
    }

    private  XrmSetting(Context context){
        this.context = context;
    }


    @JavascriptInterface
    public void gotoSetting(){
        context.startActivity(new Intent(context, SystemSettingActivity.class));
    }

    @JavascriptInterface
    public void gotoUserInfo(){

        context.startActivity(new Intent(context, MineActivity.class));
    }

}
