/*
 * Receives serialized broadcast items and runs the method each one names by reflection. onMessage
 * deserializes the bytes through a filter that admits only classes from the configured packages
 * and java packages. dealMessage then drops items sent by this instance unless they ask to include
 * it, refuses classes outside the allowed packages, loads the class, finds the method by name and
 * invokes it with the item's parameters. Found methods are cached per class-plus-method key, and
 * class-loading failures are logged once per class name.
 */
package kd.bos.mq.broadcast;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.instance.Instance;
import kd.bos.mq.rabbit.ExceptionLogger;
import kd.bos.thread.ThreadLifeCycleManager;

public class MessageReceive {
    private static MessageReceive messageReceiveInstance = new MessageReceive();

    public static MessageReceive instance() {
        return messageReceiveInstance;
    }
    
    // 缓存已查找到的方法，避免反复触发方法查找；记录找不到的类，只记录一次日志
    private Map<String, Method> methodCache = new ConcurrentHashMap<String, Method>();
    /**
     * One flag per class name. The first Class.forName failure flips it to true so later failures
     * for that class are not logged again. Entries are never removed, so the once-only rule lasts
     * as long as the singleton.
     */
    private Map<String, AtomicBoolean> classNotFoundStats = new ConcurrentHashMap<String, AtomicBoolean>();

    /**
     * A deserialization failure, or bytes that do not decode to a BroadcastItem, propagates to the
     * caller, and ThreadLifeCycleManager.end still runs through finally. Failures inside
     * dealMessage are logged there instead.
     */
    public void onMessage(byte[] messages) {
        try {
            ThreadLifeCycleManager.start();
            BroadcastItem item = (BroadcastItem)fromByte(messages);
            dealMessage(item);
        }finally {
            ThreadLifeCycleManager.end();
        }
        
    }
    
    private void dealMessage(BroadcastItem message) {
        /**
         * 1. 本机实例发出的广播消息无需处理，除非该消息要求包含本机。
         */
        if (Instance.getInstanceId().equals(message.getInstanceid()) && !message.isBroadcastContainSelf()) {
            return;
        }
        try {
            String className = message.getClassName();
            // The key is a plain concatenation, so class kd.a.B with method run gives kd.a.Brun.
            String methodKey = className + message.getMethod();
            Class<?> c;
            try {
                /**
                 * 2.1 class类查找，找不到时只记录一次日志并放弃处理
                 */

                if (Arrays.stream(allowedPackages()).noneMatch(p -> className.startsWith(p + "."))) {
                    ExceptionLogger.warn("consume broadcast message refused: class " + className + " is not in mq.broadcast.packages");
                    return;
                }
                c = Class.forName(className);
            } catch (Exception e) {
                logClassForNameException(className, e);
                return;
            }

            /**
             * 2.2 类方法查找
             */
            if(!methodCache.containsKey(methodKey)){
                // The second containsKey inside the class-wide lock stops two threads from
                // scanning the same class at once. Only the name is compared, so among overloads
                // the first declared match is cached. If none matches, nothing is cached and get
                // returns null, so the call fails into the outer catch.
                synchronized(MessageReceive.class){
                    if(!methodCache.containsKey(methodKey)){

                        Method[] methods = c.getDeclaredMethods();
                        for (Method method : methods) {
                            if (method.getName().equals(message.getMethod())) {
                                methodCache.put(methodKey, method);
                                break;
                            }
                        }
                    }
                }
            }
            
            /**
             * 2.3 方法调用
             */
            methodCache.get(methodKey).invoke(c, message.getParams());
        } catch (Exception e) {
            ExceptionLogger.log("consume broadcast messgae error", e);
        }
    }
    
    private void logClassForNameException(String className, Exception cnfe) {
        AtomicBoolean ab = classNotFoundStats.computeIfAbsent(className, k -> new AtomicBoolean(false));
        // compareAndSet lets only one thread win the false-to-true change, so concurrent failures
        // for one class still give a single log entry.
        if (ab.compareAndSet(false, true)) {
            ExceptionLogger.log("consume broadcast message error: class " + className + " not found, occurred ", cnfe);
            
        }
    }

    /** 广播可调用的类所在的包（逗号分隔，含子包）；反序列化也只接受这些包和java包下的类 */
    private static String[] allowedPackages() {
        // The property is read on each call, so a change applies to the next message. The value is
        // split on commas with no trimming.
        return System.getProperty("mq.broadcast.packages", "kd").split(",");
    }

    private static Object fromByte(byte[] bytes) {

        ObjectInputStream ois = null;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            // With the default kd the filter is kd.**;java.**;!*, which accepts classes in kd,
            // java and their subpackages. The trailing !* rejects every other class anywhere in
            // the object graph.
            ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(Arrays.stream(allowedPackages())
                    .map(p -> p + ".**;").collect(Collectors.joining()) + "java.**;!*"));
            return ois.readObject();
        }
        catch (Exception e) {

            // Any failure, including a filter rejection, reaches onMessage as an unchecked
            // exception.
            throw new RuntimeException(e);
        }
    }
}
