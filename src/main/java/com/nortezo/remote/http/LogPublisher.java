/*
 * Batches log objects in memory and publishes them through ActiveMQ to the topic
 * topic_service_access_log. The singleton starts one background thread on first use that wakes
 * every 5 seconds and calls send(), which lazily opens a connection, session and non-persistent
 * producer and sends a snapshot of the pending list as one ObjectMessage. close() stops the loop
 * and closes the connection.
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

public class LogPublisher {
  private Connection connection = null;
  private Session session = null;

  private MessageProducer publisher = null;

  private static Thread _refreshingThread;

  private static volatile boolean _keepRunning = true;

  private static List logs = null;

  private static LogPublisher instance;
  
  
  private LogPublisher() {
    // The list is static but set in the constructor; getInstance builds only one instance, so
    // request threads calling addLog and the sender thread share it.
    logs = Collections.synchronizedList(new ArrayList());
  }

  public static synchronized LogPublisher getInstance() {
    if (instance == null) {
      instance = new LogPublisher();
      if (_refreshingThread == null) {
        _refreshingThread = new Thread(new Runnable() {
          public void run() {
            // Interrupts are swallowed, so the loop ends only when _keepRunning becomes false.
            while (_keepRunning) {
              try {
                Thread.sleep(5000L);
                instance.send();
              } catch (InterruptedException e) {
              }
            }
          }
        });
        _refreshingThread.start();
      }

    }
    return instance;
  }

  public void addLog(Object log) {
    logs.add(log);
  }

  private void send() {
    try {
      if (publisher == null) {
        Session sess = getSession();
        Topic topic = sess.createTopic("topic_service_access_log");

        publisher = getSession().createProducer(topic);

        publisher.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
      }

      // Send the message...
      if (logs.size() > 0) {
        ArrayList sent = new ArrayList(logs);
        Message msg = session.createObjectMessage(sent);
        publisher.send(msg);

        // Only the copied count is removed from the front while holding the list's lock; e.g. if 3
        // logs were sent and 2 arrived meanwhile, the 2 stay for the next cycle.
        synchronized (logs) {
          logs.subList(0, sent.size()).clear();
        }
      }
    } catch (Exception e) {
      // A failed send is printed and the logs stay queued for the next attempt.
      e.printStackTrace();
    }
  }

  private Session getSession() throws Exception {
    if (session == null) {
      ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(
          ServerConfig.getInstance().getJms_server_url());
      factory.setAlwaysSyncSend(true);
  
      connection = factory.createConnection();
  
      session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
    }
    return session;
  }

  public void close() {
    try {
    _keepRunning = false;
    connection.stop();
    connection.close();
  
  } catch (Exception e) {
    e.printStackTrace();
  }
  }
}
