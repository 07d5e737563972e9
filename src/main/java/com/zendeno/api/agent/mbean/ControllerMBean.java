/*
 * Declares the management operations implemented by Controller. The XMBean name pairing follows
 * the JMX standard MBean pattern, so these methods are what that bean exposes, and Controller
 * fulfils each one by forwarding to a static call.
 */
package com.zendeno.api.agent.mbean;

public abstract interface ControllerMBean {
    public abstract void startCPURecording(boolean withAlloc);

    public abstract void stopCPURecording();

    public abstract void startAllocRecording(boolean recordLive);

    public abstract void stopAllocRecording();

    public abstract void addBookmark(String bookmark);

    public abstract void triggerHeapDumpWithOptions(boolean gc, boolean trackObjAllocs, boolean trackBackRefs, boolean waitUntilFinished);

    /**
     * Shorthand for triggerHeapDumpWithOptions using the implementation's fixed defaults.
     */
    public abstract void triggerHeapDump();

    public abstract void saveSnapshot(String filePath);

    public abstract void startThreadProfiling();

    public abstract void stopThreadProfiling();

    public abstract void startVMTelemetryRecording();

    public abstract void stopVMTelemetryRecording();

    public abstract void saveSnapshotOnExit(String filePath);

    /**
     * IllegalArgumentException is unchecked; declaring it only records that a given group id may
     * be rejected.
     */
    public abstract void enableTriggerGroup(boolean enabled, String groupId)
            throws IllegalArgumentException;

    public abstract void enableTriggers(boolean enabled);

    public abstract void startMethodStatsRecording();

    public abstract void stopMethodStatsRecording();

    public abstract void startMonitorRecording();

    /**
     * Overload that adds two int timing values for detail recording.
     */
    public abstract void startMonitorRecording(int detailRecordingDelay, int detailRecordingDuration);

    public abstract void stopMonitorRecording();

    public abstract void triggerThreadDump();
}
