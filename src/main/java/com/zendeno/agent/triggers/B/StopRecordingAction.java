/*
 * Configured action that stops CPU recording; it takes its element only to pass it on to Action's
 * constructor.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;
import com.zendeno.agent.triggers.A.ConfigElement;

public class StopRecordingAction extends Action {

    public StopRecordingAction(ConfigElement element) {
        super(element);
    }

    public void execute() {
        Controller.stopCPURecording();
    }
}
