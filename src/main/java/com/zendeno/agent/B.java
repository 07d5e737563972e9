package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.Interceptor;
import com.zendeno.api.agent.interceptor.PayloadInfo;

/**
 * A built-in interceptor: it has a fixed ID of its own.
 */
public abstract class B extends Interceptor {

    static final Class[] G = new Class[0];

    static final Object[] I = new Object[0];

    public abstract short G();

    /**
     * The interception type that the engine registers the interception methods with.
     */
    public int H() {
        return 1;
    }

    /**
     * Gets the name that the engine returned when the interceptor was registered.
     */
    public void E(String name) {
    }

    /**
     * Ends the timed payload that interceptionEnter started for _this and records it.
     */
    protected void finishPayload(Object _this) {
        PayloadInfo payloadInfo = getPayloadInfo(_this);
        if (payloadInfo != null) {
            payloadInfo.calculateTime();
            payloadInfo.addToCallTree(false, false);
        }
    }
}
