package com.zendeno.agent.triggers;

import com.zendeno.agent.BuiltInInterceptor;
import com.zendeno.api.agent.interceptor.InterceptionMethod;

import java.util.List;

/**
 * The trigger interceptor: it holds the interceptors of the method-invocation events, which the
 * agent registers with IDs of their own.
 */
public class TriggerInterceptor extends BuiltInInterceptor {

    private static final TriggerInterceptor instance = new TriggerInterceptor();

    public static TriggerInterceptor getInstance() {
        return instance;
    }

    public short getId() {
        // A fixed ID, used as the payload type in Interceptor.createPayloadInfo because this is a
        // built-in interceptor.
        return -7;
    }

    /**
     * The interceptors of the method-invocation events of the current config, which is loaded
     * first if it has not been yet.
     */
    public List getInterceptors() {
        // Loads the config first if needed, so even the very first call sees its events.
        TriggerManager.initialize();
        return TriggerHub.getInstance().getInterceptors();
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // Null: the interceptors of the events name their methods, not this one.
        return null;
    }

    /**
     * Empty: the per-event interceptors do the work, so these callbacks do nothing.
     */
    public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object params[]) {
    }

    public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
    }

    public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
    }
}
