package cn.com.garrolix.xrm.authentication;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import java.util.HashMap;

public class SystemUserManager {
    private static final HashMap<Context, SystemUserManager> sSystemUserManagers = new HashMap<>();
    private Context mContext;

    private SystemUserManager(Context context) {
        mContext = context;
    }

    public static synchronized SystemUserManager getInstance(Context context) {
        if (context == null) { return null; }

        if (sSystemUserManagers.get(context) == null) {
            sSystemUserManagers.put(context, new SystemUserManager(context));
        }
        return sSystemUserManagers.get(context);
    }

    public void clearLocalSystemUsers() {
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(SystemUserModel.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
