/*
 * Test application that TriggerTest starts under the Launcher with the triggers.xml config. In
 * "timer" mode it runs one method interceptor, then switches triggers globally and by group. It
 * prints a marker line after each switch, so the test can cut the output into windows. Otherwise
 * it calls the annotated methods of session 1 and prints whether CPU recording is on after each
 * call. It then prints the JVM's heap dump options.
 */
package com.zendeno.agent;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.api.agent.Controller;

import java.lang.management.ManagementFactory;

/**
 * Test application for the triggers of src/test/resources/triggers.xml: "timer" fires session 2's
 * method trigger and switches its timers, "invoke" calls the triggered methods of session 1 as
 * instrumented code would.
 */
public class TriggerApp {

    /**
     * args[0] must be present; any value other than "timer" takes the invoke path.
     */
    public static void main(String[] args) throws Exception {
        if (args[0].equals("timer")) {
            // Leaves the timers time to tick before the switches.
            Thread.sleep(1500);
            InstrumentationCallee.__zendeno_annotationEnterMethod(1, "app.Service", "call", "(Ljava/lang/String;)V", "service", new Object[] {"x"});
            Controller.enableTriggers(false);
            // The pause before printing means ticks after "off" should already reflect the switch.
            Thread.sleep(200);
            System.err.println("off");
            Thread.sleep(1500);
            Controller.enableTriggers(true);
            System.err.println("on");
            Thread.sleep(1500);
            Controller.enableTriggerGroup(false, "g");
            Thread.sleep(200);
            System.err.println("g off");
            Thread.sleep(1500);
            try {
                // An unknown group ID throws IllegalArgumentException; its message is printed for
                // the test.
                Controller.enableTriggerGroup(true, "none");
            } catch (IllegalArgumentException e) {
                System.err.println(e.getMessage());
            }
            return;
        }
        // after the engine's config update
        Thread.sleep(500);
        InstrumentationCallee.__zendeno_annotationEnterMethod(1, "app.Service", "call", "(Ljava/lang/String;)V", "service", new Object[] {"x"});
        InstrumentationCallee.__zendeno_annotationExitMethod(null, 1, "app.Service", "call", "(Ljava/lang/String;)V", "service");
        // Shows the recording state right after interceptor 1 exits.
        System.err.println("returned, recording " + Agent.isCpuRecording());
        InstrumentationCallee.__zendeno_annotationEnterMethod(2, "app.Service", "await", "()V", "service", new Object[0]);
        InstrumentationCallee.__zendeno_annotationExitMethod(null, 2, "app.Service", "await", "()V", "service");
        System.err.println("returned again, recording " + Agent.isCpuRecording());
        InterceptorTest.call(-4, new InterceptorTest.Page(), new InterceptorTest.Request(), 0);
        HotSpotDiagnosticMXBean diagnostic = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
        // Reads back HeapDumpOnOutOfMemoryError and HeapDumpPath as the config's OOM settings left
        // them.
        System.err.println("dump on OOM " + diagnostic.getVMOption("HeapDumpOnOutOfMemoryError").getValue() + " to " + diagnostic.getVMOption("HeapDumpPath").getValue());
        // Keeps the process alive 1.5 s more before main returns.
        Thread.sleep(1500);
    }
}
