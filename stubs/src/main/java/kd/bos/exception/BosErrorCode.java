// Stand-in for the platform's BosErrorCode: the error codes this module raises.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode mqException = new ErrorCode("bos.mqException");
    public static final ErrorCode jmsmqException = new ErrorCode("bos.jmsmqException");
    public static final ErrorCode kafkaException = new ErrorCode("bos.kafkaException");
    public static final ErrorCode sQLConnection = new ErrorCode("bos.sQLConnection");
}
