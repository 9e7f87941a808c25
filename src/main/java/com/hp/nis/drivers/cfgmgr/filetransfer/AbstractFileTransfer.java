/*
 * Prepares a device for SCP file transfer by reading and writing SNMP objects, and keeps an
 * optional tracer plus a vector of messages describing each change it makes. isReadyToTransfer
 * first checks the management CLI mode, the SSH auth type and the matching credential. It then
 * confirms SSH is on and returns early if the SSH file server is already on. Otherwise it switches
 * off the TFTP client and server objects (IPv4 and IPv6) that report active, then enables the SSH
 * file server, appending a message for each change. The status readers and setInt accept a null
 * Snmp or Target, build their own, and destroy only an Snmp they created themselves.
 * isReadyToTransfer shares one Snmp across all its calls and destroys it on each exit from its SSH
 * branches.
 */
package com.hp.nis.drivers.cfgmgr.filetransfer;

import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.procurve.netmgmt.core.fsnmp.AsnObj;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Snmp;
import com.procurve.netmgmt.core.fsnmp.Target;

import java.util.Vector;

public abstract class AbstractFileTransfer implements IFileTransferHandle
{
    /**
     * When this is null, trace and stackTrace do nothing.
     */
    protected TracerIF m_tif = null;
    protected DevID m_devID;

    // Mib Objects for SSH and TFTP status
    public static final String OID_hpSwitchSshAdminStatus = ".1.3.6.1.4.1.11.2.14.11.5.1.7.1.20.1.0";
    public static final String OID_hpSwitchSshFileServerAdminStatus = "1.3.6.1.4.1.11.2.14.11.5.1.7.1.20.6.0"; 
    public static final String OID_hpicfDownloadTftpConfig = "1.3.6.1.4.1.11.2.14.11.1.3.5.0";
    public static final String OID_hpicfDownloadTftpServerConfig = "1.3.6.1.4.1.11.2.14.11.1.3.6.0";
    public static final String OID_hpicfDownloadTftp6Config = "1.3.6.1.4.1.11.2.14.11.1.3.7.0"; 
    public static final String OID_hpicfDownloadTftp6ServerConfig = "1.3.6.1.4.1.11.2.14.11.1.3.8.0"; 

    /**
     * These are the integer values written to, and compared against, the SSH and TFTP status
     * objects.
     */
    public static final int ENABLE = 1;
    public static final int DISABLE = 2;
    protected boolean scpSftpClientMutuallyExclusive = false;
    protected boolean scpSftpServerMutuallyExclusive = false;
    protected boolean scpSupported = true;
    
    /**
     * Return codes of isReadyToTransfer. SCP_READY is returned both when SCP was already on and
     * after it was enabled successfully.
     */
    public static final int SCP_READY = 0;         // scp is ready for use
    public static final int SSH_NOT_SUPPORTED = 1; // scp unsupported b/c no ssh
    public static final int SSH_NOT_ENABLED = 2;   // scp unsupported b/c ssh disabled
    public static final int SCP_COULD_NOT_BE_ENABLED = 3;  // SCP Could Not be ENABLED

    public static final int SSH_NOT_PREFERRED_CLI_MODE = 4;   // scp unsupported b/c ssh is not the cli mode
    public static final int MANAGER_ACCESS_NOT_PRESENT = 5;   // scp unsupported b/c manager password missing
    public static final int KEY_NOT_PRESENT = 6;   // scp unsupported b/c public key missing
    
    /**
     * Entries are appended on every device change and never cleared in this class, so repeated
     * calls accumulate messages unless setTftpScpMsgVect replaces the vector.
     */
    protected Vector m_tftpScpMsgVect = new Vector();

