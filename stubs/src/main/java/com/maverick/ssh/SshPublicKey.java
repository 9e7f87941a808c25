// Stand-in for Maverick's SshPublicKey (fingerprint by MINA sshd's KeyUtils).
package com.maverick.ssh;

import java.security.PublicKey;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.digest.BuiltinDigests;

public class SshPublicKey {
    final PublicKey m_key;

    public SshPublicKey(PublicKey key) {
        m_key = key;
    }

    // Maverick's form: colon-separated MD5 hex, without MINA's "MD5:" prefix.
    public String getFingerprint() throws SshException {
        String fp = KeyUtils.getFingerPrint(BuiltinDigests.md5, m_key);
        if (fp == null || !fp.startsWith("MD5:")) {
            throw new SshException("cannot fingerprint key: " + fp);
        }
        return fp.substring(4);
    }
}
