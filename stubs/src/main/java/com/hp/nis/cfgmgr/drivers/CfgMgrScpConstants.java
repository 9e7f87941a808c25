/*
 * Stand-in for the configuration manager's file transfer options (host API):
 * bit flags, TFTP_ONLY apart from every SCP combination.
 */
package com.hp.nis.cfgmgr.drivers;

public interface CfgMgrScpConstants {

    long CFGMGR_TFTP_ONLY = 1;

    long CFGMGR_SCP_ONLY = 2;

    long CFGMGR_SCP_NOT_SUPPORTED = 4;

    long CFGMGR_SCP_FAILED_OVER_TFTP = 8;
}