    /**
     * No SNMP traffic happens when the CLI mode is not SSH or the needed credential is empty. In
     * those cases the method returns SSH_NOT_PREFERRED_CLI_MODE, MANAGER_ACCESS_NOT_PRESENT or
     * KEY_NOT_PRESENT.
     */
    @Override
    public int isReadyToTransfer(DevID devId) throws CfgMgrException {
    	// Get Snmp Instance and Target
    	
    	int result = SCP_READY;
    	
    	// SSH auth type 1 is public key authentication
    	if (devId.isManagementCliModeSSH() && 
        		devId.getSSHAuthType() != 1)
        {
    	    // A null or empty manager password is rejected here, and the password value itself is
    	    // not used by anything later in this method.
    	    if (devId.getMgrPassword() != null && devId.getMgrPassword().length() > 0)
    		{	    	    
	    	    Snmp snmp = new Snmp();
	    		Target ftarget = this.getTarget(devId);
	
	    		// Check if SSH is Enabled	    		
	    		try {
	    			// A false reading returns SSH_NOT_ENABLED, while any failure of the read, such
	    			// as a missing object, returns SSH_NOT_SUPPORTED. The shared Snmp is destroyed
	    			// first in both cases.
	    			if (!isSSHOn(snmp, ftarget, devId))
	    			{
	    				snmp.destroy();
	        			return SSH_NOT_ENABLED;	
	    			}
	    		} catch (CfgMgrException e) { 	// if the result of isSSHOn Is
	    										// SnmpNoSuchName Exception = Not Supported;
	    										// In this case, I return.
	    			System.out.println("SSH is not supported on this device");
	    			snmp.destroy();
	    			return SSH_NOT_SUPPORTED;
	    		}
	
	    	    // if SSH is enabled and SCP Unavailable, try to enable SCP
	    		try {	
		    	    // If the SSH file server already reads ENABLE, the method returns SCP_READY
		    	    // and leaves the TFTP settings unchanged.
		    	    if (isSSHFiletransferOn(snmp, ftarget, devId)) // scp already available
		    	    {
		    	    	snmp.destroy();
		    	    	return result;
		    	    }

		    	    // If TFTP is being used, turn it off
		    	    try {
			    		// isTftpClientOn reports true when the object reads 2, and the object is
			    		// then written with 1, whereas the server objects are written with
			    		// DISABLE. Each TFTP step catches its own failure and only prints a
			    		// message, so the next step still runs.
			    		if (isTftpClientOn(snmp, ftarget, devId))
			    		{
			    			setInt(snmp, ftarget, devId, OID_hpicfDownloadTftpConfig, 1L);
			    			m_tftpScpMsgVect.addElement("TFTP Client Disabled");
			    		}
		    	    } catch (CfgMgrException ex) {
		    	    	System.out.println("TFTP Client mib object does not exist");
		    	    }

		    	    try {
			    		if (isTftpServerOn(snmp, ftarget, devId))
			    		{
			    			setInt(snmp, ftarget, devId, OID_hpicfDownloadTftpServerConfig, DISABLE);
			    			m_tftpScpMsgVect.addElement("TFTP Server Disabled");
			    		}
		    	    } catch (CfgMgrException ex) {
		    		    System.out.println("TFTP Server mib object does not exist");
		    	    }

		    	    try {
		    	    	if (isTftp6ClientOn(snmp, ftarget, devId))
		    	    	{
		    	    		setInt(snmp, ftarget, devId, OID_hpicfDownloadTftp6Config, 1L);
		    	    		m_tftpScpMsgVect.addElement("TFTP6 Client Disabled");
		    	    	}
		    	    	else
		    	    	{
			    	    	// Either MIB not supported or TFTP6 is disabled
		    	    		System.out.println("Either mib doesnt exist or tftp6 is off");
		    	    	}
		    	    } catch (CfgMgrException ex) {
		    		   System.out.println("TFTP6 Client mib object does not exist");
		    	    }			    	    
		    	    
	    	    	try {
		    	    	if (isTftp6ServerOn(snmp, ftarget, devId))
		    	    	{
		    	    		setInt(snmp, ftarget, devId, OID_hpicfDownloadTftp6ServerConfig, DISABLE);
		    	    		m_tftpScpMsgVect.addElement("TFTP6 Server Disabled");
		    	    	}
		    	    	else
		    	    	{
			    	    	// Either MIB not supported or TFTP6 is disabled
		    	    		System.out.println("Either mib doesnt exist or tftp6 is off");
		    	    	}
		    	    } catch (CfgMgrException ex) {
		    		   System.out.println("TFTP6 Server mib object does not exist");
		    	    }			    	    
		    	    
	    	    	try {
	    	    		// The SSH file server is enabled last. If the write fails, the result
	    	    		// becomes SCP_COULD_NOT_BE_ENABLED, but any TFTP changes already made stay
	    	    		// in place.
	    	    		setInt(snmp, ftarget, devId, OID_hpSwitchSshFileServerAdminStatus, ENABLE);
	    	    		m_tftpScpMsgVect.addElement("Secure Copy Enabled");
		    	    } catch (CfgMgrException ex) {
		    	    	result = SCP_COULD_NOT_BE_ENABLED;
		    	    }
    	    
		    	    if (snmp != null)
				    	snmp.destroy();
	    		}
	    		catch (CfgMgrException e) { 
	    			System.out.println("SCP is not supported on this device or " +
	    			"some mib operation related to scp failed");
	    			snmp.destroy();
	    			result = SCP_COULD_NOT_BE_ENABLED;
	    		}
    		}
    	    else   // Password is not provided.
    	    	result = MANAGER_ACCESS_NOT_PRESENT;  // SCP non ops because passwd not given
        }
	    else
	    {
		    // This public-key branch repeats the password branch step for step; the only
		    // difference is that it checks the public key instead of the manager password.
		    if (devId.isManagementCliModeSSH() && 
		    		devId.getSSHAuthType() == 1)
		    {
		    	// CHECK if the public key is provided

	    	    if (devId.getPublicKey() != null && devId.getPublicKey().length() > 0)
	    		{	    	    	
		    	    Snmp snmp = new Snmp();
		    		Target ftarget = this.getTarget(devId);
		
		    		// Check if SSH is Enabled	    		
		    		try {
		    			if (!isSSHOn(snmp, ftarget, devId))
		    			{
		    				snmp.destroy();
		        			return SSH_NOT_ENABLED;	
		    			}
		    		} catch (CfgMgrException e) { 	// if the result of isSSHOn Is
		    										// SnmpNoSuchName Exception = Not Supported;
		    										// In this case, I return.
		    			System.out.println("SSH is not supported on this device");
		    			snmp.destroy();
		    			return SSH_NOT_SUPPORTED;
		    		}
		
		    	    // if SSH is enabled and SCP Unavailable, try to enable SCP
		    		try {	
			    	    if (isSSHFiletransferOn(snmp, ftarget, devId)) // scp already available
			    	    {
			    	    	snmp.destroy();
			    	    	return result;
			    	    }

			    	    // If TFTP is being used, turn it off				    	    	
			    	    try {
				    		if (isTftpClientOn(snmp, ftarget, devId))
				    		{
				    			setInt(snmp, ftarget, devId, OID_hpicfDownloadTftpConfig, 1L);
				    			m_tftpScpMsgVect.addElement("TFTP Client Disabled");
				    		}
			    	    } catch (CfgMgrException ex) {
			    	    	System.out.println("TFTP Client mib object does not exist");
			    	    }
	
			    	    try {
				    		if (isTftpServerOn(snmp, ftarget, devId))
				    		{
				    			setInt(snmp, ftarget, devId, OID_hpicfDownloadTftpServerConfig, DISABLE);
				    			m_tftpScpMsgVect.addElement("TFTP Server Disabled");
				    		}
			    	    } catch (CfgMgrException ex) {
			    		    System.out.println("TFTP Server mib object does not exist");
			    	    }

			    	    try {
			    	    	if (isTftp6ClientOn(snmp, ftarget, devId))
			    	    	{
			    	    		setInt(snmp, ftarget, devId, OID_hpicfDownloadTftp6Config, 1L);
			    	    		m_tftpScpMsgVect.addElement("TFTP6 Client Disabled");
			    	    	}
			    	    	else
			    	    	{
				    	    	// Either MIB not supported or TFTP6 is disabled
			    	    		System.out.println("Either mib doesnt exist or tftp6 is off");
			    	    	}
			    	    } catch (CfgMgrException ex) {
			    		   System.out.println("TFTP6 Client mib object does not exist");
			    	    }			    	    
			    	    
		    	    	try {
			    	    	if (isTftp6ServerOn(snmp, ftarget, devId))
			    	    	{
			    	    		setInt(snmp, ftarget, devId, OID_hpicfDownloadTftp6ServerConfig, DISABLE);
			    	    		m_tftpScpMsgVect.addElement("TFTP6 Server Disabled");
			    	    	}
			    	    	else
			    	    	{
				    	    	// Either MIB not supported or TFTP6 is disabled
			    	    		System.out.println("Either mib doesnt exist or tftp6 is off");
			    	    	}
			    	    } catch (CfgMgrException ex) {
			    		   System.out.println("TFTP6 Server mib object does not exist");
			    	    }			    	    
			    	    
		    	    	try {
		    	    		setInt(snmp, ftarget, devId, OID_hpSwitchSshFileServerAdminStatus, ENABLE);
		    	    		m_tftpScpMsgVect.addElement("Secure Copy Enabled");
			    	    } catch (CfgMgrException ex) {
			    	    	result = SCP_COULD_NOT_BE_ENABLED;
			    	    }
	    	    
			    	    if (snmp != null)
					    	snmp.destroy();
		    		}
		    		catch (CfgMgrException e) { 
		    			System.out.println("SCP is not supported on this device or " +
		    			"some mib operation related to scp failed");
		    			snmp.destroy();
		    			result = SCP_COULD_NOT_BE_ENABLED;
		    		}
	    		}
	    	    else   // Public key is not provided.
	    	    	result = KEY_NOT_PRESENT;  // SCP non ops because key not given
		    }
		    else
		    {	    	
		    	// This is reached when the management CLI mode is not SSH at all.
		    	result = SSH_NOT_PREFERRED_CLI_MODE;  // SCP non ops because ssh not enabled for login
		    }
	    }
		// The paths that reach this line yield SCP_READY after enabling, SCP_COULD_NOT_BE_ENABLED,
		// MANAGER_ACCESS_NOT_PRESENT, KEY_NOT_PRESENT or SSH_NOT_PREFERRED_CLI_MODE.
		return result;
    }

