/*
 * Echelon CLI session whose only addition is commit, which sends the literal command write mem
 * through sendCLICommand and returns the reply.
 */
package com.hp.nis.drivers.cfgmgr.alphinity;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCliEchelon;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public class CmCliEchelon extends AbstractCliEchelon {

	public CmCliEchelon(DevID devid, TracerIF tracer, PropertyDB privateData) throws CfgMgrException {
		super(devid, tracer, privateData);
	}

	public String commit() throws CfgMgrException {
		return sendCLICommand( "write mem");
	}
	
}
