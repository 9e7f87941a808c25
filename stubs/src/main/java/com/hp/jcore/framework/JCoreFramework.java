/*
 * Stand-in for the host framework (host API): where this host is reached
 * by devices (system property jcore.localhost) and its working folder
 * (system property jcore.workingFolder, else the current folder).
 */
package com.hp.jcore.framework;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class JCoreFramework {

    public static InetAddress getLocalHost() throws UnknownHostException {
        String host = System.getProperty("jcore.localhost");
        return host == null ? InetAddress.getLocalHost() : InetAddress.getByName(host);
    }

    public static String getWorkingFolder() {
        return System.getProperty("jcore.workingFolder", System.getProperty("user.dir"));
    }
}
