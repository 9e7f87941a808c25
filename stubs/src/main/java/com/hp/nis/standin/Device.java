/*
 * Stand-in for the devices the drivers manage: one program, four kinds
 * (alphinity switch, lorenz and tokster wireless blades, echelon), each on a
 * loopback address of its own and built from a running-config file. It
 * answers SNMP on 161/udp (the values of its kind, from <kind>.mib beside
 * this class), serves its configs over TFTP on 69/udp and has a telnet CLI
 * on 23/tcp. It is not a device: it does what the drivers ask of one.
 *
 * Usage: Device <alphinity|lorenz|tokster|echelon> <address> <running-config file>
 */
package com.hp.nis.standin;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPClient;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class Device implements CommandResponder {

    /** Manager credentials of every device. */
    public static final String USERNAME = "manager";
    public static final String PASSWORD = "procurve";

    /** How long a reboot keeps the device silent. */
    public static final long REBOOT_MILLIS = 3000;

    private static final String READ_COMMUNITY = "public";
    private static final String WRITE_COMMUNITY = "private";
    private static final String OID_hpSwitchIpTftpMode = "1.3.6.1.4.1.11.2.14.11.5.1.7.1.5.6.0";
    private static final int UNSECURE = 2;
    /** Configs are kept byte for byte. */
    private static final Charset LATIN1 = StandardCharsets.ISO_8859_1;

    private String m_kind;
    private InetAddress m_address;
    private String m_base = "";
    private TreeMap<OID, Variable> m_mib = new TreeMap<>();
    private volatile String m_running;
    private volatile String m_startup;
    private volatile long m_silentUntil = 0;

    private Snmp m_snmp;
    private TftpServer m_tftp;
    private ServerSocket m_telnet;

    public Device(String kind, InetAddress address, String runningConfig) throws IOException {
        m_kind = kind;
        m_address = address;
        m_running = runningConfig;
        m_startup = runningConfig;
        String mib = kind;
        if (kind.equals("lorenz") || kind.equals("tokster")) {
            mib = "blade";
            m_base = kind.equals("lorenz") ? "1.3.6.1.4.1.11.2.3.7.11.17.11" : "1.3.6.1.4.1.11.2.3.7.11.50.14";
        }
        InputStream in = Device.class.getResourceAsStream(mib + ".mib");
        if (in == null)
            throw new IllegalArgumentException("unknown kind " + kind);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null;) {
            String[] f = line.replace("BASE", m_base).split(" ", 3);
            if (f.length < 2 || line.startsWith("#"))
                continue;
            String value = f.length > 2 ? f[2] : "";
            m_mib.put(new OID(f[0]), f[1].equals("i") ? new Integer32(Integer.parseInt(value))
                    : f[1].equals("o") ? new OID(value)
                    : f[1].equals("a") ? new IpAddress(value) : new OctetString(value));
        }
        reader.close();
    }

    public void start() throws IOException {
        m_snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(m_address, 161)));
        m_snmp.addCommandResponder(this);
        m_snmp.listen();
        m_tftp = new TftpServer(m_address, 69, null) {
            protected byte[] read(String fileName) {
                return readFile(fileName);
            }

            protected boolean write(String fileName, byte[] data) {
                return writeFile(fileName, data);
            }
        };
        m_tftp.start();
        m_telnet = new ServerSocket(23, 5, m_address);
        Thread t = new Thread(this::acceptCli, "telnet " + m_address);
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            m_snmp.close();
            m_telnet.close();
        } catch (IOException e) {
            // closing anyway
        }
        m_tftp.close();
    }

    public String getRunningConfig() {
        return m_running;
    }

    public String getStartupConfig() {
        return m_startup;
    }

    /** Sets an SNMP value, as the device's own management would. */
    public void setValue(String oid, Variable value) {
        m_mib.put(new OID(oid), value);
    }

    /** Reboots: silent for the given time, then running the startup config. */
    public void reboot(long millis) {
        m_running = m_startup;
        m_silentUntil = System.currentTimeMillis() + millis;
    }

    private boolean isSilent() {
        return System.currentTimeMillis() < m_silentUntil;
    }

    // ---------------------------------------------------------------- SNMP

    public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
        PDU req = event.getPDU();
        String community = new String(event.getSecurityName());
        boolean write = req.getType() == PDU.SET;
        // Every request with a wrong community, or any request while the device is silent, is
        // dropped without an answer. The SNMP version of the request is never looked at, so v1 and
        // v2c requests get the same answers.
        if (isSilent() || req.getType() == PDU.RESPONSE || !community.equals(WRITE_COMMUNITY)
                && (write || !community.equals(READ_COMMUNITY)))
            return;
        PDU resp = new PDU(req);
        resp.setType(PDU.RESPONSE);
        synchronized (m_mib) {
            for (int i = 0; i < resp.size(); i++) {
                VariableBinding vb = resp.get(i);
                // Only GETNEXT walks the tree. A GETBULK falls through to the exact-match branches
                // below, unlike an SNMP agent, which returns successors up to max-repetitions.
                if (req.getType() == PDU.GETNEXT) {
                    Map.Entry<OID, Variable> next = m_mib.higherEntry(vb.getOid());
                    vb.setOid(next == null ? vb.getOid() : next.getKey());
                    // Past the last OID this gives endOfMibView even to a v1 request, where a v1
                    // agent answers with a noSuchName error.
                    vb.setVariable(next == null ? Null.endOfMibView : next.getValue());
                } else if (!m_mib.containsKey(vb.getOid())) {
                    // A set of an unknown OID gives notWritable whatever the version, where v1
                    // agents use noSuchName. Bindings before it are already stored, so a set here
                    // is not all-or-nothing as in SNMP.
                    if (write) {
                        resp.setErrorStatus(PDU.notWritable);
                        resp.setErrorIndex(i + 1);
                        break;
                    }
                    vb.setVariable(Null.noSuchObject);
                } else if (write) {
                    // Any type is stored as sent, with no wrongType or value check.
                    m_mib.put(vb.getOid(), vb.getVariable());
                    onSet(vb.getOid().toDottedString(), vb.getVariable());
                } else {
                    vb.setVariable(m_mib.get(vb.getOid()));
                }
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(),
                    event.getSecurityModel(), event.getSecurityName(), event.getSecurityLevel(),
                    resp, event.getMaxSizeResponsePDU(), event.getStateReference(),
                    new StatusInformation());
        } catch (Exception e) {
            System.err.println("Device " + m_address + ": SNMP answer failed: " + e);
        }
        event.setProcessed(true);
    }

    /** Side effects of a set: the blades' file copy and system reset. */
    private void onSet(String oid, Variable value) {
        if (oid.equals(m_base + ".1.1.2.1.5.3.0") && value.toInt() == 1) {
            m_mib.put(new OID(m_base + ".1.1.2.1.5.4.0"), new Integer32(2));
            String src = value(m_base + ".1.1.2.1.5.1.0");
            String dest = value(m_base + ".1.1.2.1.5.2.0");
            Thread t = new Thread(() -> copy(src, dest));
            t.setDaemon(true);
            t.start();
        } else if (oid.equals(m_base + ".1.4.1.1.1.0") && value.toInt() == 1) {
            reboot(REBOOT_MILLIS);
        }
    }

    private String value(String oid) {
        Variable v = m_mib.get(new OID(oid));
        return v instanceof OctetString ? new String(((OctetString) v).getValue()) : null;
    }

    /** A blade's file-manage copy: running config to tftp://host/file, or tftp://host/file to startup. */
    private void copy(String src, String dest) {
        int status = 1;
        String reason = "";
        try {
            Matcher tftp = Pattern.compile("tftp://([^/\\s]+)/(\\S+)").matcher(src + " " + dest);
            if (!tftp.find())
                throw new IOException("unsupported copy " + src + " to " + dest);
            if (src.equals("system:running-config"))
                tftpPut(tftp.group(1), tftp.group(2), m_running.getBytes(LATIN1));
            else if (dest.equals("nvram:startup-config"))
                m_startup = new String(tftpGet(tftp.group(1), tftp.group(2)), LATIN1);
            else
                throw new IOException("unsupported copy " + src + " to " + dest);
        } catch (IOException e) {
            status = 3;
            reason = e.getMessage();
        }
        synchronized (m_mib) {
            m_mib.put(new OID(m_base + ".1.1.2.1.5.5.0"), new OctetString(reason));
            m_mib.put(new OID(m_base + ".1.1.2.1.5.4.0"), new Integer32(status));
        }
    }

    // ---------------------------------------------------------------- TFTP

    private byte[] readFile(String fileName) {
        if (fileName.equals("startup-config"))
            return m_startup.getBytes(LATIN1);
        if (!fileName.equals("running-config"))
            return null;
        Variable mode = m_mib.get(new OID(OID_hpSwitchIpTftpMode));
        if (mode != null && mode.toInt() != UNSECURE)
            return null;
        return m_running.getBytes(LATIN1);
    }

    private boolean writeFile(String fileName, byte[] data) {
        if (!m_kind.equals("echelon") || !fileName.equals("running-config"))
            return false;
        m_running = new String(data, LATIN1);
        return true;
    }

    private static TFTPClient tftpClient() throws IOException {
        TFTPClient client = new TFTPClient();
        client.setDefaultTimeout(Duration.ofSeconds(1));
        client.setMaxTimeouts(3);
        client.open();
        return client;
    }

    static byte[] tftpGet(String host, String file) throws IOException {
        TFTPClient client = tftpClient();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            client.receiveFile(file, TFTP.BINARY_MODE, out, host);
            return out.toByteArray();
        } finally {
            client.close();
        }
    }

    static void tftpPut(String host, String file, byte[] data) throws IOException {
        TFTPClient client = tftpClient();
        try {
            client.sendFile(file, TFTP.BINARY_MODE, new ByteArrayInputStream(data), host);
        } finally {
            client.close();
        }
    }

    // ---------------------------------------------------------------- CLI

    private void acceptCli() {
        while (!m_telnet.isClosed()) {
            try {
                Socket s = m_telnet.accept();
                if (isSilent()) {
                    s.close();
                    continue;
                }
                Thread t = new Thread(() -> cli(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void cli(Socket s) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    LATIN1));
            OutputStream out = socket.getOutputStream();
            boolean loggedIn = false;
            for (int tries = 0; tries < 3 && !loggedIn; tries++) {
                write(out, tries == 0 ? "Username: " : "Invalid password\r\nUsername: ");
                String user = readLine(in);
                write(out, "Password: ");
                String password = readLine(in);
                loggedIn = USERNAME.equals(user) && PASSWORD.equals(password);
            }
            if (!loggedIn)
                return;
            write(out, "\r\n" + prompt());
            for (String line; (line = readLine(in)) != null;) {
                write(out, line + "\r\n");
                String answer = command(line.trim());
                if (answer == null)
                    return;
                write(out, (answer.isEmpty() ? "" : answer + "\r\n") + prompt());
                if (answer.startsWith("Rebooting")) {
                    reboot(REBOOT_MILLIS);
                    return;
                }
            }
        } catch (IOException e) {
            // session ends
        }
    }

    /** Answers one CLI command; null ends the session. */
    private String command(String line) {
        String[] words = line.split("\\s+");
        if (line.equals("logout") || line.equals("exit"))
            return null;
        if (line.equals("write mem") || line.equals("write memory")) {
            m_startup = m_running;
            return "";
        }
        if (line.equals("configure") || line.isEmpty())
            return "";
        if (words.length == 2 && words[0].equals("wireless-services"))
            return words[1].equals(value(m_base + ".2.2.3.0")) ? "" : "Invalid input: " + words[1];
        if (words.length == 5 && line.startsWith("copy tftp startup-config") && m_kind.equals("alphinity")) {
            byte[] data;
            try {
                data = tftpGet(words[3], words[4]);
            } catch (IOException e) {
                return "TFTP download failed: Peer unreachable";
            }
            if (new String(data, LATIN1).equals(m_startup))
                return "Downloaded file identical to the current startup config";
            m_startup = new String(data, LATIN1);
            return "Rebooting switch...";
        }
        return "Invalid input: " + line;
    }

    /** The prompt: the hostname of the running config, VT100 coded on switches and blades. */
    private String prompt() {
        Matcher m = Pattern.compile("hostname \"([^\"]*)\"").matcher(m_running);
        String name = m.find() ? m.group(1) : "HP";
        return (m_kind.equals("echelon") ? "" : "\u001B[1;24r\u001B[24;1H") + name + "# ";
    }

    private static String readLine(BufferedReader in) throws IOException {
        String line = in.readLine();
        return line == null ? null : line.replace("\0", "");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(LATIN1));
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: Device <alphinity|lorenz|tokster|echelon> <address> <running-config file>");
            System.exit(2);
        }
        String config = new String(Files.readAllBytes(Paths.get(args[2])), LATIN1);
        Device device = new Device(args[0], InetAddress.getByName(args[1]), config);
        device.start();
        System.out.println(args[0] + " device on " + args[1] + " (SNMP 161/udp, TFTP 69/udp, telnet 23/tcp)");
        Thread.currentThread().join(); // serves until killed
    }
}
