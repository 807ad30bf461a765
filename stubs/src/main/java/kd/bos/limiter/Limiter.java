// Stand-in for the platform's rate limiter: it admits every call.
package kd.bos.limiter;

public class Limiter {

    public static void checkAndRecord(String sceneCode) {
    }
}
