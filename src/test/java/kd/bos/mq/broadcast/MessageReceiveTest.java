/*
 * Tests broadcast handling by serializing BroadcastItem objects and feeding the bytes to
 * MessageReceive.onMessage, with this test class as the target whose static refresh records each
 * call. The tests check three things: a node skips its own broadcasts unless containSelf is set, a
 * class outside the allowed packages is neither invoked nor accepted as an argument type, and an
 * unknown target class is reported to standard error only once.
 */
package kd.bos.mq.broadcast;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import kd.bos.instance.Instance;

class MessageReceiveTest {
    /**
     * This list is shared across tests and never cleared, so the exact-list assertion relies on
     * the other tests never reaching refresh.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();

    static void refresh(String what) {
        calls.add(what);
    }

    private static byte[] bytes(BroadcastItem item) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
            oos.writeObject(item);
        }
        return bos.toByteArray();
    }

    private static void receive(String className, String instanceId, boolean containSelf, String param) throws Exception {
        MessageReceive.instance().onMessage(bytes(new BroadcastItem(className, "refresh", new Object[] {param},
                instanceId, containSelf)));
    }

    @Test
    void callsNamedStaticMethodButSkipsOwnInstance() throws Exception {
        String me = MessageReceiveTest.class.getName();
        receive(me, "other-node", false, "other");
        // This item carries this node's own instance id with containSelf false, so it must be
        // skipped and "own" must not appear in calls.
        receive(me, Instance.getInstanceId(), false, "own");
        receive(me, Instance.getInstanceId(), true, "own-included");
        assertEquals(List.of("other", "own-included"), calls);
    }

    @Test
    void refusesClassesOutsideAllowedPackages() throws Exception {
        MessageReceive.instance().onMessage(bytes(new BroadcastItem("java.lang.System", "setProperty",
                new Object[] {"mq.test.broadcast", "set"}, "other-node", false)));
        assertNull(System.getProperty("mq.test.broadcast"));
        byte[] foreign = bytes(new BroadcastItem(MessageReceiveTest.class.getName(), "refresh",
                new Object[] {new org.apache.commons.lang.mutable.MutableInt(1)}, "other-node", false));
        RuntimeException e = assertThrows(RuntimeException.class, () -> MessageReceive.instance().onMessage(foreign));
        assertInstanceOf(java.io.InvalidClassException.class, e.getCause());
    }

    @Test
    void unknownClassIsLoggedOnce() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            receive("kd.bos.NoSuchClass", "other-node", false, "x");
            receive("kd.bos.NoSuchClass", "other-node", false, "x");
        } finally {
            System.setErr(err);
        }
        // Counts occurrences by splitting with limit -1, which keeps trailing empty pieces. That
        // way k matches always give k+1 parts.
        assertEquals(1, captured.toString().split("class kd.bos.NoSuchClass not found", -1).length - 1);
    }
}
