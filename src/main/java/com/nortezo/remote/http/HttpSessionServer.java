/*
 * Serves remote service calls over HTTP: each POST body is a serialized HttpServiceRequest naming
 * a service id, method, parameter types and arguments, and each reply is a serialized
 * HttpServiceResponse written through CompressionResponse. doPost resolves the service definition,
 * puts a RequestContext on the current thread, then routes the call: synchronization uploads from
 * one fixed user id and PASS_METHODS skip the login lookup, authenticate-type and logout calls
 * manage cache entries and a shared online-user counter, and other calls need a user found by
 * session id and not region-locked. Methods are found by reflection on a local service instance,
 * and the finally block queues an access log with LogPublisher.
 */
package com.nortezo.remote.http;

import com.nortezo.LocalServiceFactory;
import com.nortezo.RequestContext;
import com.nortezo.ServerConfig;
import com.nortezo.ServiceDefinition;
import com.nortezo.cache.client.CachedClient;
import com.nortezo.client.UDBServiceClient;
import com.nortezo.commons.util.ToolBox;
import com.nortezo.model.UserVO;
import com.nortezo.security.AuthenticationException;
import com.nortezo.services.Services;
import com.nortezo.services.log.model.ServiceAccessLogsVO;
import com.nortezo.services.log.model.UserLogonLogVO;
import com.nortezo.services.organization.OrganizationService;
import com.nortezo.services.organization.RegionLockVO;
import com.nortezo.services.query.QueryRequest;

