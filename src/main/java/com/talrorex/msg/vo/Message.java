/*
 * Carries one message: its type, source app and user, send time, and a body held either as text or
 * as raw bytes. getMsg turns the raw bytes into text on first use and caches the result in the
 * inherited msg field.
 */
package com.talrorex.msg.vo;

import java.io.UnsupportedEncodingException;

public class Message extends Msg<String> {
    public final static String DEFAULT_MSG_TYPE = "receiveMsg";
    private String type;
    private String srcApp;
    /**
     * Defaults to "#system#" when no sender user is set.
     */
    private String srcUser = "#system#";

    private long sendTime;
    private byte[] msgBytes;

    public byte[] getMsgBytes() {
        return msgBytes;
    }

    public void setMsgBytes(byte[] msgBytes) {
        this.msgBytes = msgBytes;
    }


    public Message() {
    }


    public String getSrcUser() {
        return srcUser;
    }

    public void setSrcUser(String srcUser) {
        this.srcUser = srcUser;
    }

    public Message(String type, String msg) {
        this.type = type;
        setMsg(msg);
    }


    @Override
    public String getType() {
        return type;
    }

    @Override
    public void setType(String type) {
        this.type = type;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getSrcApp() {
        return srcApp;
    }

    public void setSrcApp(String srcApp) {
        this.srcApp = srcApp;
    }

    @Override
    public String getMsg() {
        // Decoding happens only while msg is still null, so once text exists, later changes to
        // msgBytes are not reflected.
        if (msg == null && msgBytes != null) {
            try {
                msg = new String(msgBytes, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }
        return msg;
    }
}
