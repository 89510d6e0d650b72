/*
 * Collects objects handed in by callers and publishes them in batches to the JMS topic
 * "topic_base" on an ActiveMQ broker whose URL comes from ServerConfig. getInstance builds one
 * shared instance. Its constructor opens the connection, session and producer and then starts a
 * background thread. That thread wakes every PUSH_PERIOD milliseconds and, when the shared queue
 * holds anything, send drains it into a single ObjectMessage. close clears the run flag and shuts
 * the session and connection down.
 */
package com.nortezo.remote.http;

import com.nortezo.ServerConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.Connection;
import javax.jms.DeliveryMode;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BasePublisher
{

    private static final Log log = LogFactory.getLog(BasePublisher.class);
    /**
     * 标识推送线程是否推送
     */
    private volatile boolean run = true;

    /**
     * <code>Connection</code>
     */
    private Connection connection;

    /**
     * <code>Session</code>
     */
    private Session session;

    /**
     * The <code>Publisher</code>
     */
    private MessageProducer publisher;

    /**
     * The <code>List</code>
     */
    private static List<Object> logs = Collections.synchronizedList(new ArrayList<Object>());

    private static BasePublisher instance;

    private Thread thread;

    /**
     * Sleep between pushes, in milliseconds, so items added during one period go out together; for
     * example, three addCud calls within the same second become one message holding a list of
     * three.
     */
    private long PUSH_PERIOD = 1000;

    private BasePublisher()
    {

        // JMS objects are set up before the thread starts so the first push finds a producer. If
        // setup fails they stay null, and send tries initJMS again.
        this.initJMS();
        initTask();
    }

    /**
     * Initializes the push thread.
     */
    private void initTask()
    {
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                // Loops until close sets run to false; because run is volatile the change is seen
                // here, and the thread exits after its current sleep.
                while (run)
                {
                    if (run && (!logs.isEmpty()))
                    {
                        try
                        {
                            send();
                        }
                        catch (Exception e)
                        {
                            log.error(e);
                            e.printStackTrace();
                        }
                    }
                    try
                    {
                        Thread.sleep(PUSH_PERIOD);
                    }
                    catch (Exception ie)
                    {
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Initializes JMS vars.
     */
    private void initJMS()
    {
        try
        {
            String jmsServerURL = ServerConfig.getInstance().getJms_server_url();
            ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(jmsServerURL);
            factory.setAlwaysSessionAsync(true);
            // 创建连接connection
            connection = factory.createConnection();
            session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
            Topic topic = session.createTopic("topic_base");
            publisher = session.createProducer(topic);
            // Messages are not stored by the broker, and a message not delivered within 60000 ms
            // (one minute) expires.
            publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
            publisher.setTimeToLive(60000);
        }
        catch (Exception e)
        {
            log.error("JMS消息发布者创建失败............", e);
            e.printStackTrace();
        }
    }

    public synchronized static BasePublisher getInstance()
    {
        if (instance == null)
        {
            instance = new BasePublisher();

        }
        return instance;
    }

    public void addCud(Object log)
    {
        logs.add(log);
    }

    private void send()
    {
        if (publisher == null)
        {
            initJMS();
        }
        ArrayList<Object> messages = null;
        // Copy and clear happen under the list's own lock, so an add from another thread cannot
        // land between them and be lost.
        synchronized (logs)
        {
            messages = new ArrayList<Object>(logs);
            logs.clear();
        }

        try
        {
            // The whole batch travels as one ObjectMessage, so every queued item must be
            // serializable. The queue was already cleared, so a failed send leaves those items out
            // of later batches.
            Message message = session.createObjectMessage(messages);
            publisher.send(message);
        }
        catch (Exception e)
        {
            log.error("JMS消息推送失败......", e);
            e.printStackTrace();
        }
    }

    public void close()
    {
        try
        {
            run = false;
            session.close();
            connection.stop();
            connection.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * test
     */
    public static void main(String[] args) throws Exception
    {
        System.setProperty("pfwk.data.path", "D:/working/dev/jsxx/cqpip/branches/5.0/data/");
        LogPublisher publisher = LogPublisher.getInstance();
        while (true)
        {
            new Thread(new Runnable()
            {
                public void run()
                {
                    publisher.addLog(new char[5000]);
                }
            }).start();

            Thread.sleep(20);
        }
    }
}
