/*
 * Hooks that run before and after a service method call; both get the proxy, method and arguments,
 * and after also gets the result. DO_NOTHING is the no-op implementation.
 */
package com.nortezo;

import java.lang.reflect.Method;

/**
 * 服务调用拦截器
 */
public interface ServiceInvokeInterceptor {

    /**
     * 不做任何处理的拦截器
     */
    ServiceInvokeInterceptor DO_NOTHING = new ServiceInvokeInterceptor() {
        public void before(Object proxy, Method method, Object[] args) {
        }

        public void after(Object proxy, Method method, Object[] args, Object result) {
        }
    };

    void before(Object proxy, Method method, Object[] args);

    void after(Object proxy, Method method, Object[] args, Object result);
}
