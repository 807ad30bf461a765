// Stand-in for the platform's RPC framework: runs the named service's method in this JVM, whatever the host.
package kd.bos.service.invoke.endpoint;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class EndPointInvokeServiceHelper {
    /** The caller's timeout in milliseconds for the next invoke on this thread. */
    public static final ThreadLocal<Integer> LOCAL_TIMEOUT = new ThreadLocal<>();

    public static Object invoke(String host, String port, String service, String method, Object[] args) {
        try {
            Class<?> clazz = Class.forName(service);
            for (Method m : clazz.getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(clazz.getDeclaredConstructor().newInstance(), args);
                }
            }
            throw new NoSuchMethodException(service + "." + method);
        } catch (InvocationTargetException e) {
            throw new KDException(e.getCause(), BosErrorCode.mqException, "invoke " + service + " on " + host + " failed");
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, BosErrorCode.mqException, "invoke " + service + " on " + host + " failed");
        } finally {
            LOCAL_TIMEOUT.remove();
        }
    }
}
