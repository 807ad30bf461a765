/*
 * Carries a call to broadcast: a class name, a method name, an argument array, the sending
 * instance id, and whether that sending instance runs the call too. All fields are final and set
 * once by the constructor.
 */
package kd.bos.mq.broadcast;

import java.io.Serializable;

/**
 * 广播消息：在每个实例上调用指定类的静态方法。
 */
public class BroadcastItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;
    private final String method;
    private final Object[] params;
    private final String instanceid;
    private final boolean broadcastContainSelf;

    public BroadcastItem(String className, String method, Object[] params, String instanceid,
            boolean broadcastContainSelf) {
        this.className = className;
        this.method = method;
        // The array is kept by reference, and getParams returns that same array.
        this.params = params;
        this.instanceid = instanceid;
        this.broadcastContainSelf = broadcastContainSelf;
    }

    public String getClassName() {
        return className;
    }

    public String getMethod() {
        return method;
    }

    public Object[] getParams() {
        return params;
    }

    public String getInstanceid() {
        return instanceid;
    }

    public boolean isBroadcastContainSelf() {
        return broadcastContainSelf;
    }
}
