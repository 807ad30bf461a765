// Stand-in for the platform's sticky-session settings; not final, so a test can switch them.
package kd.bos.stickysession;

public class StickySessionConstants {
    public static boolean STICKYSESSION_LB_MQ_ENABLE_VALUE = Boolean.getBoolean("stickysession.lb.mq.enable");
    public static int STICKYSESSION_LB_MQ_RPC_TIMEOUT_VALUE = Integer.getInteger("stickysession.lb.mq.rpc.timeout", 30000);
}
