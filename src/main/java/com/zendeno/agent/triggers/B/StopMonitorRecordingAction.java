/*
 * Action that stops monitor recording; it is built without a config element.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;

public class StopMonitorRecordingAction extends Action {

    public void execute() {
        Controller.stopMonitorRecording();
    }
}