    public void setTracer(TracerIF tif) {
    	m_tif = tif;
    }
    
    public void trace(int severity, String content) {
    	if (m_tif != null) {
    		m_tif.trace(severity, content);
    	}
    }

    public void stackTrace(int severity, String msg, Throwable t) {
    	if (m_tif != null) {
    		m_tif.stackTrace(severity, msg, t);
    	}
    }
    
    public TracerIF getTracer() {
    	return m_tif;
    }

    // This method shall be overridden in the corresponding Driver Classes.
    @Override
    public void transferTo(String hostName, String fileName) throws CfgMgrException{ }
    @Override
    public void transferFrom(String hostName, String fileName) throws CfgMgrException{}    
    
	@Override
	public Vector getTftpScpMsgVect() {
		return m_tftpScpMsgVect;
	}

	public void setTftpScpMsgVect( Vector vect) {
		m_tftpScpMsgVect = vect;
	}    
    
    /**
     * A single GET is sent for the SSH admin status, and the method returns true only when the
     * value equals ENABLE. Any exception, including a missing object, is rethrown as a
     * CfgMgrException carrying only the message. A passed-in Snmp is left open.
     */
    protected boolean isSSHOn(Snmp snmp, Target ftarget, DevID devId) throws CfgMgrException
    {
		boolean snmpNull = false;
		int enable = DISABLE; // Initial to Disable
		boolean result = false;
		
		try {
			if (snmp == null) {
				snmp = new Snmp();
				snmpNull = true;
			}

			if (ftarget == null)
				ftarget = this.getTarget(devId);

			Msg req = snmp.createMsg(ftarget);

			req.getPdu().addOid(OID_hpSwitchSshAdminStatus);

			Msg resp = snmp.get(ftarget, req);

			// Index 0 is the only variable binding requested.
			enable = resp.getPdu().getVal(0).asInt();

			if (enable == ENABLE)
				result = true;

			// Only an Snmp created in this call is destroyed, which lets isReadyToTransfer reuse
			// its own instance across several checks.
			if (snmpNull) {
				snmp.destroy();
			}
			
			return result;
		} catch (Exception ex) {
			if (snmp != null && snmpNull)
				snmp.destroy();
			
			throw new CfgMgrException(ex.getMessage());
		}
    }
    
