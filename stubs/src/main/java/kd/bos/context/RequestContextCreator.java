// Stand-in for the platform's RequestContextCreator: hands a request context to and from a message.
package kd.bos.context;

public class RequestContextCreator {

    /** A copy of the thread's context, to travel with a message. */
    public static RequestContext createForMQ() {
        return RequestContext.get().copy();
    }

    /** Makes a message's context the thread's own. */
    public static void restoreForMQ(RequestContext rc) {
        RequestContext.set(rc);
    }
}
