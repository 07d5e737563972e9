/*
 * Forwards the current Invocation to the interceptor class named by the class attribute. execute
 * creates the interceptor on first use and calls interceptionEnter. It then adds itself to the
 * invocation's exitActions, so exit later reports a normal or an exceptional exit to the same
 * interceptor.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.agent.triggers.TriggerHub.Invocation;
import com.zendeno.api.agent.interceptor.Interceptor;

/**
 * Calls the interceptor class that it names with the method invocation, on entry and on exit.
 */
public class InvokeInterceptorAction extends Action {

    private String className;
    private Interceptor interceptor;

    public InvokeInterceptorAction(ConfigElement element) {
        super(element);
        className = element.getAttribute("class");
    }

    public void execute() throws Exception {
        if (interceptor == null) {
            // The interceptor is created once and reused on every later execute; the class must
            // have a public no-argument constructor and be visible to the system class loader.
            interceptor = (Interceptor) Class.forName(className, true, ClassLoader.getSystemClassLoader()).newInstance();
        }
        Invocation invocation = Invocation.current();
        interceptor.interceptionEnter(invocation._this, invocation.className, invocation.methodName, invocation.methodDescriptor, invocation.params);
        // Registration happens after interceptionEnter, so if entering throws, no exit call
        // follows.
        invocation.exitActions.add(this);
    }

    public void exit(Invocation invocation) {
        // Any Throwable in retVal counts as an exceptional exit, including a Throwable that the
        // method returned normally.
        if (invocation.retVal instanceof Throwable) {
            interceptor.interceptionExceptionExit(invocation._this, invocation.className, invocation.methodName, invocation.methodDescriptor, (Throwable) invocation.retVal);
        } else {
            interceptor.interceptionExit(invocation._this, invocation.className, invocation.methodName, invocation.methodDescriptor, invocation.retVal);
        }
    }
}
