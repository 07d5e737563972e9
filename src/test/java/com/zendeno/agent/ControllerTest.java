/*
 * Tests of the agent's controller surfaces. Most launch ControlApp or the Launcher in a separate
 * JVM through the Run helper, then check the snapshot files or console output that JVM leaves. The
 * platform-MBean, offline-listener and call-tree tests work on Agent inside the test JVM. The JMX
 * tests read their process's output with untilServerStarted, which also ends the process.
 */
package com.zendeno.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

public class ControllerTest {

    /**
     * Empty array passed as the first argument of every Run.launch and Run.start call here.
     */
    static final String[] NO_ENV = {};
    /**
     * The name the controller MBean is registered under. name() turns the ObjectName constructor's
     * checked exception into an unchecked one so that a static field can use it.
     */
    static final ObjectName NAME = name();

    static ObjectName name() {
        try {
            return new ObjectName("com.zendeno.api.agent.mbean:type=Controller");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binding port 0 lets the system pick an unused port. The socket is closed before the number
     * is returned, so the started agent can bind it.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @Test
    public void publicControllerOperationsReachTheSnapshotInOrder() throws Exception {
        File snapshot = Run.temp(".txt"), exit = Run.temp(".txt");
        String output = Run.launch(NO_ENV, new String[0], "com.zendeno.agent.ControlApp", "ops", snapshot.getPath(), exit.getPath());
        // The no-argument startMonitorRecording and triggerHeapDump calls show up with -1 -1 and
        // with the flags true false true true; the saved path is compared in absolute form.
        Run.assertInOrder(Run.lines(snapshot), "addBookmark first", "addBookmark second -65536 true", "startCallTracer 10 true false",
            "stopCallTracer", "startMonitorRecording -1 -1", "stopMonitorRecording", "startThreadProfiling", "stopThreadProfiling",
            "triggerThreadDump", "triggerHeapDump true false true true", "saveSnapshot " + snapshot.getAbsolutePath());
        assertTrue(Run.lines(exit).contains("saveSnapshot " + exit.getAbsolutePath()));
        assertTrue(output, output.contains("triggers false"));
    }

    @Test
    public void disabledControllerRecordsNothingButSwitchesTriggers() throws Exception {
        File snapshot = Run.temp(".txt"), exit = Run.temp(".txt");
        String output = Run.launch(NO_ENV, new String[] {"-Dzendeno.disableController=true"}, "com.zendeno.agent.ControlApp", "ops", snapshot.getPath(), exit.getPath());
        // With the controller disabled, neither snapshot file is written, yet enableTriggers still
        // changes the global switch.
        assertFalse(snapshot.exists() || exit.exists());
        assertTrue(output, output.contains("triggers false"));
    }

    @Test
    public void telemetrySamplesOnlyWhileRecording() throws Exception {
        File first = Run.temp(".txt"), second = Run.temp(".txt");
        Run.launch(NO_ENV, new String[0], "com.zendeno.agent.ControlApp", "telemetry", first.getPath(), second.getPath());
        List<String> samples = Run.lines(first);
        samples.removeIf(line -> !line.startsWith("telemetry "));
        assertTrue(samples.toString(), samples.size() >= 2);
        String[] sample = samples.get(0).split(" ");
        assertTrue(Long.parseLong(sample[1]) > 0 && Long.parseLong(sample[2]) >= Long.parseLong(sample[1]) && Integer.parseInt(sample[3]) > 1);
        // The later snapshot, saved 1.5 s after recording stopped, must hold exactly as many
        // samples as the first.
        assertEquals(samples.size(), Run.lines(second).stream().filter(line -> line.startsWith("telemetry ")).count());
    }

    @Test
    public void mbeanDelayRegistersTheMBeanLater() throws Exception {
        String output = Run.launch(NO_ENV, new String[] {"-Dzendeno.mbeanDelay=1"}, "com.zendeno.agent.ControlApp", "mbean");
        // With zendeno.mbeanDelay set, the MBean is not registered when main starts but is
        // registered 2.5 s later.
        assertTrue(output, output.contains("registered at start false") && output.contains("registered later true"));
    }

    @Test
    public void platformMBeanServerControlsTheAgent() throws Exception {
        // Runs in the test JVM itself, so Agent.init comes first and the MBean invocations below
        // reach this agent.
        Agent.init();
        File snapshot = Run.temp(".txt");
        List<String> calls = Run.calls(() -> {
            ManagementFactory.getPlatformMBeanServer().invoke(NAME, "startCPURecording", new Object[] {false}, new String[] {"boolean"});
            ManagementFactory.getPlatformMBeanServer().invoke(NAME, "addBookmark", new Object[] {"platform"}, new String[] {"java.lang.String"});
            // triggerHeapDumpWithOptions passes its four booleans on in order, recorded as
            // triggerHeapDump true false true false.
            ManagementFactory.getPlatformMBeanServer().invoke(NAME, "triggerHeapDumpWithOptions", new Object[] {true, false, true, false}, new String[] {"boolean", "boolean", "boolean", "boolean"});
            ManagementFactory.getPlatformMBeanServer().invoke(NAME, "saveSnapshot", new Object[] {snapshot.getPath()}, new String[] {"java.lang.String"});
        });
        assertTrue(Agent.isCpuRecording());
        // CPU recording is switched off again so that it does not carry over into other tests in
        // this JVM.
        Controller.stopCPURecording();
        assertTrue(calls.toString(), calls.contains("addBookmark platform") && calls.contains("triggerHeapDump true false true false"));
        assertTrue(Run.lines(snapshot).contains("addBookmark platform"));
    }

    @Test
    public void ownJmxServerRefusesClientsWithoutCredentials() throws Exception {
        int port = freePort();
        File passwords = Run.temp(".password"), remote = Run.temp(".txt");
        try (FileWriter writer = new FileWriter(passwords)) {
            // Password file with a single user entry, which the credentialed connection below
            // supplies.
            writer.write("admin secret\n");
        }
        Process process = Run.start(NO_ENV, "-Dzendeno.jmxServerPort=" + port, "-Dzendeno.jmxPasswordFile=" + passwords,
            "com.zendeno.agent.Launcher", "com.zendeno.agent.Main");
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
        // Polls every 200 ms for up to 20 s. A SecurityException means the server is up and
        // refused the anonymous client; other exceptions mean it is not up yet. fail throws an
        // AssertionError, which the Exception catch does not swallow.
        for (long end = System.currentTimeMillis() + 20000; ; Thread.sleep(200)) {
            try {
                JMXConnectorFactory.connect(url).close();
                fail("connected without credentials");
            } catch (SecurityException e) {
                break;
            } catch (Exception e) {
                assertTrue(e.toString(), System.currentTimeMillis() < end);
            }
        }
        try (JMXConnector connector = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {"admin", "secret"}))) {
            MBeanServerConnection connection = connector.getMBeanServerConnection();
            connection.invoke(NAME, "startCPURecording", new Object[] {true}, new String[] {"boolean"});
            connection.invoke(NAME, "addBookmark", new Object[] {"remote"}, new String[] {"java.lang.String"});
            connection.invoke(NAME, "saveSnapshot", new Object[] {remote.getPath()}, new String[] {"java.lang.String"});
        }
        assertTrue(Run.lines(remote).contains("addBookmark remote"));
        // Reads output until the server reports it started, then ends the process.
        untilServerStarted(process);
    }

