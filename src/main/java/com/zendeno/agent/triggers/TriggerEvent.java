package com.zendeno.agent.triggers;

import com.zendeno.agent.triggers.A.ConfigElement;

import java.util.List;

/**
 * An event of the session config. It runs its actions only while it is enabled, triggers are
 * enabled and its config is current.
 */
public class TriggerEvent {

    private String groupId;
    private List actions;
    /**
     * Volatile because timer, shutdown and intercepted threads read these flags without a lock.
     */
    private volatile boolean enabled = true;
    private volatile boolean stopped;

    TriggerEvent(ConfigElement element, List actions) {
        String groupId = element.getAttribute("group");
        // A missing group becomes the empty string, so getGroupId never returns null.
        this.groupId = groupId == null ? "" : groupId;
        this.actions = actions;
        // The event is in the hub before any subclass constructor body has run.
        TriggerHub.getInstance().add(this);
    }

    public String getGroupId() {
        return groupId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void fire() {
        if (enabled && TriggerManager.globalEnabled && !stopped) {
            TriggerManager.executeActions(actions);
        }
    }

    /**
     * Called when the config is replaced: the event never fires again.
     */
    void stop() {
        stopped = true;
    }
}
