/*
 * Configured action that starts monitor recording each time it is executed; it reads no attributes
 * of its own.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;
import com.zendeno.agent.triggers.A.ConfigElement;

public class StartMonitorRecordingAction extends Action {

    public StartMonitorRecordingAction(ConfigElement element) {
        super(element);
    }

    public void execute() {
        Controller.startMonitorRecording();
    }
}
