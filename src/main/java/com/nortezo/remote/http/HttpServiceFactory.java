/*
 * Hands out remote service proxies. For each ServiceDefinition it builds one JDK dynamic proxy
 * that implements the definition's interface and routes every call to an
 * HttpServiceInvocationHandler, then keeps the proxy in a static cache shared by all factory
 * instances.
 */
package com.nortezo.remote.http;

import com.nortezo.ServiceDefinition;
import com.nortezo.ServiceFactory;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;

/**
 * Http服务的工厂类
 */
public class HttpServiceFactory implements ServiceFactory
{
    private static Map<ServiceDefinition, Object> serviceCache;

    static
    {
        serviceCache = new Hashtable<ServiceDefinition, Object>();
    }

    /**
     * 根据服务定义类型取得远程Http服务实例，取得服务实例时从缓存中取相同服务实例
     * 
     * @param serviceDefinition HTTP服务定义
     * @return 远程服务实例
     */
    public Object getServiceInstance(ServiceDefinition serviceDefinition)
    {
        HttpServiceInvocationHandler service = null;
        Object dynamicProxy = null;
        try
        {
            // Lookup matches keys through ServiceDefinition's equals and hashCode. A null
            // definition makes Hashtable throw, which is caught below and yields null.
            dynamicProxy = serviceCache.get(serviceDefinition);
            if (dynamicProxy == null)
            {
                service = new HttpServiceInvocationHandler(serviceDefinition);
                dynamicProxy = Proxy.newProxyInstance(HttpServiceInvocationHandler.class.getClassLoader(),
                    new Class[] { serviceDefinition.getInterfaceServiceClass() }, service);
                serviceCache.put(serviceDefinition, dynamicProxy);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return dynamicProxy;
    }

}
