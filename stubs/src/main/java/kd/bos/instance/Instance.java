// Stand-in for the platform's Instance: this node's id and whether the monitor paused its services.
package kd.bos.instance;

import java.util.UUID;

public class Instance {
    private static final String INSTANCE_ID = System.getProperty("instance.id", UUID.randomUUID().toString());

    public static String getInstanceId() {
        return INSTANCE_ID;
    }

    public static boolean isPausedServiceByMonitor() {
        return Boolean.getBoolean("instance.service.paused");
    }
}
