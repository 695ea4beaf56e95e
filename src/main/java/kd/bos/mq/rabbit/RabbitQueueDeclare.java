/*
 * Declares RabbitMQ queues for the MQ layer, builds RabbitConsumer instances and, outside
 * lightweight deployments, runs a background timer that keeps registered consumers alive. Declares
 * from queueDeclare go through one cached channel per region, which is rebuilt under a lock when
 * ChannelFactory reports it unusable, while each consumer made by getConsumer gets its own
 * channel. The monitor walks QueueManager's consumers. While the instance is paused by the monitor
 * it closes their channels; otherwise it re-declares each queue to read its consumer count and
 * restarts the consumer, on a fresh channel if needed, when that count is zero.
 */
package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageConsumer;
import kd.bos.mq.config.ConsumerDef;
import kd.bos.mq.config.QueueDef;
import kd.bos.mq.support.ConfigForInitConsumer;
import kd.bos.mq.support.QueueDeclare;
import kd.bos.mq.support.QueueManager;

public class RabbitQueueDeclare implements QueueDeclare {
    private static final Log logger = LogFactory.getLog(RabbitQueueDeclare.class);
    /**
     * Per-region channel cache, read and filled only through getChannel; consumers checked by the
     * timer keep their own channels instead.
     */
    private static Map<String, Channel> channels;

