/*
 * Keeps one started JMS connection per region, opened on first use, plus one cached session per
 * region for shared sends. createSession opens a fresh non-transacted, auto-acknowledge session on
 * each call, while getSession returns the cached one. Lookup and JMS failures surface as
 * KDException.
 */
package kd.bos.mq.jms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * JMS会话：ConnectionFactory通过JNDI查找（jndi.properties，名称取mq.jms.connectionFactory），每个region一个连接。
 */
public class JMSSessionFactory {
    private static final Map<String, Connection> connections = new ConcurrentHashMap<>();
    /**
     * These sessions are shared by every caller of getSession, so users synchronize on them, as
     * JMSDelayManager does.
     */
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static String getVHostQueueName(String region, String queue) {
        return region + "_" + queue;
    }

    /** A new session on the region's connection. */
    public static Session createSession(String region) {
        try {
            // If connect throws, computeIfAbsent stores nothing, so the next call tries again.
            return connections.computeIfAbsent(region, JMSSessionFactory::connect)
                    .createSession(false, Session.AUTO_ACKNOWLEDGE);
        } catch (JMSException e) {
            throw new KDException(e, BosErrorCode.jmsmqException, "can't create session for region " + region);
        }
    }

    /** The region's shared session. */
    static Session getSession(String region) {
        return sessions.computeIfAbsent(region, JMSSessionFactory::createSession);
    }

    private static Connection connect(String region) {
        try {
            // Each connection builds a new InitialContext, and the factory name defaults to
            // ConnectionFactory.
            ConnectionFactory factory = (ConnectionFactory) new InitialContext()
                    .lookup(System.getProperty("mq.jms.connectionFactory", "ConnectionFactory"));
            Connection connection = factory.createConnection();
            // Starting the connection lets consumers on its sessions receive messages.
            connection.start();
            return connection;
        } catch (NamingException | JMSException e) {
            throw new KDException(e, BosErrorCode.jmsmqException, "can't connect for region " + region);
        }
    }
}
