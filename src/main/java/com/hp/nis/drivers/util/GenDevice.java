package com.hp.nis.drivers.util;

import com.hp.nis.doloader.DevID;
import com.procurve.netmgmt.core.fsnmp.AsnObj;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Snmp;
import com.procurve.netmgmt.core.fsnmp.Target;

import java.io.IOException;

/**
 * SNMP access to one device, the base of every driver.
 */
public class GenDevice {

    /** SNMP session of the open device, null when closed. */
    protected Snmp m_snmp = null;

    /** SNMP target of the open device. */
    protected Target m_ftarget = null;

    private static final String OID_sysObjectID = ".1.3.6.1.2.1.1.2.0";

    /**
     * Opens an SNMP session to the device, closing any session left open.
     * @param devid
     *            Device identifier, with its SNMP version and credentials
     */
    public void open(DevID devid) throws IOException {
        // Closing first means a second open() does not keep the earlier Snmp session alive.
        close();
        if (devid.getActiveSnmpVersion() == 3) {
            m_ftarget = new Target(devid.getIpAddress(), devid.getSnmpUsername(),
                    devid.getSnmpAuthPassword(), devid.getSnmpPrivPassword(),
                    devid.getSnmpAuthHash(), devid.getSnmpPrivType());
        } else {
            // Only version 3 uses the user credentials. Version 0 stays 0, and any other value
            // becomes 1.
            m_ftarget = new Target(devid.getActiveSnmpVersion() == 0 ? 0 : 1,
                    devid.getIpAddress(), devid.getSnmpReadCommunityName(),
                    devid.getSnmpWriteCommunityName());
        }
        m_ftarget.setTimeout(devid.getSnmpTimeout());
        m_ftarget.setRetry(devid.getSnmpRetry());
        try {
            m_snmp = new Snmp();
        } catch (RuntimeException e) {
            // Callers handle a single exception type. m_ftarget is already replaced, while m_snmp
            // stays null.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Closes the SNMP session; does nothing when none is open.
     */
    public void close() {
        if (m_snmp != null)
            m_snmp.destroy();
        // A null m_snmp marks the device as closed. get and set need open() first, since they
        // dereference it.
        m_snmp = null;
    }

    public String getString(String oid) throws IOException {
        return get(oid).asString();
    }

    public long getLong(String oid) throws IOException {
        return get(oid).asLong();
    }

    public void setLong(String oid, long value) throws IOException {
        Msg req = m_snmp.createMsg(m_ftarget);
        // The cast keeps only the low 32 bits, so 2147483648L is sent as -2147483648.
        req.getPdu().addVB(oid, new AsnObj((int) value));
        Msg resp = m_snmp.set(m_ftarget, req);
        if (!resp.isOk())
            throw new IOException(resp.getErrString());
    }

    /**
     * Reads the sysObjectID of the device, opening it; it is left open.
     */
    public String getSysOID(DevID devid) throws IOException {
        open(devid);
        return getString(OID_sysObjectID);
    }

    public String getSysObjId(DevID devid) throws IOException {
        return getSysOID(devid);
    }

    private AsnObj get(String oid) throws IOException {
        Msg req = m_snmp.createMsg(m_ftarget);
        req.getPdu().addOid(oid);
        Msg resp = m_snmp.get(m_ftarget, req);
        if (!resp.isOk())
            throw new IOException(resp.getErrString());
        // Only the first variable binding of the answer is used.
        return resp.getPdu().getVal(0);
    }
}
