/*
 * DEFAULT is the only strategy and is DLXConfig's fallback.
 */
package kd.bos.mq.dlx;

/**
 * 死信处理策略。
 */
public enum DLXStrategy {
    DEFAULT
}
