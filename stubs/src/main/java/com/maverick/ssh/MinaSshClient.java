// Stand-in for Maverick's SSH2 client class, over a MINA sshd ClientSession.
package com.maverick.ssh;

import java.io.IOException;
import java.security.KeyPair;
import org.apache.sshd.client.channel.ChannelSession;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.session.ConnectionService;

public final class MinaSshClient implements SshClient {
    private final org.apache.sshd.client.SshClient m_client;
    private final ClientSession m_session;

    MinaSshClient(org.apache.sshd.client.SshClient client, ClientSession session) {
        m_client = client;
        m_session = session;
    }

    public ClientSession getSession() {
        return m_session;
    }

    public boolean isAuthenticated() {
        return m_session.isAuthenticated();
    }

    public int authenticate(SshAuthentication auth) throws SshException {
        // Only password and public-key authentication are taken here, while Maverick also offers
        // other kinds such as keyboard-interactive. Each identity also stays registered on the
        // MINA session, so a later call offers the earlier identities again.
        if (auth instanceof PasswordAuthentication) {
            m_session.addPasswordIdentity(((PasswordAuthentication) auth).m_password);
        } else if (auth instanceof PublicKeyAuthentication) {
            PublicKeyAuthentication pk = (PublicKeyAuthentication) auth;
            m_session.addPublicKeyIdentity(new KeyPair(pk.m_publicKey.m_key, pk.m_privateKey.m_key));
        } else {
            throw new SshException("unsupported authentication " + auth);
        }
        try {
            m_session.auth().verify(SshConnector.TIMEOUT);
        } catch (IOException e) {
            if (!m_session.isOpen()) {
                throw new SshException("authentication failed: " + e.getMessage());
            }
        }
        return isAuthenticated() ? 1 : 2; // Maverick's COMPLETE and FAILED
    }

    public SshSession openSessionChannel() throws SshException, ChannelOpenException {
        if (!isAuthenticated()) {
            throw new SshException("not authenticated");
        }
        ChannelSession channel = new ChannelSession();
        try {
            m_session.getService(ConnectionService.class).registerChannel(channel);
            channel.open().verify(SshConnector.TIMEOUT);
            return new SshSession(channel);
        } catch (IOException e) {
            channel.close(true);
            if (!m_session.isOpen()) {
                throw new SshException(e.getMessage());
            }
            throw new ChannelOpenException(e.getMessage());
        }
    }

    public void disconnect() {
        m_session.close(false);
        m_client.stop();
    }
}
