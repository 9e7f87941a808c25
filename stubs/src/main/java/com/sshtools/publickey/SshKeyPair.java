// Stand-in for Maverick's SshKeyPair.
package com.sshtools.publickey;

import com.maverick.ssh.SshPrivateKey;
import com.maverick.ssh.SshPublicKey;

public class SshKeyPair {
    private final SshPrivateKey m_privateKey;
    private final SshPublicKey m_publicKey;

    SshKeyPair(SshPrivateKey privateKey, SshPublicKey publicKey) {
        m_privateKey = privateKey;
        m_publicKey = publicKey;
    }

    public SshPrivateKey getPrivateKey() {
        return m_privateKey;
    }

    public SshPublicKey getPublicKey() {
        return m_publicKey;
    }
}
