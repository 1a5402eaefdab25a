package com.wellelia.yyc_doctor.receiver;

import android.util.Log;

import java.util.HashMap;

import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Message;

/**
 * Counts the unread IM messages per sender, for the unread badge of MainActivity and the red dots
 * of PatientListActivity (which removes a sender's entry when its chat is opened).
 */
public class MyReceiveMessageListener implements RongIMClient.OnReceiveMessageListener {

    private static final HashMap<String, Integer> msgList = new HashMap<String, Integer>();

    /**
     * @return the one shared map: sender user id → unread count; never null
     */
    public static HashMap<String, Integer> getMsgList() {
        return msgList;
    }

    @Override
    public boolean onReceived(Message message, int left) {
        String sender = message.getSenderUserId();
        if (sender == null) {
            return false;
        }
        synchronized (msgList) {
            Integer count = msgList.get(sender);
            msgList.put(sender, count == null ? 1 : count + 1);
        }
        Log.i("MyReceiveMessage", "message from " + sender + ", left " + left);
        return false;
    }
}
