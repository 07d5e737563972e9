/*
 * Runs its nested actions on a separate daemon thread after a delay. execute captures the current
 * Invocation and starts the thread. The thread restores that invocation, sleeps, and then runs the
 * nested actions through TriggerManager.executeActions. The started thread is pushed onto the
 * calling thread's started stack.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.agent.triggers.TriggerHub.Invocation;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.api.agent.interceptor.ThreadLocalStack;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its nested actions after its delay, on a thread of its own.
 */
public class SleepAction extends Action {

    /** The threads that the sleep actions of the current thread started, for WaitForFinishAction. */
    static ThreadLocalStack started = new ThreadLocalStack();

    private long millis;
    private List nested = new ArrayList();

    public SleepAction(ConfigElement element) {
        super(element);
        // TriggerManager.getTimeMillis converts the integer time in the given unit into
        // milliseconds; a missing or non-numeric time throws NumberFormatException.
        millis = TriggerManager.getTimeMillis(Integer.parseInt(element.getAttribute("time")), element.getAttribute("unit"));
    }

    public void addNested(Action action) {
        nested.add(action);
    }

    public void execute() {
        // The invocation is read on the triggering thread and set again on the new thread, so
        // nested actions see the same invocation there.
        final Invocation invocation = Invocation.current();
        Thread thread = new Thread("_zendeno_trigger_sleep") {
            public void run() {
                Invocation.setCurrent(invocation);
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // If the thread is interrupted while sleeping, it ends without running the
                    // nested actions.
                    return;
                }
                TriggerManager.executeActions(nested);
            }
        };
        // As a daemon thread, it does not keep the JVM alive, so nested actions still waiting are
        // dropped at exit.
        thread.setDaemon(true);
        thread.start();
        // The thread is pushed onto the calling thread's own stack, where WaitForFinishAction
        // looks for the threads to wait on.
        started.push(thread);
    }
}
