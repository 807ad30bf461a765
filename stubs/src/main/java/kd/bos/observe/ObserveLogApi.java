// Stand-in for the platform's ObserveLogApi: starts the records of an observed operation.
package kd.bos.observe;

import java.util.Map;

public class ObserveLogApi {

    public static ObserveLogRecord startRecord(String app, String form, String operation, String bizNumber,
            Map<String, String> labels) {
        return new ObserveLogRecord(app, form, operation, labels);
    }
}
