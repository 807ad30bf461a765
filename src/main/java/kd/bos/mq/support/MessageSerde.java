/*
 * Turns a Message into bytes and back with standard Java object serialization, through one shared
 * instance. Any I/O failure, missing class or wrong result type surfaces as
 * IllegalArgumentException.
 */
package kd.bos.mq.support;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 消息序列化：Java序列化，与广播消息的读取方式一致。
 */
public class MessageSerde {
    private static final MessageSerde INSTANCE = new MessageSerde();

    public static MessageSerde get() {
        return INSTANCE;
    }

    public byte[] encode(Message message) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(message);
        } catch (IOException e) {
            throw new IllegalArgumentException("can't encode message", e);
        }
        // The bytes are read only after the try block has closed the stream. Closing flushes the
        // object stream's buffered data into bos, so reading earlier could miss the end of the
        // object.
        return bos.toByteArray();
    }

    public Message decode(byte[] bytes) {
        try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
            return (Message) ois.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            throw new IllegalArgumentException("can't decode message", e);
        }
    }
}
