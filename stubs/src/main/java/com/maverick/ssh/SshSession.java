// Stand-in for Maverick's SshSession (a MINA sshd session channel).
package com.maverick.ssh;

import org.apache.sshd.client.channel.ClientChannel;

public class SshSession {
    private final ClientChannel m_channel;

    SshSession(ClientChannel channel) {
        m_channel = channel;
    }

    public void close() {
        m_channel.close(false);
    }
}
