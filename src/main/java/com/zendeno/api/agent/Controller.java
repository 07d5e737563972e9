/*
 * Forwards public profiling calls to the agent's internal Controller, to TriggerManager and to the
 * JMS and HTTP bridges. Most forwarding methods return without doing anything when DISABLED is
 * set; the resolver registrations and enableTriggers skip that check. Methods marked synchronized
 * serialize on the Controller class. The monitor, method-stats, thread-profiling, telemetry and
 * snapshot-on-exit calls run without that lock.
 */
package com.zendeno.api.agent;

import com.zendeno.agent.JmsBridge;
import com.zendeno.agent.HttpBridge;
import com.zendeno.agent.triggers.TriggerManager;

import java.awt.Color;
import java.io.File;

/**
 * Static public facade over the internal agent controller. Every call becomes a no-op when the
 * system property zendeno.disableController is true; the property is read once, when the class
 * loads.
 */
public class Controller {

    /**
     * Printed to standard error instead of throwing when a bridge class or its native library
     * cannot be linked.
     */
    private static final String ERROR_MESSAGE = "ZendeNo> Native library not found. Ignoring controller call.";
    private final static boolean DISABLED = Boolean.getBoolean("zendeno.disableController");

    public static synchronized void startCPURecording(boolean withAlloc) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.startCPURecording(withAlloc);
    }

    public static synchronized void stopCPURecording() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.stopCPURecording();
    }

    public static synchronized void startCallTracer(int sampleInterval, boolean showJdk, boolean showConstr) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.startCallTracer(sampleInterval, showJdk, showConstr);
    }

    public static synchronized void stopCallTracer() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.stopCallTracer();
    }
    
    public static void startMethodStatsRecording() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.startMethodStatsRecording();    
    }
    
    public static void stopMethodStatsRecording() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.stopMethodStatsRecording();      
    }

    public static void startMonitorRecording() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.startMonitorRecording();
    }

    public static void startMonitorRecording(int recPhy, int recMon) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.startMonitorRecording(recPhy, recMon);
    }

    public static void stopMonitorRecording() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.stopMonitorRecording();
    }

    public static synchronized void startAllocRecording(boolean recordLive) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.startAllocRecording(recordLive);
    }

    public static synchronized void stopAllocRecording() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.stopAllocRecording();
    }

    public static synchronized void addBookmark(String bookmark) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.addBookmark(bookmark);
    }

    public static synchronized void addBookmark(String bookmark, Color color, boolean global) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.addBookmark(bookmark, color, global);
    }

    public static synchronized void triggerThreadDump() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.triggerThreadDump();
    }

    /**
     * Passes gc=true, trackObjAllocs=false and trackBackRefs=true, and the next overload adds
     * waitUntilFinished=true. Each chained overload re-enters the class lock, which Java allows
     * because the lock is reentrant.
     */
    public static synchronized void triggerHeapDump() {
        if (DISABLED) {
            return;
        }
        triggerHeapDump(true, false, true);
    }

    /**
     * Same as the four-argument form with waitUntilFinished set to true.
     */
    public static synchronized void triggerHeapDump(boolean gc, boolean trackObjAllocs, boolean trackBackRefs) {
        if (DISABLED) {
            return;
        }
        triggerHeapDump(gc, trackObjAllocs, trackBackRefs, true);
    }

    public static synchronized void triggerHeapDump(boolean gc, boolean trackObjAllocs, boolean trackBackRefs, boolean waitUntilFinished) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.triggerHeapDump(gc, trackObjAllocs, trackBackRefs, waitUntilFinished);
    }

    public static synchronized void saveSnapshot(File file) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.saveSnapshot(file);
    }

    /**
     * Registers the resolver even when DISABLED is set. An UnsatisfiedLinkError or
     * NoClassDefFoundError is reported as one line on standard error and the call returns
     * normally, so callers never see these errors.
     */
    public static void registerJMSResolver(final JMSResolver resolver) {
        try {
            JmsBridge.registerJmsResolver(resolver);
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    /**
     * Same handling as registerJMSResolver, for the HTTP bridge.
     */
    public static void registerHTTPRequestResolver(final HTTPRequestResolver resolver) {
        try {
            HttpBridge.registerHttpRequestResolver(resolver);
        } catch (UnsatisfiedLinkError e) {
            System.err.println(ERROR_MESSAGE);
        } catch (NoClassDefFoundError e) {
            System.err.println(ERROR_MESSAGE);
        }
    }

    public static void startThreadProfiling() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.startThreadProfiling();
    }

    public static void stopThreadProfiling() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.stopThreadProfiling();
    }

    public static void startVMTelemetryRecording() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.startVMTelemetryRecording();
    }

    public static void stopVMTelemetryRecording() {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.stopVMTelemetryRecording();
    }

    public static void saveSnapshotOnExit(File f) {
        if (DISABLED) {
            return;
        }
        com.zendeno.agent.Controller.saveSnapshotOnExit(f);
    }

    /**
     * Switches every trigger in the group. The IllegalArgumentException from TriggerManager
     * reaches the caller when no trigger carries that group id. Needs the trigger configuration to
     * have been loaded first, since the group lookup walks the loaded list.
     */
    public static void enableTriggerGroup(boolean enabled, String groupId) throws IllegalArgumentException {
        if (DISABLED) {
            return;
        }
        TriggerManager.setGroupEnabled(enabled, groupId);
    }

    /**
     * Writes TriggerManager's global flag directly and, unlike enableTriggerGroup, ignores
     * DISABLED.
     */
    public static void enableTriggers(boolean enabled) {
        TriggerManager.globalEnabled = enabled;
    }

    /**
     * Implemented by the application and passed through registerHTTPRequestResolver to HttpBridge.
     */
    public interface HTTPRequestResolver {
        public String getSignificantPart(String url, String hint);
    }

    /**
     * Implemented by the application and passed through registerJMSResolver to JmsBridge.
     */
    public interface JMSResolver {
        public String getMessageDescription(Object message);
    }

    /**
     * Private so that the class serves only as a holder of static methods.
     */
    private Controller() {
        // can't be instantiated
    }
}
