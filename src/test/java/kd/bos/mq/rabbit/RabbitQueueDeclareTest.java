package kd.bos.mq.rabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rabbitmq.client.Channel;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDException;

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
}
