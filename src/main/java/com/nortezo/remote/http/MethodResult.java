/*
 * The decision an interceptor's before hook returns.
 */
package com.nortezo.remote.http;

/**
 * MethodInterceptor.before 的结果：继续调用，或由拦截器直接应答
 */
public class MethodResult {
  private boolean next;
  private Object result;

  /**
   * 继续远程调用
   */
  public MethodResult() {
    this.next = true;
  }

  /**
   * 不调用服务器，以 result 应答
   */
  public MethodResult(Object result) {
    // next keeps its default of false, so even MethodResult(null) stops the call and answers null.
    this.result = result;
  }

  public boolean next() {
    return next;
  }

  public Object getResult() {
    return result;
  }
}
