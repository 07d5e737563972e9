/*
 * Saves a snapshot to the file named by the file attribute.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.Controller;
import com.zendeno.agent.triggers.A.ConfigElement;

import java.io.File;

public class SaveSnapshotAction extends Action {

    private File file;

    public SaveSnapshotAction(ConfigElement element) {
        super(element);
        // A missing file attribute makes new File throw NullPointerException when the action is
        // built.
        file = new File(element.getAttribute("file"));
    }

    public void execute() {
        Controller.saveSnapshot(file);
    }
}
