package com.talrorex.msg.vo;

/**
 * A typed message body: Message carries text, MsgList a list of messages.
 */
public class Msg<T> {
    private String type;
    protected T msg;

    public Msg() {
    }

    public Msg(String type, T msg) {
        this.type = type;
        this.msg = msg;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public T getMsg() {
        return msg;
    }

    public void setMsg(T msg) {
        this.msg = msg;
    }
}
