package com.zendeno.agent;

/**
 * Entry point when the agent jar is attached to a running JVM.
 */
public class AttachManager {

    static boolean attachMode;

    public static void agentmain(String args) {
        // Set before initAttach, so code run during initialization already sees attach mode.
        attachMode = true;
        Agent.initAttach();
    }
}
