/*
 * Returns one shared DLXMessagePublisher, built when the class loads.
 */
package kd.bos.mq.dlx;

public class DLXMesPubFactory {
    private static final DLXMessagePublisher PUBLISHER = new DLXMessagePublisher();

    public static DLXMessagePublisher getDLXMessagePublisher() {
        return PUBLISHER;
    }
}
