// Stand-in for Maverick's SshPrivateKey.
package com.maverick.ssh;

import java.security.PrivateKey;

public class SshPrivateKey {
    final PrivateKey m_key;

    public SshPrivateKey(PrivateKey key) {
        m_key = key;
    }
}
