/*
 * Exposes profiling control as a JMX standard MBean. Each ControllerMBean operation forwards
 * straight to a static method of com.zendeno.agent.Controller, except the two trigger-enabling
 * calls, which go through com.zendeno.api.agent.Controller. The class keeps no state of its own,
 * so any start/stop pairing or call ordering is left to those static methods. String file paths
 * are turned into File objects before forwarding.
 */
package com.zendeno.api.agent.mbean;

import java.io.File;

public class Controller implements ControllerMBean {

    public void startCPURecording(boolean withAlloc) {
        com.zendeno.agent.Controller.startCPURecording(withAlloc);
    }

    public void stopCPURecording() {
        com.zendeno.agent.Controller.stopCPURecording();
    }

    public void startAllocRecording(boolean recordLive) {
        com.zendeno.agent.Controller.startAllocRecording(recordLive);
    }

    public void stopAllocRecording() {
        com.zendeno.agent.Controller.stopAllocRecording();
    }

    public void addBookmark(String bookmark) {
        com.zendeno.agent.Controller.addBookmark(bookmark);
    }

    public void triggerHeapDumpWithOptions(boolean gc, boolean trackObjAllocs, boolean trackBackRefs, boolean waitUntilFinished) {
        com.zendeno.agent.Controller.triggerHeapDump(gc, trackObjAllocs, trackBackRefs, waitUntilFinished);
    }

    public void triggerHeapDump() {
        // Default heap dump: runs garbage collection, skips object allocation tracking, keeps back
        // references, and waits until the dump finishes.
        this.triggerHeapDumpWithOptions(true, false, true, true);
    }

    public void saveSnapshot(String filePath) {
        // The path is wrapped as given with no check here; saveSnapshotOnExit does the same.
        com.zendeno.agent.Controller.saveSnapshot(new File(filePath));
    }


    public void startThreadProfiling() {
        com.zendeno.agent.Controller.startThreadProfiling();
    }

    public void stopThreadProfiling() {
        com.zendeno.agent.Controller.stopThreadProfiling();
    }

    public void startVMTelemetryRecording() {
        com.zendeno.agent.Controller.startVMTelemetryRecording();
    }

    public void stopVMTelemetryRecording() {
        com.zendeno.agent.Controller.stopVMTelemetryRecording();
    }

    public void saveSnapshotOnExit(String filePath) {
        com.zendeno.agent.Controller.saveSnapshotOnExit(new File(filePath));
    }

    /**
     * Unlike the other methods, this goes through com.zendeno.api.agent.Controller, and it may
     * throw IllegalArgumentException for the given id.
     */
    public void enableTriggerGroup(boolean enabled, String groupId) throws IllegalArgumentException {
        com.zendeno.api.agent.Controller.enableTriggerGroup(enabled, groupId);
    }

    public void enableTriggers(boolean enabled) {
        // Like enableTriggerGroup, this goes through the API-level Controller rather than the
        // agent one.
        com.zendeno.api.agent.Controller.enableTriggers(enabled);
    }

    public void startMethodStatsRecording() {
        com.zendeno.agent.Controller.startMethodStatsRecording();
    }

    public void stopMethodStatsRecording() {
        com.zendeno.agent.Controller.stopMethodStatsRecording();
    }

    public void startMonitorRecording() {
        // The no-argument form forwards to the agent's own no-argument overload, leaving any
        // detail timing to it.
        com.zendeno.agent.Controller.startMonitorRecording();
    }


    /**
     * Passes both int values on unchanged; this class does no range or sign checks.
     */
    public void startMonitorRecording(int detailRecordingDelay, int detailRecordingDuration) {
        com.zendeno.agent.Controller.startMonitorRecording(detailRecordingDelay, detailRecordingDuration);
    }

    public void stopMonitorRecording() {
        com.zendeno.agent.Controller.stopMonitorRecording();
    }

    public void triggerThreadDump() {
        com.zendeno.agent.Controller.triggerThreadDump();
    }

}
