package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.Interceptor;
import com.zendeno.api.agent.interceptor.PayloadInfo;

/**
 * A built-in interceptor: it has a fixed ID of its own.
 */
public abstract class BuiltInInterceptor extends Interceptor {

    /**
     * Shared empty arrays for reflective lookups and calls that take no arguments.
     */
    static final Class[] NO_PARAMETER_TYPES = new Class[0];

    static final Object[] NO_ARGUMENTS = new Object[0];

    public abstract short getId();

    /**
     * The interception type that the engine registers the interception methods with.
     */
    public int getInterceptionType() {
        return 1;
    }

    /**
     * Configures the interceptor with the name that the engine returned when it was registered.
     */
    public void configure(String name) {
    }

    /**
     * Ends the timed payload that interceptionEnter started for _this and records it.
     */
    protected void finishPayload(Object _this) {
        PayloadInfo payloadInfo = getPayloadInfo(_this);
        // A null payload is skipped, so nothing is recorded.
        if (payloadInfo != null) {
            // The time must be set before the record takes it, because the record stores the value
            // when the payload is added.
            payloadInfo.calculateTime();
            payloadInfo.addToCallTree(false, false);
        }
    }
}
