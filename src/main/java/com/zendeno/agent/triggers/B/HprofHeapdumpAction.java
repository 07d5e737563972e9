package com.zendeno.agent.triggers.B;

import com.zendeno.agent.triggers.A.ConfigElement;

import java.io.File;

public class HprofHeapdumpAction extends Action {

    private String file;

    public HprofHeapdumpAction(ConfigElement element) {
        super(element);
        file = new File(element.getAttribute("file")).getAbsolutePath();
    }

    public void execute() {
        M.D(file, true, false);
    }
}
