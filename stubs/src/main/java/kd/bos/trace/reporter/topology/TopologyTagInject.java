// Stand-in for the platform's TopologyTagInject: tags a span with the component it calls.
package kd.bos.trace.reporter.topology;

import java.util.Map;

public class TopologyTagInject {

    @SuppressWarnings("unchecked")
    public static void setCompentTag(Object innerSpan, String address, String component, String type) {
        ((Map<String, String>) innerSpan).put("component", type + ":" + component + "@" + address);
    }
}
