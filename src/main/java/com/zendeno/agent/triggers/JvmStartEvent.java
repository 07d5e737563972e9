package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.A.ConfigElement;

import java.util.List;

/**
 * Fires once per JVM, when the first config has loaded.
 */
public class JvmStartEvent extends TriggerEvent {

    /**
     * Fired by TriggerHub.finishLoading, which does nothing for any config after the first.
     */
    public JvmStartEvent(ConfigElement element, List actions) {
        super(element, actions);
    }
}
