/*
 * Configured action that starts the call tracer. It reads the interval and the two display flags
 * from its element once, at construction, and uses the same values on every execution.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;
import com.zendeno.agent.triggers.A.ConfigElement;

public class StartCallTracerAction extends Action {

    private int interval;
    private boolean showJdk;
    private boolean showConstructors;

    public StartCallTracerAction(ConfigElement element) {
        super(element);
        String interval = element.getAttribute("interval");
        // An absent interval becomes 0. A value that is not an integer makes parseInt throw, so
        // the constructor fails.
        this.interval = interval == null ? 0 : Integer.parseInt(interval);
        showJdk = element.getBooleanAttribute("showJdk", "true", "false", false);
        showConstructors = element.getBooleanAttribute("showConstructors", "true", "false", false);
    }

    public void execute() {
        Controller.startCallTracer(interval, showJdk, showConstructors);
    }
}
