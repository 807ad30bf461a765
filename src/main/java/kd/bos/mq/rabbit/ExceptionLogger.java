/*
 * Writes MQ problems to one shared logger. Errors carry an optional cause, which is null when none
 * is given; warnings carry only the message.
 */
package kd.bos.mq.rabbit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * MQ异常日志。
 */
public class ExceptionLogger {
    private static final Log LOGGER = LogFactory.getLog(ExceptionLogger.class);

    public static void log(String message) {
        LOGGER.error(message, null);
    }

    public static void log(String message, Throwable t) {
        LOGGER.error(message, t);
    }

    public static void warn(String message) {
        LOGGER.warn(message);
    }
}
