package com.zendeno.api.agent.interceptor;

import java.util.WeakHashMap;

/**
 * Gives each thread its own WeakHashMap, so threads never share entries, and an entry can go once
 * its key is no longer strongly reachable.
 */
class Interceptor$1 extends ThreadLocal {

    private final Interceptor interceptor;

    Interceptor$1(Interceptor interceptor) {
        this.interceptor = interceptor;
    }

    /**
     * Runs lazily on a thread's first get(), so each thread starts with an empty map.
     */
    protected Object initialValue() {
        return new WeakHashMap();
    }
}
