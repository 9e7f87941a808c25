// Stand-in for Maverick's SshClient.
package com.maverick.ssh;

public interface SshClient {
    boolean isAuthenticated();

    int authenticate(SshAuthentication auth) throws SshException;

    SshSession openSessionChannel() throws SshException, ChannelOpenException;

    void disconnect();
}
