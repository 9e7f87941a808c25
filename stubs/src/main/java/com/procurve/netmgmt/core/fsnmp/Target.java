// Stand-in for HP's fsnmp class Target, handing the work on to snmp4j.
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.AbstractTarget;
import org.snmp4j.CommunityTarget;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;

/**
 * An SNMP agent at port 161 of an address, with the credentials to reach it.
 */
public class Target {

    private final int m_version;
    private final UdpAddress m_address;
    private final String m_readCommunity;
    private final String m_writeCommunity;
    private final UsmUser m_user;
    private final int m_securityLevel;
    private long m_timeout = 2000;
    private int m_retries = 1;

    /**
     * An SNMPv1 (version 0) or SNMPv2c (version 1) agent.
     */
    public Target(int version, String ip, String readCommunity, String writeCommunity) {
        m_version = version == 0 ? SnmpConstants.version1 : SnmpConstants.version2c;
        m_address = new UdpAddress(ip + "/161");
        m_readCommunity = readCommunity == null ? "" : readCommunity;
        m_writeCommunity = writeCommunity == null ? "" : writeCommunity;
        m_user = null;
        m_securityLevel = SecurityLevel.NOAUTH_NOPRIV;
    }

    /**
     * An SNMPv3 agent and user.
     * @param authHash "MD5" or "SHA"
     * @param privType "DES" or "AES"
     */
    public Target(String ip, String user, String authPassword, String privPassword,
                  String authHash, String privType) {
        m_version = SnmpConstants.version3;
        m_address = new UdpAddress(ip + "/161");
        m_readCommunity = null;
        m_writeCommunity = null;
        boolean auth = authPassword != null && !authPassword.isEmpty();
        boolean priv = auth && privPassword != null && !privPassword.isEmpty();
        m_securityLevel = priv ? SecurityLevel.AUTH_PRIV : auth ? SecurityLevel.AUTH_NOPRIV
                : SecurityLevel.NOAUTH_NOPRIV;
        OID authId = "SHA".equalsIgnoreCase(authHash) ? AuthSHA.ID : AuthMD5.ID;
        OID privId = "AES".equalsIgnoreCase(privType) ? PrivAES128.ID : PrivDES.ID;
        m_user = new UsmUser(new OctetString(user),
                auth ? authId : null, auth ? new OctetString(authPassword) : null,
                priv ? privId : null, priv ? new OctetString(privPassword) : null);
    }

    public void setTimeout(long milliseconds) {
        m_timeout = milliseconds;
    }

    public void setRetry(int retries) {
        m_retries = retries;
    }

    /** The SNMPv3 user, or null for a community target. */
    UsmUser user() {
        return m_user;
    }

    boolean isV3() {
        return m_version == SnmpConstants.version3;
    }

    /** The snmp4j target for a request; a SET uses the write community. */
    org.snmp4j.Target<UdpAddress> toSnmp4j(boolean write) {
        AbstractTarget<UdpAddress> t;
        if (isV3()) {
            t = new UserTarget<>(m_address, m_user.getSecurityName(), new byte[0],
                    m_securityLevel);
        } else {
            t = new CommunityTarget<>(m_address,
                    new OctetString(write ? m_writeCommunity : m_readCommunity));
        }
        t.setVersion(m_version);
        t.setTimeout(m_timeout);
        t.setRetries(m_retries);
        return t;
    }
}
