// Stand-in for io.rong.imlib.RongIMClient of the Rong Cloud IM SDK (an outside IM service that
// cannot be had here): only the nested types the app uses.
package io.rong.imlib;

import io.rong.imlib.model.Message;

public class RongIMClient {

    public static abstract class ConnectCallback {

        public abstract void onTokenIncorrect();

        public abstract void onSuccess(String userId);

        public abstract void onError(ErrorCode errorCode);
    }

    public enum ErrorCode {
        UNKNOWN
    }

    public interface OnReceiveMessageListener {
        boolean onReceived(Message message, int left);
    }
}
