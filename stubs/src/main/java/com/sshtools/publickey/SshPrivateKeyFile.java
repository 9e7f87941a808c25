// Stand-in for Maverick's SshPrivateKeyFile, parsed by MINA sshd's SecurityUtils.
package com.sshtools.publickey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.util.Iterator;
import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.util.security.SecurityUtils;
import com.maverick.ssh.SshPrivateKey;
import com.maverick.ssh.SshPublicKey;

public class SshPrivateKeyFile {
    private final byte[] m_data;

    SshPrivateKeyFile(byte[] data) {
        m_data = data;
    }

    public SshKeyPair toKeyPair(String passphrase) throws IOException, InvalidPassphraseException {
        boolean[] encrypted = {false};
        FilePasswordProvider passwords = (session, resource, retry) -> {
            encrypted[0] = true; // MINA only asks for encrypted keys
            return passphrase;
        };
        try {
            Iterable<KeyPair> pairs = SecurityUtils.loadKeyPairIdentities(null,
                    NamedResource.ofName("private key"), new ByteArrayInputStream(m_data), passwords);
            Iterator<KeyPair> it = pairs == null ? null : pairs.iterator();
            if (it == null || !it.hasNext()) {
                throw new IOException("no key pair in private key file");
            }
            KeyPair pair = it.next();
            return new SshKeyPair(new SshPrivateKey(pair.getPrivate()), new SshPublicKey(pair.getPublic()));
        } catch (IOException | GeneralSecurityException e) {
            if (encrypted[0]) {
                throw new InvalidPassphraseException("bad passphrase: " + e.getMessage());
            }
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        } catch (RuntimeException e) { // e.g. a format needing BouncyCastle
            throw new IOException("cannot read private key: " + e.getMessage(), e);
        }
    }
}