    /**
     * This works like isSSHOn, but reads the SSH file-server status and returns true when it
     * equals ENABLE.
     */
    protected boolean isSSHFiletransferOn(Snmp snmp, Target ftarget, DevID devId) throws CfgMgrException
    {
		boolean snmpNull = false;
		int enable = DISABLE; // Initial to Disable
		boolean result = false;
		
		try {
			if (snmp == null) {
				snmp = new Snmp();
				snmpNull = true;
			}

			if (ftarget == null)
				ftarget = this.getTarget(devId);

			Msg req = snmp.createMsg(ftarget);

			req.getPdu().addOid(OID_hpSwitchSshFileServerAdminStatus);

			Msg resp = snmp.get(ftarget, req);

			enable = resp.getPdu().getVal(0).asInt();

			if (enable == ENABLE)
				result = true;
			
			if (snmpNull) {
				snmp.destroy();
			}
			
			return result;
		} catch (Exception ex) {
			if (snmp != null && snmpNull)
				snmp.destroy();
			
			throw new CfgMgrException(ex.getMessage());
		}
    }
    
    /**
     * This returns true when the IPv4 TFTP server object reads ENABLE.
     */
    protected boolean isTftpServerOn(Snmp snmp, Target ftarget, DevID devId) throws CfgMgrException 
    {
		boolean snmpNull = false;
		int enable = DISABLE; // Initial to Disable
		boolean result = false;
		
		try {
			if (snmp == null) {
				snmp = new Snmp();
				snmpNull = true;
			}

			if (ftarget == null)
				ftarget = this.getTarget(devId);

			Msg req = snmp.createMsg(ftarget);
			
			req.getPdu().addOid(OID_hpicfDownloadTftpServerConfig);
			
			Msg resp = snmp.get(ftarget, req);
			
			enable = resp.getPdu().getVal(0).asInt();
			
			if (enable == ENABLE)
				result = true;
			
			if (snmpNull) {
				snmp.destroy();
			}
			
			return result;
		} catch (Exception ex) {
			if (snmp != null && snmpNull)
				snmp.destroy();
			
			throw new CfgMgrException(ex.getMessage());
		}
    }
    
