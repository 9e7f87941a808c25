/*
 * Stand-in for the configuration manager's driver interface (host API):
 * the jobs the host calls on a loaded driver.
 */
package com.hp.nis.cfgmgr.drivers;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.DeviceDataIF;
import com.hp.nis.doloader.TracerIF;

public interface CfgMgrDevObj {

    void initialize(PropertyDB privateData);

    boolean myDevice(DeviceDataIF devIf);

    int getVersion();

    void setTracer(TracerIF tracer);

    TracerIF getTracer();

    String getSwConfig(DevID devid, long scpOption) throws CfgMgrException;

    String sendConfig(DevID devid, String cfg, long scpOption) throws CfgMgrException;

    String getHwConfig(DevID devid) throws CfgMgrException;

    String getOsVersion(DevID devid) throws CfgMgrException;

    String getRomVersion(DevID devid) throws CfgMgrException;

    boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException;

    String extractIpAddress(String input, String type);

    String getChassisSlot(DevID devid) throws CfgMgrException;

    String getChassisIpAddress(DevID devid) throws CfgMgrException;

    void setChassisSlot(String chassisSlot) throws CfgMgrException;

    AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException;
}
