/*
 * Fixes the reader for Alphinity sessions: the constructor installs a Vt100Filter and takes that
 * filter's failure codes.
 */
package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.Vt100Filter;

/**
 * Telnet CLI session to an Alphinity device, read through the VT100 filter.
 */
public abstract class AbstractCliAlphinity extends AbstractDeviceCliSession {

    public AbstractCliAlphinity(DevID devid, TracerIF tracer, PropertyDB privateData)
            throws CfgMgrException {
        super(devid, tracer, privateData);
        // The base constructor leaves m_filter unset, and every read of loginAuthenticate goes
        // through it, so it must be set here.
        Vt100Filter filter = new Vt100Filter();
        m_filter = filter;
        // These codes are what the base session puts into the CfgMgrException it throws when the
        // login or the connection is refused.
        m_failedLogin = filter.FAILED_LOGIN;
        m_failedConnection = filter.FAILED_CONNECTION;
    }
}
