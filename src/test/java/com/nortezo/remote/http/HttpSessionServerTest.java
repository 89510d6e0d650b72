/*
 * Exercises the HTTP session servlet end to end: each test posts serialized HttpServiceRequest
 * objects through TestServer to the udb or pip URL and checks the returned HttpServiceResponse,
 * the entries it leaves in CachedClient and the logs published on the access log topic. The
 * helpers build the authenticate, pageQuery and logout calls. login takes the session id from the
 * jsessionid header of its own post, and later calls pass that id back. The server, the cache and
 * the online counter are shared by all tests, so tests compare counts with a value read just
 * before their own call.
 */
package com.nortezo.remote.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.nortezo.cache.client.CachedClient;
import com.nortezo.model.UserVO;
import com.nortezo.security.AuthenticationException;
import com.nortezo.services.log.model.ServiceAccessLogsVO;
import com.nortezo.services.log.model.UserLogonLogVO;
import com.nortezo.services.organization.RegionLockVO;
import com.nortezo.services.query.QueryRequest;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class HttpSessionServerTest {
    /**
     * The parameter types of authenticate; authenticate cuts this array to the number of arguments
     * it is given.
     */
    private static final Class[] THREE_STRINGS = {String.class, String.class, String.class};

    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    private static HttpServiceResponse authenticate(Object... args) throws Exception {
        // Arrays.copyOf truncates or pads with null, so ("zhang", "zhang123") sends the types
        // {String, String}, which failedLoginsAnswerNoUser expects the server to refuse.
        Class[] types = Arrays.copyOf(THREE_STRINGS, args.length);
        return TestServer.post(TestServer.UDB, new HttpServiceRequest("organizationService", "authenticate", types, args));
    }

    private static String login(String region, String user, String password) throws Exception {
        HttpServiceResponse response = authenticate(region, user, password);
        assertNull(response.getThrowable());
        // lastSessionHeader is static and overwritten by every post, so it must be read before the
        // next post.
        return TestServer.lastSessionHeader;
    }

    private static HttpServiceResponse pageQuery(String sessionId, String sql, long lastUpdateTime) throws Exception {
        QueryRequest query = new QueryRequest();
        query.setSql(sql);
        HttpServiceRequest request = new HttpServiceRequest("queryService", "pageQuery",
            new Class[] {QueryRequest.class}, new Object[] {query}, sessionId);
        // The test at 121 expects keys changed in the cache after this time to come back in the
        // response's messages.
        request.setLastUpdateTime(lastUpdateTime);
        return TestServer.post(TestServer.PIP, request);
    }

    private static HttpServiceResponse logout(String sessionId) throws Exception {
        return TestServer.post(TestServer.UDB,
            new HttpServiceRequest("organizationService", "logout", new Class[] {}, new Object[] {}, sessionId));
    }

    private static int securityCause(HttpServiceResponse response) {
        // Throws ClassCastException if the call failed with another exception, and
        // NullPointerException if it did not fail at all.
        return ((AuthenticationException) response.getThrowable()).getSecurityCause();
    }

    private static long onlineUsers() {
        Long online = (Long) CachedClient.getInstance().get("pfwk_online_users");
        // A missing counter counts as zero.
        return online == null ? 0 : online;
    }

    @Test
    public void configCallsAnswerTheSettingsWithoutLogin() throws Exception {
        // No arguments and no session id: the config calls are expected to answer without a login.
        HttpServiceRequest request = new HttpServiceRequest("configService", "getServiceServerURL", new Class[] {}, null);
        Map<?, ?> urls = (Map<?, ?>) TestServer.post(TestServer.UDB, request).getResult();
        assertEquals(TestServer.PIP, urls.get("pip"));
        // In the tests' settings the pip server id and the queryService service id both map to the
        // pip URL.
        assertEquals(TestServer.PIP, urls.get("queryService"));

        request.setMethodName("getServerTables");
        Map<?, ?> tables = (Map<?, ?>) TestServer.post(TestServer.UDB, request).getResult();
        assertEquals(Arrays.asList("PIP_PROJECT"), tables.get("pip"));
    }

    @Test
    public void loginCachesTheUserCountsItAndPublishesTheLogon() throws Exception {
        // Read before logging in, because other tests change the same counter.
        long online = onlineUsers();
        HttpServiceResponse response = authenticate("5001", "zhang", "zhang123");
        String sessionId = TestServer.lastSessionHeader;
        UserVO user = (UserVO) response.getResult();

        assertEquals("5001", user.getLevelid());
        assertNotNull(sessionId);
        assertEquals("zhang", ((UserVO) CachedClient.getInstance().get(sessionId)).getName());
        // The cache maps both ways: session id to the user, and the user's uuid to the session id.
        assertEquals(sessionId, CachedClient.getInstance().get(user.getUuid()));
        assertEquals(online + 1, onlineUsers());
        // The logon log is published asynchronously, so the test polls for it rather than checking
        // at once.
        TestServer.awaitLog(UserLogonLogVO.class, log -> sessionId.equals(log.getSessionId()) && log.getLoginTime() != null);
    }

    @Test
    public void failedLoginsAnswerNoUser() throws Exception {
        HttpServiceResponse wrongPassword = authenticate("5001", "zhang", "wrong");
        assertNull(wrongPassword.getResult());
        assertTrue(wrongPassword.getThrowable() instanceof AuthenticationException);

        // With two arguments the server answers with this message instead of calling the service.
        assertEquals("The authenticate call must have three arguments",
            authenticate("zhang", "zhang123").getThrowable().getMessage());
    }

    @Test
    public void aLockedRegionRefusesAllButTheUserWhoLockedIt() throws Exception {
        RegionLockVO lock = new RegionLockVO("50", "50", "admin");
        // With this lock in the cache, zhang in region 5001 is refused with security cause 100 and
        // the lock's text as message, while admin in region 50 and zhang in region 51 still log
        // in.
        CachedClient.getInstance().set("udb_object_region_lock", Arrays.asList(lock));
        try {
            HttpServiceResponse locked = authenticate("5001", "zhang", "zhang123");
            assertEquals(100, securityCause(locked));
            assertEquals(lock.toString(), locked.getThrowable().getMessage());
            assertNull(authenticate("50", "admin", "admin123").getThrowable());
            assertNull(authenticate("51", "zhang", "zhang123").getThrowable());

            CachedClient.getInstance().set("udb_object_region_lock", Arrays.asList(new RegionLockVO("50", "5001", "admin")));
            // With the second value changed to 5001, the same lock also refuses admin in region
            // 50.
            assertEquals(100, securityCause(authenticate("50", "admin", "admin123")));
        } finally {
            // Removing the lock in finally keeps a failed assertion from blocking the logins of
            // the other tests.
            CachedClient.getInstance().delete("udb_object_region_lock");
        }
    }

    @Test
    public void aLoggedInCallRunsTheQueryAndSendsTheChangedKeys() throws Exception {
        String sessionId = login("50", "admin", "admin123");
        // since is taken before the key is set, and the 5 ms sleep puts the set in a later
        // millisecond, so the change falls strictly after since.
        long since = System.currentTimeMillis();
        Thread.sleep(5);
        CachedClient.getInstance().set("changed_for_clients", "x");

        HttpServiceResponse response = pageQuery(sessionId, "SELECT NAME FROM PIP_PROJECT WHERE ID = 1", since);
        assertEquals("道路改造", ((List<Map<?, ?>>) response.getResult()).get(0).get("NAME"));
        assertTrue(response.getMessages().contains("changed_for_clients"));
        assertTrue(response.getLastUpdateTime() > since);
        TestServer.awaitLog(ServiceAccessLogsVO.class,
            log -> sessionId.equals(log.getSessionId()) && "pageQuery".equals(log.getMethod()) && "admin".equals(log.getUserName()));

        // Without a session id the call is refused with security cause 5, the same cause the
        // logout test gets after its session ends.
        assertEquals(5, securityCause(pageQuery(null, "SELECT 1", 0)));
    }

    @Test
    public void logoutEndsTheSessionAndTheCount() throws Exception {
        String sessionId = login("50", "admin", "admin123");
        // Read after the login, so the logout below should bring it back down by one.
        long online = onlineUsers();

        assertEquals("logout", logout(sessionId).getResult());
        assertNull(CachedClient.getInstance().get(sessionId));
        assertEquals(online - 1, onlineUsers());
        assertEquals(5, securityCause(pageQuery(sessionId, "SELECT 1", 0)));
        TestServer.awaitLog(UserLogonLogVO.class, log -> sessionId.equals(log.getSessionId()) && log.getLogoutTime() != null);

        // With the counter at 0, logging out a session that does not exist must leave it at 0
        // rather than making it negative.
        CachedClient.getInstance().set("pfwk_online_users", 0L);
        logout("no-such-session");
        assertEquals(0, onlineUsers());
    }

    @Test
    public void failedRequestsAnswerTheErrorAndLogIt() throws Exception {
        // An unknown service name, posted without a session, to see that the failure is answered
        // and logged with success 0.
        HttpServiceResponse unknown = TestServer.post(TestServer.PIP,
            new HttpServiceRequest("noSuchService", "find", new Class[] {}, new Object[] {}));
        assertEquals("noSuchService is not found!", unknown.getThrowable().getMessage());
        TestServer.awaitLog(ServiceAccessLogsVO.class,
            log -> "noSuchService".equals(log.getServiceName()) && log.getSuccess() == 0
                && "noSuchService is not found!".equals(log.getErrorMessage()));

        String sessionId = login("50", "admin", "admin123");
        // The database error comes back to the caller as the response's throwable.
        assertTrue(pageQuery(sessionId, "SELECT * FROM NO_SUCH_TABLE", 0).getThrowable() instanceof java.sql.SQLException);
        TestServer.awaitLog(ServiceAccessLogsVO.class, log -> sessionId.equals(log.getSessionId())
            && log.getSuccess() == 0 && log.getErrorMessage().contains("NO_SUCH_TABLE"));

        // An object that is not a request still gets a response, carrying an InvalidClassException
        // rather than breaking the HTTP exchange.
        assertTrue(TestServer.post(TestServer.UDB, org.apache.log4j.Level.WARN).getThrowable()
            instanceof java.io.InvalidClassException);
    }
}
