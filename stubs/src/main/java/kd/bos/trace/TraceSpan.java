// Stand-in for the platform's TraceSpan: a span's tags, kept until it closes.
package kd.bos.trace;

import java.util.HashMap;
import java.util.Map;

public class TraceSpan implements AutoCloseable {
    private final Map<String, String> tags = new HashMap<>();

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    public Object getInnerSpan() {
        return tags;
    }

    @Override
    public void close() {
    }
}
