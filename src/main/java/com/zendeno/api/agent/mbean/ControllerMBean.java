package com.zendeno.api.agent.mbean;

/**
 * Each method here is exposed as a JMX operation. Changing a signature changes what remote clients
 * see and have to call.
 */
public abstract interface ControllerMBean {
    public abstract void startCPURecording(boolean paramBoolean);

    public abstract void stopCPURecording();

    public abstract void startAllocRecording(boolean paramBoolean);

    public abstract void stopAllocRecording();

    public abstract void addBookmark(String paramString);

    public abstract void triggerHeapDumpWithOptions(boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4);

    public abstract void triggerHeapDump();

    public abstract void saveSnapshot(String paramString);

    public abstract void startThreadProfiling();

    public abstract void stopThreadProfiling();

    public abstract void startVMTelemetryRecording();

    public abstract void stopVMTelemetryRecording();

    public abstract void saveSnapshotOnExit(String paramString);

    /**
     * The declared exception is visible to JMX clients that call this operation.
     */
    public abstract void enableTriggerGroup(boolean paramBoolean, String paramString)
            throws IllegalArgumentException;

    public abstract void enableTriggers(boolean paramBoolean);

    public abstract void startMethodStatsRecording();

    public abstract void stopMethodStatsRecording();

    public abstract void startMonitorRecording();

    /**
     * Overloaded operation: JMX clients tell the two apart by their parameter signatures.
     */
    public abstract void startMonitorRecording(int detailRecordingDelay, int detailRecordingDuration);

    public abstract void stopMonitorRecording();

    public abstract void triggerThreadDump();
}
