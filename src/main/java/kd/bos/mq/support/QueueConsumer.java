package kd.bos.mq.support;

public interface QueueConsumer {
    void start();
}
