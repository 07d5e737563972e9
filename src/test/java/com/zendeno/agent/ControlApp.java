/*
 * Test program run in its own JVM that drives the public Controller according to its first
 * argument and prints the lines the tests look for. The ops and telemetry modes take two snapshot
 * paths. The remaining mode only checks whether the Controller MBean is registered, at start and
 * after 2.5 s.
 */
package com.zendeno.agent;

import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.api.agent.Controller;

import java.awt.Color;
import java.io.File;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * Test application for the public Controller: "ops SNAPSHOT EXIT_SNAPSHOT", "telemetry
 * SNAPSHOT1 SNAPSHOT2", "mbean".
 */
public class ControlApp {

    public static void main(String[] args) throws Exception {
        if (args[0].equals("ops")) {
            Controller.startCPURecording(true);
            Controller.addBookmark("first");
            // Color.RED has the RGB value 0xFFFF0000, which is why the snapshot shows this
            // bookmark with -65536.
            Controller.addBookmark("second", Color.RED, true);
            Controller.startCallTracer(10, true, false);
            Controller.stopCallTracer();
            Controller.startMonitorRecording();
            Controller.stopMonitorRecording();
            Controller.startThreadProfiling();
            Controller.stopThreadProfiling();
            Controller.triggerThreadDump();
            Controller.triggerHeapDump();
            Controller.stopCPURecording();
            Controller.saveSnapshot(new File(args[1]));
            // The test expects this file to hold a saveSnapshot line with its own path.
            Controller.saveSnapshotOnExit(new File(args[2]));
            Controller.enableTriggers(false);
            // Printed so the test can check that enableTriggers(false) cleared the global trigger
            // switch.
            System.out.println("triggers " + TriggerManager.globalEnabled);
        } else if (args[0].equals("telemetry")) {
            Controller.startVMTelemetryRecording();
            Thread.sleep(2500);
            Controller.stopVMTelemetryRecording();
            Controller.saveSnapshot(new File(args[1]));
            // The second snapshot is saved 1.5 s after telemetry stopped, so equal sample counts
            // in both files show that sampling ended with the recording.
            Thread.sleep(1500);
            Controller.saveSnapshot(new File(args[2]));
        } else {
            ObjectName name = new ObjectName("com.zendeno.api.agent.mbean:type=Controller");
            System.out.println("registered at start " + ManagementFactory.getPlatformMBeanServer().isRegistered(name));
            Thread.sleep(2500);
            System.out.println("registered later " + ManagementFactory.getPlatformMBeanServer().isRegistered(name));
        }
    }
}
