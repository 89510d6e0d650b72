/*
 * Serializable record of one service call for the access log: the server, service and method, who
 * called and from which region and session, when the call began, how long each phase took, the
 * response size, the SQL that ran, and whether the call succeeded. It is a plain holder: every
 * getter returns exactly what its setter stored, and nothing here computes or checks a value, so
 * totalTime need not equal the sum of the other times.
 */
package com.nortezo.services.log.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 服务访问日志；success 为 0 时调用失败，errorMessage 为其原因
 */
public class ServiceAccessLogsVO implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Every String field is null until its setter is called.
     */
    private String serverName;
    private String serviceName;
    private String method;
    private String userRegion;
    private String userName;
    private String sessionId;
    /**
     * The Date is stored and returned as the same object, so changing it afterwards changes this
     * record.
     */
    private Date beginTime;
    /**
     * The four durations and the response size are longs that stay 0 until set.
     */
    private long requestTime;
    private long serviceInvokeTime;
    private long responseTime;
    private long totalTime;
    private long responseSize;
    private String executeSQL;
    /**
     * Starts at 1, so a record counts as successful unless something calls setSuccess with 0.
     */
    private long success = 1L;
    private String errorMessage;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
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

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public Date getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(Date beginTime) {
        this.beginTime = beginTime;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }

    public long getServiceInvokeTime() {
        return serviceInvokeTime;
    }

    public void setServiceInvokeTime(long serviceInvokeTime) {
        this.serviceInvokeTime = serviceInvokeTime;
    }

    public long getResponseTime() {
        return responseTime;
    }

    public void setResponseTime(long responseTime) {
        this.responseTime = responseTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getResponseSize() {
        return responseSize;
    }

    public void setResponseSize(long responseSize) {
        this.responseSize = responseSize;
    }

    public String getExecuteSQL() {
        return executeSQL;
    }

    public void setExecuteSQL(String executeSQL) {
        this.executeSQL = executeSQL;
    }

    public long getSuccess() {
        return success;
    }

    public void setSuccess(long success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
