/*
 * Action that stops the call tracer; it is built without a config element.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;

public class StopCallTracerAction extends Action {

    public void execute() {
        Controller.stopCallTracer();
    }
}
