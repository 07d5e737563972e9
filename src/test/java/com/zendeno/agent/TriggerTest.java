/*
 * Tests the trigger engine through child JVMs that load src/test/resources/triggers.xml.
 * @BeforeClass runs TriggerApp "invoke" once in session 1 and keeps its output, along with the
 * snapshot written at JVM stop, in static fields. Most tests read those fields. The timer test and
 * the missing-session test start their own JVMs, and the heap dump and time unit tests call agent
 * code in this JVM. Ordering checks use string positions in the output or line order in the
 * snapshot.
 */
package com.zendeno.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendeno.agent.triggers.TriggerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TriggerTest {

    /**
     * Environment entries in NAME=value form; CONFIG[0] is reused by other tests with a different
     * session.
     */
    static final String[] CONFIG = {"ZENDENO_CONFIG=src/test/resources/triggers.xml", "ZENDENO_SESSION=1"};
    /**
     * Output files written by the session 1 run; paths under target.
     */
    static final File STOP_SNAPSHOT = new File("target/trigger-stop.txt"), HPROF = new File("target/trigger.hprof");
    /**
     * Set once by invokeTriggeredMethods and shared by the tests that follow; the timer and
     * missing-session tests use a local output of the same name instead.
     */
    static String output;
    static List<String> snapshot;

    /** Invoked by a trigger, without an ID of its own. */
    public static class Invoked extends InterceptorTest.Timed {
        /**
         * Runs the Timed behaviour first, then prints a line that the tests locate in the output.
         */
        public void interceptionEnter(Object _this, String className, String methodName, String methodDescriptor, Object[] params) {
            super.interceptionEnter(_this, className, methodName, methodDescriptor, params);
            System.err.println("invoked on enter of " + methodName);
        }
        public void interceptionExit(Object _this, String className, String methodName, String methodDescriptor, Object retVal) {
            super.interceptionExit(_this, className, methodName, methodDescriptor, retVal);
            System.err.println("invoked on exit of " + methodName);
        }
    }

    @BeforeClass
    public static void invokeTriggeredMethods() throws Exception {
        // Deleting both files first means a stale file from an earlier run cannot satisfy the
        // tests.
        STOP_SNAPSHOT.delete();
        HPROF.delete();
        output = Run.launch(CONFIG, new String[0], "com.zendeno.agent.TriggerApp", "invoke");
        // The file exists only if the stop actions saved a snapshot.
        snapshot = Run.lines(STOP_SNAPSHOT);
    }

    /**
     * Each search starts at the index of the previous match, so the texts must occur at
     * non-decreasing positions.
     */
    static void assertOutputInOrder(String... texts) {
        int at = 0;
        for (String text : texts) {
            at = output.indexOf(text, at);
            assertTrue(text + " in order in " + output, at >= 0);
        }
    }

    @Test
    public void jvmStartActionsRunOnceAcrossConfigUpdates() {
        // Equal first and last indexes mean the text does not appear twice, even though the config
        // is updated.
        assertEquals(output.indexOf("jvm started"), output.lastIndexOf("jvm started"));
        assertTrue(output, output.contains("ZendeNo> unknown trigger event bogus"));
    }

    @Test
    public void methodInvocationRunsItsActions() throws Exception {
        // frequency counts exact line matches, so the registration line must appear once.
        assertEquals("registered once, its ID reused after the update", 1,
            Collections.frequency(snapshot, "registerAnnotationMethods null 1 1 app.Service.call(Ljava/lang/String;)V"));
        Run.assertInOrder(snapshot, "addBookmark triggered", "startCallTracer 5 false false", "stopCallTracer", "startMonitorRecording -1 -1",
            "stopMonitorRecording", "triggerThreadDump", "triggerHeapDump true false true true", "setOverrideThreadStatus 3", "resetOverrideThreadStatus");
        assertOutputInOrder("ZendeNo> Method invocation: app.Service.call(Ljava/lang/String;)V arguments [x]", "invoked on enter of call",
            "chained", "invoked on exit of call", "returned, recording true", "nested");
        assertOutputInOrder("returned, recording true", "slept", "waited", "returned again, recording false");
        // The first 18 bytes are read as text and must begin with the HPROF file header.
        assertTrue(new String(Files.readAllBytes(HPROF.toPath()), 0, 18).startsWith("JAVA PROFILE 1.0."));
        // The last snapshot line is the payload record; count=1 means one matching call.
        assertTrue(snapshot.toString(), snapshot.get(snapshot.size() - 1).startsWith("payload type=0 description=called with x count=1 "));
    }

    @Test
    public void jvmStopActionsRunAtExit() {
        // The saveSnapshot call at stop is second to last, just before the payload record.
        assertEquals("then the payload record", "saveSnapshot " + STOP_SNAPSHOT.getAbsolutePath(), snapshot.get(snapshot.size() - 2));
    }

    @Test
    public void oomArmsTheJvmsHeapDump() {
        assertTrue(output, output.contains("dump on OOM true to target/oom.hprof"));
    }

    @Test
    public void sessionAnnotationsConfigureUrlRetention() {
        assertTrue(snapshot.contains("enterAnnotationMethod URL: /shop?kept=1"));
    }

    @Test
    public void timerFollowsTheGlobalAndGroupSwitches() throws Exception {
        String output = Run.launch(new String[] {CONFIG[0], "ZENDENO_SESSION=2"}, new String[0], "com.zendeno.agent.TriggerApp", "timer");
        assertTrue("a session without annotations: " + output, output.contains("fired"));
        // The indexes cut the output into four windows: before the global off, while off, after it
        // is back on, and after group g is switched off. The search for "off\n" finds the global
        // line, since it is printed before "g off".
        int off = output.indexOf("off\n"), on = output.indexOf("on\n", off), groupOff = output.indexOf("g off\n", on);
        assertTrue(output, output.substring(0, off).contains("tick g"));
        assertFalse(output, output.substring(off, on).contains("tick"));
        assertTrue(output, output.substring(on, groupOff).contains("tick g"));
        // After the group switch, g no longer ticks but h still does.
        assertFalse(output, output.substring(groupOff).contains("tick g"));
        assertTrue(output, output.substring(groupOff).contains("tick h"));
        assertTrue(output, output.contains("No trigger with group ID none was found."));
    }

    @Test
    public void missingSessionOrUnreadableConfigIsReported() throws Exception {
        // Both a valid config without session 9 and a non-config file must produce the same
        // warning, and main must still run.
        for (String config : new String[] {CONFIG[0], "ZENDENO_CONFIG=README.md"}) {
            String output = Run.launch(new String[] {config, "ZENDENO_SESSION=9"}, new String[0], "com.zendeno.agent.Main");
            assertTrue(output, output.contains("ZendeNo> Warning: Could not find session with id 9"));
            assertFalse(output, output.contains("NullPointerException"));
            assertTrue(output, output.contains("main on main"));
        }
    }

    @Test
    public void hprofDumpReturnsItsAbsolutePath() throws Exception {
        File file = Run.temp(".hprof");
        // The relative path comes back as an absolute path once the dump is written.
        assertEquals(file.getAbsolutePath(), Agent.triggerHprofDump(file.getPath(), true));
        assertTrue(file.length() > 0);
        // Passing false yields null, and no path is returned.
        assertNull("no text dumps", Agent.triggerHprofDump(Run.temp(".txt").getPath(), false));
    }

    @Test
    public void timeUnits() {
        assertEquals(7200000L, TriggerManager.getTimeMillis(2, "h"));
        assertEquals(120000L, TriggerManager.getTimeMillis(2, "m"));
        assertEquals(2000L, TriggerManager.getTimeMillis(2, "s"));
        // 2147483647 × 3600000 = 7730941129200000, which needs long arithmetic.
        assertEquals("no int overflow", 7730941129200000L, TriggerManager.getTimeMillis(Integer.MAX_VALUE, "h"));
    }
}
