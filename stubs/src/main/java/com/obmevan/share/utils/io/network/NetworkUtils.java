// Replaces the com.obmevan network utilities: finds a free port.
package com.obmevan.share.utils.io.network;

import java.io.IOException;
import java.net.ServerSocket;

public class NetworkUtils {

    /** The first port from start, within count ports, that can be bound; else fallback. */
    public static int findAvailablePort(int start, int count, int fallback) {
        for (int port = start; port < start + count; port++) {
            try (ServerSocket socket = new ServerSocket(port)) {
                return port;
            } catch (IOException e) {
                // taken: try the next one
            }
        }
        return fallback;
    }
}
