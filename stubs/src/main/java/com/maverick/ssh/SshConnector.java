// Stand-in for Maverick's SshConnector, connecting through MINA sshd's SshClient.
package com.maverick.ssh;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.client.session.ClientSession.ClientSessionEvent;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.signature.Signature;
import com.maverick.ssh2.Ssh2Context;
import com.sshtools.net.SocketTransport;

public final class SshConnector {
    static final long TIMEOUT = 30000L;

    private final SshContext m_ssh1 = new SshContext();
    private final Ssh2Context m_ssh2 = new Ssh2Context();

    private SshConnector() {
    }

    public static SshConnector getInstance() throws SshException {
        if (!LicenseManager.isLicensed()) {
            throw new SshException("no valid licence");
        }
        return new SshConnector();
    }

    public SshContext getContext(int version) {
        if (version != 1 && version != 2) {
            throw new IllegalArgumentException("no SSH version " + version);
        }
        return version == 1 ? m_ssh1 : m_ssh2;
    }

    public SshClient connect(SocketTransport transport, String username) throws SshException {
        org.apache.sshd.client.SshClient client = org.apache.sshd.client.SshClient.setUpDefaultClient();
        String preferred = m_ssh2.m_preferredPublicKey;
        if (preferred != null) {
            List<NamedFactory<Signature>> sigs = new ArrayList<>(client.getSignatureFactories());
            sigs.sort(Comparator.comparing((NamedFactory<Signature> f) -> !preferred.equals(f.getName())));
            client.setSignatureFactories(sigs);
        }
        HostKeyVerification hkv = m_ssh2.m_hostKeyVerification;
        client.setServerKeyVerifier((session, address, key) -> {
            try {
                return hkv != null && hkv.verifyHost(transport.getHost(), new SshPublicKey(key));
            } catch (SshException e) {
                return false;
            }
        });
        client.start();
        try {
            // Only the transport's host and port are used here: MINA opens its own new TCP
            // connection to them, whereas Maverick runs SSH over the transport's already-connected
            // socket.
            ClientSession session = client.connect(username, transport.getHost(), transport.getPort())
                    .verify(TIMEOUT).getSession();
            // Wait for key exchange, so that a refused host key fails here.
            session.waitFor(EnumSet.of(ClientSessionEvent.WAIT_AUTH, ClientSessionEvent.CLOSED), TIMEOUT);
            if (!session.isOpen()) {
                throw new IOException("connection closed (host key refused?)");
            }
            return new MinaSshClient(client, session);
        } catch (IOException e) {
            client.stop();
            throw new SshException("connect to " + transport.getHost() + " failed: " + e.getMessage());
        }
    }
}
