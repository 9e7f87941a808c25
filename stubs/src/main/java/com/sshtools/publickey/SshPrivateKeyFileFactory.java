// Stand-in for Maverick's SshPrivateKeyFileFactory.
package com.sshtools.publickey;

import java.io.IOException;
import java.io.InputStream;

public final class SshPrivateKeyFileFactory {
    public static SshPrivateKeyFile parse(InputStream in) throws IOException {
        try (InputStream stream = in) {
            byte[] data = stream.readAllBytes();
            if (data.length == 0) {
                throw new IOException("empty private key file");
            }
            return new SshPrivateKeyFile(data);
        }
    }
}
