package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode mqException = new ErrorCode("bos.mqException", "MQ error: %s");
    public static final ErrorCode rabbitmqException = new ErrorCode("bos.rabbitmqException", "RabbitMQ error");
}
