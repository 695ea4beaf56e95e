package kd.bos.mq.config;

public class ConsumerDef {
    private final boolean autoAck;
    private final int concurrency;

    public ConsumerDef(boolean autoAck, int concurrency) {
        this.autoAck = autoAck;
        this.concurrency = concurrency;
    }

    public boolean isAutoAck() {
        return autoAck;
    }

    public int getConcurrency() {
        return concurrency;
    }
}
