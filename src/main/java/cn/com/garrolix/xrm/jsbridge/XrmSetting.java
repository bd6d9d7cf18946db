package cn.com.garrolix.xrm.jsbridge;

import android.content.Context;
import android.content.Intent;

import cn.com.garrolix.xrm.setting.MineActivity;
import cn.com.garrolix.xrm.setting.SystemSettingActivity;

import org.xwalk.core.JavascriptInterface;

public class XrmSetting {

    private static XrmSetting ourInstance = null;

    private Context context;


    public static XrmSetting getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new XrmSetting(context);
        }
        return ourInstance;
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
