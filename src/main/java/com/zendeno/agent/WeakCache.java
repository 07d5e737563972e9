package com.zendeno.agent;

import java.util.WeakHashMap;

/**
 * A thread-safe cache whose keys are held weakly.
 */
class WeakCache extends WeakHashMap {

    /**
     * Every get and put holds this cache's lock, so concurrent calls from different threads do not
     * interleave.
     */
    public synchronized Object get(Object key) {
        return super.get(key);
    }

    public synchronized Object put(Object key, Object value) {
        return super.put(key, value);
    }
}
