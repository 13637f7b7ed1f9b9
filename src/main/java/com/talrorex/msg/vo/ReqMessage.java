/*
 * A Message that also carries a numeric message id.
 */
package com.talrorex.msg.vo;

public class ReqMessage extends Message {
    long msgId;

    public long getMsgId() {
        return msgId;
    }

    public void setMsgId(long msgId) {
        this.msgId = msgId;
    }
}
