package com.zendeno.agent.triggers.B;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.management.ManagementFactory;

public class HeapDumper {

    /**
     * Writes an HPROF heap dump to file, with only the live objects if live is set; true on
     * success. The JVM writes the binary format only, so a text dump fails.
     */
    public static boolean dump(String file, boolean binary, boolean live) {
        if (!binary) {
            return false;
        }
        try {
            // The JVM writes the dump itself; any error from the bean, such as an unwritable path,
            // lands below.
            ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file, live);
            return true;
        } catch (Exception e) {
            System.err.println("ZendeNo> Could not write heap dump " + file + ": " + e.getMessage());
            return false;
        }
    }
}
