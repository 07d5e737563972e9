/*
 * Registry of the trigger events of the current config. Every TriggerEvent adds itself on
 * construction, and clear stops and drops them when a config is replaced. finishLoading fires the
 * jvmStart events once per JVM, and getInterceptors hands out one interceptor per
 * method-invocation event. That event turns method entry into a fire and keeps a per-thread chain
 * of Invocation objects, which exit unwinds before telling the registered exit actions the result.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.agent.triggers.B.Action;
import com.zendeno.api.agent.interceptor.InterceptionMethod;
import com.zendeno.api.agent.interceptor.Interceptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the events of the current config.
 */
public class TriggerHub {

    /**
     * The single hub shared by every TriggerEvent constructor and by TriggerInterceptor.
     */
    private static final TriggerHub instance = new TriggerHub();

    /**
     * Raw list of TriggerEvent, guarded by the hub's lock and emptied by clear.
     */
    private List events = new ArrayList();
    /**
     * Survives clear, so finishLoading fires jvmStart events only for the first config that
     * reaches it.
     */
    private boolean jvmStarted;

    public static TriggerHub getInstance() {
        return instance;
    }

    synchronized void add(TriggerEvent event) {
        events.add(event);
    }

    /**
     * Stops the events of the old config.
     */
    public synchronized void clear() {
        // Each stop sets the event's stopped flag so its later fires do nothing; the subclasses
        // also cancel their timer or turn the heap-dump option off.
        for (int i = 0; i < events.size(); i++) {
            ((TriggerEvent) events.get(i)).stop();
        }
        events.clear();
    }

    /**
     * Runs the jvmStart actions, once per JVM.
     */
    public synchronized void finishLoading() {
        if (jvmStarted) {
            return;
        }
        jvmStarted = true;
        // The actions run while the hub's lock is held, so add, clear and getInterceptors on other
        // threads wait until they finish.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i) instanceof JvmStartEvent) {
                ((TriggerEvent) events.get(i)).fire();
            }
        }
    }

    /**
     * An event that fires when the configured method is entered.
     */
    public TriggerEvent createMethodInvocationEvent(ConfigElement element, List actions) {
        return new MethodInvocationEvent(element, actions);
    }

    synchronized List getInterceptors() {
        // A new list on each call, so a caller can keep it while the events change.
        List interceptors = new ArrayList();
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i) instanceof MethodInvocationEvent) {
                interceptors.add(((MethodInvocationEvent) events.get(i)).interceptor);
            }
        }
        return interceptors;
    }

    /**
     * Its interceptor is what TriggerInterceptor passes to the agent for the configured method.
     */
    private static class MethodInvocationEvent extends TriggerEvent {

        private final String description;

        MethodInvocationEvent(ConfigElement element, List actions) {
            super(element, actions);
            // Joins class, method name and signature: for example, app.Service, call and
            // (Ljava/lang/String;)V give app.Service.call(Ljava/lang/String;)V. The interceptor
            // reports this text because it lists no interception methods.
            description = element.getAttribute("class") + "." + element.getAttribute("method") + element.getAttribute("signature");
        }

        final Interceptor interceptor = new Interceptor() {

            public InterceptionMethod[] getInterceptionMethods() {
                return null;
            }

            public String getInterceptionDescription() {
                return description;
            }

            public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object[] params) {
                Invocation invocation = new Invocation();
                invocation._this = _this;
                invocation.className = className;
                invocation.methodName = methodName;
                invocation.methodDescriptor = methodDescriptor;
                invocation.params = params;
                // Linking to the current invocation keeps nested or recursive intercepted calls on
                // one thread apart; the actions that fire below see this invocation as current.
                invocation.previous = Invocation.current();
                Invocation.setCurrent(invocation);
                fire();
            }

            public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
                // Relies on the matching enter on this thread having pushed an invocation;
                // restoring previous makes the outer call current again.
                Invocation invocation = Invocation.current();
                Invocation.setCurrent(invocation.previous);
                invocation.retVal = retVal;
                for (int i = 0; i < invocation.exitActions.size(); i++) {
                    ((Action) invocation.exitActions.get(i)).exit(invocation);
                }
            }

            public void interceptionExceptionExit(Object _this, String className, String methodName, String methodDescriptor, Throwable e) {
                // The throwable is passed on as the return value, so exit actions find it in
                // retVal.
                interceptionExit(_this, className, methodName, methodDescriptor, e);
            }
        };
    }

    /**
     * The method invocation that the actions run for, per thread.
     */
    public static class Invocation {

        /**
         * Per thread, so calls on different threads each keep their own invocation chain.
         */
        private static ThreadLocal current = new ThreadLocal();

        public Object _this;
        public String className;
        public String methodName;
        public String methodDescriptor;
        public Object[] params;
        /** What the method returned or threw, on exit. */
        public Object retVal;
        /** The actions to tell when the method exits. */
        public List exitActions = new ArrayList();
        private Invocation previous;

        public static Invocation current() {
            return (Invocation) current.get();
        }

        public static void setCurrent(Invocation invocation) {
            current.set(invocation);
        }
    }
}
