/*
 * Declares before and after hooks taking a request and its URL or response.
 */
package com.nortezo.remote.http;

public interface MethodInterceptor {

  MethodResult before(HttpServiceRequest httpServiceRequest, String serviceUrl);
  void after(HttpServiceRequest httpServiceRequest, HttpServiceResponse httpServiceResponse);
}
