package com.zendeno.agent.triggers;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.agent.triggers.A.ConfigElement;

import java.lang.management.ManagementFactory;

/**
 * Has the JVM write a heap dump to the configured file when an OutOfMemoryError is thrown.
 */
public class OomEvent extends TriggerEvent {

    public OomEvent(ConfigElement element) {
        // No actions: the JVM writes the dump itself, and nothing runs through fire().
        super(element, null);
        // The path is set before the flag is switched on, so the first OutOfMemoryError already
        // uses the configured file.
        diagnostic().setVMOption("HeapDumpPath", element.getAttribute("file"));
        diagnostic().setVMOption("HeapDumpOnOutOfMemoryError", "true");
    }

    void stop() {
        super.stop();
        // Only the flag goes back off; HeapDumpPath keeps its last value.
        diagnostic().setVMOption("HeapDumpOnOutOfMemoryError", "false");
    }

    private static HotSpotDiagnosticMXBean diagnostic() {
        return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
    }
}
