package kd.bos.mq.rabbit;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rabbitmq.client.Channel;

import java.util.Collections;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import kd.bos.exception.KDException;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.QueueManager;

public class RabbitQueueDeclareTest {

    private static Map<String, Object> maxLength(int length) {
        return Collections.<String, Object>singletonMap("x-max-length", length);
    }

    @Test
    public void queueDeclareCreatesReplacesOrRejects() throws Exception {
        RabbitQueueDeclare declare = new RabbitQueueDeclare();
        Channel channel = ChannelFactory.getChannel("test");
        String fresh = "test.declare.new." + System.nanoTime();
        String noLength = "test.declare.none." + System.nanoTime();

        declare.queueDeclare("test", fresh, false, maxLength(10));
        channel.queueDeclarePassive(fresh);

        channel.queueDeclare(noLength, false, false, false, null);
        channel.confirmSelect();
        channel.basicPublish("", noLength, null, "old".getBytes());
        channel.waitForConfirmsOrDie(5000);
        assertEquals(1, channel.queueDeclarePassive(noLength).getMessageCount());
        declare.queueDeclare("test", noLength, false, maxLength(1000000));
        assertEquals(0, channel.queueDeclare(noLength, false, false, false, maxLength(1000000)).getMessageCount());

        declare.queueDeclare("test", fresh, false, maxLength(20));
        try {
            declare.queueDeclare("test", fresh, true, maxLength(10));
            fail("a durable mismatch must throw");
        } catch (KDException expected) {
        }
        channel.queueDelete(fresh);
        channel.queueDelete(noLength);
    }

    @Test
    public void monitorRestartsClosedConsumersAndClosesThemWhenPaused() throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        String[] queues = {"test.monitor.a." + System.nanoTime(), "test.monitor.b." + System.nanoTime()};
        RabbitConsumer[] consumers = new RabbitConsumer[2];
        for (int i = 0; i < 2; i++) {
            QueueManager.registerQueue("test", queues[i], new QueueDef(null, false, 1000000),
                    new ConsumerDef(true, 1), body -> received.add(new String(body)));
            consumers[i] = (RabbitConsumer) QueueManager.getConsumers().get(queues[i]);
            consumers[i].getChannel().close();
        }
        String limited = queues[0] + ".c", idle = queues[0] + ".d";
        QueueManager.registerQueue("test", limited, new QueueDef(null, false, 10), new ConsumerDef(true, 1), b -> {});
        Channel kept = ((RabbitConsumer) QueueManager.getConsumers().get(limited)).getChannel();
        QueueManager.registerQueue("test", idle, new QueueDef(null, false, 10), null, null);
        RabbitConsumer unstarted = new RabbitConsumer("test", idle, true, 1, null, 10, consumers[0].getChannel());
        QueueManager.getConsumers().put(idle, unstarted);
        TimerTask monitor = (TimerTask) Class.forName(RabbitQueueDeclare.class.getName() + "$1")
                .getDeclaredConstructor().newInstance();
        monitor.run();
        assertTrue(kept.isOpen());
        assertTrue(unstarted.isStarted());
        Channel channel = ChannelFactory.getChannel("test");
        for (int i = 0; i < 2; i++) {
            assertTrue(consumers[i].getChannel().isOpen());
            channel.basicPublish("", queues[i], null, queues[i].getBytes());
            assertEquals(queues[i], received.poll(5, SECONDS));
        }

        System.setProperty("paused.by.monitor", "true");
        try {
            monitor.run();
        } finally {
            System.clearProperty("paused.by.monitor");
        }
        assertFalse(consumers[0].getChannel().isOpen());
        assertFalse(consumers[1].getChannel().isOpen());
    }
}
