package com.zendeno.agent;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.Iterator;

/**
 * Samples the VM telemetry once a second while its recording is on, and registers the controller
 * MBean once zendeno.mbeanDelay has passed.
 */
class Sampler extends Thread {

    static volatile boolean vmTelemetryRecording;

    Sampler(String name) {
        super(name);
        // A daemon thread, so this endless loop does not keep the JVM alive.
        setDaemon(true);
    }

    private static native void addTelemetrySample(long heapUsed, long heapCommitted, int threadCount, int classCount);

    void startConditional() {
        start();
    }

    public void run() {
        long mbeanTime = System.currentTimeMillis() + Settings.MBEAN_DELAY * 1000L;
        // With a delay of 0, the loop never registers the MBean.
        boolean mbeanRegistered = Settings.MBEAN_DELAY == 0;
        while (true) {
            // Checked once per tick, so registration can come up to about a second after the
            // delay. A delay of 5 registers on the first tick at least 5000 ms in.
            if (!mbeanRegistered && System.currentTimeMillis() >= mbeanTime) {
                Agent.registerMBean();
                mbeanRegistered = true;
            }
            if (vmTelemetryRecording) {
                MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
                addTelemetrySample(heap.getUsed(), heap.getCommitted(),
                    ManagementFactory.getThreadMXBean().getThreadCount(),
                    ManagementFactory.getClassLoadingMXBean().getLoadedClassCount());
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt ends both sampling and MBean registration for good.
                return;
            }
        }
    }

    /**
     * The free space of the class metadata pool (the permanent generation on older JVMs), -1 when
     * it has no limit or is not found.
     */
    static long getAvailablePermGen() {
        for (Iterator it = ManagementFactory.getMemoryPoolMXBeans().iterator(); it.hasNext();) {
            MemoryPoolMXBean pool = (MemoryPoolMXBean) it.next();
            if (pool.getName().indexOf("Perm Gen") >= 0 || pool.getName().equals("Metaspace")) {
                MemoryUsage usage = pool.getUsage();
                // getMax is -1 when undefined. With a max of 256 MB and 100 MB used, the result is
                // 156 MB. The first matching pool wins.
                return usage.getMax() < 0 ? -1 : usage.getMax() - usage.getUsed();
            }
        }
        return -1;
    }
}
