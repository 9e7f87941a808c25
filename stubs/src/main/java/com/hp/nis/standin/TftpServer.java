/*
 * A small TFTP server for the stand-ins (commons-net TFTP packets): used by
 * the device stand-in for its files and by the host example for this host's
 * ./data/download/. Octet and netascii are both treated as binary, 512-byte
 * blocks, each transfer in its own thread on its own socket.
 */
package com.hp.nis.standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.time.Duration;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPRequestPacket;

public class TftpServer {

    private static final Duration TIMEOUT = Duration.ofSeconds(1);
    private static final int MAX_RETRIES = 5;
    private static final int BLOCK = TFTPPacket.SEGMENT_SIZE;

    private final InetAddress m_address;
    private final File m_folder;
    private final TFTP m_tftp = new TFTP();
    private volatile boolean m_running = true;
    private Thread m_thread;

    /**
     * Binds to address:port; creates folder if missing (folder may be null
     * when a subclass overrides read and write).
     */
    public TftpServer(InetAddress address, int port, File folder) throws SocketException {
        m_address = address;
        m_folder = folder;
        if (folder != null) {
            folder.mkdirs();
        }
        m_tftp.setDefaultTimeout(Duration.ZERO);
        m_tftp.open(port, address);
    }

    /** Serves requests in a daemon thread. */
    public synchronized void start() {
        if (m_thread != null) {
            return;
        }
        m_thread = new Thread(this::serve, "TftpServer " + m_address.getHostAddress());
        m_thread.setDaemon(true);
        m_thread.start();
    }

    /** Stops serving and releases the port. */
    public void close() {
        m_running = false;
        m_tftp.close();
        Thread thread;
        synchronized (this) {
            thread = m_thread;
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** @return the content of fileName in the folder, or null if not found */
    protected byte[] read(String fileName) {
        if (m_folder == null || !isPlainName(fileName)) {
            return null;
        }
        File file = new File(m_folder, fileName);
        if (!file.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    /** Writes data as fileName into the folder; @return false if refused */
    protected boolean write(String fileName, byte[] data) {
        if (m_folder == null || !isPlainName(fileName)) {
            return false;
        }
        try {
            Files.write(new File(m_folder, fileName).toPath(), data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static boolean isPlainName(String fileName) {
        return fileName != null && !fileName.isEmpty() && !fileName.contains("/")
                && !fileName.contains("\\") && !fileName.contains("..");
    }

    private void serve() {
        while (m_running) {
            TFTPPacket packet;
            try {
                packet = m_tftp.receive();
            } catch (TFTPPacketException e) {
                continue;
            } catch (IOException | RuntimeException e) {
                if (!m_running || !m_tftp.isOpen()) {
                    return;
                }
                continue;
            }
            int type = packet.getType();
            if (type == TFTPPacket.READ_REQUEST || type == TFTPPacket.WRITE_REQUEST) {
                TFTPRequestPacket request = (TFTPRequestPacket) packet;
                Thread transfer = new Thread(() -> handle(request),
                        "TftpServer " + request.getFilename());
                transfer.setDaemon(true);
                transfer.start();
            }
        }
    }

    /** Handles one request on its own socket (same address, port 0). */
    private void handle(TFTPRequestPacket request) {
        TFTP tftp = new TFTP();
        tftp.setDefaultTimeout(TIMEOUT);
        try {
            tftp.open(0, m_address);
            if (request.getType() == TFTPPacket.READ_REQUEST) {
                sendFile(tftp, request);
            } else {
                receiveFile(tftp, request);
            }
        } catch (IOException e) {
            // the transfer is given up
        } finally {
            tftp.close();
        }
    }

    private void sendFile(TFTP tftp, TFTPRequestPacket request) throws IOException {
        InetAddress host = request.getAddress();
        int port = request.getPort();
        byte[] data = read(request.getFilename());
        if (data == null) {
            tftp.send(new TFTPErrorPacket(host, port, TFTPErrorPacket.FILE_NOT_FOUND,
                    "File not found: " + request.getFilename()));
            return;
        }
        int block = 1;
        int offset = 0;
        while (true) {
            int length = Math.min(BLOCK, data.length - offset);
            TFTPPacket packet = new TFTPDataPacket(host, port, block, data, offset, length);
            if (exchange(tftp, packet, TFTPPacket.ACKNOWLEDGEMENT, block) == null) {
                return;
            }
            offset += length;
            if (length < BLOCK) {
                return;
            }
            block = (block + 1) & 0xffff;
        }
    }

    private void receiveFile(TFTP tftp, TFTPRequestPacket request) throws IOException {
        InetAddress host = request.getAddress();
        int port = request.getPort();
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int block = 0;
        TFTPPacket reply = new TFTPAckPacket(host, port, block);
        while (true) {
            TFTPDataPacket data = (TFTPDataPacket) exchange(tftp, reply, TFTPPacket.DATA,
                    (block + 1) & 0xffff);
            if (data == null) {
                return;
            }
            content.write(data.getData(), data.getDataOffset(), data.getDataLength());
            block = data.getBlockNumber();
            reply = new TFTPAckPacket(host, port, block);
            if (data.getDataLength() < BLOCK) {
                break;
            }
        }
        // The file name is only checked here, after the whole upload has been held in memory. A
        // refused name gets ACCESS_VIOLATION in place of the last ACK, although TFTP also lets a
        // server refuse a write request at once.
        if (write(request.getFilename(), content.toByteArray())) {
            tftp.send(reply);
        } else {
            tftp.send(new TFTPErrorPacket(host, port, TFTPErrorPacket.ACCESS_VIOLATION,
                    "Access violation: " + request.getFilename()));
        }
    }

    /**
     * Sends packet and waits for the answer of the given type and block,
     * sending packet again on a timeout.
     *
     * @return the answer, or null if the peer failed, sent an ERROR or never answered
     */
    private TFTPPacket exchange(TFTP tftp, TFTPPacket packet, int type, int block)
            throws IOException {
        InetAddress host = packet.getAddress();
        int port = packet.getPort();
        tftp.send(packet);
        int retries = 0;
        while (true) {
            TFTPPacket received;
            try {
                received = tftp.receive();
            } catch (InterruptedIOException e) {
                if (++retries > MAX_RETRIES) {
                    return null;
                }
                tftp.send(packet);
                continue;
            } catch (TFTPPacketException e) {
                continue;
            }
            if (!host.equals(received.getAddress()) || port != received.getPort()) {
                tftp.send(new TFTPErrorPacket(received.getAddress(), received.getPort(),
                        TFTPErrorPacket.UNKNOWN_TID, "Unexpected host or port"));
                continue;
            }
            if (received.getType() == TFTPPacket.ERROR) {
                return null;
            }
            if (received.getType() == type && blockOf(received) == block) {
                return received;
            }
            // a duplicate or stray packet: keep waiting
        }
    }

    private static int blockOf(TFTPPacket packet) {
        if (packet instanceof TFTPDataPacket) {
            return ((TFTPDataPacket) packet).getBlockNumber();
        }
        if (packet instanceof TFTPAckPacket) {
            return ((TFTPAckPacket) packet).getBlockNumber();
        }
        return -1;
    }
}
