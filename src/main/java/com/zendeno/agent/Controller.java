/*
 * Routes the agent's recording controls and engine operations either to Agent, to the Sampler
 * flag, or to a native method of the engine. The static initializer runs Agent.initFromController
 * before any method here can reach a native method, because the engine library must be loaded
 * first. CPU and allocation recording go through Agent.setCpuRecording and
 * Agent.setAllocRecording. VM telemetry only flips Sampler.vmTelemetryRecording, which the Sampler
 * thread checks once a second. The remaining operations pass their arguments unchanged to their
 * native counterparts.
 */
package com.zendeno.agent;

import java.awt.Color;
import java.io.File;

/**
 * What the public Controller and the controller MBean do: the recording flags of the agent, the
 * VM telemetry of the Sampler, and the operations of the engine.
 */
public class Controller {

    static {
        // loads the engine library
        Agent.initFromController();
    }

    private static native void startCallTracer0(int sampleInterval, boolean showJdk, boolean showConstr);
    private static native void stopCallTracer0();
    private static native void startMethodStatsRecording0();
    private static native void stopMethodStatsRecording0();
    private static native void startMonitorRecording0(int recPhy, int recMon);
    private static native void stopMonitorRecording0();
    private static native void addBookmark0(String bookmark, int rgb, boolean global);
    private static native void triggerThreadDump0();
    private static native void triggerHeapDump0(boolean gc, boolean trackObjAllocs, boolean trackBackRefs, boolean waitUntilFinished);
    private static native void saveSnapshot0(String path);
    private static native void startThreadProfiling0();
    private static native void stopThreadProfiling0();

    /**
     * With withAlloc, allocation recording also starts, with the same second argument true that
     * startAllocRecording would pass for recordLive; without it, allocation recording stays as it
     * was.
     */
    public static void startCPURecording(boolean withAlloc) {
        Agent.setCpuRecording(true, true);
        if (withAlloc) {
            Agent.setAllocRecording(true, true);
        }
    }

    /**
     * Only CPU recording stops; allocation recording started by startCPURecording(true) keeps
     * running until stopAllocRecording is called.
     */
    public static void stopCPURecording() {
        Agent.setCpuRecording(false, true);
    }

    public static void startAllocRecording(boolean recordLive) {
        Agent.setAllocRecording(true, recordLive);
    }

    public static void stopAllocRecording() {
        Agent.setAllocRecording(false, true);
    }

    public static void startCallTracer(int sampleInterval, boolean showJdk, boolean showConstr) {
        startCallTracer0(sampleInterval, showJdk, showConstr);
    }

    public static void stopCallTracer() {
        stopCallTracer0();
    }

    public static void startMethodStatsRecording() {
        startMethodStatsRecording0();
    }

    public static void stopMethodStatsRecording() {
        stopMethodStatsRecording0();
    }

    /**
     * -1 leaves both settings to the engine.
     */
    public static void startMonitorRecording() {
        startMonitorRecording0(-1, -1);
    }

    public static void startMonitorRecording(int recPhy, int recMon) {
        startMonitorRecording0(recPhy, recMon);
    }

    public static void stopMonitorRecording() {
        stopMonitorRecording0();
    }

    /**
     * This overload goes through Agent.addBookmark rather than addBookmark0, so it sets no color
     * or global flag itself.
     */
    public static void addBookmark(String bookmark) {
        Agent.addBookmark(bookmark);
    }

    public static void addBookmark(String bookmark, Color color, boolean global) {
        // getRGB packs the color into one int with alpha in the top byte, so opaque red becomes
        // 0xFFFF0000; a null color throws NullPointerException here.
        addBookmark0(bookmark, color.getRGB(), global);
    }

    public static void triggerThreadDump() {
        triggerThreadDump0();
    }

    public static void triggerHeapDump(boolean gc, boolean trackObjAllocs, boolean trackBackRefs, boolean waitUntilFinished) {
        triggerHeapDump0(gc, trackObjAllocs, trackBackRefs, waitUntilFinished);
    }

    public static void saveSnapshot(File file) {
        // A relative file is resolved against the JVM's working directory before the engine sees
        // it, so "snap.dat" under /tmp becomes "/tmp/snap.dat".
        saveSnapshot0(file.getAbsolutePath());
    }

    public static void saveSnapshotOnExit(final File file) {
        // Each call adds another hook, so two calls save twice at exit; hooks run on normal exit
        // and on termination signals, not when the JVM is halted.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                saveSnapshot(file);
            }
        });
    }

    public static void startThreadProfiling() {
        startThreadProfiling0();
    }

    public static void stopThreadProfiling() {
        stopThreadProfiling0();
    }

    public static void startVMTelemetryRecording() {
        // The flag is volatile, so the Sampler thread sees the change and takes its next sample
        // within about a second.
        Sampler.vmTelemetryRecording = true;
    }

    public static void stopVMTelemetryRecording() {
        Sampler.vmTelemetryRecording = false;
    }
}
