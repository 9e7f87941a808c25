/*
 * Manages a blade's configuration over SNMP and CLI. It pulls the running config by having the
 * blade upload it over TFTP and then reading the uploaded file from local disk. It pushes a config
 * file as the startup config and then resets the blade, and it reads hardware, image-version,
 * chassis-address and slot values. Several device-facing entry points open a session with
 * open(devid), run helpers against m_snmp and m_ftarget, and close it afterwards. Both transfer
 * directions use one pattern: a single SET names source, destination and start, then a status
 * object is polled until it reads 1 or the attempts run out. extractIpAddress and getIp work only
 * on config text.
 */
package com.hp.nis.drivers.cfgmgr.alphinity;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.procurve.netmgmt.core.fsnmp.AsnObj;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;
import com.procurve.netmgmt.core.fsnmp.WalkTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;



/**
 * Members not declared here, such as m_snmp, m_ftarget, m_privateData, open, close, trace,
 * stackTrace, getSysOID, getString, getTracer and getSecureFileTransferHandle, come from the base
 * driver class or its ancestors.
 */
public class CmLorenz extends CfgMgrDevDriverObj {

    // Constants defined

    public final static int RESET = 1;

    /**
     * Value written to the start object to begin a copy. RESET above is the value rebootBlade
     * writes to the reset object.
     */
    public final static int COPY  = 1;


    // Private constants.
    private static final String OID_hpicfWesmWsInfraFileManageSrc =
		".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.2.1.5.1.0";
    /**
     * Source, destination, start, status and last-failed-reason make up one copy job. Source and
     * destination get URL-like strings, start gets COPY, and the status object reads 1 once the
     * copy has finished.
     */
    private static final String OID_hpicfWesmWsInfraFileManageDest =
		".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.2.1.5.2.0";
    private static final String OID_hpicfWesmWsInfraFileManageStart =
		".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.2.1.5.3.0";
    private static final String OID_hpicfWesmWsInfraFileManageStatus =
		".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.2.1.5.4.0";
    private static final String OID_hpicfWesmWsInfraFileManageLastFailedReason =
		".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.2.1.5.5.0";

	// get snmp version info from the switch
 	private static final String OID_sysDescr =  ".1.3.6.1.2.1.1.1";
 	
	/**
	 * This column is walked together with the model-number column in getHwConfigFromDevice, so
	 * each row yields an index and a model number as one output line.
	 */
	private static final String OID_hpicfWesmWsCcRfRpIndex = 
		".1.3.6.1.4.1.11.2.3.7.11.17.11.1.3.2.1.9.2.1.1";

	private static final String OID_hpicfWesmWsCcRfRpModelNumber = 
		".1.3.6.1.4.1.11.2.3.7.11.17.11.1.3.2.1.9.2.1.3";

	// reboot the blade
	public static final String OID_hpicfWesmWsMgmtSystemReset = ".1.3.6.1.4.1.11.2.3.7.11.17.11.1.4.1.1.1.0";
	
	// Hardware build info
	public static final String OID_hpicfWesmWsInfraHwBuildInfoModuleName =
        ".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.6.1.3.2.1.2";
    /**
     * Walked together with the module-name column, so each output row pairs a module name with
     * this description.
     */
    public static final String OID_hpicfWesmWsInfraHwBuildInfoDesc = 
        ".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.6.1.3.2.1.5";

    /**
     * A lookup key, not a filename: m_privateData maps it to the suffix appended to the device IP
     * when naming the uploaded running config.
     */
    private static final String RUNNING_CONFIG_FILENAME = "runCfgFilename";

    // Get/Set chassis ip
    public static final String OID_hpicfWesmWsInfraModuleChassisIp = "1.3.6.1.4.1.11.2.3.7.11.17.11.2.2.2.0";
    // Get chassis slot

    public static final String OID_hpicfWesmWsInfraModuleBladeSlot = "1.3.6.1.4.1.11.2.3.7.11.17.11.2.2.3.0";

    // File download MIB access
    public static final String OID_hpicfWesmWsInfraFileMgmtImageVersion = ".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.2.1.3.1.2";
    /**
     * Walked together with the version column. A first row whose value here is 1 makes
     * getOsVersionFromDevice report the first row's version.
     */
    public static final String OID_hpicfWesmWsInfraFileMgmtImageUseNow = ".1.3.6.1.4.1.11.2.3.7.11.17.11.1.1.2.1.3.1.3";

    /**
     * Pause in milliseconds between reachability probes in waitForDeviceReboot.
     */
    private static final  long TRY_PERIOD = 2000;
    /**
     * Delay in milliseconds before the first probe. It is not counted against the caller's
     * timeout.
     */
    private static final  long INITIAL_WAIT   = 10000;


    // ================= Methods ==================

	public CmLorenz() {
	}

 	/**
 	 * getSwConfig - get the running config from the lorenz blade.
 	 * @param devid - DevId
 	 * @return   	- String with the switch running config
 	 */

	@Override
	public String getSwConfig(DevID devid,long scpOption) throws  CfgMgrException
	{
   		String res = null;
        try {
            // The finally block always releases the session, including when the transfer throws.
            // An IOException from open is rewrapped without an error code.
            open(devid);
            res = getSwConfigFromDevice(devid,scpOption);
        } catch ( IOException ioe ) {
            throw new CfgMgrException(ioe.toString());
        } finally {
            close();
        }

        return res;
    }

    /**
     * getSwConfigFromDevice - have the blade tftp its running config here and read it back.
     */

