package com.hp.nis.drivers.cfgmgr;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrDevObj;
import com.hp.nis.cfgmgr.drivers.CfgMgrDrvrInternalIF;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DeviceDataIF;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;
import com.hp.nis.drivers.cfgmgr.filetransfer.TFTPTransfer;
import com.hp.nis.drivers.util.GenDevice;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * All configuration manager driver extend this base class.
 */
public abstract class CfgMgrDevDriverObj extends GenDevice implements
        CfgMgrDevObj, CfgMgrDrvrInternalIF {

    /**
     * Database information given to driver both static information and session
     * specific information.
     */
    protected PropertyDB m_privateData;

    private static final String TFTP_PATH = "./data/download/";

    /**
     * Initialization routine for device, this saves the provided parameters
     * @param privateData
     *            Static information necessary for operation of driver.
     */
    public void initialize(PropertyDB privateData) {
        m_privateData = privateData;
    }

    /**
     * Is this driver associated with provided information, default is yes.
     */
    public boolean myDevice(DeviceDataIF devIf) {
        return true;
    }

    public int getVersion() {
        return 1;
    }

    public void setTracer(TracerIF tracer) {
        m_tif = tracer;
    }

    /**
     * Default implementation of the reboot to allow some configured amount of
     * time to go by.
     * @param devid
     *            Device identifier
     * @param timeout
     *            Time to wait in milliseconds
     * @return True if successful
     * @exception CfgMgrException
     */
    public boolean waitForReboot(DevID devid, long timeout)
            throws CfgMgrException {
        try {
            Thread.sleep(timeout);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    /**
     * Default implementation to send the config to the device.
     * @param devid
     *            Device identifier
     * @param cfg
     *            Configuration text to send
     * @param scpOption
     *            SCP option passed on to the driver.
     * @return String The result from sending the config followed by the
     *         local file name.
     * @exception CfgMgrException
     *                Exception on the sending of the config.
     */
    public String sendConfig(DevID devid, String cfg, long scpOption)
            throws CfgMgrException {
        String res = null;
        String uName = getUniqueFilename();
        String fName = TFTP_PATH + uName;

        // Write the file download.
        File f = new File(fName);
        try {
            FileWriter fOut = new FileWriter(f);
            PrintWriter out = new PrintWriter(fOut);
            cfg = cfg.trim();
            out.print(cfg);
            fOut.close();
        } catch (IOException e) {
            throw new CfgMgrException(e.getMessage());
        }

        String hostname;
        try {
            hostname = JCoreFramework.getLocalHost().getHostAddress();
        } catch (UnknownHostException uhe) {
            throw new CfgMgrException(uhe.getMessage(), 17);
        }
        res = sendConfig(devid, uName, hostname, scpOption);
        return res + fName;
    }

    /**
     * Extract the IP address of a specific device from a string.
     * @param input
     *            Input string that may contain IP address
     * @param type
     *            Name of the regex to look for
     * @return The IP address.
     */
    public abstract String extractIpAddress(String input, String type);

    /**
     * Global method to generate unique file name.
     * @return The unique file name.
     */
    protected String getUniqueFilename() {
        long t = System.currentTimeMillis();
        return "" + m_fileIdx.incrementAndGet() + t + "_cfg";
    }

    /**
     * Driver specific transfer of a config file already written locally.
     * @param devid
     *            Device identifier
     * @param fileName
     *            Name of the file to send
     * @param hostname
     *            Address of the local host
     * @param scpOption
     *            SCP option.
     * @return String The result from sending the config.
     * @exception CfgMgrException
     *                Exception on the sending of the config.
     */
    protected abstract String sendConfig(DevID devid, String fileName,
            String hostname, long scpOption) throws CfgMgrException;

    /**
     * Send trace message to tracer.
     */
    public void trace(int severity, String content) {
        if (m_tif != null)
            m_tif.trace(severity, content);
    }

    /**
     * Send stack trace to tracer.
     */
    public void stackTrace(int severity, String msg, Throwable t) {
        if (m_tif != null)
            m_tif.stackTrace(severity, msg, t);
    }

    /**
     * Retrieve the tracer instance.
     */
    public TracerIF getTracer() {
        return m_tif;
    }

    /**
     * Retrieve software config on device. Driver must override.
     * @param devid
     *            Device identifier
     * @param scpOption
     *            SCP option.
     * @return The software configuration.
     * @exception CfgMgrException
     */
    public abstract String getSwConfig(DevID devid, long scpOption)
            throws CfgMgrException;

    /**
     * Retrieve hardware information. Driver must override this.
     * @param devid
     *            Device identifier
     * @return Hardware configuration.
     * @exception CfgMgrException
     */
    public abstract String getHwConfig(DevID devid) throws CfgMgrException;

    /**
     * Retrieve software version and package. Driver must override this.
     * @param devid
     *            Device identifier
     * @return Software version and packages.
     * @exception CfgMgrException
     */
    public abstract String getOsVersion(DevID devid) throws CfgMgrException;

    /**
     * Retrieve the chassis_slot for a device. Default returns null.
     * @param devid
     *            Device identifier
     * @return chassis_slot if the devise is inside the chassis, otherwise null.
     * @exception CfgMgrException
     */
    public String getChassisSlot(DevID devid) throws CfgMgrException {
        return null;
    }

    /**
     * Retrieve the chassis IP address for a device. Default returns null.
     * @param devid
     *            Device identifier
     * @return chassis IP address if the devise is inside the chassis, otherwise null.
     * @exception CfgMgrException
     */
    public String getChassisIpAddress(DevID devid) throws CfgMgrException {
        return null;
    }

    /**
     * Set the chassis slot for driver; the default implementation does nothing.
     * @param chassisSlot
     * @throws CfgMgrException
     */
    public void setChassisSlot(String chassisSlot) throws CfgMgrException {

    }

    /**
     * Default openSession implementation returning null; drivers override
     * this method.
     */
    public AbstractDeviceCliSession openSession(DevID devid)
            throws CfgMgrException {
        return null;
    }

    /**
     * Returns an SCP transfer handle, or null if SCP is not enabled in the
     * driver data.
     */
    public IFileTransferHandle getSecureFileTransferHandle(DevID devId)
            throws CfgMgrException {
        SCPTransfer scpTransfer = null;

        boolean isScpSupported = m_privateData.getBoolean(null,
                IS_SCP_SUPPORTED, false);

        if (isScpSupported) {
            scpTransfer = new SCPTransfer(devId);
        }

        return scpTransfer;
    }

    /**
     * Implementation of this method will create a TFTP file transfer handle
     * @throws UnknownHostException
     * @throws SocketException
     */
    public IFileTransferHandle getTftpFileTransferHandle(DevID devId)
            throws SocketException, UnknownHostException {
        TFTPTransfer tftpTransfer = new TFTPTransfer(devId);
        return tftpTransfer;
    }

    /*
     * Returns the list of messages about TFTP and SCP support changes.
     */
    public Vector getTftpScpChanges() {
        return m_TftpScpMsg;
    }

    private TracerIF m_tif = null;

    private static final AtomicInteger m_fileIdx = new AtomicInteger();

    protected final static String IS_SCP_SUPPORTED = "isSCPSupported";

    /**
     * List of msg's about TFTP and SCP support changes.
     */
    protected Vector m_TftpScpMsg = new Vector();

}
