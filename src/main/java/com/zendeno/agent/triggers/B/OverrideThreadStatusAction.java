/*
 * Sets an overridden thread status in Agent when the action runs. It registers itself for the exit
 * of the current invocation, where the override is reset.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Agent;
import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.agent.triggers.TriggerHub.Invocation;

/**
 * Overrides the status that the engine shows for the thread until the method invocation exits.
 */
public class OverrideThreadStatusAction extends Action {

    private int status;

    public OverrideThreadStatusAction(ConfigElement element) {
        super(element);
        // A missing or non-numeric status attribute throws NumberFormatException when the action
        // is built.
        status = Integer.parseInt(element.getAttribute("status"));
    }

    public void execute() {
        Agent.setOverrideThreadStatus(status);
        Invocation invocation = Invocation.current();
        // Without a current invocation the override is set, but this action never resets it.
        if (invocation != null) {
            invocation.exitActions.add(this);
        }
    }

    public void exit(Invocation invocation) {
        Agent.resetOverrideThreadStatus();
    }
}
