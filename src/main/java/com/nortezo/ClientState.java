/*
 * Process-wide static state of the client: the logged-in user, the last known server time, and a
 * queue of change messages that takeMessages drains. Only the message methods synchronize; the
 * user and time fields are plain static fields.
 */
package com.nortezo;

import com.nortezo.model.UserVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户端状态：登录用户、服务器时间和服务器发来的变更
 */
public class ClientState {
    private static UserVO userVO;
    private static long serverTime;
    private static List<Object> messages = new ArrayList<Object>();

    /**
     * @return 服务器已应答（已知服务器时间）时为 true
     */
    public static boolean isOnline() {
        // Stays false until setServerTime is given a positive value; zero or a negative time
        // counts as offline.
        return serverTime > 0;
    }

    public static UserVO getUserVO() {
        return userVO;
    }

    /**
     * 由客户端程序在 authenticate 之后设置登录用户
     */
    public static void setUserVO(UserVO user) {
        userVO = user;
    }

    public static long getServerTime() {
        return serverTime;
    }

    public static void setServerTime(long time) {
        serverTime = time;
    }

    public static synchronized void addMessage(Object message) {
        messages.add(message);
    }

    /**
     * @return 收到的变更，取出后清空
     */
    public static synchronized List<Object> takeMessages() {
        List<Object> result = new ArrayList<Object>(messages);
        messages.clear();
        return result;
    }
}
