// Stand-in for io.rong.imlib.model.Message of the Rong Cloud IM SDK (an outside IM service that
// cannot be had here): a received message, reduced to its sender.
package io.rong.imlib.model;

public class Message {

    private String senderUserId;

    public String getSenderUserId() {
        return senderUserId;
    }

    public void setSenderUserId(String senderUserId) {
        this.senderUserId = senderUserId;
    }
}
