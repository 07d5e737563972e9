/*
 * Brackets every intercepted call with Agent.enterExceptionalMethod and
 * Agent.exitExceptionalMethod, and also calls exitExceptionalMethod when the call throws, so the
 * two always come in pairs.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.InterceptionMethod;

/**
 * Exceptional methods: the engine marks the calls of the methods that it was configured with.
 */
public class ExceptionalMethodInterceptor extends BuiltInInterceptor {

    public short getId() {
        return -8;
    }

    /**
     * Returning null declares no interception methods of its own, so the engine decides which
     * methods lead here.
     */
    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object params[]) {
        Agent.enterExceptionalMethod();
    }

    public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
        Agent.exitExceptionalMethod();
    }

    public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
        Agent.exitExceptionalMethod();
    }
}
