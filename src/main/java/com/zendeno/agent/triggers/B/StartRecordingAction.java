/*
 * Configured action that starts CPU recording, with allocation recording too when the alloc
 * attribute is true; the flag is read once at construction and defaults to false.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;
import com.zendeno.agent.triggers.A.ConfigElement;

public class StartRecordingAction extends Action {

    private boolean withAlloc;

    public StartRecordingAction(ConfigElement element) {
        super(element);
        withAlloc = element.getBooleanAttribute("alloc", "true", "false", false);
    }

    public void execute() {
        Controller.startCPURecording(withAlloc);
    }
}
