// Stand-in for Maverick's ScpClient, handing on to MINA sshd's ScpClientCreator.
package com.sshtools.scp;

import java.io.IOException;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.channel.exception.SshChannelOpenException;
import org.apache.sshd.scp.client.ScpClient.Option;
import org.apache.sshd.scp.client.ScpClientCreator;
import com.maverick.ssh.ChannelOpenException;
import com.maverick.ssh.MinaSshClient;
import com.maverick.ssh.SshClient;
import com.maverick.ssh.SshException;

public class ScpClient {
    private final ClientSession m_session;

    public ScpClient(SshClient client) {
        m_session = ((MinaSshClient) client).getSession();
    }

    public void get(String localFile, String remoteFile, boolean recursive)
            throws SshException, ChannelOpenException {
        try {
            ScpClientCreator.instance().createScpClient(m_session).download(remoteFile, localFile, options(recursive));
        } catch (IOException e) {
            throw failure(e);
        }
    }

    public void put(String localFile, String remoteFile, boolean recursive)
            throws SshException, ChannelOpenException {
        try {
            ScpClientCreator.instance().createScpClient(m_session).upload(localFile, remoteFile, options(recursive));
        } catch (IOException e) {
            throw failure(e);
        }
    }

    private static Option[] options(boolean recursive) {
        return recursive ? new Option[] {Option.Recursive} : new Option[0];
    }

    private static SshException failure(IOException e) throws ChannelOpenException {
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof SshChannelOpenException) {
                throw new ChannelOpenException(t.getMessage());
            }
        }
        return new SshException(e.getMessage());
    }
}
