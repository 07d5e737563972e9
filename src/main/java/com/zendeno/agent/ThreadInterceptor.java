package com.zendeno.agent;

import com.zendeno.api.agent.interceptor.InterceptionMethod;

/**
 * Threads: tells the engine the new name of a renamed thread. The engine instruments the renaming
 * itself, so there are no interception methods.
 */
public class ThreadInterceptor extends BuiltInInterceptor {

    public short getId() {
        return -6;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object params[]) {
    }

    public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
        // Read on exit, after setName has run, so getName returns the new name. An exception exit
        // reports nothing.
        Thread thread = (Thread) _this;
        Agent.setThreadName(thread, thread.getName());
    }

    public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
    }
}
