/*
 * Drives the HTTP client against a test server that has two URLs, PIP and UDB, through proxies
 * from one HttpServiceFactory. One interceptor, added once before all tests, records each call as
 * "method @ url", keeps the last response, and answers calls itself while answer is set. Each test
 * starts logged in with calls emptied.
 */
package com.nortezo.remote.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nortezo.ClientState;
import com.nortezo.cache.client.CachedClient;
import com.nortezo.services.Services;
import com.nortezo.services.config.ConfigService;
import com.nortezo.services.lov.LovService;
import com.nortezo.services.lov.model.LovIndex;
import com.nortezo.services.organization.OrganizationService;
import com.nortezo.services.query.QueryRequest;
import com.nortezo.services.query.QueryService;
import com.nortezo.services.report.ReportService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HttpSessionClientTest {
    /**
     * One factory serves every test, and getServiceInstance on it returns the same proxy each time
     * for a definition.
     */
    private static final HttpServiceFactory factory = new HttpServiceFactory();

    /**
     * What the interceptor saw: "method @ url".
     */
    private static final List<String> calls = new CopyOnWriteArrayList<String>();

    /**
     * Where not null, the interceptor answers it without a call.
     */
    private static Object answer;

    /**
     * Set by the interceptor's after hook and read by the interceptor test to compare with the
     * proxy's result.
     */
    private static HttpServiceResponse lastResponse;

    @BeforeClass
    public static void startServerAndAddAnInterceptor() throws Exception {
        TestServer.start();
        ServerURLManager.getInstance();
        HttpSessionClient.getInstance().addMethodInterceptor(new MethodInterceptor() {
            public MethodResult before(HttpServiceRequest request, String serviceUrl) {
                calls.add(request.getMethodName() + " @ " + serviceUrl);
                // With answer null the call goes to the server; otherwise the interceptor's value
                // is returned and the server is not called.
                return answer == null ? new MethodResult() : new MethodResult(answer);
            }

            public void after(HttpServiceRequest request, HttpServiceResponse response) {
                lastResponse = response;
            }
        });
    }

    @Before
    public void login() throws Exception {
        OrganizationService organization = (OrganizationService) factory.getServiceInstance(Services.ORGANIZATION_SERVICE);
        ClientState.setUserVO(organization.authenticate("50", "admin", "admin123"));
        // Cleared after authenticate, so calls holds only the calls the test itself made.
        calls.clear();
    }

    private static QueryRequest query(String sql) {
        QueryRequest query = new QueryRequest();
        query.setSql(sql);
        return query;
    }

    @Test
    public void aProxyIsCachedAndAnswersTheServicesResult() {
        ConfigService config = (ConfigService) factory.getServiceInstance(Services.CONFIG_SERVICE);
        // Asking twice for the same definition yields the very same proxy object.
        assertSame(config, factory.getServiceInstance(Services.CONFIG_SERVICE));
        assertEquals(TestServer.PIP, config.getServiceServerURL().get("pip"));
    }

    @Test
    public void loggedInCallsWorkOnEveryServerAndBringTheChangedKeys() throws Exception {
        QueryService queryService = (QueryService) factory.getServiceInstance(Services.QUERY_SERVICE);
        assertEquals(2, queryService.pageQuery(query("SELECT * FROM PIP_PROJECT")).size());
        // The pause separates the first call from the cache change by at least one millisecond.
        Thread.sleep(5);
        CachedClient.getInstance().set("changed_for_the_client", 1);
        assertEquals(2, queryService.pageQuery(query("SELECT * FROM PFWK_USER")).size());

        // The query on PIP_PROJECT went to PIP and the query on PFWK_USER went to UDB, in call
        // order.
        assertEquals(List.of("pageQuery @ " + TestServer.PIP, "pageQuery @ " + TestServer.UDB), calls);
        // The key set between the two calls came back as a change message, and a server time is
        // now known.
        assertTrue(ClientState.takeMessages().contains("changed_for_the_client"));
        assertTrue(ClientState.getServerTime() > 0);
    }

    @Test
    public void queriesReportsAndLovsGoToTheServerOfTheirSql() throws Exception {
        ServerURLManager urls = ServerURLManager.getInstance();
        QueryRequest named = query("SELECT * FROM PIP_PROJECT");
        named.setServerName("udb");
        // A set server name takes precedence over the table named in the SQL.
        assertEquals(TestServer.UDB, urls.getQueryServerURL(named));
        assertEquals(TestServer.UDB, urls.getQueryServerURL(query("select name from pfwk_user")));
        // When the SQL names both PFWK_USER and PIP_PROJECT, PIP is chosen.
        assertEquals(TestServer.PIP, urls.getQueryServerURL("SELECT U.NAME FROM PFWK_USER U, PIP_PROJECT P"));
        // A --{server=pip} hint sends SQL on PFWK_SERVER to PIP, for an INSERT as well as a
        // SELECT.
        assertEquals(TestServer.PIP, urls.getQueryServerURL("--{server=pip}\nSELECT * FROM PFWK_SERVER"));
        assertEquals(TestServer.PIP, urls.getQueryServerURL("--{server=pip}\nINSERT INTO PFWK_SERVER VALUES (1)"));
        QueryRequest mdx = query("SELECT * FROM PIP_PROJECT");
        mdx.setMdx("SELECT {[Measures]} ON COLUMNS FROM [Cube]");
        urls.getQueryServerURL(mdx);
        // With MDX set, the lookup clears the SQL.
        assertNull(mdx.getSql());
        try {
            // PFWK_SERVER without a hint has no server, so the lookup throws.
            urls.getQueryServerURL("SELECT * FROM PFWK_SERVER");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().startsWith("无法找到SQL对应的服务器URL!"));
        }

        ReportService reports = (ReportService) factory.getServiceInstance(Services.REPORT_SERVICE);
        // The report id plus "_sql" is the cache key that holds the report's SQL in this test.
        CachedClient.getInstance().set("users.report_sql", "SELECT NAME FROM PFWK_USER");
        assertEquals(2, reports.getReportData("users.report").size());
        try {
            reports.getReportData("no.report");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("no.report"));
        }

        CachedClient.getInstance().set("regions_lov", new LovIndex("SELECT BH FROM PFWK_REGION"));
        LovService lovs = (LovService) factory.getServiceInstance(Services.LOV_SERVICE);
        assertEquals(2, lovs.getLovItems("regions").size());
        // The failing no.report call still passed the interceptor, at PIP, and getLovItems reached
        // the server as getLovItemsBySQL at UDB, the server for PFWK_REGION.
        assertEquals(List.of("getReportData @ " + TestServer.UDB, "getReportData @ " + TestServer.PIP,
            "getLovItemsBySQL @ " + TestServer.UDB), calls);
    }

    @Test
    public void interceptorsAnswerOrSeeTheResponseButNotInDevelopMode() throws Exception {
        QueryService queryService = (QueryService) factory.getServiceInstance(Services.QUERY_SERVICE);
        // While answer is set, the interceptor replies with an empty list, so a query on a table
        // that does not exist raises no error.
        answer = List.of();
        try {
            assertEquals(List.of(), queryService.pageQuery(query("--{server=pip}\nSELECT * FROM NO_SUCH_TABLE")));
        } finally {
            // Reset in finally so that a failed assertion cannot leave later calls answered by the
            // interceptor.
            answer = null;
        }
        List<?> rows = queryService.pageQuery(query("SELECT * FROM PIP_PROJECT"));
        // The after hook saw the same result that the proxy returned.
        assertEquals(rows, lastResponse.getResult());

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setProperty("develop", "true");
        System.setOut(new PrintStream(printed, true));
        try {
            HttpSessionClient.getInstance().addMethodInterceptor(new MethodInterceptor() {
                public MethodResult before(HttpServiceRequest request, String serviceUrl) {
                    // Fails the test if this interceptor ever runs, so the call below shows that
                    // adding an interceptor in develop mode has no effect on calls.
                    throw new AssertionError("added in develop mode");
                }

                public void after(HttpServiceRequest request, HttpServiceResponse response) {
                }
            });
            queryService.pageQuery(query("SELECT * FROM PIP_PROJECT"));
        } finally {
            System.setOut(out);
            System.clearProperty("develop");
        }
        // In develop mode the call prints a timing line that names the service, the method and the
        // cost.
        assertTrue(printed.toString().contains("queryService.pageQuery() cost "));
    }

    @Test
    public void serverUrlManagerMainPrintsTheUrlOfPip() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ServerURLManager.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // main prints the PIP URL and nothing else apart from whitespace.
        assertEquals(TestServer.PIP, printed.toString().trim());
    }
}
