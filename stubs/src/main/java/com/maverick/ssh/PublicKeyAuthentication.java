// Stand-in for Maverick's PublicKeyAuthentication.
package com.maverick.ssh;

public class PublicKeyAuthentication implements SshAuthentication {
    SshPrivateKey m_privateKey;
    SshPublicKey m_publicKey;

    public void setPrivateKey(SshPrivateKey key) {
        m_privateKey = key;
    }

    public void setPublicKey(SshPublicKey key) {
        m_publicKey = key;
    }
}
