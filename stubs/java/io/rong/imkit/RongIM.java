// Stand-in for io.rong.imkit.RongIM of the Rong Cloud IMKit SDK (an outside IM service that cannot
// be had here). It opens no chat screen and reaches no server: each call is logged, and the public
// static fields below hold the last chat asked for, whether the conversation list was asked for, and
// the registered message listener.
package io.rong.imkit;

import android.content.Context;
import android.util.Log;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.UserInfo;

public class RongIM {

    private static final String TAG = "RongIM";
    private static final RongIM instance = new RongIM();

    /** Target id and title of the last startPrivateChat call. */
    public static String lastPrivateChatId;
    public static String lastPrivateChatTitle;
    /** Whether startConversationList was called. */
    public static boolean conversationListStarted;
    /** The listener registered with setOnReceiveMessageListener. */
    public static RongIMClient.OnReceiveMessageListener receiveMessageListener;

    public interface UserInfoProvider {
        UserInfo getUserInfo(String userId);
    }

    public static RongIM getInstance() {
        return instance;
    }

    public void startConversationList(Context context) {
        Log.i(TAG, "startConversationList");
        conversationListStarted = true;
    }

    public void startPrivateChat(Context context, String targetUserId, String title) {
        Log.i(TAG, "startPrivateChat " + targetUserId + " " + title);
        lastPrivateChatId = targetUserId;
        lastPrivateChatTitle = title;
    }

    public static void setUserInfoProvider(UserInfoProvider provider, boolean isCacheUserInfo) {
        Log.i(TAG, "setUserInfoProvider cache=" + isCacheUserInfo);
    }

    /**
     * Answers at once on the calling thread: onSuccess for a non-empty token, with the user id
     * taken as the token's text after its last '-' (the whole token when it has none),
     * onTokenIncorrect otherwise.
     */
    public static void connect(String token, RongIMClient.ConnectCallback callback) {
        Log.i(TAG, "connect " + token);
        if (token != null && token.length() > 0) {
            callback.onSuccess(token.substring(token.lastIndexOf('-') + 1));
        } else {
            callback.onTokenIncorrect();
        }
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        Log.i(TAG, "setOnReceiveMessageListener");
        receiveMessageListener = listener;
    }
}
