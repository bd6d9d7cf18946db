/*
 * Keeps one manager per Context and deletes every stored SystemUserModel row inside a single
 * ActiveAndroid transaction. Each Context key and each manager value is held weakly.
 */
package cn.com.garrolix.xrm.authentication;

import android.content.Context;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public class SystemUserManager {
    private static final WeakHashMap<Context, WeakReference<SystemUserManager>> sSystemUserManagers = new WeakHashMap<>();
    private Context mContext;

    private SystemUserManager(Context context) {
        mContext = context;
    }

    /**
     * Returns null for a null context. If the reference has been cleared, a fresh manager is
     * created and stored again.
     */
    public static synchronized SystemUserManager getInstance(Context context) {
        if (context == null) { return null; }

        // Held weakly, so a finished activity and its manager can be collected
        SystemUserManager manager = sSystemUserManagers.get(context) == null ? null : sSystemUserManagers.get(context).get();
        if (manager == null) {
            manager = new SystemUserManager(context);
            sSystemUserManagers.put(context, new WeakReference<>(manager));
        }
        return manager;
    }

    public void clearLocalSystemUsers() {
        // The delete is committed only if execute returns normally. Because endTransaction runs in
        // finally, a thrown exception ends the transaction without marking it successful.
        ActiveAndroid.beginTransaction();
        try {
            new Delete().from(SystemUserModel.class).execute();
            ActiveAndroid.setTransactionSuccessful();
        } finally {
            ActiveAndroid.endTransaction();
        }
    }
}
