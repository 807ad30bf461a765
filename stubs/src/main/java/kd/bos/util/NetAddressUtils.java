// Stand-in for the platform's NetAddressUtils: this node's address (setting node.ip).
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The node.ip setting wins; otherwise the host's address, or loopback when it cannot resolve.
 */
public class NetAddressUtils {

    public static String getLocalIpAddress() {
        String ip = System.getProperty("node.ip");
        if (ip != null) {
            return ip;
        }
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
