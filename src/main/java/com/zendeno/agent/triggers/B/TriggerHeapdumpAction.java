/*
 * Configured action that triggers a heap dump with a fixed set of four flags, none of them read
 * from its element.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;
import com.zendeno.agent.triggers.A.ConfigElement;

public class TriggerHeapdumpAction extends Action {

    public TriggerHeapdumpAction(ConfigElement element) {
        super(element);
    }

    public void execute() {
        Controller.triggerHeapDump(true, false, true, true);
    }
}
