/*
 * Runs HttpSessionServer in an embedded Jetty on the port of the udb URL, serving both the udb and
 * pip paths, and collects every list published on the access log topic into accessLogs. start
 * guards against a second start, so each test class can call it. post sends an object the way the
 * client does, reads the gzip-compressed serialized response and keeps the jsessionid header in
 * lastSessionHeader. awaitLog then polls accessLogs for a log that the server publishes
 * asynchronously.
 */
package com.nortezo.remote.http;

import com.nortezo.ServerConfig;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

import javax.jms.Connection;
import javax.jms.ObjectMessage;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The servlet in an embedded Jetty at the udb and pip URLs of the tests' settings, and the broker of their
 * JMS URL, started once for all tests.
 */
public class TestServer {
    /**
     * Only this URL's port is used to start Jetty, so the pip URL must use the same host and port
     * to reach the servlet.
     */
    static final String UDB = ServerConfig.getInstance().getConfigProperty("url.udb");
    static final String PIP = ServerConfig.getInstance().getConfigProperty("url.pip");

    /**
     * What the access log topic received.
     */
    static final List<Object> accessLogs = new CopyOnWriteArrayList<Object>();

    /**
     * Set by every post, and null when the response carries no jsessionid header.
     */
    static String lastSessionHeader;

    private static Server server;

    static synchronized void start() throws Exception {
        // Together with synchronized, makes start run once however many test classes call it.
        if (server != null) {
            return;
        }
        // Subscribed before Jetty starts, so the logs of the first requests are not missed.
        Session session = subscriberSession();
        session.createConsumer(session.createTopic("topic_service_access_log"))
            .setMessageListener(message -> accessLogs.addAll((List<?>) objectOf(message)));
        server = new Server(new URL(UDB).getPort());
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        // One holder mapped at two paths, so both URLs are served by the same servlet instance.
        ServletHolder servlet = new ServletHolder(HttpSessionServer.class);
        context.addServlet(servlet, new URL(UDB).getPath());
        context.addServlet(servlet, new URL(PIP).getPath());
        server.setHandler(context);
        server.start();
    }

    /**
     * A session of a new connection to the broker of the settings, trusting the project's classes.
     */
    static Session subscriberSession() throws Exception {
        ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
            ServerConfig.getInstance().getJms_server_url());
        // ActiveMQ refuses by default to deserialize ObjectMessage bodies of classes outside its
        // trusted packages.
        factory.setTrustAllPackages(true);
        Connection connection = factory.createConnection();
        connection.start();
        // Not transacted, so each message is acknowledged as its listener returns.
        return connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }

    static Object objectOf(javax.jms.Message message) {
        try {
            return ((ObjectMessage) message).getObject();
        } catch (Exception e) {
            // Wrapped unchecked so the method can be called inside message listener lambdas.
            throw new RuntimeException(e);
        }
    }

    /**
     * Posts the request (or another object) as HttpSessionClient posts it.
     */
    static HttpServiceResponse post(String url, Object request) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // The output stream is closed before the response is read, which ends the request body.
        try (ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream())) {
            out.writeObject(request);
        }
        // The response body is a gzip stream of a serialized HttpServiceResponse; an HTTP error
        // status makes getInputStream throw.
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(connection.getInputStream()))) {
            lastSessionHeader = connection.getHeaderField("jsessionid");
            return (HttpServiceResponse) in.readObject();
        }
    }

    /**
     * @return the first access log that matches, waiting for the publisher's next sends
     */
    @SuppressWarnings("unchecked")
    static <T> T awaitLog(Class<T> type, Predicate<T> matches) throws InterruptedException {
        // Rescans the whole list every 100 ms for up to 15 seconds; CopyOnWriteArrayList lets the
        // scan run while the listener thread appends.
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(15);
        while (System.currentTimeMillis() < end) {
            for (Object log : accessLogs) {
                // The type is checked before the cast, so the predicate only ever sees a T.
                if (type.isInstance(log) && matches.test((T) log)) {
                    return (T) log;
                }
            }
            Thread.sleep(100);
        }
        // Fails the calling test when no matching log arrives before the deadline.
        throw new AssertionError("no such " + type.getSimpleName() + " was published");
    }
}
