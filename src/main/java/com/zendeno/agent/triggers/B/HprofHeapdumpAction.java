/*
 * Writes a binary HPROF dump of all objects, not only live ones, to the file named by the file
 * attribute.
 */
package com.zendeno.agent.triggers.B;

import com.zendeno.agent.triggers.A.ConfigElement;

public class HprofHeapdumpAction extends Action {

    private String file;

    public HprofHeapdumpAction(ConfigElement element) {
        super(element);
        file = element.getAttribute("file");
    }

    public void execute() {
        // A failed dump is reported only on stderr by HeapDumper; the result is ignored.
        HeapDumper.dump(file, true, false);
    }
}
