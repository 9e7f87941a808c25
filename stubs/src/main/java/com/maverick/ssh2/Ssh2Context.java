// Stand-in for Maverick's Ssh2Context.
package com.maverick.ssh2;

import com.maverick.ssh.SshContext;

public class Ssh2Context extends SshContext {
    public void setPreferredPublicKey(String algorithm) {
        m_preferredPublicKey = algorithm;
    }
}
