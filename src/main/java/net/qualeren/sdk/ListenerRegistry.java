/*
 * Keeps listeners in a static synchronized map under ids from a shared atomic counter; register
 * hands out an id, and unregister removes and returns its listener.
 */
package net.qualeren.sdk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import net.qualeren.sdk.listener.DispatchListener;

/**
 * 监听器注册表
 * 集中管理监听器
 */
public class ListenerRegistry {

    /**
     * 监听器id自增生成器
     */
    private static AtomicLong idCounter = new AtomicLong(0);

    /**
     * 存储已经注册的监听器，key为id值
     */
    private static Map<Long, DispatchListener> listeners = Collections.synchronizedMap(new HashMap<Long, DispatchListener>());

    /**
     * 注册监听器
     * @param listener 非null监听器
     * @return > 0 时该值就是注册表生成的监听器id; 0 参数错误(已经为null)
     */
    public static long register(DispatchListener listener) {
        if (null == listener)
            return 0;

        // The counter starts at 0 and increments first, so ids begin at 1 and never clash with the
        // 0 returned for null.
        long id = idCounter.incrementAndGet();
        listeners.put(id, listener);

        return id;
    }

    /**
     * 去除监听器并获取它
     * @param id 监听器id>0
     * @return null 注册表中本来没有该id的监听器对象; 否则返回注册表移除掉的对象
     */
    public static DispatchListener unregister(long id) {
        // An unknown or already removed id returns null.
        return listeners.remove(id);
    }
}
