package kd.bos.mq.support;

public class ConfigForInitConsumer {
    public static int getConcurrency(String region, String queueName, int concurrency) {
        return Integer.getInteger("mq.concurrency." + region + "." + queueName, concurrency);
    }
}