    @Test
    public void missingPasswordFileKeepsTheServerFromStarting() throws Exception {
        String output = untilServerStarted(Run.start(NO_ENV, "-Dzendeno.jmxServerPort=" + freePort(), "-Dzendeno.jmxPasswordFile=/nonexistent/passwords",
            "com.zendeno.agent.Launcher", "com.zendeno.agent.Main"));
        // A missing password file produces only a warning; the output is read until the process
        // closes it, because the started line never comes.
        assertTrue(output, output.contains("ZendeNo> WARNING: JMX password file /nonexistent/passwords cannot be found.") && !output.contains("JMX server started"));
    }

    /** The output of a JVM with the agent's JMX server, which keeps it running, up to the line that the server started, or all of it. */
    static String untilServerStarted(Process process) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder output = new StringBuilder();
        // line starts empty so the first readLine runs. The started line is appended before the
        // next check ends the loop, and a null at the end of output ends it too.
        for (String line = ""; !line.startsWith("ZendeNo> JMX server started") && (line = reader.readLine()) != null; ) {
            output.append(line).append('\n');
        }
        process.destroy();
        return output.toString();
    }

    @Test
    public void offlineListenerListensOnItsPort() throws Exception {
        int port = freePort();
        Agent.startOfflineListener(port);
        // Retries every 50 ms for up to 5 s because the listener may not accept right away; the
        // first successful connect ends the test.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(50)) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                assertTrue(e.toString(), System.currentTimeMillis() < end);
            }
        }
    }

    @Test
    public void callTreeRecordingFollowsCpuAndAllocationRecording() {
        // Going by the assertion messages, each call returns whether call-tree recording is on
        // afterwards. CPU on gives true, and adding alloc keeps it on. CPU off still gives true
        // because alloc needs the tree, and alloc off then gives false.
        assertTrue(Agent.setCpuRecording(true, true));
        assertTrue(Agent.setAllocRecording(true, false));
        assertTrue("allocation recording still needs the call tree", Agent.setCpuRecording(false, true));
        assertFalse(Agent.setAllocRecording(false, true));
        // Alloc on with a false second argument leaves the call tree off, because CPU recording is
        // off at this point.
        assertFalse("without realTime the call tree stays off", Agent.setAllocRecording(true, false));
        assertTrue(Agent.setAllocRecording(true, true));
        // CPU on returns true, and alloc off still returns true because CPU recording remains on.
        assertTrue("CPU recording still needs the call tree", Agent.setCpuRecording(true, false) && Agent.setAllocRecording(false, true));
        assertFalse(Agent.setCpuRecording(false, true));
    }
}