    // 5分钟后开始校验consumer是否有效，之后每分钟检测一次
    static {
        if (!Instance.isLightWeightDeploy()) {
            // A java.util.Timer runs every execution on its single thread, so two monitoring
            // rounds never overlap.
            Timer timer = new Timer("MQConsumerChannelMonitor");
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> rabbitQueueDeclareArgs = new HashMap<>();
                        QueueManager.getConsumers().forEach((k,v) -> {
                            // Entries that are not RabbitConsumer are left alone.
                            if (!(v instanceof RabbitConsumer)) return;
                            RabbitConsumer consumer = (RabbitConsumer) v;
                            Channel channel = consumer.getChannel();
                            // 如果consumer没启动，irrrelation，业务方没有注册相关服务
                            if (consumer.isStarted()) {
                                // While paused, the channel is closed and the lambda returns
                                // before the declare, so the zero-count check below cannot restart
                                // a paused consumer.
                                if(Instance.isPausedServiceByMonitor()){
                                    try{
                                        if(channel.isOpen())
                                        channel.close();
                                    }catch (Exception e1) {
                                        logger.error("consumer mqchannel error ", e1);
                                    }
                                    return;
                                }else{
                                if (ChannelFactory.isChannelNeedReBuild(channel)) {
                                    logger.warn("mqchannel is closed,queue is " + k + ",");
                                    // The new channel is also assigned to the local variable, so
                                    // the declare below runs on it and not on the dead one.
                                    consumer.setChannel(channel = ChannelFactory.getChannel(consumer.getRegion()));
                                    consumer.start();
                                }
                                }
                            }
                            String queueName = consumer.getQueueName();
                            QueueDef queueDef = QueueManager.getQueueDefWithRealQueueName(consumer.getRegion(),
                                    queueName);
                            // One args map is shared by every consumer in the round; this put
                            // overwrites x-max-length each time, so each declare carries its own
                            // queue's limit.
                            rabbitQueueDeclareArgs.put("x-max-length", queueDef.getMaxQueueLength());
                            // It stays 0 if the declare fails, so a failed declare
                            // also leads to a restart.
                            int consumerCount = 0;
                            try {
                                // Declaring an existing queue with the same durability and
                                // arguments leaves it unchanged and returns the broker's current
                                // consumer count for it.
                                consumerCount = channel
                                        .queueDeclare(queueName, queueDef.isDuration(), false, false,
                                                rabbitQueueDeclareArgs)
                                        .getConsumerCount();
                            } catch (IOException | ShutdownSignalException e1) {
                                logger.error(queueName + " queueDeclareError:", e1);
                            }
                            if (consumerCount == 0) {
                                logger.error(queueName + " consumerCount=0,restart consumer now");
                                if (ChannelFactory.isChannelNeedReBuild(channel)) {
                                    logger.warn("mqchannel is closed,queue is " + k + ",");
                                    consumer.setChannel(ChannelFactory.getChannel(consumer.getRegion()));
                                }
                                // This branch is not gated on isStarted, so a consumer that was
                                // never started is also started here once its queue shows zero
                                // consumers.
                                consumer.start();
                            }
                        });
                    } catch (Exception e) {
                        // Catching everything keeps the timer alive, since an exception escaping
                        // run would cancel the Timer and stop every later check; an error still
                        // ends the current round early.
                        logger.error("consumer mqchannel error ", e);
                    }
                }
            }, 300 * 1000, 60 * 1000);
        }
        // Built inside the static block, so the map exists before any queueDeclare call reaches
        // getChannel.
        channels = new ConcurrentHashMap<String, Channel>();
    }

    /**
     * A failed declare closes the channel on the broker side, so each retry below calls getChannel
     * again to let its rebuild check replace the closed channel.
     */
    @Override
    public void queueDeclare(String region, String queueRealName, boolean isDuration, Map<String, Object> args) {
        try {
            getChannel(region).queueDeclare(queueRealName, isDuration, false, false, args);
        } catch (Exception e) {
            // The Java client wraps a broker refusal in an IOException whose cause is a
            // ShutdownSignalException carrying the broker's text.
            if (e.getCause() != null && e.getCause() instanceof ShutdownSignalException) {
                ShutdownSignalException sse = (ShutdownSignalException) e.getCause();
                if (sse != null && sse.getMessage() != null
                        && sse.getMessage().indexOf("inequivalent arg 'x-max-length'") > 0) {
                    try {
                        // An existing queue declared without x-max-length is deleted, dropping any
                        // messages still in it, and declared again with the new args. Any other
                        // x-max-length mismatch keeps the existing queue as it is.
                        if (sse.getMessage().indexOf("but current is none") > 0) {
                            getChannel(region).queueDelete(queueRealName);
                            getChannel(region).queueDeclare(queueRealName, isDuration, false, false, args);
                        }
                    } catch (Exception e1) {
                        ExceptionLogger.log("queueDeclare", e1);
                    }
                    // Every x-max-length mismatch ends here without an exception, including the
                    // case where the delete and redeclare failed and was only logged.
                    return;
                }
            }
            // All other failures, including those with no cause, surface as a KDException.
            throw new KDException(e, BosErrorCode.rabbitmqException);
        }
    }

    /**
     * 根据businame,consumedef 创建一个consumer
     */
    @Override
    public RabbitConsumer getConsumer(String region, String queueName, QueueDef queueDef, ConsumerDef consumerDef,
            MessageConsumer mc) {
        int concurrency = QueueManager.getConcurrency(consumerDef);
        // The count from the consumer definition is passed as the default, and the per-region,
        // per-queue setting may replace it.
        concurrency = ConfigForInitConsumer.getConcurrency(region, queueName, concurrency);
        // A fresh channel for each consumer, separate from the shared cache, so the monitor can
        // close or replace it without touching the others.
        Channel channel = ChannelFactory.getChannel(region);
        return new RabbitConsumer(region, queueName, consumerDef.isAutoAck(), concurrency, mc,
                queueDef.getMaxQueueLength(), channel);
    }

    private static Channel getChannel(String region) {
        Channel channel = channels.get(region);
        if (ChannelFactory.isChannelNeedReBuild(channel)) {
            synchronized (channels) {
                // Read again under the lock so that threads which all saw a dead channel build
                // only one replacement; the others pick up the one just stored.
                channel = channels.get(region);// 再次取值.
                if (ChannelFactory.isChannelNeedReBuild(channel)) {
                    channel = ChannelFactory.getChannel(region);
                    channels.put(region, channel);
                }
            }
        }
        return channel;
    }
}
