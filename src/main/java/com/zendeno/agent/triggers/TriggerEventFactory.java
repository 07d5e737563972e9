package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.A.ConfigElement;

import java.util.List;

public class TriggerEventFactory {

    /**
     * TriggerManager builds every event type that the config knows itself, so any other type is
     * unknown: null.
     */
    public static TriggerEvent create(ConfigElement element, List actions) {
        // Callers have to handle null, which every element yields here.
        return null;
    }
}
