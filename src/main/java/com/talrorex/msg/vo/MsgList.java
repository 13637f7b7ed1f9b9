/*
 * Holds a list of Message objects under the fixed type name msgList.
 */
package com.talrorex.msg.vo;

import java.util.LinkedList;

public class MsgList extends Msg<LinkedList<Message>> {
    public MsgList(LinkedList<Message> msgs) {
        super("msgList", msgs);
    }

    public MsgList() {
    }
}
