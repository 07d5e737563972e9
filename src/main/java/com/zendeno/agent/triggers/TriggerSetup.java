package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.A.ConfigElement;

public class TriggerSetup {

    /**
     * The triggers element's own setting: "enabled" sets the global switch; without it the
     * switch stays as it is.
     */
    public static void configure(ConfigElement triggersElement) {
        // The current value is the default, so a missing or unrecognised attribute leaves the
        // switch as it is.
        TriggerManager.globalEnabled = triggersElement.getBooleanAttribute("enabled", "true", "false", TriggerManager.globalEnabled);
    }
}
