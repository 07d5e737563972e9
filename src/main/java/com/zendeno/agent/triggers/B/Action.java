package com.zendeno.agent.triggers.B;

import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.agent.triggers.TriggerHub.Invocation;

/**
 * An action of a trigger. A chained action is not nested into a preceding sleep.
 */
public abstract class Action {

    /**
     * Read from the "chained" attribute; when it is absent or holds anything but "true" or
     * "false", it is false.
     */
    private boolean chained;

    /**
     * For actions built without a config element; these are never chained.
     */
    protected Action() {
    }

    protected Action(ConfigElement element) {
        chained = element.getBooleanAttribute("chained", "true", "false", false);
    }

    public boolean isChained() {
        return chained;
    }

    public abstract void execute() throws Exception;

    /**
     * Called when the method invocation that this action registered itself with exits.
     */
    public void exit(Invocation invocation) {
    }
}
