// Replaces the com.obmevan OS utilities: tells the operating system from os.name.
package com.obmevan.share.utils.os;

public class OSSystemState {

    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isUnix() {
        return OS.contains("nix") || OS.contains("nux") || OS.contains("aix");
    }

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }
}
