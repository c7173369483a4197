/*
 * Stand-in for the cloud SDK's push message: only the message id that the library reads.
 */
package com.danale.video.comm.entity;

public class PushMsg {
    private final String msgId;

    public PushMsg(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgId() {
        return msgId;
    }
}
