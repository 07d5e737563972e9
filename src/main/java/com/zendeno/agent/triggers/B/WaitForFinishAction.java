package com.zendeno.agent.triggers.B;

/**
 * Waits until the nested actions of the preceding sleep actions have run.
 */
public class WaitForFinishAction extends Action {

    public void execute() throws InterruptedException {
        // Joins the most recently started thread first, until this thread's stack is empty.
        while (!SleepAction.started.isEmpty()) {
            ((Thread) SleepAction.started.pop()).join();
        }
    }
}
