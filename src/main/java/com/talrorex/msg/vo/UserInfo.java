package com.talrorex.msg.vo;

/**
 * An online user, as the server lists it.
 */
public class UserInfo {
    private String userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
