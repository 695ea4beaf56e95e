package kd.bos.mq.support;

import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeoutException;

import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mq.rabbit.ChannelFactory;

// Eventual-consistency delivery: the sends registered in an ec run when the current TX commits.
public class KdtxSupport {
    public static Object createSimpleEc(String routeKey) {
        List<Runnable> sends = new ArrayList<>();
        TX.addCommitListener(new CommitListener() {
            @Override
            public void onCommitted() {
                sends.forEach(Runnable::run);
            }

            @Override
            public void onRollbacked() {
            }
        });
        return sends;
    }

    @SuppressWarnings("unchecked")
    public static void register(Object ec, Message message, List<String> biz) {
        ((List<Runnable>) ec).add(() -> {
            try (Channel channel = ChannelFactory.getChannel(message.region)) {
                for (String queue : biz) {
                    channel.basicPublish("", queue, null, message.body);
                }
            } catch (IOException | TimeoutException e) {
                throw new KDException(e, BosErrorCode.rabbitmqException);
            }
        });
    }
}
