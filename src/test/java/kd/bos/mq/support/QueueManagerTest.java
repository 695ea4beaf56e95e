package kd.bos.mq.support;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rabbitmq.client.Channel;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;

import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.ChannelFactory;
import kd.bos.mq.rabbit.RabbitConsumer;

public class QueueManagerTest {

    @Test
    public void registeredConsumerReceivesInOrderAcksAndDropsAFailure() throws Exception {
        String queue = "test.consume." + System.nanoTime();
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        QueueManager.registerQueue("test", queue, new QueueDef(null, false, 1000000), new ConsumerDef(false, 1),
                body -> {
                    received.add(new String(body));
                    if (received.contains("bad")) {
                        throw new IllegalStateException("bad");
                    }
                });
        Channel channel = ChannelFactory.getChannel("test");
        for (String text : new String[] {"one", "two", "bad"}) {
            channel.basicPublish("", queue, null, text.getBytes());
        }
        assertEquals("one", received.poll(5, SECONDS));
        assertEquals("two", received.poll(5, SECONDS));
        assertEquals("bad", received.poll(5, SECONDS));
        assertNull(received.poll(1, SECONDS));
        ((RabbitConsumer) QueueManager.getConsumers().get(queue)).getChannel().close();
        assertEquals(0, channel.queueDeclarePassive(queue).getMessageCount());
    }
}
