package com.zendeno.agent;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Test helper: runs java as the README's start command does (the agent's flags, the stand-in
 * library, the agent jar), and reads what the stand-in recorded.
 */
public class Run {

    /** Starts java with those arguments; env entries are "NAME=value"; stdout and stderr are one stream. */
    static Process start(String[] env, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        // The build must set zendeno.jvmFlags; flags are split on single spaces, so no flag may
        // contain one.
        command.addAll(Arrays.asList(System.getProperty("zendeno.jvmFlags").split(" ")));
        // The agent jar comes before the test classes on the class path.
        command.addAll(List.of("-Djava.library.path=target/native", "-cp", "target/zendeno-agent.jar" + File.pathSeparator + "target/test-classes"));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        for (String variable : env) {
            // Splits at the first '=' only, so values may contain '='. An entry without '='
            // throws.
            builder.environment().put(variable.split("=", 2)[0], variable.split("=", 2)[1]);
        }
        return builder.start();
    }

    static String java(String[] env, String... args) throws Exception {
        Process process = start(env, args);
        // Reads all output before waitFor so the child never blocks on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    /** Starts mainClass under the agent through the Launcher; options go to the JVM. */
    static String launch(String[] env, String[] options, String mainClass, String... args) throws Exception {
        // Options go before the Launcher, since anything after the main class reaches it as
        // program arguments.
        List<String> all = new ArrayList<>(Arrays.asList(options));
        all.add("com.zendeno.agent.Launcher");
        all.add(mainClass);
        all.addAll(Arrays.asList(args));
        return java(env, all.toArray(new String[0]));
    }

    static File temp(String suffix) throws Exception {
        File file = File.createTempFile("zendeno", suffix);
        // Only the unique name is kept; the file is gone, so tests can check whether something
        // wrote it.
        file.delete();
        file.deleteOnExit();
        return file;
    }

    /** The lines of a snapshot that the stand-in wrote. */
    static List<String> lines(File snapshot) throws Exception {
        return Files.readAllLines(snapshot.toPath());
    }

    /** In this JVM: the calls that reached the engine while action ran. */
    static List<String> calls(Action action) throws Exception {
        List<String> before = snapshot(false);
        action.run();
        List<String> calls = snapshot(false);
        // Drops the lines already there before the action, which requires a later snapshot to
        // start with the earlier one's lines.
        calls.subList(0, before.size()).clear();
        // Taking the snapshots records saveSnapshot calls of its own.
        calls.removeIf(line -> line.startsWith("saveSnapshot"));
        return calls;
    }

    /** In this JVM: the payload records of a snapshot, or the calls before them. */
    static List<String> snapshot(boolean payloads) throws Exception {
        // Makes sure the agent is initialized in this JVM before saving.
        Agent.init();
        File file = temp(".txt");
        Controller.saveSnapshot(file);
        List<String> lines = lines(file);
        // Keeps payload lines when payloads is true and all other lines otherwise.
        lines.removeIf(line -> line.startsWith("payload ") != payloads);
        return lines;
    }

    /** Each expected text starts a line, after the line of the text before it. */
    static void assertInOrder(List<String> lines, String... expected) {
        int at = 0;
        for (String text : expected) {
            while (at < lines.size() && !lines.get(at).startsWith(text)) {
                at++;
            }
            // The increment moves past the matched line, so the next text must start a later line.
            assertTrue(text + " in order in " + lines, at++ < lines.size());
        }
    }

    interface Action {
        void run() throws Exception;
    }
}
