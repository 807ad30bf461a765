/*
 * Decides whether a message is sent to dead letter, and which strategy applies.
 */
package kd.bos.mq.dlx;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;

/**
 * 死信配置：开启后（mq.dlx.enable），租户不属于本环境的消息转入死信。
 */
public class DLXConfig {

    public static boolean isSendDLX(RequestContext rc) {
        if (!Boolean.getBoolean("mq.dlx.enable") || rc == null) {
            return false;
        }
        // A tenant id matching no tenant of the current environment, including a null id, gives
        // true.
        return AccountUtils.getAllTenantsByCurrentEnv().stream().noneMatch(t -> t.getId().equals(rc.getTenantId()));
    }

    public static DLXStrategy getDLXStrategy() {
        // An unknown strategy name makes valueOf throw IllegalArgumentException.
        return DLXStrategy.valueOf(System.getProperty("mq.dlx.strategy", DLXStrategy.DEFAULT.name()));
    }
}
