package kd.bos.mq;

public interface MessagePublisher {
    void publish(byte[] bytes);

    void $$publishConfirm(byte[] message);

    void close();
}
