package kd.bos.mq.support;

public class Message {
    final byte[] body;
    String transcationTag;
    String routeKey;
    int retryTimes;
    String realQueueName;
    String region;

    public Message(byte[] body) {
        this.body = body;
    }

    public void setTranscationTag(String transcationTag) {
        this.transcationTag = transcationTag;
    }

    public void setRouteKey(String routeKey) {
        this.routeKey = routeKey;
    }

    public void setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
    }

    public void setRealQueueName(String realQueueName) {
        this.realQueueName = realQueueName;
    }

    public void setRegion(String region) {
        this.region = region;
    }
}
