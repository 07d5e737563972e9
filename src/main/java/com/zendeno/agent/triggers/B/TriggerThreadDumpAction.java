/*
 * Action that triggers a thread dump; it is built without a config element.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;

public class TriggerThreadDumpAction extends Action {

    public void execute() {
        Controller.triggerThreadDump();
    }
}
