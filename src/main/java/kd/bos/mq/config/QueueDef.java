package kd.bos.mq.config;

public class QueueDef {
    private final String appid;
    private final boolean duration;
    private final int maxQueueLength;

    public QueueDef(String appid, boolean duration, int maxQueueLength) {
        this.appid = appid;
        this.duration = duration;
        this.maxQueueLength = maxQueueLength;
    }

    public String getAppid() {
        return appid;
    }

    public boolean isDuration() {
        return duration;
    }

    public int getMaxQueueLength() {
        return maxQueueLength;
    }
}
