package kd.bos.mq.support;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.rabbit.RabbitQueueDeclare;

public class QueueManager {
    private static final QueueDeclare queueDeclare = new RabbitQueueDeclare();
    private static final Map<String, QueueDef> queueDefs = new ConcurrentHashMap<>();
    private static final Map<String, String> queueNameMap = new ConcurrentHashMap<>();
    private static final Map<String, QueueConsumer> consumers = new ConcurrentHashMap<>();

    public static void registerQueue(String region, String realQueueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        queueDefs.put(realQueueName, queueDef);
        Map<String, Object> args = new HashMap<>();
        args.put("x-max-length", queueDef.getMaxQueueLength());
        queueDeclare.queueDeclare(region, realQueueName, queueDef.isDuration(), args);
        if (mc != null) {
            QueueConsumer consumer = queueDeclare.getConsumer(region, realQueueName, queueDef, consumerDef, mc);
            consumers.put(realQueueName, consumer);
            consumer.start();
        }
    }

    public static QueueDef getQueueDefWithRealQueueName(String region, String realQueueName) {
        return queueDefs.get(realQueueName);
    }

    public static Map<String, String> getQueueNameMap() {
        return queueNameMap;
    }

    public static Map<String, QueueConsumer> getConsumers() {
        return consumers;
    }

    public static int getConcurrency(ConsumerDef consumerDef) {
        return consumerDef.getConcurrency();
    }
}
