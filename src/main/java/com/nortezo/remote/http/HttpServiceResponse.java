/*
 * Serializable reply of a remote call. It carries either a result or a throwable, chosen by the
 * constructor, plus the change messages and last-update time that the server adds.
 */
package com.nortezo.remote.http;

import java.io.Serializable;
import java.util.List;

/**
 * Http服务调用的应答：结果或服务抛出的异常，以及服务器发来的变更
 */
public class HttpServiceResponse implements Serializable
{
    private static final long serialVersionUID = 1L;

    private Object result;

    private Throwable throwable;

    /**
     * 服务器端变更的键
     */
    private List messages;

    /**
     * Stays 0 until setLastUpdateTime is called.
     */
    private long lastUpdateTime;

    public HttpServiceResponse(Object result)
    {
        this.result = result;
    }

    public HttpServiceResponse(Throwable throwable)
    {
        this.throwable = throwable;
    }

    public boolean isExceptionThrown()
    {
        // Only the throwable decides, so a reply built with a null result is still a normal reply.
        return throwable != null;
    }

    public Throwable getThrowable()
    {
        return throwable;
    }

    public Object getResult()
    {
        return result;
    }

    public List getMessages()
    {
        return messages;
    }

    public void setMessages(List messages)
    {
        this.messages = messages;
    }

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime)
    {
        this.lastUpdateTime = lastUpdateTime;
    }
}
