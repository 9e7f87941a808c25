/*
 * Stand-in for the configuration manager's file transfer handle (host API).
 */
package com.hp.nis.cfgmgr.drivers;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.procurve.netmgmt.core.fsnmp.Snmp;
import com.procurve.netmgmt.core.fsnmp.Target;

import java.util.Vector;

public interface IFileTransferHandle {

    int isReadyToTransfer(DevID devId) throws CfgMgrException;

    int loginToScp() throws CfgMgrException;

    int logoutFromScp() throws CfgMgrException;

    void transferTo(String localFileName, String remoteFileName) throws CfgMgrException;

    void transferFrom(String localFileName, String remoteFileName) throws CfgMgrException;

    Vector getTftpScpMsgVect();

    void setInt(Snmp snmp, Target ftarget, DevID devId, String strOid, long lngValue)
            throws CfgMgrException;
}
