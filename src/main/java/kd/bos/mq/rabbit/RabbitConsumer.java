package kd.bos.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.IOException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.support.QueueConsumer;

// maxQueueLength is ignored: the queue's x-max-length bounds it.
public class RabbitConsumer implements QueueConsumer {
    private final String region;
    private final String queueName;
    private final boolean autoAck;
    private final int concurrency;
    private final MessageConsumer mc;
    private volatile Channel channel;
    private volatile boolean started;

    public RabbitConsumer(String region, String queueName, boolean autoAck, int concurrency, MessageConsumer mc,
            int maxQueueLength, Channel channel) {
        this.region = region;
        this.queueName = queueName;
        this.autoAck = autoAck;
        this.concurrency = concurrency;
        this.mc = mc;
        this.channel = channel;
    }

    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
    }

    public String getRegion() {
        return region;
    }

    public String getQueueName() {
        return queueName;
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void start() {
        try {
            channel.basicQos(concurrency);
            channel.basicConsume(queueName, autoAck, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String consumerTag, Envelope envelope, AMQP.BasicProperties properties,
                        byte[] body) throws IOException {
                    try {
                        mc.onMessage(body);
                    } catch (RuntimeException e) {
                        ExceptionLogger.log("onMessage", e);
                        if (!autoAck) {
                            getChannel().basicReject(envelope.getDeliveryTag(), false);
                        }
                        return;
                    }
                    if (!autoAck) {
                        getChannel().basicAck(envelope.getDeliveryTag(), false);
                    }
                }
            });
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.rabbitmqException);
        }
        started = true;
    }
}
