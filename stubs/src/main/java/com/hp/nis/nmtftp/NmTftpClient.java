/*
 * Stand-in for HP's nmtftp NmTftpClient, handing on to commons-net's
 * TFTPClient: one transfer at a time, run in a background thread, its
 * state polled with getTransferStatus().
 */
package com.hp.nis.nmtftp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;

public class NmTftpClient {

    private static final Duration TIMEOUT = Duration.ofSeconds(2);
    private static final int MAX_TIMEOUTS = 4;

    private final TFTPClient m_client = new TFTPClient();
    private volatile NmTftpStatus m_status =
            new NmTftpStatus(NmTftpStatus.IN_PROGRESS, "No transfer started");
    private Thread m_thread;

    public NmTftpClient() throws SocketException, UnknownHostException {
        m_client.setDefaultTimeout(TIMEOUT);
        m_client.setMaxTimeouts(MAX_TIMEOUTS);
        m_client.open();
    }

    /**
     * Starts a binary transfer with the TFTP server at address (port 69) in
     * a background thread and returns at once.
     *
     * @param direction 0 = get remoteFile into localFile, 1 = put localFile as remoteFile
     */
    public synchronized void startTransfer(int direction, String address, String remoteFile,
            String localFile) throws NmTftpException {
        if (direction != 0 && direction != 1) {
            throw new NmTftpException("Unknown transfer direction " + direction);
        }
        if (m_thread != null && m_thread.isAlive()) {
            throw new NmTftpException("A transfer is already in progress");
        }
        InetAddress host;
        try {
            host = InetAddress.getByName(address);
        } catch (UnknownHostException e) {
            throw new NmTftpException("Unknown host " + address);
        }
        File local = new File(localFile);
        if (direction == 1 && !local.isFile()) {
            throw new NmTftpException("No local file " + localFile);
        }
        if (!m_client.isOpen()) {
            try {
                m_client.open();
            } catch (SocketException e) {
                throw new NmTftpException("Cannot open the TFTP client: " + e.getMessage());
            }
        }
        m_status = new NmTftpStatus(NmTftpStatus.IN_PROGRESS, "Transfer in progress");
        m_thread = new Thread(() -> transfer(direction, host, remoteFile, local),
                "NmTftpClient " + address + " " + remoteFile);
        m_thread.setDaemon(true);
        m_thread.start();
    }

    public NmTftpStatus getTransferStatus() {
        return m_status;
    }

    public void close() {
        m_client.close();
    }

    private void transfer(int direction, InetAddress host, String remoteFile, File local) {
        try {
            if (direction == 0) {
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                m_client.receiveFile(remoteFile, TFTP.BINARY_MODE, data, host, TFTP.DEFAULT_PORT);
                writeLocal(local, data.toByteArray());
                m_status = new NmTftpStatus(NmTftpStatus.DONE,
                        "Received " + remoteFile + " (" + data.size() + " bytes)");
            } else {
                try (InputStream in = new FileInputStream(local)) {
                    m_client.sendFile(remoteFile, TFTP.BINARY_MODE, in, host, TFTP.DEFAULT_PORT);
                }
                m_status = new NmTftpStatus(NmTftpStatus.DONE,
                        "Sent " + remoteFile + " (" + local.length() + " bytes)");
            }
        } catch (IOException | RuntimeException e) {
            m_status = new NmTftpStatus(NmTftpStatus.FAILED,
                    (direction == 0 ? "Get of " + remoteFile + " from " : "Put of " + remoteFile + " to ")
                    + host.getHostAddress() + " failed: " + e.getMessage());
        }
    }

    /** Writes a received file; a failed write leaves no partial file. */
    private static void writeLocal(File local, byte[] data) throws IOException {
        try {
            Files.write(local.toPath(), data);
        } catch (IOException e) {
            local.delete();
            throw e;
        }
    }
}
