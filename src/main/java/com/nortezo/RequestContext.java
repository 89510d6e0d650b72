/*
 * Holds the request served by the current thread in a ThreadLocal: its session, user, service,
 * method, region and response size. Code deep in a call reads it through getCurrentRequest without
 * having it passed in, and CompressionResponse writes the response size here.
 */
package com.nortezo;

import com.nortezo.model.UserVO;

/**
 * 当前线程所处理的请求
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<RequestContext>();

    private String sessionid;
    private String userName;
    private String ipAddress;
    private String queryURI;
    private String serviceId;
    private String methodName;
    private String currentRegion;
    private UserVO user;
    private long contentSize;

    /**
     * @return 当前线程的请求；尚未设置时创建一个，使请求在设置前出错时仍可记录
     */
    public static RequestContext getCurrentRequest() {
        // Creating the context lazily means callers never get null; setCurrentRequest(null) clears
        // the slot, and the next call then makes a fresh empty context.
        if (current.get() == null) {
            current.set(new RequestContext());
        }
        return current.get();
    }

    public static void setCurrentRequest(RequestContext request) {
        // On a thread that serves several requests, the previous context stays until it is
        // replaced here.
        current.set(request);
    }

    public String getSessionid() {
        return sessionid;
    }

    public void setSessionid(String sessionid) {
        this.sessionid = sessionid;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setQueryURI(String queryURI) {
        this.queryURI = queryURI;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public void setCurrentRegion(String currentRegion) {
        this.currentRegion = currentRegion;
    }

    public void setUser(UserVO user) {
        this.user = user;
    }

    public long getContentSize() {
        return contentSize;
    }

    public void setContentSize(long contentSize) {
        this.contentSize = contentSize;
    }
}
