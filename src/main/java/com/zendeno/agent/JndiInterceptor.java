/*
 * Times each Context.lookup(String). The looked-up name becomes the payload's description when the
 * lookup is entered, and finishPayload times and records the payload on a normal or an exceptional
 * exit.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.InterceptionMethod;

/**
 * JNDI: the looked-up name is the payload of the lookup.
 */
public class JndiInterceptor extends BuiltInInterceptor {

    public short getId() {
        return -3;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return new InterceptionMethod[] {
            new InterceptionMethod("javax.naming.Context", "lookup", "(Ljava/lang/String;)Ljava/lang/Object;")
        };
    }

    public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object params[]) {
        // String.valueOf leaves a String name unchanged and turns a null name into "null", so the
        // description is never null.
        createPayloadInfo(_this).setDescription(String.valueOf(params[0]));
    }

    public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
        finishPayload(_this);
    }

    /**
     * A failed lookup, such as a NamingException, is still recorded with its elapsed time.
     */
    public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
        finishPayload(_this);
    }
}
