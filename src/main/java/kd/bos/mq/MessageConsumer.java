package kd.bos.mq;

public interface MessageConsumer {
    void onMessage(byte[] body);
}
