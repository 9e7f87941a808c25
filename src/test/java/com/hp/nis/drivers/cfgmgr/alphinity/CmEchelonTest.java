package com.hp.nis.drivers.cfgmgr.alphinity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cfgmgr.drivers.CfgMgrDevObj;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.doloader.DevID;
import com.hp.nis.standin.Device;
import com.hp.nis.standin.RunDriver;
import com.hp.nis.standin.TftpServer;

import java.io.File;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.snmp4j.smi.OID;

/**
 * CmEchelon against the echelon stand-in: configs through the TMS driver
 * that the host's registry hands it, versions and the CLI.
 */
public class CmEchelonTest {

    private static final String CONFIG = "hostname \"Echelon\"\ninterface lan\n   exit\n";

    private TftpServer m_tftp;
    private Device m_device;
    private CfgMgrDevObj m_driver;
    private DevID m_devid;

    @Before
    public void start() throws Exception {
        m_tftp = new TftpServer(JCoreFramework.getLocalHost(), 69, new File("data/download"));
        m_tftp.start();
        m_devid = RunDriver.loadDevID("stubs/devices/echelon.dev");
        m_device = new Device("echelon", m_devid.getAddress(), CONFIG);
        m_device.start();
        m_driver = RunDriver.loadDriver(CmEchelon.class.getName());
    }

    @After
    public void stop() {
        m_device.stop();
        m_tftp.close();
    }

    @Test
    public void getSwConfigIsBase64OfRunningConfig() throws Exception {
        String res = m_driver.getSwConfig(m_devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertEquals(new String(Base64.encodeBase64Chunked(CONFIG.getBytes())), res);
    }

    @Test
    public void sendConfigDeploysDecodedConfig() throws Exception {
        byte[] cfg = "hostname \"Deployed\"\n\u0001binary\u00ff".getBytes("ISO-8859-1");
        String res = m_driver.sendConfig(m_devid, Base64.encodeBase64String(cfg),
                CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        assertTrue(res, res.startsWith("Success: Configuration deployed on device"));
        assertArrayEquals(cfg, m_device.getRunningConfig().getBytes("ISO-8859-1"));
    }

    @Test
    public void deviceWithoutTmsDriverGivesNull() throws Exception {
        m_device.setValue("1.3.6.1.2.1.1.2.0", new OID("1.3.6.1.4.1.11.2.3.7.11.50"));
        assertNull(m_driver.getSwConfig(m_devid, CfgMgrScpConstants.CFGMGR_TFTP_ONLY));
    }

    @Test
    public void versions() throws Exception {
        assertEquals("E.2.04", m_driver.getOsVersion(m_devid));
        assertEquals("E.1.01", m_driver.getRomVersion(m_devid));
    }

    @Test
    public void commitWritesRunningConfigToStartup() throws Exception {
        m_driver.sendConfig(m_devid, Base64.encodeBase64String("hostname \"New\"\n".getBytes()),
                CfgMgrScpConstants.CFGMGR_TFTP_ONLY);
        CmCliEchelon session = (CmCliEchelon) m_driver.openSession(m_devid);
        assertEquals("", session.commit());
        session.logout();
        assertEquals("hostname \"New\"\n", m_device.getStartupConfig());
    }
}
