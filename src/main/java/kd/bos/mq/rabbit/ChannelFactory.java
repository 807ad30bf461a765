/*
 * Opens a new channel on each getChannel call, over one cached connection per region. Every region
 * reads the same host, port and credentials from system properties. The caller owns the channel
 * and closes it.
 */
package kd.bos.mq.rabbit;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeoutException;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 每个region一个RabbitMQ连接（mq.rabbitmq.host/port/user/password），按需建新通道。
 */
public class ChannelFactory {
    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();

    public static Channel getChannel(String region) {
        try {
            // If connect throws, nothing is cached and the next call retries. A failure to create
            // the channel becomes a KDException.
            return connections.computeIfAbsent(region, ChannelFactory::connect).createChannel();
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.mqException, "can't create channel for region " + region);
        }
    }

    private static Connection connect(String region) {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost(System.getProperty("mq.rabbitmq.host", "localhost"));
        // When the property is unset or not a number, the port is 5672.
        factory.setPort(Integer.getInteger("mq.rabbitmq.port", 5672));
        factory.setUsername(System.getProperty("mq.rabbitmq.user", "guest"));
        factory.setPassword(System.getProperty("mq.rabbitmq.password", "guest"));
        try {
            // The connection is named kd-mq- plus the region, for example kd-mq-default.
            return factory.newConnection("kd-mq-" + region);
        } catch (IOException | TimeoutException e) {
            throw new KDException(e, BosErrorCode.mqException, "can't connect to rabbitmq for region " + region);
        }
    }
}
