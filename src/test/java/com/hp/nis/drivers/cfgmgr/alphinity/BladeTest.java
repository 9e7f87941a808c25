/*
 * Runs each blade driver, once per parameter row, against a Device started with CONFIG and a TFTP
 * server started per test. The tests cover reading and sending configs, versions, hardware,
 * chassis slot and address, and opening a CLI session. One test also runs the driver class's main.
 * Each test starts a fresh server and Device in start(), and stop() closes both afterwards.
 */
package com.hp.nis.drivers.cfgmgr.alphinity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cfgmgr.drivers.CfgMgrDevObj;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.util.GenDevice;
import com.hp.nis.standin.Device;
import com.hp.nis.standin.RunDriver;
import com.hp.nis.standin.TftpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.snmp4j.smi.Integer32;

/**
 * The wireless blade drivers, CmLorenz and CmTokster, against the blade
 * stand-ins, with this host's TFTP server serving ./data/download/.
 */
@RunWith(Parameterized.class)
public class BladeTest {

    private static final String CONFIG = "Running configuration:\n; WESM Configuration\n"
            + "hostname \"Blade\"\nvlan 40\n   name \"MGMT\"\n"
            + "   ip address 198.51.100.60 255.255.255.0\n   exit\nmanagement-vlan 40\n";
    /** The config without the header before its first ';' line. */
    private static final String SW_CONFIG = CONFIG.substring(CONFIG.indexOf(';') - 1);

    @Parameters(name = "{0}")
    public static Collection<Object[]> blades() {
        // Each row gives the name of the .dev file and of the Device kind, the driver class, and
        // the OID base under which values are set on the Device.
        return Arrays.asList(new Object[][] {
                { "lorenz", CmLorenz.class, "1.3.6.1.4.1.11.2.3.7.11.17.11" },
                { "tokster", CmTokster.class, "1.3.6.1.4.1.11.2.3.7.11.50.14" } });
    }

    private final String m_kind;
    private final Class<?> m_driverClass;
    private final String m_base;
    private TftpServer m_tftp;
    private Device m_device;
    private CfgMgrDevObj m_driver;
    private DevID m_devid;

    public BladeTest(String kind, Class<?> driverClass, String base) {
        m_kind = kind;
        m_driverClass = driverClass;
        m_base = base;
    }

    @Before
    public void start() throws Exception {
        // The server is started per test because one test closes it early, and stop() closes it
        // again.
        m_tftp = new TftpServer(JCoreFramework.getLocalHost(), 69, new File("data/download"));
        m_tftp.start();
        m_devid = RunDriver.loadDevID("stubs/devices/" + m_kind + ".dev");
        // The Device answers on the DevID's address and starts with CONFIG.
        m_device = new Device(m_kind, m_devid.getAddress(), CONFIG);
        m_device.start();
        m_driver = RunDriver.loadDriver(m_driverClass.getName());
    }

    @After
    public void stop() {
        m_device.stop();
        m_tftp.close();
    }

    @Test
    public void getSwConfig() throws Exception {
        // TFTP-only returns the config without its header. SCP with fallback prefixes a notice and
        // "$&$". SCP alone throws, since these drivers report no SCP.
        assertEquals(SW_CONFIG, m_driver.getSwConfig(m_devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
        assertEquals("SecureCopy not supported for this device. proceeding with TFTP..$&$" + SW_CONFIG, m_driver.getSwConfig(m_devid,
                CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP));
        try {
            m_driver.getSwConfig(m_devid, CfgMgrScpConstants.CFGMGR_SCP_ONLY);
            fail("SCP on a driver without SCP");
        } catch (CfgMgrException e) {
            assertEquals("SecureCopy not supported for this device.", e.getMessage());
        }
    }

    @Test
    public void getSwConfigTimesOutWhenCopyNeverCompletes() throws Exception {
        // With no TFTP server the device's copy never completes. The driver must give up with code
        // 16 and still close its SNMP session.
        m_tftp.close();
        try {
            m_driver.getSwConfig(m_devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
            fail("copy to a host without TFTP server completed");
        } catch (CfgMgrException e) {
            assertEquals(16, e.getExceptionCode());
        }
        // m_snmp is protected in GenDevice and this test is in another package, so it is read by
        // reflection; null means close() ran.
        Field snmp = GenDevice.class.getDeclaredField("m_snmp");
        snmp.setAccessible(true);
        assertNull("SNMP session left open", snmp.get(m_driver));
    }

    @Test
    public void sendConfigResetsBladeWithNewStartupConfig() throws Exception {
        String cfg = "hostname \"Sent\"\nvlan 40\n   name \"MGMT\"\n   exit";
        // The blade must hold the sent config as both startup and running config, then come back
        // within 20000 ms.
        String res = m_driver.sendConfig(m_devid, cfg, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertTrue(res, res.startsWith("Success:"));
        assertEquals(cfg, m_device.getStartupConfig());
        assertEquals(cfg, m_device.getRunningConfig());
        assertTrue(m_driver.waitForReboot(m_devid, 20000));
    }

    @Test
    public void hardwareVersionAndChassis() throws Exception {
        assertEquals("Wireless Services Module  \tJ9051A Wireless Edge Services zl Module\n"
                + "1  \tJ9050A Radio Port 1\n2  \tJ9050A Radio Port 2\n", m_driver.getHwConfig(m_devid));
        assertEquals("2.1.3.4", m_driver.getOsVersion(m_devid));
        m_device.setValue(m_base + ".1.1.2.1.3.1.3.1", new Integer32(1));
        assertEquals("2.1.2.10", m_driver.getOsVersion(m_devid));
        assertEquals("C", m_driver.getChassisSlot(m_devid));
        assertEquals("192.0.2.50", m_driver.getChassisIpAddress(m_devid));
    }

    @Test
    public void openSessionThroughChassisSlot() throws Exception {
        // Only slot C reaches the blade. With A, openSession throws with this message, trailing
        // space included.
        m_driver.setChassisSlot("C");
        assertNotNull(m_driver.openSession(m_devid));
        m_driver.setChassisSlot("A");
        try {
            m_driver.openSession(m_devid);
            fail("opened a session through the wrong slot");
        } catch (CfgMgrException e) {
            assertEquals("Could not access the blade through its chassis ", e.getMessage());
        }
    }

    @Test
    public void mainPrintsOsVersion() throws Exception {
        // main prints to System.out, so the stream is swapped for a buffer and restored in finally
        // even if main throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The (Object) cast keeps varargs from spreading the String array into separate
            // arguments, so main gets one argument, the device's IP address.
            m_driverClass.getMethod("main", String[].class).invoke(null,
                    (Object) new String[] { m_devid.getIpAddress() });
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString(), printed.toString().contains("os version2.1.3.4"));
    }
}
