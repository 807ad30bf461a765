package kd.bos.mq.kafka;

import java.nio.ByteBuffer;

public class ClassCastUtil {

    /** The long as 8 bytes, big-endian. */
    public static byte[] longToBytes(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }
}