    /**
     * Unlike the server checks, this returns true when the IPv4 TFTP client object reads DISABLE
     * (2).
     */
    protected boolean isTftpClientOn(Snmp snmp, Target ftarget, DevID devId) throws CfgMgrException 
    {
		boolean snmpNull = false;
		int enable = DISABLE; // Initial to Disable
		boolean result = false;
		
		try {
			if (snmp == null) {
				snmp = new Snmp();
				snmpNull = true;
			}

			if (ftarget == null)
				ftarget = this.getTarget(devId);

			Msg req = snmp.createMsg(ftarget);
			
			req.getPdu().addOid(OID_hpicfDownloadTftpConfig);
			
			Msg resp = snmp.get(ftarget, req);
			
			enable = resp.getPdu().getVal(0).asInt();
			
			if (enable == DISABLE)
				result = true;
			
			if (snmpNull) {
				snmp.destroy();
			}
			
			return result;
		} catch (Exception ex) {
			if (snmp != null && snmpNull)
				snmp.destroy();
			
			throw new CfgMgrException(ex.getMessage());
		}
    }
    
	/**
	 * This returns true when the IPv6 TFTP server object reads ENABLE.
	 */
	protected boolean isTftp6ServerOn(Snmp snmp, Target ftarget, DevID devId) throws CfgMgrException 
    {
		boolean snmpNull = false;
		int enable = DISABLE; // Initial to Disable
		boolean result = false;
		
		try {
			if (snmp == null) {
				snmp = new Snmp();
				snmpNull = true;
			}

			if (ftarget == null)
				ftarget = this.getTarget(devId);

			Msg req = snmp.createMsg(ftarget);
			
			req.getPdu().addOid(OID_hpicfDownloadTftp6ServerConfig);
			
			Msg resp = snmp.get(ftarget, req);
			
			enable = resp.getPdu().getVal(0).asInt();
			
			if (enable == ENABLE)
				result = true;
			
			if (snmpNull) {
				snmp.destroy();
			}
			
			return result;
		} catch (Exception ex) {
			if (snmp != null && snmpNull)
				snmp.destroy();
			
			throw new CfgMgrException(ex.getMessage());
		}
    }

