package kd.bos.mq.support;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

public class PublisherSupportTest extends PublisherSupport {

    public PublisherSupportTest() {
        super(false);
    }

    @Override
    protected void _beginTrans() {
    }

    @Override
    protected void _commitTrans() {
    }

    @Override
    protected void _rollbackTrans() {
    }

    private static String register(String appid, MessageConsumer mc) {
        String queue = "test.publish." + System.nanoTime();
        QueueManager.registerQueue("test", queue, new QueueDef(appid, false, 1000000), new ConsumerDef(true, 1), mc);
        return queue;
    }

    @Test
    public void disableAndChangeActOnlyOnTheirApp() {
        String a = register("app.a", null), b = register("app.b", null), none = register(null, null);
        $$disablePublishMessage("app.a");
        assertFalse(isCanPublishMessage(a));
        assertTrue(isCanPublishMessage(b));
        assertTrue(isCanPublishMessage(none));

        $$changePublishMessage("app.a");
        QueueManager.getQueueNameMap().put(a, "standard.a");
        QueueManager.getQueueNameMap().put(b, "standard.b");
        assertEquals("standard.a", getStandardQueue(a));
        assertEquals(b, getStandardQueue(b));
        assertEquals(none, getStandardQueue(none));
    }

    @Test
    public void checkPayloadAllowsTheLimitPlusHeader() {
        System.setProperty("mq.message.payload", "10");
        try {
            checkPayload(new byte[31], "q");
            try {
                checkPayload(new byte[32], "q");
                fail("one byte past the limit must throw");
            } catch (KDException expected) {
            }
            System.setProperty("mq.message.overload.throw", "false");
            checkPayload(new byte[32], "q");
        } finally {
            System.clearProperty("mq.message.payload");
            System.clearProperty("mq.message.overload.throw");
        }
    }

    @Test
    public void recordMqTransIsDroppedOnRollbackAndKeptOnCommit() {
        Map<String, String> records = TranscationSupport.instance().records;
        Message message = new Message(new byte[0]), second = new Message(new byte[0]);
        recordMqTrans("route", message);
        recordMqTrans("route", second);
        assertEquals("route", message.routeKey);
        assertEquals(-1, message.retryTimes);
        assertEquals("route", records.get(message.transcationTag));
        TX.rollback();
        assertFalse(records.containsKey(message.transcationTag));
        assertFalse(records.containsKey(second.transcationTag));

        System.setProperty("mq.longtx.delay.strategy", "true");
        try {
            recordMqTrans("route", message);
        } finally {
            System.clearProperty("mq.longtx.delay.strategy");
        }
        assertEquals(0, message.retryTimes);
        TX.commit();
        assertTrue(records.containsKey(message.transcationTag));
    }

    @Test
    public void startDTXAndRegistrySendsOnlyWhenTheTransactionCommits() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        String queue = register(null, body -> received.add(new String(body)));
        startDTXAndRegistry(new Message("sent".getBytes()), "route", "test", queue);
        assertNull(received.poll(1, SECONDS));
        TX.commit();
        assertEquals("sent", received.poll(5, SECONDS));

        startDTXAndRegistry(new Message("dropped".getBytes()), "route", "test", queue);
        TX.rollback();
        assertNull(received.poll(1, SECONDS));
    }
}
