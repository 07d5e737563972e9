/*
 * Event that fires its actions when the JVM shuts down. The constructor registers a shutdown hook
 * that calls fire, which still skips the actions if, by then, the event was disabled or stopped or
 * triggers were switched off globally.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.A.ConfigElement;

import java.util.List;

/**
 * Fires when the JVM exits.
 */
public class JvmStopEvent extends TriggerEvent {

    public JvmStopEvent(ConfigElement element, List actions) {
        super(element, actions);
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                fire();
            }
        });
    }
}
