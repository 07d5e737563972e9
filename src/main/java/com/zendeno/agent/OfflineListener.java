package com.zendeno.agent;

import java.io.IOException;
import java.net.ServerSocket;

class OfflineListener {

    /**
     * Opens the listener socket of offline mode on that port; null when it cannot be opened.
     */
    static ServerSocket start(int port) {
        try {
            // Port 0 binds any free port. Callers must handle the null return.
            return new ServerSocket(port);
        } catch (IOException e) {
            System.err.println("ZendeNo> Could not listen on port " + port + ": " + e.getMessage());
            return null;
        }
    }
}
