package kd.bos.mq.support;

import java.util.Map;

import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;

public interface QueueDeclare {
    void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args);

    QueueConsumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc);
}
