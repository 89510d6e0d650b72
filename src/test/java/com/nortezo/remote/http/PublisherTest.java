/*
 * Tests the CUD, base and log publishers by subscribing a new JMS consumer to each topic, adding
 * items, and checking that the items arrive batched in List messages. Each test subscribes before
 * it adds, because a topic consumer does not receive messages sent before it existed. The access
 * log topic may also carry logs from the server, so the log tests skip batches and items that are
 * not theirs.
 */
package com.nortezo.remote.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.jms.Session;

import org.junit.Test;

public class PublisherTest {

    /**
     * @return the lists that a new subscriber of the topic receives
     */
    private static BlockingQueue<List<?>> subscribe(String topic) throws Exception {
        // The listener runs on the JMS thread; the blocking queue lets the test wait for it with a
        // timeout.
        BlockingQueue<List<?>> received = new LinkedBlockingQueue<List<?>>();
        Session session = TestServer.subscriberSession();
        session.createConsumer(session.createTopic(topic))
            .setMessageListener(message -> received.add((List<?>) TestServer.objectOf(message)));
        return received;
    }

    private static void assertSentAsOneList(String topic, Consumer<Object> publisher) throws Exception {
        BlockingQueue<List<?>> received = subscribe(topic);
        publisher.accept(topic + "-1");
        publisher.accept(topic + "-2");
        // Both items must arrive in the first message within five seconds; a timeout gives null
        // and fails the comparison.
        assertEquals(List.of(topic + "-1", topic + "-2"), received.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void cudPublisherSendsTheQueuedRecordsAsOneList() throws Exception {
        assertSentAsOneList("topic_cud", CudPublisher.getInstance()::addCud);
    }

    @Test
    public void basePublisherSendsTheQueuedRecordsAsOneList() throws Exception {
        assertSentAsOneList("topic_base", BasePublisher.getInstance()::addCud);
    }

    @Test
    public void logPublisherSendsTheAddedLogsAsOneList() throws Exception {
        BlockingQueue<List<?>> received = subscribe("topic_service_access_log");
        LogPublisher.getInstance().addLog("log-1");
        LogPublisher.getInstance().addLog("log-2");
        List<?> logs;
        // Earlier batches from other senders are skipped; if ten seconds pass with no batch, logs
        // is null and the test fails on contains.
        do {
            logs = received.poll(10, TimeUnit.SECONDS);
        } while (!logs.contains("log-1"));
        // log-2 must follow log-1 directly in the same batch.
        assertEquals(logs.indexOf("log-1") + 1, logs.indexOf("log-2"));
    }

    @Test
    public void logPublisherLosesNoLogAddedWhileItSends() throws Exception {
        BlockingQueue<List<?>> received = subscribe("topic_service_access_log");
        int added = 0;
        // Keeps adding Integers until the first batch arrives, so that adds overlap a send; the 1
        // ms sleep every 10 adds lets the publisher run.
        while (received.isEmpty()) {
            LogPublisher.getInstance().addLog(added++);
            if (added % 10 == 0) {
                Thread.sleep(1);
            }
        }
        Set<Object> logs = new HashSet<Object>();
        // Collects Integers across batches until every added value is seen; if 57 were added and
        // 50 seen when a poll times out, the message reads "7 logs were lost".
        while (logs.size() < added) {
            List<?> sent = received.poll(10, TimeUnit.SECONDS);
            assertNotNull(added - logs.size() + " logs were lost", sent);
            sent.stream().filter(log -> log instanceof Integer).forEach(logs::add);
        }
    }
}
