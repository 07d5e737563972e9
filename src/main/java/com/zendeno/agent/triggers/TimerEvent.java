/*
 * Event that fires its actions periodically on its own timer thread, first after one period and
 * then every period, until stop cancels the timer.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.A.ConfigElement;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Fires every period.
 */
public class TimerEvent extends TriggerEvent {

    /**
     * A daemon thread, so a pending trigger timer does not keep the JVM from exiting.
     */
    private Timer timer = new Timer("_zendeno_trigger_timer", true);

    public TimerEvent(ConfigElement element, List actions) {
        super(element, actions);
        long period = TriggerManager.getTimeMillis(Integer.parseInt(element.getAttribute("time")), element.getAttribute("unit"));
        timer.schedule(new TimerTask() {
            public void run() {
                fire();
            }
        }, period, period);
    }

    void stop() {
        super.stop();
        timer.cancel();
    }
}