import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.NoSuchObjectException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public class HttpSessionServer
    extends HttpServlet {

  private Logger log = Logger.getLogger(HttpSessionServer.class);

  /**
   * Method names dispatched without looking up a logged-in user, whatever service id the request
   * names; the set is filled once in the static block and only read by doPost.
   */
  private static final Set<String> PASS_METHODS = new HashSet<String>();

  static {
    PASS_METHODS.add("getProjectStage"); // 项目阶段查询
    PASS_METHODS.add("checkUpdate"); // 检测更新
    PASS_METHODS.add("getProjects");
    PASS_METHODS.add("getServiceServerURL"); // 获得服务所对应的服务器URL
    PASS_METHODS.add("getServerTables"); // 获得服务器表的对应表
    PASS_METHODS.add("getConfigProperties"); // 获得配置参数
  }

  public HttpSessionServer() {
    super();
  }

  /**
   * The access log is started before anything else so the finally block can record total time even
   * when decoding fails; each early-return branch writes its own response, while the general path
   * writes once after invocation and timing.
   */
  protected void doPost(HttpServletRequest request,
                        HttpServletResponse response) throws ServletException,
      IOException {
    // startTime is the base for requestTime, totalTime and, through invokeStartTime, the later
    // timing fields.
    long startTime = System.currentTimeMillis();
    ServiceAccessLogsVO accessLogsVO = new ServiceAccessLogsVO();
    accessLogsVO.setBeginTime(new Date(startTime));

    String errorMessage = null;
    HttpServiceRequest serviceRequest = null;

    try {
      if (log.isInfoEnabled()
          && ServerConfig.getInstance().getServerType().equals("pip")
          &&
          ServerConfig.getInstance().getProjectStage().equals(ServerConfig.
          PROJECT_STAGE_DEVELOPMENT)) {
        log.info("Current Server is " + ServerConfig.getInstance().getServerName());
      }

      // A body whose class cannot be loaded comes back as null, which is turned into an exception
      // here so the catch block sends an error response instead of continuing.
      serviceRequest = getHttpServiceRequest(request);
      if (serviceRequest == null) {
        errorMessage = "serviceRequest is null!";
        throw new NullPointerException(errorMessage);
      }

      // An unknown service id fails through the same exception path; the catch block copies the
      // exception text, which equals the log's error text, into errorMessage.
      ServiceDefinition sd = LocalServiceFactory.getServiceDefinition(
          serviceRequest.getServiceid());
      if (sd == null) {
        accessLogsVO.setServiceName(serviceRequest.getServiceid());
        accessLogsVO.setErrorMessage(serviceRequest.getServiceid() + " is not found!");
        throw new NullPointerException(accessLogsVO.getErrorMessage());
      }

      // copy the user information to the current thread.
      RequestContext requestInfo = new RequestContext();
      // Clients that send no session id get the container's session id, created on demand, so the
      // cache lookups below and the log still have a key.
      String usersid = serviceRequest.getUsersid();
      if (usersid == null) {
        HttpSession session = request.getSession(true);
        usersid = session.getId();
      }
      requestInfo.setSessionid(usersid);
      // From here until the finally block resets it, RequestContext.getCurrentRequest() returns
      // this object on this thread; authenticate() updates its session id and the finally block
      // reads its content size and session id.
      RequestContext.setCurrentRequest(requestInfo);

      accessLogsVO.setServerName(ServerConfig.getInstance().getServerName());
      accessLogsVO.setServiceName(serviceRequest.getServiceid());
      accessLogsVO.setMethod(serviceRequest.getMethodName());
      accessLogsVO.setErrorMessage(errorMessage);

      HttpServiceResponse httpServiceResponse = null;
      // userId is the raw value from the request, not the container-session fallback, so the
      // synchronization branch matches only when the client itself sent that id.
      String userId = serviceRequest.getUsersid();
      String methodName = serviceRequest.getMethodName();
      String serviceId = serviceRequest.getServiceid();
      // 【下级上传上级】
      if (userId != null && ("cdlgFrontMachine").equals(userId) &&
          (methodName.equals("synchroData"))) {
        // These shortcut branches skip the user lookup and region-lock check; when no instance is
        // obtained the response object written is null.
        Object objectRef = getObjectReference(sd);
        if (objectRef != null) {
          httpServiceResponse = processRemoteCall(objectRef, serviceRequest,
              request);
        }
        writeHttpServiceResponse(response, httpServiceResponse);
        return;
      }
      // 直接通过的方法
      if (PASS_METHODS.contains(methodName)) {
        Object objectRef = getObjectReference(sd);
        if (objectRef != null) {
          httpServiceResponse = processRemoteCall(objectRef, serviceRequest,
              request);
        }
        writeHttpServiceResponse(response, httpServiceResponse);
        return;
      }
      // authenticate
      if (("authenticate").equals(serviceRequest.getMethodName()) ||
          ("validCert").equals(serviceRequest.getMethodName()) ||
          ("getValidCertNumber").equals(serviceRequest.getMethodName())) {
        // authenticate() writes its own response; the cached user is read back by usersid only to
        // fill the log, and authenticate() stores it under the container session id, so it is
        // found only when usersid is that id.
        authenticate(serviceRequest, request, response);
        UserVO user = (UserVO)CachedClient.getInstance().get(usersid);
        if (user != null) {
          accessLogsVO.setUserRegion(user.getLevelid());
          accessLogsVO.setUserName(user.getName());
        }
        return;
      }
      // logout
      if (("logout").equals(serviceRequest.getMethodName())) {
        // The user is read before logout() deletes its cache entry, otherwise the log would lose
        // the user name and region.
        UserVO user = (UserVO)CachedClient.getInstance().get(usersid);
        if (user != null) {
          accessLogsVO.setUserRegion(user.getLevelid());
          accessLogsVO.setUserName(user.getName());
        }
        logout(serviceRequest, request, response);
        return;
      }

      // 获取用户信息
      UserVO user = null;
      // Only when ToolBox.isCorrect accepts the id is the user fetched from UDBServiceClient;
      // otherwise user stays null and the call fails with AuthenticationException code 5, which
      // the catch block serializes back to the client.
      if (ToolBox.isCorrect(usersid)) {
        user = UDBServiceClient.getInstance().getUserBySessionId(usersid);
      }
      if (user == null) {
        throw new AuthenticationException("用户未登录或已失效.", 5);
      }
      // Throws AuthenticationException when a cached region lock covers the user's level id, so
      // the service is never invoked for a locked region.
      checkUserRegionLock(user.getLevelid(), user.getName());
      requestInfo.setUserName(user.getName());
      requestInfo.setIpAddress(request.getRemoteAddr());
      // pageQuery 记录 URI
      if ("pageQuery".equals(methodName)) {
        // pageQuery is expected to carry a QueryRequest as its first argument; a null first
        // argument only leaves the query URI unset, while a null argument array or another type
        // throws here.
        QueryRequest queryRequest = (QueryRequest)serviceRequest.getArgs()[0];
        if (queryRequest != null) {
          requestInfo.setQueryURI(queryRequest.getQueryURI());
        }
      }
      requestInfo.setServiceId(serviceId);
      requestInfo.setMethodName(methodName);

      //当前区域设置
      String currentRegionBM = serviceRequest.getCurRegionBH();
      // A request without an explicit current region falls back to the user's own level id, e.g. a
      // user at level 5101 sending none works in 5101.
      if (currentRegionBM == null) {
        currentRegionBM = user.getLevelid();
      }
      user.setCurrentRegionBH(currentRegionBM);
      requestInfo.setCurrentRegion(currentRegionBM);
      Object objectRef = getObjectReference(sd);
      accessLogsVO.setUserRegion(user.getLevelid());
      accessLogsVO.setUserName(user.getName());
      requestInfo.setUser(user);
      long invokeStartTime = System.currentTimeMillis();
      // requestTime covers everything before invocation: decoding, service lookup, user lookup and
      // the region-lock check.
      accessLogsVO.setRequestTime(invokeStartTime - startTime);
      // Exceptions thrown by the service come back inside the response rather than propagating, so
      // their message is captured here to mark the log entry failed while the client still
      // receives that response normally.
      if (objectRef != null) {
        httpServiceResponse = processRemoteCall(objectRef, serviceRequest,
            request);
        if (httpServiceResponse.isExceptionThrown()) {
          Throwable thrown = httpServiceResponse.getThrowable();
          errorMessage = thrown.getMessage() != null ? thrown.getMessage() : thrown.toString();
        }
      }

      // A positive lastUpdateTime asks for cache keys changed since that moment; they are attached
      // to this response with a fresh timestamp, and zero or a negative value skips the check.
      long lastUpdateTime = serviceRequest.getLastUpdateTime();
      if (lastUpdateTime > 0) {
        List changeList =
            CachedClient.getInstance().getUserChangeKeys(lastUpdateTime);
        if (changeList != null && changeList.size() > 0) {
          httpServiceResponse.setMessages(changeList);
          httpServiceResponse.setLastUpdateTime(System.currentTimeMillis());
        }
      }
      long responseStartTime = System.currentTimeMillis();
      accessLogsVO.setServiceInvokeTime(responseStartTime - invokeStartTime);

      /* 当服务调用时长超过5秒时，记录执行的sql语句 */
      if (accessLogsVO.getServiceInvokeTime() >= 5000
          && serviceRequest != null
          && accessLogsVO.getMethod() != null
          && accessLogsVO.getMethod().equals("pageQuery")) {
        // Example: a pageQuery whose invocation took 6200 ms has its SQL stored in the log, one
        // taking 4999 ms does not.
        Object queryReq = serviceRequest.getArgs()[0];
        if (queryReq != null) {
          accessLogsVO.setExecuteSQL(((QueryRequest)queryReq).getSql());
        }
      }

      writeHttpServiceResponse(response, httpServiceResponse);
      // responseTime measures serialization and compression of the reply only.
      accessLogsVO.setResponseTime(System.currentTimeMillis() - responseStartTime);
    } catch (Exception e) {
      // Any failure, including ones raised inside the branches above, is sent to the client as an
      // HttpServiceResponse wrapping the exception rather than as an HTTP error status.
      errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();

      /* 当服务调用出错时，记录当前执行的sql语句 */
      if (serviceRequest != null
          && accessLogsVO.getMethod() != null
          && accessLogsVO.getMethod().equals("pageQuery")) {
        Object queryReq = serviceRequest.getArgs()[0];
        if (queryReq != null) {
          accessLogsVO.setExecuteSQL(((QueryRequest)queryReq).getSql());
        }
      }

      e.printStackTrace();
      writeHttpServiceResponse(response, new HttpServiceResponse(e));
    } finally {
      accessLogsVO.setTotalTime(System.currentTimeMillis() - startTime);
      // errorMessage is non-null when the catch block ran or the service returned an exception,
      // and only then is the entry marked with success 0.
      if (errorMessage != null) {
        accessLogsVO.setSuccess(0L);
        accessLogsVO.setErrorMessage(errorMessage);
      }
      // The session id is read from the thread's RequestContext because authenticate() may have
      // replaced it with the new container session id.
      accessLogsVO.setResponseSize(RequestContext.getCurrentRequest().getContentSize());
      accessLogsVO.setSessionId(RequestContext.getCurrentRequest().
          getSessionid());
      LogPublisher.getInstance().addLog(accessLogsVO);

      // Container threads are reused across requests, so the context is cleared to keep the next
      // request on this thread from seeing this user.
      RequestContext.setCurrentRequest(null);
    }
  }

  private void authenticate(HttpServiceRequest authenticateRequest,
                            HttpServletRequest request, HttpServletResponse response)
      throws Exception {
    // Handles authenticate, validCert and getValidCertNumber by calling the same method on the
    // organization service, whatever service id the request named. Only authenticate must have
    // exactly three arguments, the first two read as region and user name for the region-lock
    // check before credentials are checked; a null region skips that check.
    Object[] args = authenticateRequest.getArgs();

    if (authenticateRequest.getMethodName().equals("authenticate") &&
        args.length != 3) {
      throw new RuntimeException(
          "The authenticate call must have three arguments");
    }
    if (authenticateRequest.getMethodName().equals("authenticate") &&
        args.length == 3) {
        String region = (String)args[0];
        String userName = (String)args[1];
        if (region != null) {
          checkUserRegionLock(region, userName);
        }
    }
    OrganizationService organizationService = (
        OrganizationService)
        getObjectReference(Services.ORGANIZATION_SERVICE);

    HttpServiceResponse httpServiceResponse = processRemoteCall(
        organizationService, authenticateRequest, request);
    if (httpServiceResponse == null) {
      return;
    }

    // A failed call is written back as it is, with no session header, cache entries, counter
    // change or logon record.
    if (httpServiceResponse.isExceptionThrown()) {
      writeHttpServiceResponse(response, httpServiceResponse);
      return;
    }

    HttpSession session = request.getSession(true);
    String sessionId = session.getId();
    // On success the container session id is returned in a jsessionid header and becomes the
    // context's session id, so the access log records it.
    response.addHeader("jsessionid", sessionId);
    RequestContext.getCurrentRequest().setSessionid(sessionId);
    httpServiceResponse.setLastUpdateTime(System.currentTimeMillis());
    if (authenticateRequest.getMethodName().equals("authenticate")) {
      UserVO user = (UserVO) httpServiceResponse.getResult();
      // Two entries are written: the user under the session id and the session id under the user's
      // uuid, which logout() removes again.
      CachedClient.getInstance().set(sessionId, user);
      CachedClient.getInstance().set(user.getUuid(), sessionId);
      // increase the logged user rows.
      synchronized (HttpSessionServer.class) {
        Long online_users = (Long)CachedClient.getInstance().get(
            "pfwk_online_users", true);
        if (online_users == null) {
          online_users = 0L;
        }
        online_users++;
        CachedClient.getInstance().set("pfwk_online_users", online_users);
      }
      
      UserLogonLogVO userLogonVO = new UserLogonLogVO();
      userLogonVO.setSessionId(sessionId);
      userLogonVO.setUserRegion(user.getLevelid());
      userLogonVO.setUserName(user.getName());
      userLogonVO.setLoginTime(new Date());
      LogPublisher.getInstance().addLog(userLogonVO);
    }
    writeHttpServiceResponse(response, httpServiceResponse);
  }

  /**
   * logout user
   * @param serviceRequest HttpServiceRequest
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws IOException
   */
  private void logout(HttpServiceRequest serviceRequest,
                      HttpServletRequest request, HttpServletResponse response) throws IOException {
    // The uuid entry can only be found through the cached user, so the user is read before its
    // entry is deleted.
    String usersid = serviceRequest.getUsersid();
    if (usersid != null) {
      UserVO user = (UserVO) CachedClient.getInstance().get(usersid);
      CachedClient.getInstance().delete(usersid);
      if(user != null){
    	  CachedClient.getInstance().delete(user.getUuid());
      }
    }
    // getSession(false) avoids creating a session just to invalidate it.
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
    }
    // update logged user rows.
    synchronized (HttpSessionServer.class) {
      Long online_users = (Long)CachedClient.getInstance().get(
          "pfwk_online_users", true);
      if (online_users == null) {
        online_users = 0L;
      }
      if (online_users > 0) {
        online_users--;
      }
      CachedClient.getInstance().set("pfwk_online_users", online_users);
    }
    
    UserLogonLogVO userLogonVO = new UserLogonLogVO();
    // The logout record carries only the session id and time, and is queued even when usersid is
    // null.
    userLogonVO.setSessionId(usersid);
    userLogonVO.setLogoutTime(new Date());
    LogPublisher.getInstance().addLog(userLogonVO);
    
    writeHttpServiceResponse(response, new HttpServiceResponse("logout"));
  }

  /**
   *
   * @param remoteService Object
   * @param httpServiceRequest HttpServiceRequest
   * @return HttpServiceResponse
   * @throws NoSuchObjectException
   */
  private HttpServiceResponse processRemoteCall(Object remoteService,
                                                HttpServiceRequest
                                                httpServiceRequest,
                                                HttpServletRequest request) throws
      NoSuchObjectException {
    // Looks up a method by the exact name and parameter types sent by the client on the instance's
    // runtime class, invokes it with the sent arguments, and wraps the result, or what the method
    // threw, in an HttpServiceResponse.
    HttpServiceResponse httpServiceResponse = null;

    Method invokedMethod = null;

    try {
      if (remoteService == null) {
        throw new IllegalArgumentException(
            "The Service Instance must be not null");
      }

      String methodName = httpServiceRequest.getMethodName();
      if (methodName == null) {
        throw new IllegalArgumentException(
            "The invoked method must be not null");
      }

      Class paramTypes[] = httpServiceRequest.getParamTypes();

      Object[] args = httpServiceRequest.getArgs();

      // getMethod matches only public methods, inherited ones included, with exactly these
      // parameter classes; a mismatch becomes NoSuchMethodException, rethrown as RuntimeException
      // so doPost reports it.
      invokedMethod = remoteService.getClass().getMethod(methodName,
          paramTypes);

      log.debug("Invoking : " + methodName);
      Object remoteResult = invokedMethod.invoke(remoteService, args);

      // Create the response object
      httpServiceResponse = new HttpServiceResponse(remoteResult);

    } catch (InvocationTargetException e) {
      // NoSuchObjectException from the service is unwrapped and rethrown as declared instead of
      // being returned as an ordinary result.
      if (e.getTargetException() instanceof NoSuchObjectException) {
        throw (NoSuchObjectException) e.getTargetException();
      }
      // Other exceptions from inside the service become a response flagged with that exception,
      // which doPost checks through isExceptionThrown.
      httpServiceResponse = new HttpServiceResponse(e.getTargetException());
    } catch (NoSuchMethodException ex) {
      throw new RuntimeException(ex.getLocalizedMessage());
    } catch (IllegalAccessException ex) {
      throw new RuntimeException(ex.getLocalizedMessage());
    }
    return httpServiceResponse;
  }

  /**
   *
   * @param response HttpServletResponse
   * @param httpServiceResponse HttpServiceResponse
   * @throws IOException
   */
  private void writeHttpServiceResponse(HttpServletResponse response,
                                        HttpServiceResponse httpServiceResponse) throws
      IOException {
    // write the response object back in the stream
    CompressionResponse compressionResponse =
        new CompressionResponse(response);
    ObjectOutputStream oos = new ObjectOutputStream(compressionResponse.
        getOutputStream());
    oos.writeObject(httpServiceResponse);
    // Closing the object stream flushes its buffered bytes into the CompressionResponse stream
    // before finishResponse is called.
    oos.close();
    compressionResponse.finishResponse();
  }

  /**
   *
   * @param request HttpServletRequest
   * @return HttpServiceRequest
   * @throws IOException
   */
  private HttpServiceRequest getHttpServiceRequest(HttpServletRequest request) throws IOException {
    ObjectInputStream ois = new ObjectInputStream(request.getInputStream());
    // The filter admits classes in the java packages and in the application's root package tree
    // and rejects every other class, so readObject throws InvalidClassException for anything else
    // in the body.
    ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.nortezo.**;!*"));
    HttpServiceRequest httpServiceRequest = null;
    try {
      // A class that cannot be loaded is only printed; the method then returns null, which doPost
      // turns into an error.
      httpServiceRequest = (HttpServiceRequest) ois.readObject();
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }
    ois.close();

    return httpServiceRequest;
  }

  /**
   * 根据serviceDefinition创建服务实例对象
   * @param service ServiceDefinition
   * @return Object
   */
  private Object getObjectReference(ServiceDefinition service) {
    return LocalServiceFactory.getInstance().getServiceInstance(service);
  }

/**
 * Checks the cached region locks in list order, and the first lock whose region equals or prefixes
 * the given region decides: the loop stops when that lock's lockRegion has length 2 and its
 * lockUser equals userName, and otherwise AuthenticationException code 100 is thrown with the
 * lock's text. Example: a lock on region 51 naming another user rejects region 5101. A missing or
 * empty list allows every region; region must not be null.
 */
private void checkUserRegionLock(String region,String userName) throws Exception{
			List<RegionLockVO> lockRegions = (List)CachedClient
					.getInstance().get("udb_object_region_lock");

			if (lockRegions != null && lockRegions.size() > 0){
				for(RegionLockVO r:lockRegions){
					if(region.equals(r.getRegion()) || region.startsWith(r.getRegion())){ 
						if(r.getLockRegion().length()==2 && r.getLockUser().equals(userName)){
								break;
							}else{
								throw new AuthenticationException(r.toString(), 100);	
						}
					}	
				}
			}
		}

}
