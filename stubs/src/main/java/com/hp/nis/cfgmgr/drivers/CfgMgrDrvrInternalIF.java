/*
 * Stand-in for the configuration manager's internal driver interface (host
 * API): the file transfer handles of a driver.
 */
package com.hp.nis.cfgmgr.drivers;

import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;

import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Vector;

public interface CfgMgrDrvrInternalIF {

    IFileTransferHandle getSecureFileTransferHandle(DevID devId) throws CfgMgrException;

    IFileTransferHandle getTftpFileTransferHandle(DevID devId)
            throws SocketException, UnknownHostException;

    Vector getTftpScpChanges();
}
