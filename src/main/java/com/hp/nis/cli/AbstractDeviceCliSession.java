package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CliFilterIF;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.TelnetClient;

/**
 * A telnet CLI session to a device, logged in with the manager credentials
 * of its DevID. Every answer is read through the session's filter.
 */
public abstract class AbstractDeviceCliSession {

    /** Driver private data. */
    protected PropertyDB m_privateData;

    /** Filter that reads the device's answers. */
    protected CliFilterIF m_filter;

    /** Exception codes of the filter for a refused login and connection. */
    protected int m_failedLogin;
    protected int m_failedConnection;

    protected DevID m_devid;

    /**
     * May be null, so every trace goes through trace(), which skips a null tracer.
     */
    private TracerIF m_tif;
    private TelnetClient m_telnet = null;
    private InputStream m_in;
    private OutputStream m_out;
    /**
     * Stays null until loginAuthenticate succeeds, so reads made before then pass null to the
     * filter.
     */
    private String m_startOfPrompt = null;

    private static final int TELNET_PORT = 23;
    private static final int BUFFER_SIZE = 4096;
    private static final int TIMEOUT = 30000;
    private static final Pattern USERNAME = Pattern.compile("[Uu]sername:\\s*$");
    private static final Pattern PASSWORD = Pattern.compile("[Pp]assword:\\s*$");
    private static final Pattern PROMPT = Pattern.compile("[#>]\\s*$");

    public AbstractDeviceCliSession(DevID devid, TracerIF tracer, PropertyDB privateData)
            throws CfgMgrException {
        m_devid = devid;
        m_tif = tracer;
        m_privateData = privateData;
    }

    /**
     * Connects to the device and answers its login prompts with the manager
     * credentials, then waits for the prompt.
     */
    public void loginAuthenticate() throws CfgMgrException {
        m_telnet = new TelnetClient();
        m_telnet.setDefaultTimeout(TIMEOUT);
        // With no reader thread, reads on m_in run on the calling thread, and the default timeout
        // set above applies to them.
        m_telnet.setReaderThread(false);
        try {
            m_telnet.connect(m_devid.getAddress(), TELNET_PORT);
        } catch (IOException e) {
            trace(5, "AbstractDeviceCliSession: connect failed " + m_devid + " " + e);
            throw new CfgMgrException("Connection failed: " + e.getMessage(), m_failedConnection);
        }
        m_in = m_telnet.getInputStream();
        m_out = m_telnet.getOutputStream();

        // Each read stops at the first of these to arrive. A device that asks no username goes
        // straight to the password step, and one that asks nothing lands on the prompt.
        Pattern[] login = { USERNAME, PASSWORD, PROMPT };
        String text = m_filter.filterStream(m_in, BUFFER_SIZE, login, null, TIMEOUT);
        if (USERNAME.matcher(text).find()) {
            send(m_devid.getMgrUsername());
            text = m_filter.filterStream(m_in, BUFFER_SIZE, login, null, TIMEOUT);
        }
        if (PASSWORD.matcher(text).find()) {
            send(m_devid.getMgrPassword());
            text = m_filter.filterStream(m_in, BUFFER_SIZE, login, null, TIMEOUT);
        }
        // A repeated username or password question ends here, so a wrong password never loops. The
        // socket is closed before throwing.
        if (!PROMPT.matcher(text).find()) {
            logout();
            throw new CfgMgrException("Login failed: " + m_devid, m_failedLogin);
        }
        // Last line "Switch# " gives prompt "Switch#" and m_startOfPrompt "Switch". trim() leaves
        // '#' or '>' as the last character, because PROMPT matched.
        String prompt = text.substring(text.lastIndexOf('\n') + 1).trim();
        m_startOfPrompt = prompt.substring(0, prompt.length() - 1);
        trace(5, "AbstractDeviceCliSession: logged in " + m_devid + " prompt " + prompt);
    }

    /**
     * Regular expression of the device's prompt as seen at login.
     */
    public String getSentinal() {
        // Any text may sit between the start and '#' or '>', so "Switch(config)# " still matches
        // after a mode change.
        return Pattern.quote(m_startOfPrompt) + "[^\\n]*[#>]\\s*$";
    }

    /**
     * Sends a command and returns the answer, without the echoed command
     * and the prompt.
     */
    public String sendCLICommand(String command) throws CfgMgrException {
        Pattern[] term = { Pattern.compile(getSentinal()) };
        return termPatternSet(command, term);
    }

    /**
     * Sends a command and reads the answer until one of the patterns.
     */
    public String termPatternSet(String command, Pattern[] term) throws CfgMgrException {
        send(command);
        String res = telnetRawRead(term);
        // The echo is stripped only when the answer begins with the exact command. Otherwise the
        // answer is returned whole.
        if (res.startsWith(command))
            res = res.substring(command.length()).trim();
        return res;
    }

    /**
     * Reads on until one of the patterns.
     */
    public String telnetRawRead(Pattern[] term) throws CfgMgrException {
        return m_filter.filterStream(m_in, BUFFER_SIZE, term, m_startOfPrompt, TIMEOUT);
    }

    public void logout() {
        try {
            // Does nothing before a connect or after a disconnect. Errors are traced, never
            // thrown.
            if (m_telnet != null && m_telnet.isConnected())
                m_telnet.disconnect();
        } catch (IOException e) {
            trace(8, "AbstractDeviceCliSession: logout " + e);
        }
    }

    public void trace(int severity, String content) {
        if (m_tif != null)
            m_tif.trace(severity, content);
    }

    private void send(String line) throws CfgMgrException {
        try {
            // getBytes() uses the platform default charset. Each line ends in CR LF.
            m_out.write((line + "\r\n").getBytes());
            m_out.flush();
        } catch (IOException e) {
            throw new CfgMgrException(e.getMessage(), m_failedConnection);
        }
    }
}
