/*
 * Fixes the reader for Echelon sessions: the constructor installs a plain CliFilter and takes that
 * filter's failure codes.
 */
package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.CliFilter;

/**
 * Telnet CLI session to an Echelon device, read through the CLI filter.
 */
public abstract class AbstractCliEchelon extends AbstractDeviceCliSession {

    public AbstractCliEchelon(DevID devid, TracerIF tracer, PropertyDB privateData)
            throws CfgMgrException {
        super(devid, tracer, privateData);
        // The base constructor leaves m_filter unset, and every read of the session goes through
        // it, so it must be set before login.
        CliFilter filter = new CliFilter();
        m_filter = filter;
        // These codes end up in the CfgMgrException thrown when the login or the connection is
        // refused.
        m_failedLogin = filter.FAILED_LOGIN;
        m_failedConnection = filter.FAILED_CONNECTION;
    }
}
