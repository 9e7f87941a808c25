// Stand-in for Maverick's SshContext.
package com.maverick.ssh;

public class SshContext {
    protected HostKeyVerification m_hostKeyVerification;
    protected String m_preferredPublicKey; // set through Ssh2Context

    public void setHostKeyVerification(HostKeyVerification hkv) {
        m_hostKeyVerification = hkv;
    }
}
