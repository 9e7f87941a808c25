// Stand-in for Maverick's HostKeyVerification.
package com.maverick.ssh;

public interface HostKeyVerification {
    boolean verifyHost(String hostname, SshPublicKey key) throws SshException;
}
