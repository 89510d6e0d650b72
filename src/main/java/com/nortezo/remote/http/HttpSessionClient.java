/*
 * Sends service method calls to remote servers over HTTP, posting a Java-serialized request and
 * reading back a gzip-compressed serialized response. The public invoke builds the request, the
 * package-level invokeHttp picks a target URL from the service and method, and the private
 * invokeHttp performs the exchange. Around the exchange it runs interceptors, limits concurrent
 * calls and tracks a cookie per URL. It also records the session id, the last update time and the
 * server time, and forwards server messages. The session id, update time, cookies and call counter
 * are shared by all calls through the single instance, with the counter guarded by its monitor.
 */
package com.nortezo.remote.http;

import com.nortezo.ClientState;
import com.nortezo.ServerConfig;
import com.nortezo.ServerConfigClient;
import com.nortezo.ServiceDefinition;
import com.nortezo.ServiceLoader;
import com.nortezo.cache.client.CachedClient;
import com.nortezo.commons.util.IOToolBox;
import com.nortezo.security.AuthenticationException;
import com.nortezo.services.Services;
import com.nortezo.services.lov.LovManager;
import com.nortezo.services.lov.model.LovIndex;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HttpSessionClient {
	private static Log log = LogFactory.getLog(HttpSessionClient.class);
    /**
     * Read from the system property when the class loads; when running inside the server, the
     * constructor may replace it with the configured "httpproxy.udb" value.
     */
    private static String CONSOLE_SERVER_URL = System.getProperty("httpProxyURL");

    private static final String MIME_TYPE = "application/x-paean;charset=GBK";
    private static final int MAX_THREAD_COUNT = 100;
    private static HttpSessionClient instance;
    private String sessionId;

    /**
     * Calls to these method names always go to the console URL with the current session id
     * attached, even before login.
     */
    private List<String> BASE_METHODS = Arrays.asList(
            "authenticate",
            "validCert",
            "checkUpdate",
            "getValidCertNumber",
            "getProjectStage",
            "getServerTables",
            "getServiceServerURL"
    );

    /**
     * Query-service calls with these names are routed to a query server chosen from their first
     * argument.
     */
    private List<String> QUERY_METHODS = Arrays.asList(
            "pageQuery",
            "getIntValueBySql",
    		"getKeyValueMapBySql",
            "getDataBySQL",
            "queryForList",
            "executeUpdate"
    	
    );
    
    /**
     * Zero means not yet known; it is seeded from the client's server time on the first call and
     * later replaced by any positive value a response carries.
     */
    private long lastUpdateTime;
    /**
     * Count of HTTP calls in flight; read and changed only inside the synchronized lock methods.
     */
    private int runningThread = 0;
    /**
     * Maps each URL to the name=value part of the cookie its last response set.
     */
    private Map<String,String> serviceCookie = Collections.synchronizedMap(new HashMap<String,String>());
    private List<MethodInterceptor> interceptors = new ArrayList<MethodInterceptor>();

    protected HttpSessionClient() {
       	 if(ServiceLoader.isRunInServer()){
              String udbHttpProxyURL =ServerConfig.getInstance().getConfigProperty("httpproxy.udb");
              if(udbHttpProxyURL != null){
           	   System.setProperty("httpProxyURL",udbHttpProxyURL);
           	   CONSOLE_SERVER_URL = udbHttpProxyURL;
              }
        }   
        log.debug("Session client created.");
    }

    /**
     * Builds the request from the method's name and parameter types; the session id and current
     * region are attached only when online with a user present.
     */
    public Object invoke(ServiceDefinition serviceDefinition, Method method, Object[] args) throws Throwable {
        HttpServiceRequest request = new HttpServiceRequest(
        		serviceDefinition.getName(), method.getName(),
                method.getParameterTypes(), args);

        if (ClientState.isOnline() && ClientState.getUserVO() != null) {
            request.setUsersid(sessionId);
            request.setCurRegionBH(ClientState.getUserVO().getCurrentRegionBH());
        }

        return invokeHttp(request);
    }

    /**
     * Chooses the URL for a request; returns null, after logging, when the method name is null or
     * the service has no known server URL.
     */
    Object invokeHttp(HttpServiceRequest request) throws Throwable {
        if (request != null && request.getMethodName() == null) {
            log.error("服务器可能已经重新启动,请关闭此程序,重新登录!");
            return null;
        }

        String serviceId = request.getServiceid();
        String methodName = request.getMethodName();

        if (BASE_METHODS.contains(methodName)) {
            request.setUsersid(sessionId);
            return invokeHttp(request, CONSOLE_SERVER_URL);
        }

        ServerURLManager serverURLManager = ServerURLManager.getInstance();
        String url = serverURLManager.getServiceServerURL(serviceId);
        if (url != null) {

            if (serviceId.equals(Services.QUERY_SERVICE.getName()) && QUERY_METHODS.contains(methodName)) {
                // For query calls the first argument, such as the SQL text, decides which query
                // server is used.
                url = serverURLManager.getQueryServerURL( request.getArgs()[0]);
                
            } else if (serviceId.equals(Services.REPORT_SERVICE.getName()) && methodName.equals("getReportData")) {
                String reportURI = (String) request.getArgs()[0];
                // The report's SQL is looked up in the cache under the report URI plus "_sql",
                // e.g. "daily" becomes "daily_sql"; without it the call goes to the "pip" service
                // URL.
                String reportSQL = (String) CachedClient.getInstance().get(reportURI + "_sql");
                if (reportSQL != null) {
                    url = serverURLManager.getQueryServerURL(reportSQL);
                } else {
                    url = serverURLManager.getServiceServerURL("pip");
                }
                
            }else if(serviceId.equals(Services.LOV_SERVICE.getName()) && methodName.equals("getLovItems")){
            	// A list of values that has its own SQL is rewritten into getLovItemsBySQL with
            	// the SQL as its only argument and routed by that SQL; otherwise the original call
            	// goes to the service URL.
            	String lovId = request.getArgs()[0].toString();
            	LovIndex lv = LovManager.getLovIndex(lovId);
            	if(lv != null && lv.getLovSql()!=null){
            		request.setMethodName("getLovItemsBySQL");
            		request.setArgs(new String[]{lv.getLovSql()});
            		url = serverURLManager.getQueryServerURL(lv.getLovSql());
            	}
            }

            return invokeHttp(request, url);
        }

        log.error("错误：服务无法定位。service=" + serviceId);
        return null;
    }

    private Object invokeHttp(HttpServiceRequest request, String url) throws Throwable {
    	boolean skip = false;
    	// Interceptors run in order; the first that does not allow the call to continue supplies
    	// the result, which returns before the lock is taken, so no HTTP call and no after hooks
    	// happen.
    	for(MethodInterceptor interceptor : this.interceptors){
    		MethodResult mr = interceptor.before(request, url);
    		if(!mr.next()){
    			skip = true;
    			return mr.getResult();
    		}
    	}
    	
        HttpServiceResponse httpResponse = null;
        long startTime = System.currentTimeMillis();
        try {
            // Every lock taken here is released in the finally block, so the in-flight count stays
            // balanced on errors.
            getThreadLock();
            if(lastUpdateTime==0){
            	lastUpdateTime = ClientState.getServerTime();
            }
            if(lastUpdateTime>0){
            		request.setLastUpdateTime(lastUpdateTime);
            }
            // 1000 * 60 * 30 = 1,800,000 ms, a 30-minute limit for both connecting and reading.
            int timeout = 1000 * 60 * 30;
            HttpURLConnection httpURLConnection =
                    (HttpURLConnection) new URL(url).openConnection();
            httpURLConnection.setConnectTimeout(timeout);
            httpURLConnection.setReadTimeout(timeout);
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setUseCaches(false);
            

            String lastCookieId  = serviceCookie.get(url);
            if (lastCookieId != null)
               httpURLConnection.addRequestProperty("Cookie", lastCookieId);
            httpURLConnection.setRequestProperty("Content-Type", MIME_TYPE);
            // The body is the serialized request; closing the stream finishes it before the
            // response is read.
            ObjectOutputStream oos = new ObjectOutputStream(httpURLConnection.getOutputStream());
        
            oos.writeObject(request);
            oos.close();
            GZIPInputStream gis = new GZIPInputStream(httpURLConnection.getInputStream());
            byte[] obj = IOToolBox.getBytes(gis);
            
            httpResponse = (HttpServiceResponse) IOToolBox.deserialize(obj);
            gis.close();
            
            // The stored cookie is dropped and put back only if this response sets a new one, so a
            // URL whose reply has no Set-Cookie sends no cookie next time.
            serviceCookie.remove(url);
            // The session id is taken from the header only on authenticate calls.
            String jsid = httpURLConnection.getHeaderField("jsessionid");
            if(jsid != null && request.getMethodName().equals("authenticate")){
                sessionId = jsid;
            }
            
            lastCookieId = httpURLConnection.getHeaderField("Set-Cookie");
            if(lastCookieId != null){
                // Keeps only the part before the first semicolon, e.g. "JSESSIONID=abc; Path=/" is
                // stored as "JSESSIONID=abc".
                int cookieEnd = lastCookieId.indexOf(";");
                if(cookieEnd >= 0){
                    lastCookieId = lastCookieId.substring(0,cookieEnd);
                }
                serviceCookie.put(url, lastCookieId);
            }

            
            ClientState.setServerTime(httpURLConnection.getDate());
            httpURLConnection.disconnect();
            // Errors other than authentication are printed and rethrown to the caller. Security
            // causes 100 and 101 show a dialog and end the process. Other authentication errors
            // end the process outside the server unless the call was authenticate, in which case
            // the result is still returned.
            if(httpResponse.isExceptionThrown()){
            	Throwable ae = httpResponse.getThrowable();
            	if (!(ae instanceof AuthenticationException)) {
            		ae.printStackTrace();
            		throw httpResponse.getThrowable();
            	}
            	AuthenticationException aex = (AuthenticationException) ae;
            	if(aex.getSecurityCause() == 100){
            		showErrorMessageDialog("抱歉!您所在区域被锁定-暂时无法使用本系统！", aex.getMessage());
            		System.exit(0);
            	}
            	if(aex.getSecurityCause() == 101){
            		showErrorMessageDialog("分区被停用，请暂停使用系统!", aex.getMessage());
            		System.exit(0);
            	}
            	
            	if(!request.getMethodName().equals("authenticate") && !ServiceLoader.isRunInServer()){
            		log.debug(ae);
            		showErrorMessageDialog("对不起！服务器可能已经重新启动，请您重新登录！");
            		System.exit(0);
            	}

            }
            // Messages carried back by the server are handed to the client state one by one.
            List changes = httpResponse.getMessages();
            if (changes != null && changes.size() > 0) {
                Iterator it = changes.iterator();
                while (it.hasNext()) {
                    Object msg = it.next();
                    ClientState.addMessage(msg);
                }
            }
            
            if(httpResponse.getLastUpdateTime()>0){
            	lastUpdateTime = httpResponse.getLastUpdateTime();
            }


            return httpResponse.getResult();
        } catch (SocketTimeoutException e) {
            String message = "连接超时，请重试！";
            showErrorMessageDialog(message);
            throw new RemoteException(message, e);
        } catch (IOException e) {
        	e.printStackTrace();
        	try{
                // Writes the URL and stack trace to pfwk/error.txt in the user's home, replacing
                // the previous content, then reports a RemoteException.
                IOToolBox.ensureFileAndPathExist(new File(System.getProperty("user.home")+"/pfwk/error.txt"));
        		PrintWriter fos = new PrintWriter(System.getProperty("user.home")+"/pfwk/error.txt");
        		fos.append("url=" +url).append("\n");
        		e.printStackTrace(fos);
        		fos.close();
        		log.error(e);
        	}catch(Exception e1){
        		log.error(e1.getMessage());
        	}
            String message = "Failure during the http remote call on " + url;
            log.fatal( message, e);
            throw new RemoteException(message, e);
        } catch (ClassNotFoundException e) {
            String message = "Failure during the http remote call";
            log.fatal( message, e);
            throw new RemoteException(message, e);
        } finally {
        	if(ServerConfigClient.isDevelop()){
        		long costTime = System.currentTimeMillis()-startTime;
        		System.out.println(request.getServiceid() + "." + request.getMethodName() + "()" + " cost " + costTime + " ms.");
        	}
        	
            releaseThreadLock();
            // The after hooks get a null response when the call failed before deserializing one.
            if(!skip){
            	for(MethodInterceptor interceptor : this.interceptors){
            		interceptor.after(request, httpResponse);
            	}
            }
        }
    }
    
    /**
     * Blocks while there is no session id and more than one call is in flight, then while the
     * in-flight count is at MAX_THREAD_COUNT; an interrupt is printed and the wait loop resumes.
     */
    private synchronized void getThreadLock(){
    	while(sessionId == null &&  runningThread > 1){
    		try {
				log.debug("No session. Only one thread is authorized. Waiting ...");
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	while(runningThread >= MAX_THREAD_COUNT){
    		try {
    			log.debug("Max concurent http call reached. Waiting ...");
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
    	runningThread ++;
    }
    
    /**
     * Wakes a single waiter, which rechecks its loop condition before counting itself in.
     */
    private synchronized void releaseThreadLock(){
    	runningThread --;
    	this.notify();
    }

	/**
	 * Lazily creates the single instance; synchronized so concurrent first calls share one client.
	 */
	public static synchronized HttpSessionClient getInstance(){
		if(instance == null){
			instance = new HttpSessionClient();
		}
		return instance;
	}
	
	/**
	 * Interceptors are ignored in develop mode and when null.
	 */
	public void addMethodInterceptor(MethodInterceptor interceptor){
		if(!ServerConfigClient.isDevelop() && interceptor != null){
			this.interceptors.add(interceptor);
		}
	}

    /**
     * Null or blank messages show no dialog.
     */
    public static void showErrorMessageDialog(String message) {
        if (message != null && message.trim().length() > 0) {
            showMessageDialog(JOptionPane.getRootFrame(), message, "错误信息",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
    public static void showErrorMessageDialog(String title,String message) {
        if (message != null && message.trim().length() > 0) {
            showMessageDialog(JOptionPane.getRootFrame(), message, title,
                    JOptionPane.ERROR_MESSAGE);
        }
    }
    public static void showMessageDialog(Component parentComponent,
                                         String message,
                                         String title,
                                         int messageType) {
        JOptionPane.showMessageDialog(parentComponent, message, title,
                                      messageType);
    }
    
}
