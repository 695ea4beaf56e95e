package kd.bos.mq.rabbit;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

// One connection per region, from the system property mq.rabbitmq.<region>.uri.
public class ChannelFactory {
    private static final Map<String, Connection> connections = new HashMap<>();

    public static Channel getChannel(String region) {
        try {
            return getConnection(region).createChannel();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.rabbitmqException);
        }
    }

    public static boolean isChannelNeedReBuild(Channel channel) {
        return channel == null || !channel.isOpen();
    }

    private static synchronized Connection getConnection(String region) throws Exception {
        Connection connection = connections.get(region);
        if (connection == null || !connection.isOpen()) {
            ConnectionFactory factory = new ConnectionFactory();
            factory.setUri(System.getProperty("mq.rabbitmq." + region + ".uri", "amqp://guest:guest@localhost:5672"));
            connection = factory.newConnection();
            connections.put(region, connection);
        }
        return connection;
    }
}
