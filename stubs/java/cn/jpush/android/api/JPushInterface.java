// Stand-in for cn.jpush.android.api.JPushInterface of the JPush SDK (an outside push service that
// cannot be had here). It reaches no server: the registration id (made once from a UUID) and the
// stopped flag are kept in the app's SharedPreferences "jpush"; each call is logged.
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public class JPushInterface {

    private static final String TAG = "JPush";
    private static final String PREFERENCES = "jpush";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized String getRegistrationID(Context context) {
        String id = preferences(context).getString("registrationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            preferences(context).edit().putString("registrationId", id).commit();
        }
        Log.i(TAG, "getRegistrationID " + id);
        return id;
    }

    public static boolean isPushStopped(Context context) {
        return preferences(context).getBoolean("stopped", false);
    }

    public static void stopPush(Context context) {
        Log.i(TAG, "stopPush");
        preferences(context).edit().putBoolean("stopped", true).commit();
    }

    public static void resumePush(Context context) {
        Log.i(TAG, "resumePush");
        preferences(context).edit().putBoolean("stopped", false).commit();
    }
}
