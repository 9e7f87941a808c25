/*
 * Checks driver work that needs no device. Each of three drivers must pick the management address
 * out of config text. SwanSCPTransfer's readiness must follow the DevID's CLI mode and manager
 * password, and the secure-transfer handle must differ between two initialized drivers.
 */
package com.hp.nis.drivers.cfgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.alphinity.CmAlphinity;
import com.hp.nis.drivers.cfgmgr.alphinity.CmLorenz;
import com.hp.nis.drivers.cfgmgr.alphinity.CmTokster;
import com.hp.nis.drivers.cfgmgr.filetransfer.SCPTransfer;
import com.hp.nis.drivers.cfgmgr.filetransfer.SwanSCPTransfer;

import java.net.InetAddress;

import org.junit.Test;

/**
 * The jobs that need no device: finding the management address in a config
 * and choosing the file transfer.
 */
public class DriverWithoutDeviceTest {

    private static final String VLANS = "hostname \"Sw\"\n"
            + "vlan 1\n   name \"DEFAULT_VLAN\"\n   ip address 192.0.2.2 255.255.255.0\n   exit\n"
            + "vlan 20\n   name \"MGMT\"\n   ip address 198.51.100.2 255.255.255.0\n   exit\n";

    private static final CfgMgrDevDriverObj[] DRIVERS = { new CmAlphinity(), new CmLorenz(), new CmTokster() };

    @Test
    public void extractIpAddressFindsManagementVlan() {
        // Each assertion is labelled with the driver's simple class name, so a failure names the
        // driver.
        for (CfgMgrDevDriverObj driver : DRIVERS)
            assertEquals(driver.getClass().getSimpleName(), "198.51.100.2",
                    driver.extractIpAddress(VLANS + "management-vlan 20\n", "203.0.113.9"));
    }

    @Test
    public void extractIpAddressFallsBackToPrimaryVlan() {
        for (CfgMgrDevDriverObj driver : DRIVERS)
            assertEquals(driver.getClass().getSimpleName(), "198.51.100.2",
                    driver.extractIpAddress(VLANS + "primary-vlan 20\n", "203.0.113.9"));
    }

    @Test
    public void extractIpAddressKeepsOldAddressWithoutVlan() {
        // With neither a management-vlan nor a primary-vlan line, the second argument comes back
        // unchanged.
        for (CfgMgrDevDriverObj driver : DRIVERS)
            assertEquals(driver.getClass().getSimpleName(), "203.0.113.9",
                    driver.extractIpAddress("hostname \"Sw\"\npassword manager\n", "203.0.113.9"));
    }

    @Test
    public void swanScpIsReadyOnlyInSshModeWithManagerPassword() throws Exception {
        DevID devid = new DevID(InetAddress.getLoopbackAddress(), null);
        SwanSCPTransfer scp = new SwanSCPTransfer(devid);
        // Steps are cumulative on the same DevID: with neither SSH mode nor a manager password the
        // answer is 4, SSH mode alone gives 5, and both give 0.
        assertEquals(4, scp.isReadyToTransfer(devid));
        devid.setManagementCliModeSSH(true);
        assertEquals(5, scp.isReadyToTransfer(devid));
        devid.setMgrPassword("procurve");
        assertEquals(0, scp.isReadyToTransfer(devid));
    }

    @Test
    public void secureTransferHandleFollowsIsScpSupported() throws Exception {
        DevID devid = new DevID(InetAddress.getLoopbackAddress(), null);
        CmAlphinity alphinity = new CmAlphinity();
        // Each driver is initialized from its own properties resource before the handle is asked
        // for. For the same DevID, CmAlphinity then gives an SCPTransfer and CmTokster null.
        alphinity.initialize(new PropertyDB(CmAlphinity.class.getResourceAsStream("CmAlphinity.properties")));
        CmTokster tokster = new CmTokster();
        tokster.initialize(new PropertyDB(CmTokster.class.getResourceAsStream("CmTokster.properties")));
        assertTrue(alphinity.getSecureFileTransferHandle(devid) instanceof SCPTransfer);
        assertNull(tokster.getSecureFileTransferHandle(devid));
    }
}
