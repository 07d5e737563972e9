package com.zendeno.agent;

/**
 * Starts an application under the agent: Launcher <main class> <arguments>.
 */
public class Launcher {

    public static void main(String[] args) throws Exception {
        // The agent is initialized with the class name before Class.forName loads and initializes
        // the class.
        Agent.initFromMainClass(args[0]);
        Class mainClass = Class.forName(args[0]);
        // Drops the class name from the arguments, so ["Main", "a", "b"] becomes ["a", "b"]; with
        // no arguments at all, args[0] throws.
        String[] mainArgs = new String[args.length - 1];
        System.arraycopy(args, 1, mainArgs, 0, mainArgs.length);
        // The application's main runs here only when Agent.executeMain returns true.
        if (Agent.executeMain(mainClass, mainArgs)) {
            mainClass.getMethod("main", new Class[] {String[].class}).invoke(null, new Object[] {mainArgs});
        }
    }
}