    protected String getSwConfigFromDevice(DevID devid,long scpOption) throws  CfgMgrException
    {
    	// Returns the config text, prefixed by status notes in the fallback modes. Both file names
    	// stay null unless a TFTP branch runs, and the file is read only when a status poll has
    	// reported completion.
    	String localFilename = null;
	    String remoteFileName = null;
	    String res = "";
	    String hostAddress = null;
	    boolean transferHappened = false;
	    try
		{
		    IFileTransferHandle transferHandle = null;
		    
	   		// TFTP-only mode: the blade pushes system:running-config to this host's TFTP address,
	   		// and the result is then read from disk.
	   		if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY)
	   		{
	        	// Create a unique tftp_filname
		        InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
		        hostAddress = tftpServerAddress.getHostAddress();
	            String runningCfg = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
	            // Both names are the device IP plus the configured suffix, so the tftp URL and the
	            // local path name the same file. The read below expects the local TFTP server to
	            // store uploads under ./data/download.
	            localFilename = "./data/download/" + devid.getIpAddress().trim() + runningCfg;
	       	 	remoteFileName = "tftp://" + hostAddress.trim() + "/" + devid.getIpAddress().trim() + runningCfg;
		        
	            // Fire tftp request to the lorenz blade.
		        Msg req = m_snmp.createMsg(m_ftarget);

		        req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageSrc, new AsnObj("system:running-config"));
	            req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageDest, new AsnObj(remoteFileName.trim()));
	            req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageStart, new AsnObj(COPY));

	            // Source, destination and start go out in one SET request. A rejected SET is
	            // logged and throws code 16 before any polling.
	            Msg resp = m_snmp.set(m_ftarget, req);

	            if (!resp.isOk()) {
	                stackTrace(5, "CmLorenz: getSwConfigFromDevice: getting Config on lorenz blade:" +
	                           " Failure: " + devid.toString(),
		                       new IOException(resp.getErrString()));
	                throw new  CfgMgrException("Transferring tftp file: tftp Failure: " + resp.getErrString(), 16);
		        }

		        // Now, for the send to take effect, we have to poll for the download
		        // status
		        int tries = 120;
		        // Allows up to 120 polls 500 ms apart, roughly a minute plus request time. If the
		        // first poll reads 1, tries is left at 119. After 120 misses, the last test 0 < 0
		        // fails and leaves tries at -1, which triggers the timeout below.
		        while (0 < tries--) {
		            // The same request object is reused: its varbinds are cleared and refilled
		            // with the two status objects on each round.
		            req.getPdu().clearVBs();
		            req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageStatus);
		            req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageLastFailedReason);

		            resp = m_snmp.get(m_ftarget, req);
		            // Only the first varbind, the status, decides the outcome. On a miss only the
		            // response's error string is logged; the last-failed-reason value is fetched
		            // but not used.
		            if (resp.getPdu().getVal(0).asInt() == 1 ) {
		                trace(5, "CmLorenz: getSwConfigFromDevice: download completed " + devid.toString());
		                transferHappened = true;
		                break;
		            }
		            else {
		                stackTrace(5, "CmLorenz: getSwConfigFromDevice: getting Config on lorenz blade:" +
			                           " Failure: " + devid.toString(),
				                       new IOException(resp.getErrString()));
		            }
		            // An interrupted sleep is swallowed and polling simply continues.
		            try {
		                Thread.sleep(500);
		            } catch (Exception e) {
		        		 }
		   	    }
		        // the counter drops below zero only when every attempt was used up
		        if(tries < 0) {
		            trace(5, "CmLorenz: getSwConfigFromDevice: upload timeout " + devid.toString());
		            throw new  CfgMgrException("Transferring tftp file: tftp Failure: tftp Timeout", 16);
		        }
		    }
		    else if(scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY)
		    {
		        // SCP-only mode: with a handle present nothing is transferred and transferHappened
		        // stays false, so an empty string is returned. With no handle the method throws
		        // with the note as its message.
		        transferHandle = getSecureFileTransferHandle(devid);
		        if(transferHandle == null)
		        {
					res += "SecureCopy not supported for this device.";
			        throw new  CfgMgrException(res);
		        }
		    }
		    else if(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED) ||
		       scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP) ||
		       scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
		       )       
		    {
		        // These combined options pair the SCP-only bit with the not-supported and/or
		        // failed-over flags, and all of them run the TFTP pull. A missing secure handle
		        // only adds a note to the result.
		        transferHandle = getSecureFileTransferHandle(devid);
		        if(transferHandle == null)
		        {
					res += "SecureCopy not supported for this device.";
		        }
		        // The marker is appended in every fallback case, and the config text read later
		        // goes after it, so the caller receives notes and config in one string.
		        res += " proceeding with TFTP..$&$" ; 
	        	// Create a unique tftp_filname
		        InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
		        hostAddress = tftpServerAddress.getHostAddress();
	            String runningCfg = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
	            localFilename = "./data/download/" + devid.getIpAddress().trim() + runningCfg;
	       	 	remoteFileName = "tftp://" + hostAddress.trim() + "/" + devid.getIpAddress().trim() + runningCfg;
		        
	            // Fire tftp request to the lorenz blade.
		        Msg req = m_snmp.createMsg(m_ftarget);

		        req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageSrc, new AsnObj("system:running-config"));
	            req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageDest, new AsnObj(remoteFileName.trim()));
	            req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageStart, new AsnObj(COPY));

	            // From here the steps match the TFTP-only branch above, including the 120-poll
	            // limit and the code 16 failures.
	            Msg resp = m_snmp.set(m_ftarget, req);

	            if (!resp.isOk()) {
	                stackTrace(5, "CmLorenz: getSwConfigFromDevice: getting Config on lorenz blade:" +
	                           " Failure: " + devid.toString(),
		                       new IOException(resp.getErrString()));
	                throw new  CfgMgrException("Transferring tftp file: tftp Failure: " + resp.getErrString(), 16);
		        }

		        // Now, for the send to take effect, we have to poll for the download
		        // status
		        int tries = 120;
		        while (0 < tries--) {
		            req.getPdu().clearVBs();
		            req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageStatus);
		            req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageLastFailedReason);

		            resp = m_snmp.get(m_ftarget, req);
		            if (resp.getPdu().getVal(0).asInt() == 1 ) {
		                trace(5, "CmLorenz: getSwConfigFromDevice: download completed " + devid.toString());
		                transferHappened = true;
		                break;
		            }
		            else {
		                stackTrace(5, "CmLorenz: getSwConfigFromDevice: getting Config on lorenz blade:" +
			                           " Failure: " + devid.toString(),
				                       new IOException(resp.getErrString()));
		            }
		            try {
		                Thread.sleep(500);
		            } catch (Exception e) {
		        		 }
		   	    }
		        // the counter drops below zero only when every attempt was used up
		        if(tries < 0) {
		            trace(5, "CmLorenz: getSwConfigFromDevice: upload timeout " + devid.toString());
		            throw new  CfgMgrException("Transferring tftp file: tftp Failure: tftp Timeout", 16);
		        }
		    } 
			
	    	String resNew = "";
			// Any scpOption value not matched above arrives here with transferHappened false, so
			// nothing is read and res is returned as it stands.
			if(transferHappened && localFilename != null)
			{
	        	try {

		            // Reads in 512-byte chunks, each decoded with the platform default charset and
		            // appended. read returns -1 at end of file, which ends the loop.
		            FileInputStream f = new FileInputStream(localFilename);
		            byte[] buffer = new byte[512];
		            int numBytes;
		            while( (numBytes = f.read(buffer)) >= 0) {
		                String s = new String(buffer,0,numBytes);
		                resNew +=s;
		            }
		            f.close();

		            // Here wew have to delete the tftp'd file that is obtained
		            File fd = new File(localFilename);
		            // The uploaded copy is removed after reading. A failed delete is only traced
		            // and leaves the file in place.
		            if (fd.delete() == false) {
		                trace(5, "CmLorenz: getSwConfigFromDevice: could not close file: " +
		                      localFilename);
		            }
		        } catch ( FileNotFoundException e) {
		            stackTrace(5, "CmLorenz: getSwConfigFromDevice: Error retrieving tftp'd file: " +
		                       localFilename, e);
		            // A missing file and a read error both map to code 18.
		            throw new  CfgMgrException("Error retrieving TFTP'd file: " + e.toString(), 18);
		        } catch ( IOException e2) {
		            stackTrace(5, "CmLorenz: getSwConfigFromDevice: Error reading tftp'd file: " +
		                       localFilename, e2);
		            throw new  CfgMgrException("Error reading TFTP'd file: " + e2.toString(), 18);
		        }
		        String delimeter = ";";
    	        // Remove data in top of running config
        	    int start = 0;
        	    // Cuts everything before the first semicolon except the one character just before
        	    // it. For the text "abc\n;x" the semicolon is at index 4, start becomes 3, and the
        	    // result is "\n;x". With the semicolon at index 0 or absent, start stays 0 and
        	    // nothing is cut. The length test always holds once index is positive.
        	    if ((delimeter!=null) && (delimeter.length()>0))
                        {
                         // find the delimeter location
                          int index = resNew.indexOf(delimeter);
                          // take some characters before the delimeter in case it falls in a run of space characters..
                          if ((index > 0) &&  (resNew.length() >= (index -1)))
                             {
                             start = index - 1;
                             }
                       }
		        
	        resNew = resNew.substring(start,resNew.length());
			
				// The trimmed config is appended after any status notes already in res.
				res += resNew;
		    }
		}
		catch ( UnknownHostException  uhe ) 
		{
	        // An UnknownHostException from resolving the local address becomes code 17.
	        stackTrace(5, "CmLorenz::sendConfig: failed", uhe);
	        throw new  CfgMgrException("CmLorenz::sendConfig: failed", 17);
	    }
		return res;
    }


    /**
     * getHwConfig 
     * @param devid - DevId
     * @return  String - which contains the message from get
     */

 	@Override
 	public String getHwConfig(DevID devid) throws  CfgMgrException
	{
 	    String res = "";
 	    // Unlike the other getters, an open failure is returned as text beginning "Error
 	    // Initiating Snmp" rather than thrown.
 	    try {
 	        open(devid);
 	        res = getHwConfigFromDevice(devid);
 	    } catch (IOException ioe) {
 	        res = "Error Initiating Snmp" + ioe.toString();
 	    }
 	    close();
 	    return res;
	}

	/**
	 * getHwConfigFromDevice Sub driver implementation
	 */
	protected String getHwConfigFromDevice(DevID devid) throws CfgMgrException {
	    // Builds one line per table row: the first column, two spaces, a tab, then the second
	    // column. It uses two walks that share one request. If a walk ends badly, "Exception" is
	    // appended but its rows are still read. A null walk appends "Timeout" and returns at once.
	    String res = "";

	    // Hardware Info
	    Msg req = m_snmp.createMsg(m_ftarget);
        Pdu pdu = req.getPdu();
        pdu.addOid(OID_hpicfWesmWsInfraHwBuildInfoModuleName);
        pdu.addOid(OID_hpicfWesmWsInfraHwBuildInfoDesc);

        // The walk covers both requested columns, giving a table with one row per instance.
        WalkTable walk = m_snmp.walk(m_ftarget, req);
        if(walk != null && !walk.getEndMsg().isOk())
        {
            stackTrace(5, "CmLorenz: getHwConfig: Accessing Entity MIB Physical Table: Failure: " + devid.toString(),
                       new IOException(walk.getEndMsg().getErrString()));
            res += "Exception";
        }

        if (walk == null) {
            stackTrace(5, "CmLorenz: getHwConfig: Device Timeout: Failure: " + devid.toString(),null);
            res += "Timeout";
            return res;
        }

        int rows = walk.getNumRows();
        int cols = walk.getNumCols();

        for (int r = 0; r < rows; r++) {
            // Each inner pass consumes two columns, so with the two requested columns every row
            // produces exactly one line.
            for (int c = 0; c < cols; ) {
                String sName = walk.getVal(r, c++).asString();
                String sDesc = walk.getVal(r, c++).asString();

                res += sName + "  \t" + sDesc + "\n" ;
			}
        }

	    // The PDU is cleared and refilled so the second walk covers the index and model-number
	    // columns. Its lines, and any "Exception" or "Timeout" text, are appended after the
	    // hardware lines.
	    pdu.clearVBs();
	    pdu.addOid(OID_hpicfWesmWsCcRfRpIndex);
        pdu.addOid(OID_hpicfWesmWsCcRfRpModelNumber);

        walk = m_snmp.walk(m_ftarget, req);
        if(walk != null && !walk.getEndMsg().isOk())
        {
            stackTrace(5, "CmLorenz: getHwConfig: Accessing Entity MIB Physical Table: Failure: " + devid.toString(),
                       new IOException(walk.getEndMsg().getErrString()));
            res += "Exception";
        }

        if (walk == null) {
            stackTrace(5, "CmLorenz: getHwConfig: Device Timeout: Failure: " + devid.toString(),null);
            res += "Timeout";
            return res;
        }

        rows = walk.getNumRows();
        cols = walk.getNumCols();

        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; ) {
                String sName = walk.getVal(r, c++).asString();
                String sDesc = walk.getVal(r, c++).asString();

                res += sName + "  \t" + sDesc + "\n" ;

			}
        }

        return res;
    }


    /**
	 * getOSversion - Get the OS version from the blade through SNMP.
	 * @param devid - DevId
	 * @return    - String with the OS version
	 */

	@Override
	public String getOsVersion(DevID devid)  throws CfgMgrException
	{
   		String res = null;
        try {
            // Same open, fetch and close bracket as getSwConfig: close runs in finally even when
            // the version read throws.
            open(devid);
            res = getOsVersionFromDevice(devid);
        } catch (IOException ioe) {
            throw new  CfgMgrException(ioe.toString());
        } finally {
            close();
        }

        return res;
    }


	 /**
      * getOsVersionFromDevice - read the version of the image in use from the file management image table.
      */

    protected String getOsVersionFromDevice(DevID devid) throws  CfgMgrException
	{
 	    // Returns the first row's version when its use-now value is 1, otherwise the version from
 	    // the last row. A walk that ends badly returns "Exception" and a null walk returns
 	    // "Timeout", as text rather than as an exception.
 	    String res = "";
        String primary = null;
        String secondary = null;
        int primUseNow = -1;
        int secUseNow = -1;

   		try {
		    // Image table: first row is the primary image, second row the secondary
		    Msg req = m_snmp.createMsg(m_ftarget);
		    
	        Pdu pdu = req.getPdu();
	        pdu.addOid(OID_hpicfWesmWsInfraFileMgmtImageVersion);
	        pdu.addOid(OID_hpicfWesmWsInfraFileMgmtImageUseNow);

		    WalkTable walk = m_snmp.walk(m_ftarget, req);
		    
		    if(walk != null && !walk.getEndMsg().isOk())
	        {
	            stackTrace(5, "CmLorenz: getOsVersionFromDevice: Accessing FileMgmtImage Table: " +
	                       "Failure: " + devid.toString(),
	                       new IOException(walk.getEndMsg().getErrString()));
	            res += "Exception";
	            return res;
	        }
	
	        if (walk == null) {
	            stackTrace(5, "CmLorenz: getOsVersionFromDevice: Device Timeout: Failure: " +
	                       devid.toString(),null);
	            res += "Timeout";
	            return res;
	        }
	
	        int rows = walk.getNumRows();
	        int cols = walk.getNumCols();
	
	        for (int r = 0; r < rows; r++) {
	            for (int c = 0; c < cols; ) {
		            // Row 0 fills the primary pair, and every later row overwrites the secondary
		            // pair, so with three rows the third row's values are the ones kept.
		            if(r==0) // primary
		            {
		                primary = walk.getVal( r, c++ ).asString();
		                // The use-now value is read as a long and narrowed to int for the
		                // comparison with 1.
		                primUseNow = (int)walk.getVal( r, c++ ).asLong();
		            }
		            else // secondary
		            {
		                secondary = walk.getVal( r, c++ ).asString();
		                secUseNow = (int)walk.getVal( r, c++ ).asLong();		                		                
		            }
	            }
	        }
	        
			// Example: rows (A,2) and (B,1) give B, and rows (A,1) and (B,2) give A. A single row
			// (A,2), or an empty table, gives null because secondary was never set.
			if(primUseNow == 1)
			{
			    res = primary;
			}
			else
			{
			    res = secondary;		    
			}


            trace(5, "CmLorenz: getOsVersion: Accessing hpSwitchOsVersion: "
	                       + devid.toString() + " hpSwitchOsVersion: " + res);

	    }
	    catch ( Exception e ) {
	        // Any exception thrown while walking or parsing, including a runtime one, is logged
	        // and rethrown as code 25.
	        stackTrace(5, "CmLorenz: getOsVersion: Accessing hpSwitchOsVersion: Failure: " +
                           devid.toString(),
		                  e);
	        throw new  CfgMgrException("Retrieving OS Version: SNMP Get Failure: " + e.toString(), 25);
	    }
	    
        return (res);
    }

    // Not supported on Lorenz
	public String getRomVersion(DevID devid) throws CfgMgrException {
	    // Always returns an empty string; nothing is read from the device.
	    String res = "";
	    return res;
	}

    /**
     * sendConfig - Send the config to the lorenz blade as its startup config and reboot it
     *
     * @param devid - DevId
     * @param fileName - name of the file on the tftp server
     * @param hostName - not used
     * @param scpOption - transfer mode
     * @return result 
     */
     		
	@Override
	public String sendConfig(DevID devid,String fileName, String hostName,long scpOption) throws  CfgMgrException{

   		// Pushes fileName from this host's TFTP server to nvram:startup-config and, if the copy
   		// succeeds, resets the blade. Most outcomes come back as status text. Timeouts and
   		// unexpected errors are thrown.
   		String res = "";
   		String hostAddress = null;
   		String remoteFilename = null;
   		
   		try
		{
		   
		    IFileTransferHandle transferHandle = null;
		    
		    if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY)
		   		{
		        // A session is opened only in the TFTP branches. The SCP-only path and unmatched
		        // options return without calling open.
		        open(devid);
			 	// Create a unique tftp_filname
			    InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
			    hostAddress = tftpServerAddress.getHostAddress();
	            // Holds the tftp URL the blade fetches from: this host's address followed by
	            // fileName.
	            String localFileName = "tftp://" + hostAddress.trim() + "/" + fileName;
			    // Fire tftp request to the lorenz blade.
			    Msg req = m_snmp.createMsg(m_ftarget);
			
			    req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageSrc,
	                               new AsnObj(localFileName.trim()));
			    req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageDest,
	                               new AsnObj("nvram:startup-config"));
			    req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageStart, new AsnObj(COPY));
			
			    Msg resp = m_snmp.set(m_ftarget, req);
			
			    if (!resp.isOk()) {
	                stackTrace(5, "CmLorenz: sendConfig: Updating Config on lorenz blade:" +
	                           " Failure: " + devid.toString(),
		                       new IOException(resp.getErrString()));
	                // A rejected SET closes the session and returns "Failure:" without throwing.
	                res += "Failure:";
	                close();
	                return res;
			    }
			
			    // Now, for the send to take effect, we have to poll for the download
			    // status
			    int tries = 120;
			    String tempRes = "";
			    // tempRes is set to "Failure:" after each miss and to "Success:" on the poll that
			    // reads 1. After the loop it therefore reflects only the last poll, and it is
			    // appended to res.
			    while (0 < tries--) {
		            req.getPdu().clearVBs();
		            req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageStatus);
		            req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageLastFailedReason);
			
		            resp = m_snmp.get(m_ftarget, req);
		            if (resp.getPdu().getVal(0).asInt() == 1 ) {
		                trace(5, "CmLorenz: sendConfig: upload completed " + devid.toString());
		                tempRes = "Success:";
		                break;
		            }
		            else {
		                stackTrace(5, "CmLorenz: sendConfig: Updating Config on lorenz blade:" +
			                           " Failure: " + devid.toString(),
				                       new IOException(resp.getErrString()));
		            }
		            tempRes = "Failure:";
		            try {
		                Thread.sleep(500);
		            } catch (Exception e) {
		        	}
		        }
		        
			    res += tempRes; 

			    // the counter drops below zero only when every attempt was used up
			    if(tries < 0) {
		            trace(5, "CmLorenz: sendConfig: upload timeout " + devid.toString());
		            
		            // This exception is caught by the CfgMgrException handler below, which closes
		            // the session and rethrows it unchanged.
		            throw new  CfgMgrException("Transferring tftp file: tftp Failure: tftp Timeout", 16);
			    }
	
	            
	            try {
					// The path is ./data/download/ followed directly by the host address and then
					// fileName. A failed delete is only traced.
					remoteFilename = "./data/download/" + hostAddress + fileName;
					File fd = new File (remoteFilename);
	  			 	if (fd.delete() == false)
	  					trace(5, "CmLorenz: sendConfig: could not close file: "+ remoteFilename);
				} catch (Exception e2) {
                		stackTrace(5, "CmLorenz: sendConfig: Error reading tftp'd file: "+ remoteFilename, e2);
                		throw new  CfgMgrException("Error reading TFTP'd file: " + e2.toString(), 18);
				}
	

                // Here the reboot result replaces res, so a good push returns "Success:", or
                // "Success:Failure:" if the reset SET was rejected. A push whose last poll missed
                // returns "Failure:" with no reset.
                if(res.indexOf("Success:") != -1) {
	                res = rebootBlade(devid);
                }
                close();
                return res;
		    }
		    else if(scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY)
		    {
		        transferHandle = getSecureFileTransferHandle(devid);
		        if(transferHandle == null)
		        {
					res += "SecureCopy not supported for this device.";
			        throw new  CfgMgrException(res);
		        }
		        // With a handle present this returns an empty string without transferring
		        // anything.
		        return res;
		    }
		    else if(scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED) ||
		       scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP) ||
		       scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
		       )       
		    {
		        // The fallback combinations run the same push as TFTP-only, with the status notes
		        // kept at the front of res.
		        transferHandle = getSecureFileTransferHandle(devid);
		        if(transferHandle == null)
		        {
					res += "SecureCopy not supported for this device.";				
		        }
		        res += " proceeding with TFTP..$&$" ; 
		   
		        open(devid);
			 	// Create a unique tftp_filname
			    InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
			    hostAddress = tftpServerAddress.getHostAddress();
	            String localFileName = "tftp://" + hostAddress.trim() + "/" + fileName;
			    // Fire tftp request to the lorenz blade.
			    Msg req = m_snmp.createMsg(m_ftarget);
			
			    req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageSrc,
	                               new AsnObj(localFileName.trim()));
			    req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageDest,
	                               new AsnObj("nvram:startup-config"));
			    req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageStart, new AsnObj(COPY));
			
			    Msg resp = m_snmp.set(m_ftarget, req);
			    // The polling, timeout and file cleanup below match the TFTP-only branch, but they
			    // run only after an accepted SET.
			    if (resp.isOk()){
			    
				    // Now, for the send to take effect, we have to poll for the download
				    // status
				    int tries = 120;
				    String tempRes = "";
				    while (0 < tries--) {
			            req.getPdu().clearVBs();
			            req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageStatus);
			            req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageLastFailedReason);
				
			            resp = m_snmp.get(m_ftarget, req);
			            if (resp.getPdu().getVal(0).asInt() == 1 ) {
			                trace(5, "CmLorenz: sendConfig: upload completed " + devid.toString());
			                tempRes = "Success:";
			                break;
			            }
			            else {
			                stackTrace(5, "CmLorenz: sendConfig: Updating Config on lorenz blade:" +
				                           " Failure: " + devid.toString(),
					                       new IOException(resp.getErrString()));
			            }
			            tempRes = "Failure:";
			            try {
			                Thread.sleep(500);
			            } catch (Exception e) {
			        	}
			        }
			        
				    res += tempRes; 
    
				    // the counter drops below zero only when every attempt was used up
				    if(tries < 0) {
			            trace(5, "CmLorenz: sendConfig: upload timeout " + devid.toString());
			            
			            throw new  CfgMgrException("Transferring tftp file: tftp Failure: tftp Timeout", 16);
				    }
		
		            
		            try {
						remoteFilename = "./data/download/" + hostAddress + fileName;
						File fd = new File (remoteFilename);
		  			 	if (fd.delete() == false)
		  					trace(5, "CmLorenz: sendConfig: could not close file: "+ remoteFilename);
					} catch (Exception e2) {
	                		stackTrace(5, "CmLorenz: sendConfig: Error reading tftp'd file: "+ remoteFilename, e2);
	                		throw new  CfgMgrException("Error reading TFTP'd file: " + e2.toString(), 18);
					}
		            
	
	
	                if (res.indexOf("Success:") != -1) {
		                // Unlike the TFTP-only branch, the reboot text is appended here. With no
		                // secure handle and a good push and reset, the result is "SecureCopy not
		                // supported for this device. proceeding with TFTP..$&$Success:Success:".
		                res = res + rebootBlade(devid);
	                }

	                close();
	                return res;
	            }
	            else {
	                stackTrace(5, "CmLorenz: sendConfig: Updating Config on lorenz blade:" +
	                           " Failure: " + devid.toString(),
		                       new IOException(resp.getErrString()));
		            // A rejected SET keeps the prefixed notes, appends "Failure:" and closes the
		            // session.
		            res += "Failure:"; 
		   		    close();
		   		    
		   	    	return res;
	            }

		    }
		} //  try...        
	    catch ( UnknownHostException  uhe ) 
		{
	        // Every handler closes the session before throwing. An UnknownHostException maps to
	        // code 17, and a CfgMgrException such as the poll timeout passes through unchanged.
	        stackTrace(5, "CmLorenz::sendConfig: failed", uhe);
	        close();
	        throw new  CfgMgrException("CmLorenz::sendConfig: failed", 17);
	    }
	    catch ( CfgMgrException  e ) 
		{
	        close();
	        throw e;
	    }
	    catch ( Exception  e ) 
		{
	        // cleanup and throw exception
	        close();
            // Other exceptions keep only their message, not their type or error code.
            throw new CfgMgrException(e.getMessage());
	    }
	    // Reached only when scpOption matches none of the branches, so an empty string is
	    // returned.
	    return res;
    }


    private String rebootBlade(DevID devid)  throws CfgMgrException {
		// Starts as "Success:" and gains "Failure:" only if the reset SET is rejected, so even a
		// failed reset yields text that contains "Success:".
		String res = "Success:";
        // Wait 5 seconds before rebooting the blade.
        try {
            // Five-second pause before the reset. An interrupt ends it early and is swallowed.
            Thread.sleep(5000);;
        } catch (Exception e) {
        }

        // Now reboot the blade.
        // Fire the reboot command.
        Msg req = m_snmp.createMsg(m_ftarget);

        // Writes RESET to the reset object. The method returns after the SET response and does not
        // wait for the blade to come back.
        req.getPdu().addVB(OID_hpicfWesmWsMgmtSystemReset, new AsnObj(RESET));

        Msg resp = m_snmp.set(m_ftarget, req);

        if (!resp.isOk()) {
            stackTrace(5, "CmLorenz: rebootBlade: Rebooting the lorenz blade:" +
                                 " Failure: " + devid.toString(),
		                       new IOException(resp.getErrString()));
		                       res += "Failure:";
	    }

	    return res;
    }

	/**
	 * waitForReboot - wait for the lorenz blade to come back
	 */
    @Override
    public  boolean waitForReboot(DevID devid,long timeout)  throws CfgMgrException
	{
        // Returns true once the device answers an SNMP probe, and false on timeout or interrupt.
        return waitForDeviceReboot(devid,timeout);
    }

    /**
     * waitForDeviceReboot - poll the device until it answers or the timeout elapses
     */

    private boolean waitForDeviceReboot(DevID devid,long timeout)  throws CfgMgrException
	{
 		// Sleeps INITIAL_WAIT, then probes with getSysOID every TRY_PERIOD until a probe succeeds
 		// or timeout milliseconds have passed since probing began. The total wait can exceed
 		// timeout by the initial 10 seconds plus one probe and one pause.
 		boolean bDevReady = false;
        trace(7, "CmLorenz::waitForReboot devid=" + devid.toString()
			  + " 	timeout=" + timeout );
	    try
		{
	        Thread.sleep(INITIAL_WAIT);
        }
		catch ( InterruptedException ie )
		{
			// Restores the interrupt flag so the caller can see it, and reports the device as not
			// ready.
			Thread.currentThread().interrupt();
			return false;
		}

		int loop = 0;
		bDevReady = false;
		long t1=0, t2=0, elapsed=0;

        // Poll the sysObjectID until the device answers.

		t1 = System.currentTimeMillis();
		t2 = System.currentTimeMillis();
		elapsed = t2 - t1;
		// With a timeout of 0 or less the loop never runs and false is returned. With 60000 and
		// probes that fail quickly, about 30 attempts fit.
		while ( bDevReady == false && elapsed < timeout )
		{
			loop++;
		    try
			{
		        // A probe that returns without IOException counts as ready. Other exception types
		        // are not caught here.
		        getSysOID(devid);
                trace(5, "CmLorenz::waitForReboot returned");
		        bDevReady = true;
            }
			catch ( IOException e )
			{
                trace(8, "CmLorenz::waitForReboot waiting for reboot: attempt="
				 	+   		loop + " Elapsed=" + elapsed);
				bDevReady = false;
		    }

            try
			{
				// The pause also runs after a successful probe, so a ready device still costs one
				// more TRY_PERIOD before the method returns.
				Thread.sleep(TRY_PERIOD);		// wait...
            }
			catch ( InterruptedException ie )
			{
				Thread.currentThread().interrupt();
				break;
			}
			t2 = System.currentTimeMillis();
			elapsed = t2 - t1;

		}

        trace(7, "CmLorenz::waitForReboot Complete bDevRead="
			  + 	bDevReady + " 	Elapsed=" + elapsed);

        return bDevReady;
    }

	/**
 	 * extractIpAddress
 	 * @param  config
 	 * @param oldIpAddress
 	 * @return the management IP found in the config, or oldIpAddress
 	 *
	 */

	@Override
	public  String extractIpAddress(String config, String oldIpAddress)
	{

        // Looks for the address of the VLAN named after management-vlan, then after primary-vlan,
        // then tries every "vlan N name" block in order. A miss or any exception returns
        // oldIpAddress.
        String addr = null;

		// Case-insensitive by spelling out both cases of each letter. Trailing whitespace is
		// absorbed so m.end() lands on the next token.
		Pattern p = Pattern.compile( "([Mm][Aa][Nn][Aa][Gg][Ee][Mm][Ee][Nn][Tt]-[Vv][Ll][Aa][Nn])[\\p{Space}]*");
		Matcher m;
		boolean matches=false;

		try
		{
			// we should get
			// management-vlan number or VLAN number ... name

			m = p.matcher(config);
			matches = m.find();
			boolean found = false;
			if ( matches == true )
				found = true;

			// if management was not found we have to try Primary-Vlan 1
			if ( found == false )
			{

				// Tried only when no management-vlan line exists; m is reassigned so m.end() below
				// refers to whichever keyword matched.
				p = Pattern.compile( "([Pp][Rr][Ii][Mm][Aa][Rr][Yy]-[Vv][Ll][Aa][Nn])[\\p{Space}]*");
				m = p.matcher(config);
				matches = m.find();
				if ( matches == true )
					found = true;
			}

			if ( found == true )
			{

				// at this point the match tells us vlan id is not IP address
				// We have to go hunt down the VLAN id and search again.
				int end   = m.end();
				// The first digit run after the keyword is taken as the VLAN id, even with other
				// text in between. For "management-vlan 10" the id is 10.
				String s = config.substring(end);

				// look for Decimal digits --[0-9] == set of decimal digits
				p = Pattern.compile( "([0-9]+)");
				m = p.matcher(s);

				matches = m.find();
				if ( matches == true )
				{
					// we have the vlan id
					String id = s.substring(m.start(), m.end());

					// now look for that vlan name and get its IP

					addr = getIp(id, config);
					// A null result here falls through to the full scan below rather than
					// returning oldIpAddress straight away.
					if ( addr != null )
						return addr;    // or we found it
				}

			} // if ( found...

			if ( addr == null )
			{
				// go look them all

				Pattern vp =
			    	Pattern.compile("(([Vv][Ll][Aa][Nn])[\\p{Blank}]*([0-9]+)[\\p{Space}]*([Nn][Aa][Mm][Ee]))");
				// Each "vlan <digits> name" header is tried in the order it appears, stopping at
				// the first one that yields an address.
				m = vp.matcher(config);

				while ( m.find() )
				{
					String id = config.substring( m.start(), m.end() );

					// we have to get the vlan id
					Pattern p2 = Pattern.compile( "([0-9]+)");
					Matcher m2 = p2.matcher(id);

					matches = m2.find();
					if ( matches == true )
					{
						// we have the vlan id
						String vid = id.substring(m2.start(), m2.end());

						addr = getIp(vid, config);
						if ( addr != null )
							break;
					}
				} // while...

			} // if ( addr == null...

		}
		catch ( Exception ex )
		{
			// Any exception, for example from a null config, falls back to oldIpAddress. A search
			// that matched nothing also returns it.
			addr = oldIpAddress;
		}

		if ( addr == null )
			addr = oldIpAddress;

		return addr;
   }

	/**
 	 * getIp
 	 * @param id
 	 * @param cfg
 	 * @return  String
 	 */
	private String getIp( String id, String cfg )
	{
		// Returns the first group of four dot-separated numbers found after the first "ip address"
		// that follows this VLAN's header and before the next "exit", or null.
		String addr = null;
		// id is inserted into the pattern as it is. Every caller passes a digit string taken from
		// a [0-9]+ match, so it matches literally.
		Pattern vp = Pattern.compile("(([Vv][Ll][Aa][Nn])[\\p{Blank}]*" + id + "[\\p{Space}]*([Nn][Aa][Mm][Ee]))");

		Matcher m;

		try
		{
			m = vp.matcher(cfg);
			if ( m.find() )
			{
				// we have part I, go find part II.

				String vlan = cfg.substring(m.end());
				// we have to go find the IP Address:  name
				Pattern p = Pattern.compile( "([\\p{Alnum}]*([Ii][Pp][\\p{Blank}]*[Aa][Dd][Dd][Rr][Ee][Ss][Ss])[\\p{Blank}]*)");
				// The search for "ip address" covers the whole rest of the config after the
				// header.
				m = p.matcher(vlan);

				if ( m.find() )
				{
					String ip = vlan.substring(m.end());
					Pattern p2 = Pattern.compile( "([Ee][Xx][Ii][Tt])");
					m = p2.matcher(ip);

					if ( m.find() )
					{
						// The slice runs up to and including the first "exit", so only an address
						// written before that exit is found.
						ip = ip.substring(0, m.end());
						// Matches four dot-separated digit runs with no range check. The first one
						// found is returned.
						p2 = Pattern.compile( "([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
						m = p2.matcher(ip);

						if ( m.find() )
						{
							addr = ip.substring(m.start(), m.end());
						}
					}
				}
			}
		}
		catch ( Exception ex )
		{
		}

		// Any exception inside is swallowed and leaves the null result.
		return addr;
	}


		/**
		 * getInt
	 	 * @param  oid
		 * @return int
		 */
	 	private int getInt( String oid ) throws IOException {

        // Reads one integer object over the open session. A non-ok response or a transport failure
        // is rethrown as an IOException with the text "get oid failed", which drops the original
        // message.
        int retValue = 2;

        try {

            Msg req = m_snmp.createMsg(m_ftarget);
            req.getPdu().addOid(oid);

            Msg resp = m_snmp.get(m_ftarget, req);

            if (!resp.isOk())
                throw new IOException(resp.getErrString());

            retValue = resp.getPdu().getVal(0).asInt();

		} catch ( IOException e ) {
            throw new IOException("get oid failed");
		}

		return retValue;
    }


    /**
     * getIpString
     * @param oid
     */
    public String getIpString( String oid ) throws IOException {

        // Same single-object GET as getInt, but the value is rendered with asIpString. It needs a
        // session already opened by the caller, as getChassisIpAddress does.
        String retValue = null;

        try {

            Msg req = m_snmp.createMsg(m_ftarget);
            req.getPdu().addOid(oid);

            Msg resp = m_snmp.get(m_ftarget, req);

            if (!resp.isOk())
                throw new IOException(resp.getErrString());

            retValue = resp.getPdu().getVal(0).asIpString();

		} catch ( IOException e ) {
            throw new IOException("get oid failed");
		}

		return retValue;
    }

	/**
	 * getChassisIpAddress
	 * @param devid
	 */

    @Override
    public String getChassisIpAddress(DevID devid)  throws CfgMgrException
	{
   		String res = null;
        try {
            // Opens, reads the chassis IP object, then closes. On IOException it closes before
            // throwing code 25, so the session is released on both paths.
            open(devid);
            res = getIpString(OID_hpicfWesmWsInfraModuleChassisIp);
            trace(5, "CmLorenz: getChassisIpAddress: Accessing hpicfWesmWsInfraModuleChassisIp: " + devid.toString()
	                       + " hpicfWesmWsInfraModuleChassisIp: " + res);
        }
        catch ( IOException e )
        {
            // cleanup and throw exception
            stackTrace(5,
                            "CmLorenz: hpicfWesmWsInfraModuleChassisIp: Accessing hpicfWesmWsInfraModuleChassisIp: Failure: " +
                            devid.toString(),
                            e);
            close();
            throw new  CfgMgrException("Retrieving hpicfWesmWsInfraModuleChassisIp: SNMP Get Failure: " + e.toString(), 25);
        }

        close();

        return res;
    }



	/**
	 *  getChassisSlot - get Slot name String means ports and the slot number.
	 *  @param devid - DevId
	 *  @return res
	 */
	@Override
	public String getChassisSlot(DevID devid)  throws CfgMgrException{

        String res = null;

        try
        {
            // Same bracket as getChassisIpAddress, reading the slot object through getString and
            // closing on both paths.
            open(devid);
            res = getString(OID_hpicfWesmWsInfraModuleBladeSlot);
            trace(5, "CmLorenz: getChassisSlot: Accessing hpicfWesmWsInfraModuleBladeSlot: " + devid.toString()
                      + " hpicfWesmWsInfraModuleBladeSlot: " + res);
        }
        catch ( IOException e )
        {
            // cleanup and throw exception
            stackTrace(5,
                       "CmLorenz: hpicfWesmWsInfraModuleBladeSlot: Accessing hpicfWesmWsInfraModuleBladeSlot: Failure: " +
                       devid.toString(),
                       e);
            close();

            throw new  CfgMgrException("Retrieving hpicfWesmWsInfraModuleBladeSlot: SNMP Get Failure: "
                                       + e.toString(), 25);
        }

        close();

        return res;

    }


	/**
	 * Manual runner: targets the address given as the first argument or a built-in default, sets
	 * both community names, sends trace output to the console, and prints the OS version.
	 */
	public static void main (String []args) throws Exception
	{
		try
			{
			    InetAddress addr = InetAddress.getByName(args.length > 0 ? args[0] : "203.0.113.151");
			    DevID devid = new DevID(addr, null);
			    devid.setSnmpWriteCommName("private");
			    devid.setSnmpReadCommName("private");

			    CmLorenz driver = new CmLorenz();
			    TracerIF tr = new RunnerTracer();
			    driver.setTracer(tr);
			    System.out.println("os version" + driver.getOsVersion(devid));
			}
		catch (UnknownHostException e)
			{
			     e.printStackTrace();
			}
		catch (CfgMgrException e)
			{
				e.printStackTrace();
			}
}

	/**
	 * Set by setChassisSlot and read only by openSession. If it is never set, the CLI command ends
	 * in the text null.
	 */
	private String m_chassisSlot = null;

	@Override
	public AbstractDeviceCliSession openSession(DevID devid)
			throws CfgMgrException
	{
	
		// Logs in, then enters the blade's context with "wireless-services <slot>". An empty reply
		// counts as success: "configure" is sent, its reply is ignored, and the open session goes
		// to the caller. Any other reply logs out and throws.
		CmCliAlphinity cliDriver = new CmCliAlphinity(devid, getTracer(), m_privateData);
		cliDriver.loginAuthenticate();
		String res = cliDriver.sendCLICommand("wireless-services "+m_chassisSlot);
		// The raw reply is printed to standard output whatever the outcome.
		System.out.println("res = = = =" + res+"**");
		if (res.equals(""))
		{
			res = cliDriver.sendCLICommand("configure");
			return	cliDriver;
		}
		cliDriver.logout();
		throw new CfgMgrException("Could not access the blade through its chassis ");
			 
	}

	
	@Override
	public void setChassisSlot(String chassisSlot)
			throws CfgMgrException
	{
		// Only stores the value; nothing is checked until openSession uses it.
		m_chassisSlot = chassisSlot;
		
	}
	
	/**
	 * Console tracer used by main. Severity is ignored and every message is printed to standard
	 * output.
	 */
	private static class RunnerTracer implements TracerIF
	{
		@Override
		public void trace(int severity, String content)
		{
			System.out.println(content);
		}
	
		@Override
		public void stackTrace(int severity, String msg, Throwable t)
		{
			System.out.println(msg);
			t.printStackTrace();
		}
	}
}
