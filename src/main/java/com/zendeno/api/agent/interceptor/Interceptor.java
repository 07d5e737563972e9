package com.zendeno.api.agent.interceptor;

import com.zendeno.agent.Agent;
import com.zendeno.agent.AnnotationHandler;
import com.zendeno.agent.BuiltInInterceptor;
import com.zendeno.agent.BasePayloadInfo;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base class of all interceptors. Instrumented code calls interceptionEnter when an interception
 * method is entered and interceptionExit or interceptionExceptionExit when it is left.
 */
public abstract class Interceptor {

    /**
     * Gives each thread its own WeakHashMap, so threads never share entries, and an entry can go once
     * its key is no longer strongly reachable.
     */
    private ThreadLocal payloads = new ThreadLocal() {

        /**
         * Runs lazily on a thread's first get(), so each thread starts with an empty map.
         */
        protected Object initialValue() {
            return new WeakHashMap();
        }
    };

    public abstract InterceptionMethod[] getInterceptionMethods();

    public abstract void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object[] params);

    public abstract void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal);

    public abstract void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e);

    /**
     * The method that this interceptor is registered for when it has no interception methods.
     */
    public String getInterceptionDescription() {
        return null;
    }

    /**
     * Starts the payload of the current call on _this; its type is the ID of this interceptor, 0
     * for one without an ID.
     */
    protected PayloadInfo createPayloadInfo(Object _this) {
        // Built-in interceptors carry their own ID; any other interceptor looks its ID up from the
        // agent.
        Integer id = this instanceof BuiltInInterceptor ? null : Agent.getInterceptorId(this);
        // Type 0 when the agent has no ID for this interceptor.
        int type = this instanceof BuiltInInterceptor ? ((BuiltInInterceptor) this).getId() : id == null ? 0 : id.intValue();
        BasePayloadInfo payloadInfo = new BasePayloadInfo(type);
        AnnotationHandler.fillAnnotationInfo(payloadInfo, true);
        ((Map) payloads.get()).put(_this, payloadInfo);
        // Keyed by _this with equals, so two equal objects on one thread share a single slot.
        return payloadInfo;
    }

    /**
     * Returns the payload that createPayloadInfo started for _this on this thread, or null.
     */
    protected PayloadInfo getPayloadInfo(Object _this) {
        // Removing on read hands each payload out only once; a second call for the same _this
        // returns null.
        return (PayloadInfo) ((Map) payloads.get()).remove(_this);
    }
}
