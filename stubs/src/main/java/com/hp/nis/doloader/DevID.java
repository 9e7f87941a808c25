/*
 * Stand-in for the configuration manager's device identifier (host API):
 * the address of a device and the credentials the host keeps for it.
 */
package com.hp.nis.doloader;

import java.net.InetAddress;

public class DevID {

    private InetAddress m_address;
    private String m_name;

    private int m_snmpVersion = 1;
    private String m_readCommunity = "public";
    private String m_writeCommunity = "private";
    private String m_snmpUsername = "";
    private String m_snmpAuthPassword = "";
    private String m_snmpPrivPassword = "";
    private String m_snmpAuthHash = "MD5";
    private String m_snmpPrivType = "DES";
    private int m_snmpTimeout = 2000;
    private int m_snmpRetry = 1;

    private boolean m_cliModeSSH = false;
    private int m_sshAuthType = 0;
    private int m_sshPort = 22;
    private String m_mgrUsername = "";
    private String m_mgrPassword = "";
    private String m_opUsername = "";
    private String m_opPassword = "";
    private String m_publicKey = null;

    public DevID(InetAddress address, String name) {
        m_address = address;
        m_name = name;
    }

    public InetAddress getAddress() {
        return m_address;
    }

    public String getIpAddress() {
        return m_address.getHostAddress();
    }

    public int getActiveSnmpVersion() {
        return m_snmpVersion;
    }

    public String getSnmpReadCommunityName() {
        return m_readCommunity;
    }

    public void setSnmpReadCommName(String community) {
        m_readCommunity = community;
    }

    public String getSnmpWriteCommunityName() {
        return m_writeCommunity;
    }

    public void setSnmpWriteCommName(String community) {
        m_writeCommunity = community;
    }

    public String getSnmpUsername() {
        return m_snmpUsername;
    }

    public String getSnmpAuthPassword() {
        return m_snmpAuthPassword;
    }

    public String getSnmpPrivPassword() {
        return m_snmpPrivPassword;
    }

    public String getSnmpAuthHash() {
        return m_snmpAuthHash;
    }

    public String getSnmpPrivType() {
        return m_snmpPrivType;
    }

    public int getSnmpTimeout() {
        return m_snmpTimeout;
    }

    public void setSnmpTimeout(int timeout) {
        m_snmpTimeout = timeout;
    }

    public int getSnmpRetry() {
        return m_snmpRetry;
    }

    public void setSnmpRetry(int retry) {
        m_snmpRetry = retry;
    }

    public boolean isManagementCliModeSSH() {
        return m_cliModeSSH;
    }

    public void setManagementCliModeSSH(boolean ssh) {
        m_cliModeSSH = ssh;
    }

    public int getSSHAuthType() {
        return m_sshAuthType;
    }

    public int getSSHPort() {
        return m_sshPort;
    }

    public String getMgrUsername() {
        return m_mgrUsername;
    }

    public void setMgrUsername(String username) {
        m_mgrUsername = username;
    }

    public String getMgrPassword() {
        return m_mgrPassword;
    }

    public void setMgrPassword(String password) {
        m_mgrPassword = password;
    }

    public String getOpUsername() {
        return m_opUsername;
    }

    public String getOpPassword() {
        return m_opPassword;
    }

    /** The login name for public key authentication: the manager's. */
    public String getUsername() {
        return m_mgrUsername;
    }

    public String getPublicKey() {
        return m_publicKey;
    }

    public String toString() {
        return "DevID[" + getIpAddress() + (m_name == null ? "" : " " + m_name) + "]";
    }
}
