package com.zendeno.agent;

import java.io.File;
import java.util.Arrays;

/**
 * Test application: tells where its main runs; "jcmd" prints its own perf counters, "wait
 * MARKER SNAPSHOT" saves a snapshot once the marker file exists, "hook ID,.. SNAPSHOT" calls the
 * interceptors of those IDs as instrumented code would, then saves a snapshot.
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Thread thread = Thread.currentThread();
        System.out.println("main on " + thread.getName() + " " + thread.getId() + " with " + Arrays.toString(args));
        if (args.length > 0 && args[0].equals("jcmd")) {
            // Runs jcmd of this JVM's own java.home against its own pid.
            Process jcmd = new ProcessBuilder(System.getProperty("java.home") + "/bin/jcmd", "" + ProcessHandle.current().pid(), "PerfCounter.print").start();
            System.out.println(new String(jcmd.getInputStream().readAllBytes()));
        }
        if (args.length > 0 && args[0].equals("wait")) {
            // Polls every 50 ms; it never gives up.
            while (!new File(args[1]).exists()) {
                Thread.sleep(50);
            }
            Controller.saveSnapshot(new File(args[2]));
        }
        if (args.length > 0 && args[0].equals("hook")) {
            // IDs are comma separated; each gets one enter and one normal exit with "x" as
            // argument.
            for (String id : args[1].split(",")) {
                InstrumentationCallee.__zendeno_annotationEnterMethod(Integer.parseInt(id), "app.Service", "call", "(Ljava/lang/String;)V", "service", new Object[] {"x"});
                InstrumentationCallee.__zendeno_annotationExitMethod(null, Integer.parseInt(id), "app.Service", "call", "(Ljava/lang/String;)V", "service");
            }
            Controller.saveSnapshot(new File(args[2]));
        }
    }
}
