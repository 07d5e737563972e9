/*
 * Starts child JVMs through the Run helpers and checks their combined stdout and stderr: how the
 * Launcher starts Main with and without the native JVMTI library, how zendeno.noload keeps the
 * agent out, and what Agent prints when run as a main class. A separate test attaches the agent
 * jar to a running Main and checks that the snapshot written once a marker file appears shows the
 * trigger interceptors registered without a hasConfig call. The last test compares the agent's
 * default serialVersionUID with the one Java serialization computes.
 */
package com.zendeno.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.tools.attach.VirtualMachine;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.List;

import org.junit.Test;

public class LaunchTest {

    /**
     * Empty env list, so the child inherits this JVM's environment unchanged.
     */
    static final String[] NO_ENV = {};
    /**
     * Empty JVM option list for launch.
     */
    static final String[] NONE = {};

    @Test
    public void launcherRunsMainOnNewMainThreadWithPerfCounters() throws Exception {
        // Main's "jcmd" argument makes it run jcmd PerfCounter.print on its own pid, so the
        // counters appear in this output.
        String output = Run.launch(NO_ENV, NONE, "com.zendeno.agent.Main", "jcmd", "b");
        assertTrue(output, output.contains("ZendeNo> Starting com.zendeno.agent.Main ..."));
        // (?s) lets .* cross the newlines of the jcmd dump; the thread id is any number.
        assertTrue(output, output.matches("(?s).*main on main \\d+ with \\[jcmd, b\\].*"));
        // The trailing space keeps an id such as 12 from matching, so only a main thread with id 1
        // fails here.
        assertFalse(output, output.contains("main on main 1 "));
        for (String counter : new String[] {"zendeno.loaded=\"true\"", "zendeno.offline=\"false\"", "zendeno.port=\"0\"", "zendeno.protocol=\"32\""}) {
            assertTrue(output, output.contains(counter));
        }
    }

    @Test
    public void underJvmtiMainRunsOnTheLaunchersThread() throws Exception {
        // With ZENDENO_JVMTI set and the native library loaded, main must stay on the JVM's first
        // thread, id 1.
        String output = Run.launch(new String[] {"ZENDENO_JVMTI=true"}, new String[] {"-agentpath:target/native/libzendeno.so"}, "com.zendeno.agent.Main", "a");
        assertTrue(output, output.contains("main on main 1 with [a]"));
    }

    @Test
    public void noloadKeepsTheAgentOut() throws Exception {
        String output = Run.launch(NO_ENV, new String[] {"-Dzendeno.noload=true"}, "com.zendeno.agent.Main", "a");
        assertTrue(output, output.contains("main on main"));
        assertFalse(output, output.contains("ZendeNo>"));
    }

    @Test
    public void agentMainPrintsItsNote() throws Exception {
        assertTrue(Run.java(NO_ENV, "com.zendeno.agent.Agent").contains("NOTE: The instructions for remote profiling have changed."));
    }

    @Test
    public void attachInitializesWithoutTriggerInterceptors() throws Exception {
        // temp deletes the file it creates, so the marker does not exist until createNewFile
        // below.
        File marker = Run.temp(".marker"), snapshot = Run.temp(".txt");
        Process process = Run.start(NO_ENV, "com.zendeno.agent.Main", "wait", marker.getPath(), snapshot.getPath());
        BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Reading the first line waits until Main runs, before the attach.
        assertTrue(output.readLine().startsWith("main on"));
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(process.pid()));
        vm.loadAgent(new File("target/zendeno-agent.jar").getAbsolutePath());
        vm.detach();
        // Ends Main's 50 ms polling loop, after which it saves the snapshot.
        marker.createNewFile();
        assertEquals("ZendeNo> Attach mode initialized", output.readLine());
        // Waits for exit, so the snapshot file is complete before it is read.
        process.waitFor();
        // the trigger interceptors are skipped before the config is asked for
        List<String> lines = Run.lines(snapshot);
        // The second text must start a line after the one that matched the first.
        Run.assertInOrder(lines, "registerAnnotationMethods null -5 1 null", "registerAnnotationMethods null 0 0 null");
        // contains compares whole lines, so this rejects only a line that is exactly hasConfig.
        assertFalse(lines.toString(), lines.contains("hasConfig"));
    }

    /**
     * No serialVersionUID is declared, so serialization derives one from the class.
     */
    static class Plain implements Serializable {
        int value;
    }

    @Test
    public void defaultSerialVersionUidIsTheOneSerializationComputes() {
        assertEquals(ObjectStreamClass.lookup(Plain.class).getSerialVersionUID(), InstrumentationCallee.__zendeno_computeDefaultSUID(Plain.class));
    }
}
