/*
 * Acts as the call handler behind the service proxies. Each interface call passes through a shared
 * interceptor, is forwarded with its service definition to HttpSessionClient, and the result goes
 * back to the caller. The interceptor is chosen once, when the class is loaded.
 */
package com.nortezo.remote.http;

import com.nortezo.ServiceDefinition;
import com.nortezo.ServiceInvokeInterceptor;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Http服务调用远程服务的Handler类
 */
public class HttpServiceInvocationHandler implements InvocationHandler
{
    private static final Log log = LogFactory.getLog(HttpServiceInvocationHandler.class);

    /**
     * 服务调用拦截器
     */
    private static ServiceInvokeInterceptor interceptor;

    static
    {
        try
        {
            // The interceptor is loaded by name, so this code runs whether or not that class is on
            // the classpath. Any failure to load or instantiate it falls back to DO_NOTHING.
            Class<?> interceptorClass = Class
                    .forName("com.nortezo.imessage.client.command.interceptor.CacheCommandInterceptor");
            interceptor = (ServiceInvokeInterceptor) interceptorClass.newInstance();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            interceptor = ServiceInvokeInterceptor.DO_NOTHING;
        }
    }

    /**
     * HttpServiceDefinition对象
     */
    private ServiceDefinition serviceDefinition;

    /**
     * HttpServiceInvocationHandler构造函数
     * 
     * @param serviceDefinition HttpServiceDefinition对象
     */
    public HttpServiceInvocationHandler(ServiceDefinition serviceDefinition)
    {
        this.serviceDefinition = serviceDefinition;
    }

    /**
     * @see InvocationHandler#invoke(Object, Method, Object[])
     */
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        invokeLog(proxy, method, args);
        interceptor.before(proxy, method, args);
        // If the remote call throws, the exception propagates out of invoke and interceptor.after
        // is skipped.
        Object result = HttpSessionClient.getInstance().invoke(serviceDefinition, method, args);
        interceptor.after(proxy, method, args, result);
        return result;
    }

    /**
     * 服务调用的访问日志
     * 
     * @param proxy 远程服务实例（代理）
     * @param method 调用的远程服务方法
     * @param args 远程服务方法参数
     */
    private void invokeLog(Object proxy, Method method, Object[] args)
    {

    }

}
