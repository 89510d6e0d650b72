/*
 * Serializable log record of a user session, with login and logout times held as Date objects.
 * sessionId is the field that a logout record shares with a login record.
 */
package com.nortezo.services.log.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 用户登录日志；退出时只有 sessionId 和 logoutTime
 */
public class UserLogonLogVO implements Serializable {
    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String userRegion;
    private String userName;
    private Date loginTime;
    /**
     * Null until setLogoutTime is called; the Date is stored and returned as the same object.
     */
    private Date logoutTime;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getUserRegion() {
        return userRegion;
    }

    public void setUserRegion(String userRegion) {
        this.userRegion = userRegion;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Date getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Date loginTime) {
        this.loginTime = loginTime;
    }

    public Date getLogoutTime() {
        return logoutTime;
    }

    public void setLogoutTime(Date logoutTime) {
        this.logoutTime = logoutTime;
    }
}