    /**
     * Like isTftpClientOn, this returns true when the IPv6 TFTP client object reads DISABLE (2).
     */
    protected boolean isTftp6ClientOn(Snmp snmp, Target ftarget, DevID devId) throws CfgMgrException 
    {
		boolean snmpNull = false;
		int enable = DISABLE; // Initial to Disable
		boolean result = false;
		
		try {
			if (snmp == null) {
				snmp = new Snmp();
				snmpNull = true;
			}

			if (ftarget == null)
				ftarget = this.getTarget(devId);
			
			Msg req = snmp.createMsg(ftarget);
			
			req.getPdu().addOid(OID_hpicfDownloadTftp6Config);
			
			Msg resp = snmp.get(ftarget, req);
			
			enable = resp.getPdu().getVal(0).asInt();
			
			if (enable == DISABLE)
				result = true;
			
			if (snmpNull) {
				snmp.destroy();
			}
			
			return result;
		} catch (Exception ex) {
			if (snmp != null && snmpNull)
				snmp.destroy();
			
			throw new CfgMgrException(ex.getMessage());
		}
    }
    
    /**                                                                                                                          
     * Sets a value to an SNMP OID.                                                                                              
     *                                                                                                                           
     * @param strOid         SNMP OID identifying the object whose value is to be set.                                         
     * @param lngValue       value to set                                                                                         
     *                                                                                                                           
     * @exception CfgMgrException Thrown when a failure occurs while                                                             
     *                            trying to set the value.                                                                       
     */
	@Override
	public void setInt(Snmp snmp, Target ftarget, DevID devId, String strOid, long lngValue) 
	    throws CfgMgrException
	{
		// When snmp or ftarget is null, setInt builds its own, following the same ownership rule
		// as the status readers.
		boolean snmpNull = false;
		try
		{
			if (snmp == null)
			{
				snmp = new Snmp();
				snmpNull = true;
			}

			if (ftarget == null)
			{
				ftarget = this.getTarget(devId);
			}
			Msg req = snmp.createMsg(ftarget);

			// lngValue is narrowed to int, so a value outside the int range wraps before it is
			// sent.
			req.getPdu().addVB(strOid, new AsnObj((int) lngValue));

			Msg resp = snmp.set(ftarget, req);

			if (snmpNull)
			{
				snmp.destroy();
			}

			// An Snmp created here is already destroyed before a non-OK response is turned into a
			// CfgMgrException carrying the agent's error string.
			if (!resp.isOk())
			{
				throw new CfgMgrException(resp.getErrString());
			}
		} catch (CfgMgrException e)
		{
			// This catch rethrows the error-string exception unchanged. Any other failure becomes
			// the fixed message "setInt failed", and the original detail is lost.
			throw e;
		} catch (Exception e)
		{
			if (snmp != null && snmpNull)
				snmp.destroy();

			throw new CfgMgrException("setInt failed");
		}
	}

	/**
	 * Active SNMP version 3 builds a Target from the user name, auth and privacy passwords, hash
	 * and privacy type. Version 0 passes 0 with the read and write communities. Any other value
	 * passes 1; for example, version 2 gives Target(1, ...).
	 */
	protected static Target getTarget(DevID devId) throws CfgMgrException 
	{
		Target ftarget = null;

		if (devId.getActiveSnmpVersion() == 3)
		{
			ftarget = new Target(devId.getIpAddress(), devId
					.getSnmpUsername(), devId.getSnmpAuthPassword(), devId
					.getSnmpPrivPassword(), devId.getSnmpAuthHash(), devId
					.getSnmpPrivType());
		}
		else if (devId.getActiveSnmpVersion() == 0)
		{
			ftarget = new Target(0, devId.getIpAddress(),
					devId.getSnmpReadCommunityName(), devId
							.getSnmpWriteCommunityName());
		}
		else
		{
			ftarget = new Target(1, devId.getIpAddress(),
					devId.getSnmpReadCommunityName(), devId
							.getSnmpWriteCommunityName());
		}

		return ftarget;
	}    
}
