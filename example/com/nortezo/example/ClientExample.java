/*
 * Runs one client session against the remote services: it logs in, runs a paged query, reads a
 * value list, then logs out. An interceptor is registered before any service call, so it prints
 * each remote call with its target URL. Each service is a proxy from one HttpServiceFactory, cast
 * to its interface. The logged-in user goes into ClientState before the later calls, and at the
 * end the keys the server reported as changed are drained from ClientState.
 */
package com.nortezo.example;

import com.nortezo.ClientState;
import com.nortezo.cache.client.CachedClient;
import com.nortezo.model.UserVO;
import com.nortezo.remote.http.HttpServiceFactory;
import com.nortezo.remote.http.HttpServiceRequest;
import com.nortezo.remote.http.HttpServiceResponse;
import com.nortezo.remote.http.HttpSessionClient;
import com.nortezo.remote.http.MethodInterceptor;
import com.nortezo.remote.http.MethodResult;
import com.nortezo.services.Services;
import com.nortezo.services.lov.LovService;
import com.nortezo.services.lov.model.LovIndex;
import com.nortezo.services.organization.OrganizationService;
import com.nortezo.services.query.QueryRequest;
import com.nortezo.services.query.QueryService;

/**
 * 客户端示例：登录，查询，读取LOV，退出。
 * 运行时以系统属性 httpProxyURL 指定控制台服务器（udb）的URL；参数为区域、用户名和密码。
 */
public class ClientExample {

    public static void main(String[] args) throws Exception {
        // Missing arguments fall back by position, so passing only one argument replaces the
        // region and keeps the default user name and password.
        String region = args.length > 0 ? args[0] : "50";
        String userName = args.length > 1 ? args[1] : "admin";
        String password = args.length > 2 ? args[2] : "admin123";

        HttpSessionClient.getInstance().addMethodInterceptor(new MethodInterceptor() {
            public MethodResult before(HttpServiceRequest request, String serviceUrl) {
                System.out.println("-> " + request.getServiceid() + "." + request.getMethodName() + " @ " + serviceUrl);
                // The no-argument MethodResult lets the remote call go ahead, whereas returning
                // MethodResult(result) would answer without reaching the server.
                return new MethodResult();
            }

            public void after(HttpServiceRequest request, HttpServiceResponse response) {
            }
        });
        HttpServiceFactory factory = new HttpServiceFactory();
        OrganizationService organization = (OrganizationService) factory.getServiceInstance(
            Services.ORGANIZATION_SERVICE);
        UserVO user = organization.authenticate(region, userName, password);
        // A null user ends the run before any other service is called.
        if (user == null) {
            System.out.println("登录失败: " + userName);
            return;
        }
        ClientState.setUserVO(user);
        System.out.println("login: " + user.getName() + ", region " + user.getLevelid());

        QueryRequest queryRequest = new QueryRequest();
        queryRequest.setSql("SELECT ID, NAME, REGION FROM PIP_PROJECT ORDER BY ID");
        QueryService query = (QueryService) factory.getServiceInstance(Services.QUERY_SERVICE);
        System.out.println("pageQuery: " + query.pageQuery(queryRequest));

        // The key is the LOV id plus "_lov", which is where LovManager.getLovIndex("region")
        // looks, so this SQL is what the getLovItems("region") call below is based on.
        CachedClient.getInstance().set("region_lov", new LovIndex("SELECT BH, MC FROM PFWK_REGION ORDER BY BH"));
        LovService lov = (LovService) factory.getServiceInstance(Services.LOV_SERVICE);
        System.out.println("getLovItems(region): " + lov.getLovItems("region"));

        System.out.println("logout: " + organization.logout());
        System.out.println("changed keys: " + ClientState.takeMessages());
    }
}
