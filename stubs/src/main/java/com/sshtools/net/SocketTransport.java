// Stand-in for Maverick's SocketTransport. Keeps host and port; MINA sshd opens its own socket.
package com.sshtools.net;

import java.io.IOException;
import java.net.InetAddress;

public class SocketTransport {
    private final String m_host;
    private final int m_port;

    public SocketTransport(String host, int port) throws IOException {
        InetAddress.getByName(host); // UnknownHostException if it does not resolve
        m_host = host;
        m_port = port;
    }

    public String getHost() {
        return m_host;
    }

    public int getPort() {
        return m_port;
    }
}
