/*
 * Runs CmAlphinity against a Device started per test with CONFIG, while one TFTP server serves the
 * whole class. The tests read the config over TFTP and SCP, send configs, read versions and
 * hardware, wait for reboot and drive a CLI session. Some tests set SNMP values on the Device to
 * steer the driver or to check what it changed.
 */
package com.hp.nis.drivers.cfgmgr.alphinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cfgmgr.drivers.CfgMgrDevObj;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.Vt100Filter;
import com.hp.nis.drivers.util.GenDevice;
import com.hp.nis.standin.Device;
import com.hp.nis.standin.RunDriver;
import com.hp.nis.standin.TftpServer;

import java.io.File;
import java.util.Vector;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;

/**
 * CmAlphinity's jobs against the alphinity device stand-in, with this
 * host's TFTP server serving ./data/download/.
 */
public class CmAlphinityTest {

    private static final String CONFIG = "Running configuration:\n"
            + "; J8697A Configuration Editor; Created on release #K.15.02.0005\n"
            + "hostname \"Switch\"\nvlan 20\n   name \"MGMT\"\n   ip address 198.51.100.2 255.255.255.0\n"
            + "   exit\nmanagement-vlan 20\n";
    /**
     * OIDs read or set directly on the Device to steer or check the driver.
     */
    private static final String OID_TFTP_MODE = "1.3.6.1.4.1.11.2.14.11.5.1.7.1.5.6.0";
    private static final String OID_SSH_ADMIN = "1.3.6.1.4.1.11.2.14.11.5.1.7.1.20.1.0";
    private static final String OID_SCP_STATUS = "1.3.6.1.4.1.11.2.14.11.5.1.7.1.20.6.0";

    /**
     * The server is shared by all tests. The sendConfig test closes it and starts a new one
     * through startTftp.
     */
    private static TftpServer s_tftp;
    private Device m_device;
    private CfgMgrDevObj m_driver;
    private DevID m_devid;

    @BeforeClass
    public static void startTftp() throws Exception {
        s_tftp = new TftpServer(JCoreFramework.getLocalHost(), 69, new File("data/download"));
        s_tftp.start();
    }

    @AfterClass
    public static void stopTftp() {
        s_tftp.close();
    }

    @Before
    public void startDevice() throws Exception {
        m_devid = RunDriver.loadDevID("stubs/devices/alphinity.dev");
        m_device = new Device("alphinity", m_devid.getAddress(), CONFIG);
        m_device.start();
        m_driver = RunDriver.loadDriver(CmAlphinity.class.getName());
    }

    @After
    public void stopDevice() {
        m_device.stop();
    }

    @Test
    public void getSwConfigOverTftpInUnsecureMode() throws Exception {
        String res = m_driver.getSwConfig(m_devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        // The expected text starts at the newline before the first ';' line, dropping "Running
        // configuration:".
        assertEquals(CONFIG.substring(CONFIG.indexOf(';') - 1), res);
        Vector changes = ((CmAlphinity) m_driver).getTftpScpChanges();
        // The driver records the TFTP mode changes it made, and afterwards a separate GenDevice
        // session reads the TFTP mode OID as 1.
        assertEquals("[TFTP set on Unsecure Mode, TFTP set on Secure Mode]", changes.toString());
        GenDevice snmp = new GenDevice();
        snmp.open(m_devid);
        assertEquals(1, snmp.getLong(OID_TFTP_MODE));
        snmp.close();
    }

    @Test
    public void getSwConfigOverScpStopsAtLicence() throws Exception {
        m_devid.setManagementCliModeSSH(true);
        // The steps are cumulative. With SSH mode on, SCP-only fails with 26. After the SCP status
        // object is removed it fails with 40, and after SSH admin is also set to 2 it fails with
        // 41.
        assertCode(26, CfgMgrScpConstants.CFGMGR_SCP_ONLY);
        m_device.setValue(OID_SCP_STATUS, Null.noSuchObject);
        assertCode(40, CfgMgrScpConstants.CFGMGR_SCP_ONLY);
        m_device.setValue(OID_SSH_ADMIN, new Integer32(2));
        assertCode(41, CfgMgrScpConstants.CFGMGR_SCP_ONLY);
    }

    @Test
    public void getSwConfigFallsBackToTftp() throws Exception {
        m_devid.setManagementCliModeSSH(true);
        String res = m_driver.getSwConfig(m_devid,
                CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP);
        // The fallback prefixes the driver's notice and "$&$" to the config.
        assertEquals("no valid licence Proceeding with TFTP..$&$" + CONFIG.substring(CONFIG.indexOf(';') - 1), res);
    }

    @Test
    public void sendConfigReachesStartupConfigAndReboots() throws Exception {
        String cfg = "hostname \"Sent\"\nvlan 1\n   name \"DEFAULT_VLAN\"\n   exit";
        // Sent with a trailing newline, the config is found in startup config without it. A second
        // send of the same text gives "Identical:".
        String res = m_driver.sendConfig(m_devid, cfg + "\n", CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertTrue(res, res.startsWith("Success:./data/download/"));
        assertEquals(cfg, m_device.getStartupConfig());
        assertTrue(m_driver.waitForReboot(m_devid, 20000));
        res = m_driver.sendConfig(m_devid, cfg, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertTrue(res, res.startsWith("Identical:"));
        // With TFTP closed, the third send returns a "Failure:" string instead of throwing.
        // finally restarts the shared server so later tests still have one.
        s_tftp.close();
        try {
            res = m_driver.sendConfig(m_devid, "hostname \"Other\"", CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
            assertTrue(res, res.startsWith("Failure:Peer unreachable"));
        } finally {
            startTftp();
        }
    }

    @Test
    public void versionsAndHardware() throws Exception {
        assertEquals("K.15.02.0005", m_driver.getOsVersion(m_devid));
        assertEquals("K.15.01", m_driver.getRomVersion(m_devid));
        assertEquals("Chassis  \tProCurve J8697A Switch 5406zl Chassis\n"
                + "Slot A  \tProCurve J8702A 24p Gig-T zl Module\n", m_driver.getHwConfig(m_devid));
    }

    @Test
    public void waitForRebootFailsWhileDeviceIsSilent() throws Exception {
        // While the Device stays silent for 60000 ms, a 1000 ms wait must return false.
        m_device.reboot(60000);
        assertFalse(m_driver.waitForReboot(m_devid, 1000));
    }

    @Test
    public void openSessionAnswersCommands() throws Exception {
        AbstractDeviceCliSession session = m_driver.openSession(m_devid);
        // The echoed command is stripped, so "configure" answers "" and an unknown command returns
        // only the device's error text.
        assertEquals("", session.sendCLICommand("configure"));
        assertEquals("Invalid input: show flash", session.sendCLICommand("show flash"));
        session.logout();
        // A wrong password must fail with the code equal to Vt100Filter's FAILED_LOGIN.
        m_devid.setMgrPassword("wrong");
        try {
            m_driver.openSession(m_devid);
            fail("logged in with a wrong password");
        } catch (CfgMgrException e) {
            assertEquals(new Vt100Filter().FAILED_LOGIN, e.getExceptionCode());
        }
    }

    /**
     * Fails the test if getSwConfig returns at all; otherwise checks only the exception code.
     */
    private void assertCode(int code, long option) {
        try {
            m_driver.getSwConfig(m_devid, option);
            fail("SCP went through");
        } catch (CfgMgrException e) {
            assertEquals(code, e.getExceptionCode());
        }
    }
}
