package com.hp.nis.drivers.cfgmgr.alphinity;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cfgmgr.drivers.IFileTransferHandle;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.hp.nis.drivers.cfgmgr.filetransfer.AbstractFileTransfer;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;
import com.procurve.netmgmt.core.fsnmp.WalkTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmAlphinity extends CfgMgrDevDriverObj
{
    /**
     * Retrieves the running configuration of the device.
     */
    @Override
    public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException
    {
        String res = null;

        try
        {
            open(devid);
            res = getSwConfigFromDevice(devid, scpOption);
        }
        catch (CfgMgrException ioe)
        {
            close();

            // Only the exception code is passed on; the message becomes empty. close() runs on
            // every path because open() may have succeeded before the failure.
            throw new CfgMgrException("", ioe.getExceptionCode());
        }
        catch (IOException e)
        {
        	close();
        	
        	// An IOException from open or the transfer is rethrown with its text but no exception
        	// code.
        	throw new CfgMgrException(e.toString());
        }
        
        close();

        return res;
    }

    /**
     * Fetches the running configuration via TFTP or SCP, depending on scpOption.
     * @param	devid		Unique Device ID (IP address)
     * @param	scpOption	Transfer option, see CfgMgrScpConstants
     * @return  String      Contains the complete set of commands necessary to
     * 						configure the device.
     * @throws CfgMgrException	Thrown whenever there is an error retrieving or
     * 						 	transforming the data to the correct format.
     * @see CfgMgrScpConstants
     */
    protected String getSwConfigFromDevice(DevID devid, long scpOption)
    throws CfgMgrException
    {
	System.out.println("scpOption-----"+scpOption);
        String res = ""; // Return string
        boolean transferHappened = false;
        boolean scpSupported = true;
        boolean scpFailed= false;
        IFileTransferHandle transferHandle = null;
        //Remote Filename read from configuration resource file
        String remoteFilename = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
        // Remote IP Address of device
        String remoteAddress = devid.getAddress().getHostAddress();
        // Local Filename/complete path where the tftp'd file is to be stored
        String localFilename = "./data/download/" + remoteAddress + remoteFilename;
        
        try
        {
        	if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY){
        		try
        		{
        			// Get a TFTP transfer handle for the device
        			transferHandle = getTftpFileTransferHandle(devid);
        		} catch (SocketException e) {
        			stackTrace(1, "CmAlphinity::startTransfer() Failed: remoteAddress: "
        					+ remoteAddress + " remoteFilename: " + remoteFilename
        					+ " localFilename: " + localFilename, e);
        			// Set the switch tftp mode back to what it was previously
        			try{
        				// The mode has not been read yet in this call, so m_currMode still holds
        				// the field's initial SECURE or the value read by an earlier call on this
        				// instance.
        				setTftpMode(m_currMode);
        				m_TftpScpMsg
        				.addElement("TFTP set on Secure Mode");
        			}catch(IOException te){
        				stackTrace(5, "CmAlphinity: getSwConfig: "
        						+ "Accessing TFTP mode: SNMP Set Failure: "
        						+ devid.toString(), te);
        				throw new CfgMgrException("Accessing TFTP mode: "
        						+ "SNMP Set Failure: " + te.toString(), 25);

        			}
        			throw new CfgMgrException("Transferring tftp file: "
        					+ "tftp Failure: Failure = " + e.toString(), 16);
        		} catch (UnknownHostException e) {
        			stackTrace(1, "CmAlphinity::startTransfer() Failed: remoteAddress: "
        					+ remoteAddress + " remoteFilename: " + remoteFilename
        					+ " localFilename: " + localFilename, e);
        			// Set the switch tftp mode back to what it was previously
        			try{
        				setTftpMode(m_currMode);
        				m_TftpScpMsg
        				.addElement("TFTP set on Secure Mode");
        			}catch(IOException te){
        				stackTrace(5, "CmAlphinity: getSwConfig: "
        						+ "Accessing TFTP mode: SNMP Set Failure: "
        						+ devid.toString(), te);
        				throw new CfgMgrException("Accessing TFTP mode: "
        						+ "SNMP Set Failure: " + te.toString(), 25);
        			}

        			throw new CfgMgrException("Transferring tftp file: "
        					+ "tftp Failure: Failure = " + e.toString(), 16);
        		}
        		// SNMP Get the tftp file transfer mode
        		try
        		{
        			// The mode must be read before setTftpMode(UNSECURE) below, because every
        			// restore writes back m_currMode. Read afterwards, it would hold UNSECURE and
        			// the restore would send nothing.
        			m_currMode = getLong(OID_hpSwitchIpTftpMode);
        			trace(5, "CmAlphinity: getSwConfig: "
        					+ "Accessing hpSwitchIpTftpMode: " + devid.toString()
        					+ " mode: " + m_currMode);
        		}
        		catch (IOException e)
        		{
        			stackTrace(5, "CmAlphinity: getSwConfig: "
        					+ "Accessing hpSwitchIpTftpMode: SNMP Get Failure: "
        					+ devid.toString(), e);
        			throw new CfgMgrException("Accessing TFTP mode: "
        					+ "SNMP Get Failure: " + e.toString(), 25);
        		}

        		try
        		{
        			// SNMP Set the tftp file transfer mode to unsecure
        			setTftpMode(UNSECURE);
        			m_TftpScpMsg
        			.addElement("TFTP set on Unsecure Mode");
        		}
        		catch (IOException e)
        		{
        			stackTrace(5, "CmAlphinity: getSwConfig: "
        					+ "Accessing TFTP mode (" + OID_hpSwitchIpTftpMode + ") "
        					+ "SNMP Set failure " + devid.toString(), e);
        			throw new CfgMgrException("Accessing TFTP mode: "
        					+ "SNMP Set Failure: " + e.toString(), 25);
        		}

        		try
        		{
        			//Retrieve the file(s) using the tftp library
        			if(transferHandle != null){
        				transferHandle.transferTo(localFilename, remoteFilename);

        				trace(1,
        						"CmAlphinity::startTransfer(): remoteAddress: "
        						+ remoteAddress
        						+ "remoteFilename: "
        						+ remoteFilename
        						+ "localFilename: "
        						+ localFilename);

        				// There is always a running-config file to retrieve
        				transferHappened = true;
        			}
        		} catch (CfgMgrException e) {
        			stackTrace(1,
        					"CmAlphinity::startTransfer() Failed: remoteAddress: "
        					+ remoteAddress + " remoteFilename: " + remoteFilename
        					+ " localFilename: " + localFilename, e);
        			// Set the switch tftp mode back to what it was previously
        			try
        			{
        				setTftpMode(m_currMode);
        				m_TftpScpMsg
        				.addElement("TFTP set on Secure Mode");
        			}
        			catch (IOException te)
        			{
        				stackTrace(5, "CmAlphinity: getSwConfig: "
        						+ "Accessing TFTP mode: SNMP Set Failure: "
        						+ devid.toString(), te);
        				throw new CfgMgrException("Accessing TFTP mode: "
        						+ "SNMP Set Failure: " + te.toString(), 25);
        			}
        			throw new CfgMgrException("Transferring tftp file: tftp "
        					+ "Failure: Failure = " + e.toString(), 16);

        		}
        		//Return the switch tftp mode back to what it was previously
        		try {
        			// The restore also runs after a successful transfer, so the switch is left in
        			// the mode it had before this call.
        			setTftpMode(m_currMode);
        			m_TftpScpMsg
        			.addElement("TFTP set on Secure Mode");
        		} catch(IOException te) {
        			stackTrace(5, "CmAlphinity: getSwConfig: "
        					+ "Accessing TFTP mode: SNMP Set Failure: "
        					+ devid.toString(), te);
        			throw new CfgMgrException("Accessing TFTP mode: "
        					+ "SNMP Set Failure: " + te.toString(), 25);
        		}
        	}else if(scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY){
        		//**********If scpOption = CfgMgrScpConstants.CFGMGR_SCP_ONLY
        		int scpReadiness = AbstractFileTransfer.SCP_READY;
        		try{
        			transferHandle = getSecureFileTransferHandle(devid);

        			if(transferHandle == null){
        				scpSupported = false;
        				res += "SecureCopy not supported for this device.";
        			}

        			if(transferHandle != null){
        				scpReadiness = transferHandle.isReadyToTransfer(devid);
        				//To get the TFTP and SCP transaction messages.
        				m_TftpScpMsg.addAll(transferHandle.getTftpScpMsgVect());
        				if(scpReadiness != AbstractFileTransfer.SCP_READY){
        					System.out.println("SCP is not Ready");
        					res += getErrorCodeResultMap(scpReadiness);
        					throw new CfgMgrException(res,
        							getCfgMgrExceptionCode(scpReadiness));
        				}
        				if(transferHandle.loginToScp() == 0){
        					System.out.println("loginToScp Success");
        					remoteFilename = m_privateData.getString(null,
        							RUNNING_CONFIG_SCP_FILENAME);
        					// The SCP handle gets an absolute path. The same variable is used
        					// later for reading and deleting, so all three refer to one file.
        					localFilename = (new File(localFilename)).getAbsolutePath();
        					transferHandle.transferTo(localFilename,
        							remoteFilename);
        					transferHappened = true;
        				}else{
        					System.out.println("loginToScp Failed");
        				}
        				transferHandle.logoutFromScp();
        			}
        		}catch(CfgMgrException e){
        			if(scpReadiness == AbstractFileTransfer.SCP_READY && transferHandle != null)
        				transferHandle.logoutFromScp();
        			// The rewrap keeps only the exception code, so the readiness message built in
        			// res does not reach the caller. Logout is attempted only once readiness has
        			// passed, since login is tried only after that check.
        			throw new CfgMgrException("", e.getExceptionCode());
        		}
        	}else if((scpOption ==(CfgMgrScpConstants.CFGMGR_SCP_ONLY |
        			CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) ||
        			(scpOption ==(CfgMgrScpConstants.CFGMGR_SCP_ONLY |
        					CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) 
        					|| (scpOption ==(CfgMgrScpConstants.CFGMGR_SCP_ONLY | 
        							CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | 
        							CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))){

        		//**********If scpOption = CfgMgrScpConstants.CFGMGR_SCP_ONLY combined with
        		//					a TFTP fallback flag
        		try{
        			int scpReadiness = AbstractFileTransfer.SCP_READY;
        			try{
        				transferHandle = getSecureFileTransferHandle(devid);
        				if(transferHandle == null){
        					scpSupported = false;
        					res += "SecureCopy not supported for this device.";
        				}
        				if(transferHandle != null){
        					scpReadiness =	transferHandle.isReadyToTransfer(devid);
        					//To get the TFTP and SCP transaction messages.
        					m_TftpScpMsg.addAll(transferHandle.getTftpScpMsgVect());
        					if(scpReadiness == AbstractFileTransfer.SCP_READY){
        						if(transferHandle.loginToScp() == 0){
        							remoteFilename = m_privateData.getString(null,
        									RUNNING_CONFIG_SCP_FILENAME);
        							localFilename = (new File(localFilename)).getAbsolutePath();
        							try{
        								transferHandle.transferTo(localFilename, remoteFilename);
        								transferHappened = true;
        							}catch(CfgMgrException e){
        								scpFailed = true;
        								res += "SecureCopy failed";
        								// Failures while resetting device services are ignored, so
        								// the TFTP fallback still runs.
        								try{
        									transferHandle .setInt(null, null, devid,
        											AbstractFileTransfer.OID_hpSwitchSshFileServerAdminStatus, AbstractFileTransfer.DISABLE);//To disble tftp server
        									/**
        			                		 * Re-enabling services
        			                		 * 1. cli
        			                		 * 2. password other that of manager and operator
        			                		 * 3. ftp
        			                		 * 4. telnet
        			                		 */
        									transferHandle.setInt(null, null, devid,
        											AbstractFileTransfer.OID_hpicfDownloadTftpConfig, 2L);//enable CLI prompt
        									transferHandle .setInt(null, null, devid,
        											AbstractFileTransfer.OID_hpicfDownloadTftpServerConfig, AbstractFileTransfer.ENABLE);//set all password other than manager and operator
        									transferHandle .setInt(null, null, devid,
        											AbstractFileTransfer.OID_hpicfDownloadTftp6Config, 2L);//enable ftp
        									transferHandle .setInt(null, null, devid,
        											AbstractFileTransfer.OID_hpicfDownloadTftp6ServerConfig, AbstractFileTransfer.ENABLE);//enable telnet
        								}catch(Exception exp1){

        								}
        							}
        						}else{
        							System.out.println("loginToScp Failed");
        						}
        						transferHandle.logoutFromScp();
        					}else{
        						res += getErrorCodeResultMap(scpReadiness);
        						System.out.println("SCP is not Ready ::reason = "+res);
        						scpFailed =true;
        					}
        				}
        			}catch(Exception e){
        				// Any exception from the SCP steps ends up here and becomes a TFTP
        				// fallback instead of a failure.
        				if(scpReadiness == AbstractFileTransfer.SCP_READY && transferHandle != null)
        					transferHandle.logoutFromScp();
        				res += e.getMessage();
        				scpFailed= true;
        			}
        			// The fallback runs when there was no SCP handle or any SCP step failed. res
        			// keeps the SCP messages, then the marker text, then the config read below, so
        			// the caller gets status and content in one string.
        			if(!scpSupported || scpFailed){
        				res += " Proceeding with TFTP..$&$";
        				// The SCP step may have replaced remoteFilename with the SCP resource
        				// name, and TFTP needs its own. localFilename may already be absolute from
        				// the SCP step, and the later read and delete use that same value.
        				remoteFilename = m_privateData.getString(null, RUNNING_CONFIG_FILENAME);
        				try
        				{
        					// Get a TFTP transfer handle for the device
        					transferHandle = getTftpFileTransferHandle(devid);
        				} catch (SocketException e) {
        					stackTrace(1, "CmAlphinity::startTransfer() Failed: remoteAddress: "
        							+ remoteAddress + " remoteFilename: " + remoteFilename
        							+ " localFilename: " + localFilename, e);
        					// Set the switch tftp mode back to what it was previously
        					try{
        						// As in the TFTP-only branch, the mode has not been read yet in
        						// this call, so this writes whatever m_currMode held before.
        						setTftpMode(m_currMode);
        						m_TftpScpMsg
        						.addElement("TFTP set on Secure Mode");
        					}catch(IOException te){
        						stackTrace(5, "CmAlphinity: getSwConfig: "
        								+ "Accessing TFTP mode: SNMP Set Failure: "
        								+ devid.toString(), te);
        						throw new CfgMgrException("Accessing TFTP mode: "
        								+ "SNMP Set Failure: " + te.toString(), 25);

        					}
        					throw new CfgMgrException("Transferring tftp file: "
        							+ "tftp Failure: Failure = " + e.toString(), 16);
        				} catch (UnknownHostException e) {
        					stackTrace(1, "CmAlphinity::startTransfer() Failed: remoteAddress: "
        							+ remoteAddress + " remoteFilename: " + remoteFilename
        							+ " localFilename: " + localFilename, e);
        					// Set the switch tftp mode back to what it was previously
        					try{
        						setTftpMode(m_currMode);
        						m_TftpScpMsg
        						.addElement("TFTP set on Secure Mode");
        					}catch(IOException te){
        						stackTrace(5, "CmAlphinity: getSwConfig: "
        								+ "Accessing TFTP mode: SNMP Set Failure: "
        								+ devid.toString(), te);
        						throw new CfgMgrException("Accessing TFTP mode: "
        								+ "SNMP Set Failure: " + te.toString(), 25);
        					}

        					throw new CfgMgrException("Transferring tftp file: "
        							+ "tftp Failure: Failure = " + e.toString(), 16);
        				}
        				// SNMP Get the tftp file transfer mode
        				try
        				{
        					m_currMode = getLong(OID_hpSwitchIpTftpMode);
        					trace(5, "CmAlphinity: getSwConfig: "
        							+ "Accessing hpSwitchIpTftpMode: " + devid.toString()
        							+ " mode: " + m_currMode);
        				}
        				catch (IOException e)
        				{
        					stackTrace(5, "CmAlphinity: getSwConfig: "
        							+ "Accessing hpSwitchIpTftpMode: SNMP Get Failure: "
        							+ devid.toString(), e);
        					throw new CfgMgrException("Accessing TFTP mode: "
        							+ "SNMP Get Failure: " + e.toString(), 25);
        				}

        				try
        				{
        					// SNMP Set the tftp file transfer mode to unsecure
        					setTftpMode(UNSECURE);
        					m_TftpScpMsg
        					.addElement("TFTP set on Unsecure Mode");
        				}
        				catch (IOException e)
        				{
        					stackTrace(5, "CmAlphinity: getSwConfig: "
        							+ "Accessing TFTP mode (" + OID_hpSwitchIpTftpMode + ") "
        							+ "SNMP Set failure " + devid.toString(), e);
        					throw new CfgMgrException("Accessing TFTP mode: "
        							+ "SNMP Set Failure: " + e.toString(), 25);
        				}

        				try
        				{
        					//Retrieve the file(s) using the tftp library
        					if(transferHandle != null){
        						transferHandle.transferTo(localFilename, remoteFilename);
        						trace(1,
        								"CmAlphinity::startTransfer(): remoteAddress: "
        								+ remoteAddress
        								+ "remoteFilename: "
        								+ remoteFilename
        								+ "localFilename: "
        								+ localFilename);
        						// There is always a running-config file to retrieve
        						transferHappened = true;
        					}
        				} catch (CfgMgrException e) {
        					stackTrace(1,
        							"CmAlphinity::startTransfer() Failed: remoteAddress: "
        							+ remoteAddress + " remoteFilename: " + remoteFilename
        							+ " localFilename: " + localFilename, e);
        					// Set the switch tftp mode back to what it was previously
        					try
        					{
        						setTftpMode(m_currMode);
        						m_TftpScpMsg
        						.addElement("TFTP set on Secure Mode");
        					}
        					catch (IOException te)
        					{
        						stackTrace(5, "CmAlphinity: getSwConfig: "
        								+ "Accessing TFTP mode: SNMP Set Failure: "
        								+ devid.toString(), te);
        						throw new CfgMgrException("Accessing TFTP mode: "
        								+ "SNMP Set Failure: " + te.toString(), 25);
        					}
        					throw new CfgMgrException("Transferring tftp file: tftp "
        							+ "Failure: Failure = " + e.toString(), 16);

        				}
        				//Return the switch tftp mode back to what it was previously
        				try {
        					setTftpMode(m_currMode);
        					m_TftpScpMsg
        					.addElement("TFTP set on Secure Mode");
        				} catch(IOException te) {
        					stackTrace(5, "CmAlphinity: getSwConfig: "
        							+ "Accessing TFTP mode: SNMP Set Failure: "
        							+ devid.toString(), te);
        					throw new CfgMgrException("Accessing TFTP mode: "
        							+ "SNMP Set Failure: " + te.toString(), 25);
        				}
        			}

        		}catch(CfgMgrException e){
        			// Only the exception code survives this rewrap; the message is replaced by an
        			// empty string.
        			throw new CfgMgrException("", e.getExceptionCode());
        		}
        	}

            // Output buffer for results
            String resNew="";

            if (transferHappened)
            {
                try
                {
                	//Input stream from the tftp'd file.
                    FileInputStream f = new FileInputStream(localFilename);
                    //Read buffer
                    byte[] buffer = new byte[512];
                    // read returns -1 only at end of file, and with a 512-byte buffer it never
                    // returns 0, so each pass appends at least one byte. Bytes are decoded with
                    // the platform default charset.
                    int numBytes;
                    
                    // Read the config file into our output buffer
                    while ((numBytes = f.read(buffer)) >= 0)
                    {
                        //transform the buffer to a string.
                        String s = new String(buffer, 0 , numBytes);
                        //Appending the read buffer to the output string.
                        resNew = resNew + s;
                    }

                    //Close the file stream.
                    f.close();

                    //Delete the local(tftp'd) file.
                    File fd = new File(localFilename);
                    // The finally block deletes the file again, so a failed delete here gets a
                    // second attempt.
                    if(!fd.delete())
                    {
                    	trace(5, "CmAlphinity: " +
                                "getSwConfig: could not close file: " +
                                localFilename);
                    }
                }
                catch (FileNotFoundException e)
                {
                    stackTrace(5, "CmAlphinity: getSwConfig: " +
                            "Error retrieving tftp'd file: " + localFilename, e);

                    throw new CfgMgrException("Error retrieving TFTP'd " +
                            "file: " + e.toString(), 18);
                }
                catch (IOException e2)
                {
                    stackTrace(5, "CmAlphinity: getSwConfig: " +
                            "Error reading tftp'd file: " + localFilename, e2);

                    throw new CfgMgrException("Error reading TFTP'd " +
                            "file: " + e2.toString(), 18);
                }

                //this String delimeter will handle the case where in the file may
                //have some charactors at the begining of the file
                String delimeter = ";";
                int start =0;
                if (delimeter != null && delimeter.length() > 0)
                {
                    int index= resNew.indexOf(delimeter);
                    // Drops everything ahead of the first ";" but keeps one character before it.
                    // For example, "ab!;x" gives index 3, start 2 and the result "!;x". If ";" is
                    // the first character or absent, the whole text is kept.
                    if (index > 0){
                    	if(resNew.length() >= index-1){
                    		start = index-1;
                    	}
                    }
                }
                resNew = resNew.substring(start, resNew.length());

            }
            res += resNew;
            // The match is exact, so it only holds when nothing else was appended, that is, the
            // SCP-only branch got no handle. In the fallback branch the " Proceeding with TFTP"
            // text prevents the match. The caller then gets code 42 with an empty message.
            if(res.equals("SecureCopy not supported for this device.")){
        		throw new CfgMgrException("",42);
    		}

            // Empty means no transfer took place and no message was added, for example a null TFTP
            // handle or a failed SCP login.
            if(res.equals(""))
				throw new CfgMgrException("Scan failed!");

        }
        finally
        {
            try
            {
                /* Ensure that the local file is deleted in all circumstances */
                File fd = new File(localFilename);
                // After a successful read the file is normally gone already, so false is expected
                // here. This also removes a file left by a failed transfer or read.
                if (!fd.delete())
                {
                    trace(5, "CmAlphinity: getSwConfig: " +
                            "File already deleted or could not delete file: "
                            + localFilename);
                }
            }
            catch (Exception e2)
            {
                stackTrace(5, "CmAlphinity: getSwConfig:" +
							"Error while trying to delete the file: "
							+ localFilename, e2);
            }
        }

        return res;
    }
    

    /**
     * Get the value of Hardware Config.
     * @param	devid		Unique Device ID (IP address)
     * @return  String      Contains the Hardware configuration
     * 						of the device.
     * @throws CfgMgrException	Thrown whenever there is an error retrieving or
     * 						 	transforming the data to the correct format.
     */
    @Override
    public String getHwConfig(DevID devid) throws CfgMgrException{

    	String res = "";        

		// SNMP setup failures are not thrown here. The error text is returned as the result
		// instead, and close() always runs.
		try{
			open(devid);
			res = getHwConfigFromDevice(devid);
		}catch (IOException ioe){

			res = "Error Initiating Snmp" + ioe.toString();
		}
		close();

		return res;

    }

    /**
     * Maps an SCP readiness code to a CfgMgrException code.
     * @param errorCode SCP readiness code
     * @return the matching CfgMgrException code, 0 if unknown
     */
    protected int getCfgMgrExceptionCode(int errorCode){
   	 // Unknown readiness codes map to 0.
   	 int cfgMgrExceptionCode = 0;
   	 switch(errorCode) {
   	 case AbstractFileTransfer.SSH_NOT_SUPPORTED:
   		cfgMgrExceptionCode = 42;
   		break;
   	 case AbstractFileTransfer.SSH_NOT_ENABLED:
   		cfgMgrExceptionCode = 41;
   		break;
   	 case AbstractFileTransfer.SCP_COULD_NOT_BE_ENABLED:
   		cfgMgrExceptionCode = 40;
   		break;
   	 case AbstractFileTransfer.SSH_NOT_PREFERRED_CLI_MODE:
   		cfgMgrExceptionCode = 39;
   		break;
   	 case AbstractFileTransfer.MANAGER_ACCESS_NOT_PRESENT:
   		cfgMgrExceptionCode = 43;
   		break;
   	 case AbstractFileTransfer.KEY_NOT_PRESENT:
   		cfgMgrExceptionCode = 45;
   		break;
   	 default:
   		return cfgMgrExceptionCode;
   	 }
   	 return(cfgMgrExceptionCode);
    }

    /**
     * Maps an SCP readiness code to a user readable message.
     * @param errorCode SCP readiness code
     * @return the matching message, empty if unknown
     */
    protected String getErrorCodeResultMap(int errorCode){
   	 // Unknown codes give an empty string, so callers that append it add nothing.
   	 String errorResult = "";
   	 switch(errorCode) {
   	 case AbstractFileTransfer.SSH_NOT_SUPPORTED:
   		errorResult = "SSH is not supported on the device. SecureCopy cannot be performed;";
   		break;
   	 case AbstractFileTransfer.SSH_NOT_ENABLED:
   		errorResult = "SSH is not enabled on the device. SecureCopy cannot be performed;";
   		break;
   	 case AbstractFileTransfer.SCP_COULD_NOT_BE_ENABLED:
   		errorResult = "Failed to enable SCP on the device. SecureCopy cannot be performed;";
   		break;
   	 case AbstractFileTransfer.SSH_NOT_PREFERRED_CLI_MODE:
   		errorResult = "SSH is not the preferred CLI mode in PCM. SecureCopy cannot be performed;";
   		break;
   	 case AbstractFileTransfer.MANAGER_ACCESS_NOT_PRESENT:
   		errorResult = "Manager Passwords are not set. SecureCopy cannot be performed;";
   		break;
   	 case AbstractFileTransfer.KEY_NOT_PRESENT:
   		errorResult = "SSH Public Key is not configured. SecureCopy cannot be performed;";
   		break;
   	 default:
   		return errorResult;
   	 }
   	 return(errorResult);
    }

    /**
     * Gets the HwConfig from the device by walking the Entity MIB physical table.
     * @param  devid Unique Device ID
     * @return String
     */
    protected String getHwConfigFromDevice(DevID devid) throws CfgMgrException{

    	String res = "";
		

		Msg req = m_snmp.createMsg(m_ftarget);
		Pdu pdu = req.getPdu();
		pdu.addOid(OID_entPhysicalName);
		pdu.addOid(OID_entPhysicalDescr);

		WalkTable walk = m_snmp.walk(m_ftarget, req);

		// A failed walk adds "Exception" to the result but still goes on to read whatever rows the
		// walk holds.
		if (walk != null && !walk.getEndMsg().isOk()){
			stackTrace(5, "CmAlphinity: getHwConfig: "
			                + "Accessing Entity MIB Physical Table: Failure: " +
			                devid.toString(), new IOException(
			                        walk.getEndMsg().getErrString()));

			res += "Exception";

		}

		// A null walk counts as a device timeout and returns "Timeout" at once.
		if (walk == null){
			stackTrace(5, "CmAlphinity: getHwConfig: "
		                        + "Device Timeout: Failure: " + devid.toString(), null);
		    res += "Timeout";
		    return res;

		}
		
		int rows = walk.getNumRows();
		int cols = walk.getNumCols();
		
		
		
		String sName;
		String sDesc;
		
		
		for(int r = 0; r < rows; r++){
			int c = 0;
			// Columns are consumed in name/description pairs, matching the two OIDs added above.
			// Each pair becomes one line such as "Chassis  \tSwitch 24G\n". The loop assumes an
			// even column count.
			while(c < cols){

				sName = walk.getVal(r,c++).asString();
				sDesc = walk.getVal(r,c++).asString();

				res += sName + "  \t" + sDesc + "\n";
			}
		}
    	
    	
    	return res;
    }


    /**
     * Retrieves the OS version of the device.
     */
    @Override
    public String getOsVersion(DevID devid) throws CfgMgrException{

    	String res = null;

        try
        {
            open(devid);
            
            res = getOsVersionFromDevice(devid);
            
        }
        catch (IOException ioe)
        {
        	throw new CfgMgrException(ioe.toString());
        }
        finally
        {
        	// close() runs even when open() failed.
        	close();
        }

        return res;

    }


    /**
     * Reads the OS version of the device via SNMP.
     * @param  devid Unique Device ID
     * @return String
     */
    protected String getOsVersionFromDevice(DevID devid)
    throws CfgMgrException
    {
        String res = null;
        try
        {
            res = getString(OID_hpSwitchOsVersion);
            trace(5, "CmAlphinity: getOsVersion: " +
                            "Accessing hpSwitchOsVersion: " + devid.toString()
                            + " hpSwitchOsVersion: " + res);

            return res;
        } catch (IOException e)
        {
            stackTrace(5, "CmAlphinity: getOsVersion: "+
                            "Accessing hpSwitchOsVersion: Failure: "
                            + devid.toString(), e);
            throw new CfgMgrException("Retrieving OS Version: SNMP Get " +
                    "Failure: " + e.toString(), 25);
        }
    }


    /**
     * Retrieves the ROM version of the device.
     */
    public String getRomVersion(DevID devid) throws CfgMgrException{

    	String res = null;

        try
        {
            open(devid);
            
            res = getRomVersionFromDevice(devid);
            
        }
        catch (IOException ioe)
        {
        	throw new CfgMgrException(ioe.toString());
        }
        finally
        {
        	close();
        }

        return res;

    }


    /**
     * Reads the ROM version of the device via SNMP.
     * @param  devid Unique Device ID
     * @return String
     */
    protected String getRomVersionFromDevice(DevID devid)
    throws CfgMgrException
    {
        String res = null;
        try
        {
            res = getString(OID_hpSwitchRomVersion);
            trace(5, "CmAlphinity: getRomVersion: " +
                            "Accessing hpSwitchRomVersion: " + devid.toString()
                            + " hpSwitchRomVersion: " + res);

            return res;
        } catch (IOException e)
        {
            stackTrace(5, "CmAlphinity: getRomVersion: "+
                            "Accessing hpSwitchRomVersion: Failure: "
                            + devid.toString(), e);
            throw new CfgMgrException("Retrieving Rom Version: SNMP Get " +
                    "Failure: " + e.toString(), 25);
        }
    }
    

    /**
     * @param DevID devid
     * @param String fileName
     * @param String hostName
     * @param long scpOption
     * @return String
     * @throws CfgMgrException
     */
	@Override
	public String sendConfig(DevID devid, String fileName, String hostName, long scpOption) throws CfgMgrException
	{
	
		boolean scpSupported = true;
        boolean scpFailed = false;
        String res = "";
        IFileTransferHandle transferHandle = null;
        String remoteFilename = "";
        
        /*Local Filename/complete path which is to be transfered to the device */
        String localFilename = "./data/download/" + fileName;

        // A TFTP-only upload goes through a CLI session, not a transfer handle. The session is
        // logged out on success and failure, and the rethrown exception carries no code.
        if(scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY){
        	CmCliAlphinity cliDriver = new CmCliAlphinity(devid, getTracer(), m_privateData);
        	try{
        		cliDriver.loginAuthenticate();        		
        		res += cliDriver.sendConfig(fileName,hostName);
            			
        	}catch(CfgMgrException e){
        		cliDriver.logout();
        		throw new CfgMgrException(e.getMessage());
        	}
        	cliDriver.logout();
        } else if(scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY){
        	//******If scpOption = CfgMgrScpConstants.CFGMGR_SCP_ONLY******//
        	transferHandle = getSecureFileTransferHandle(devid);

            if(transferHandle == null){
            	scpSupported = false;
            	res += "SecureCopy not supported for this device.";
            }
            if(transferHandle != null){
            	int scpReadiness = transferHandle.isReadyToTransfer(devid);
            	//To get the TFTP and SCP transaction messages.
            	m_TftpScpMsg.addAll(transferHandle.getTftpScpMsgVect());
				// A not-ready result is thrown straight to the caller with the readable message
				// and the mapped code. Unlike getSwConfig, nothing rewraps it.
				if(scpReadiness != AbstractFileTransfer.SCP_READY){
					res += getErrorCodeResultMap(scpReadiness);
					throw new CfgMgrException(res,
											getCfgMgrExceptionCode(scpReadiness));
				}
				try{
					if(transferHandle.loginToScp() == 0){
						remoteFilename = m_privateData.getString(null,
											STARTUP_CONFIG_SCP_FILENAME);
						localFilename = (new File(localFilename)).getAbsolutePath();
						transferHandle.transferFrom(localFilename, remoteFilename);
						// A successful transfer replaces res, discarding any earlier text.
						res = "Success:";
					}
					transferHandle.logoutFromScp();
				}catch(CfgMgrException e){
					transferHandle.logoutFromScp();
					throw new CfgMgrException(e.getMessage(), e.getExceptionCode());
				}catch(Exception e){
					transferHandle.logoutFromScp();
				}
            }
        }else if((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY |
						CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) ||
									(scpOption == (CfgMgrScpConstants.
										CFGMGR_SCP_ONLY |
											CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) || 
					(scpOption == (CfgMgrScpConstants.
							CFGMGR_SCP_ONLY |
								CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED |
									CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))){
        	//******If scpOption = CfgMgrScpConstants.CFGMGR_SCP_ONLY combined with
        	//						a TFTP fallback flag
        	System.out.println("-------scpOption---------" + scpOption);
        	int scpReadiness = AbstractFileTransfer.SCP_READY;
			try{
				try{
					transferHandle = getSecureFileTransferHandle(devid);
					System.out.println("transferHandle obtained "+ transferHandle);
					if(transferHandle == null){
						scpSupported = false;
						res += "SecureCopy not supported for this device.";
					}

					if(transferHandle != null){
						scpReadiness =	transferHandle.isReadyToTransfer(devid);
						//To get the TFTP and SCP transaction messages.
						m_TftpScpMsg.addAll(transferHandle.getTftpScpMsgVect());
						if(scpReadiness == AbstractFileTransfer.SCP_READY){
							if(transferHandle.loginToScp() == 0){
								remoteFilename = m_privateData.getString(null,
												STARTUP_CONFIG_SCP_FILENAME);
								localFilename = (new File(localFilename)).getAbsolutePath();
								try{
									transferHandle .transferFrom(localFilename, remoteFilename);
									res = "Success:";
								}catch(CfgMgrException exp){
									scpFailed = true;
									res += "SecureCopy failed";
									try{	
										transferHandle .setInt(null, null, devid,
												AbstractFileTransfer.OID_hpSwitchSshFileServerAdminStatus, AbstractFileTransfer.DISABLE);//To disble tftp server
									/**
			                		 * Re-enabling services
			                		 * 1. cli
			                		 * 2. password other that of manager and operator
			                		 * 3. ftp
			                		 * 4. telnet
			                		 */
											transferHandle .setInt(null, null, devid,
													AbstractFileTransfer.OID_hpicfDownloadTftpConfig, 2L);//enable CLI prompt
											transferHandle .setInt(null, null, devid,
													AbstractFileTransfer.OID_hpicfDownloadTftpServerConfig, AbstractFileTransfer.ENABLE);//set all password other than manager and operator
											transferHandle .setInt(null, null, devid,
													AbstractFileTransfer.OID_hpicfDownloadTftp6Config, 2L);//enable ftp
											transferHandle .setInt(null, null, devid,
													AbstractFileTransfer.OID_hpicfDownloadTftp6ServerConfig, AbstractFileTransfer.ENABLE);//enable telnet
									}catch(Exception exp1){
									}
																
								}
							}
							transferHandle.logoutFromScp();
						}else{
								res += getErrorCodeResultMap(scpReadiness);
								scpFailed =true;
						}
					}
				}catch(Exception e){
					if(scpReadiness == AbstractFileTransfer.SCP_READY && transferHandle != null)
						transferHandle.logoutFromScp();
					res += e.getMessage();
					scpFailed= true;
				}
				// The fallback pushes the file through a CLI session, appended after the SCP
				// messages and the marker text.
				if(!scpSupported || scpFailed){
					res += " Proceeding with TFTP..$&$";
					CmCliAlphinity cliDriver = new CmCliAlphinity(devid, getTracer(), m_privateData);
					try{
						cliDriver.loginAuthenticate();				
						res += cliDriver.sendConfig(fileName,hostName);
					
					}catch(CfgMgrException e){
						cliDriver.logout();
						throw new CfgMgrException(e.getMessage());
					}						
					cliDriver.logout();
				}
			}catch(CfgMgrException e){
				res += "Failure:";
				throw new CfgMgrException(e.getMessage(), e.getExceptionCode());
			}
		}
        // Only the SCP-only branch with no handle produces exactly this text. Here it is thrown
        // without an exception code, unlike getSwConfig, which uses 42.
        if(res.equals("SecureCopy not supported for this device.")){
    		throw new CfgMgrException(res);
		}
		// res is empty when scpOption matched no branch, when SCP login failed, or when a transfer
		// exception was swallowed.
		if(res.equals("")){
			throw new CfgMgrException(" Please check if SecureCopy is supported on the device and SSH is enabled with manager access");
		}
		return res;
	}
	
	
	/**
	 * Waits until the device answers SNMP again after a reboot, or until the
	 * timeout elapses.
	 *
	 * @param DevID devid.
	 * @param long timeout.
	 * @return boolean.
	 * @throws CfgMgrException
	 */
	@Override
	public boolean waitForReboot(DevID devid, long timeout)throws CfgMgrException
	{
		return waitForDeviceReboot(devid, timeout);
	}
	
	
	/**
	 * Polls the device's sysObjectID until it answers or the timeout elapses.
	 *
	 * @param DevID devid.
	 * @param long timeout.
	 * @return boolean.
	 * @throws CfgMgrException
	 */
	
	private boolean waitForDeviceReboot(DevID devid, long timeout)throws CfgMgrException 
	{
        trace(7,"CmAlphinity::waitForReboot devid=" + devid.toString() + " \ttimeout=" + timeout);
		
        try{
		// The first poll comes only after INITIAL_WAIT (10 s). The timeout is counted from after
		// this wait, so the whole call can take about timeout + 10 s plus one TRY_PERIOD.
		Thread.sleep(INITIAL_WAIT);
		}catch(InterruptedException ie) {
			// The interrupt status is restored for the caller, and an interrupt during the initial
			// wait counts as not ready.
			Thread.currentThread().interrupt();
			return false;
		}
        int loop = 0;
        boolean bDevReady = false;
        long t1 = System.currentTimeMillis();
        long t2 = System.currentTimeMillis();
        long elapsed = t2 - t1;

		// With timeout <= 0 the loop never runs and the result is false. With timeout 60000 and
		// fast failing polls, about 30 polls are made, TRY_PERIOD (2 s) apart.
		while(!bDevReady && (elapsed < timeout))
		{
			loop++;
			try
			{
				getSysOID(devid);
				
				trace(5,"CmAlphinity::waitForReboot returned");
				//We just need the SysOID to determine that it is done.
				bDevReady = true;
			}
			catch (IOException e){
				trace(8,"CmAlphinity::waitForReboot waiting for reboot: " +
										"attempt=" + loop + " Elapsed=" + elapsed);
				
			}
			try
			{
				// The sleep also runs after a successful poll, so success is reported about 2 s
				// late.
				Thread.sleep(TRY_PERIOD);
			}
			catch(InterruptedException ie) {
				// break keeps bDevReady, so a poll that succeeded before the interrupt is still
				// reported.
				Thread.currentThread().interrupt();
				break;
			}
			t2 = System.currentTimeMillis();
			elapsed = t2 - t1;
		}
		trace(7,"CmAlphinity::waitForReboot Complete bDevRead=" + bDevReady + " \tElapsed=" + elapsed);
        return bDevReady;
		
	}
	
	/**
	 * Parses the config file and gets the new Ip address.
	 *
	 * @param String
	 * @param String 
	 * @return String 
	 */
	@Override
	public String extractIpAddress(String config, String oldIpAddress)
	{
	    // Order of lookup: management-vlan, then primary-vlan, then every "vlan N name" header.
	    // The first step that yields an address wins.
	    String addr = null;
	    
	    //first look for the management-vlan, then for the primary-vlan
	    Pattern p = Pattern.compile("([Mm][Aa][Nn][Aa][Gg][Ee][Mm][Ee][Nn][Tt]-[Vv][Ll][Aa][Nn])[\\p{Space}]*");
	    String id = "";
	    String vid = "";
	    
	    boolean noAddressChg = false;
	   
	    ArrayList addrlist  = new ArrayList();
	    try
	    {
	        Matcher m = p.matcher(config);
	        boolean matches = m.find();
	        boolean found = false;
			if(matches)
				found = true;
	        
			if(!found)//try primary vlan
			{
			    p = Pattern.compile("([Pp][Rr][Ii][Mm][Aa][Rr][Yy]-[Vv][Ll][Aa][Nn])[\\p{Space}]*");
			    m = p.matcher(config);
			    matches = m.find();
			    if(matches)
					found = true;
			}
			
			//found a vlan keyword, take the vlan id following it
		    if(found)
		    {
				// The VLAN id is the first run of digits anywhere after the keyword, not
				// necessarily on the same line.
				int end = m.end();
				String s = config.substring(end);
				
				p = Pattern.compile("([0-9]+)");
				
				m = p.matcher(s);
				
				if(m.find())
				{
					id = s.substring(m.start(), m.end());
					addr = this.getIp(id, config);
					
					// If that VLAN yields no address, the code falls through to scanning every
					// vlan header.
					if(addr !=null)
						return addr;
			    }
			}
			
			//The above pattern matching did not work, go with normal pattern'
			//matching
			if(addr == null)
			{
				Pattern vp = Pattern.compile("(([Vv][Ll][Aa][Nn])[\\p{Blank}]*([0-9]+)[\\p{Space}]*([Nn][Aa][Mm][Ee]))");
				 m = vp.matcher(config);
				
				while(m.find())
				{
					id = "";
					vid = "";
					addr = null;
					id  = config.substring(m.start(), m.end());
					
					Pattern p2 = Pattern.compile("([0-9]+)");
					Matcher m2 = p2.matcher(id);
					if(m2.find())
					{
						vid = id.substring(m2.start(), m2.end());
						addr = this.getIp(vid, config);
						
						if(addr!=null)
						{
							if(oldIpAddress.equals(addr))//set a flag that it is not changing
							{
								noAddressChg = true;
								break;
							}
							
							addrlist.add(addr);
						}
					}
				}
				
				if(!noAddressChg)
				{
				    // No address anywhere means the address is taken as unchanged.
				    if((addr == null) && (addrlist.size() == 0))
				        addr = oldIpAddress;
				    if(addrlist.size() > 0)
				        addr = (String)addrlist.get(0);
				}
				
			}
	    }catch(Exception ex)
	    {
	        // Any parsing exception also falls back to the old address, so this method does not
	        // throw.
	        addr = oldIpAddress;
	    }
	    
	    //for any reason we fail to get the new ip, set it as same and continue
		if(addr == null)
		    addr = oldIpAddress;
		
		return addr;
		
	}
	
		
	/**
	 * Parses the string and returns the ip address.
	 *
	 */
	private String getIp(String id, String cfg)
	{
	    String addr = null;
		String vlan = "";
		String ip  = "";
	    // id is spliced into the pattern as is; both callers pass a run of digits. Only whitespace
	    // may separate "vlan", the id and "name", so id 1 does not match the header "vlan 10
	    // name".
	    Pattern vp = Pattern.compile("(([Vv][Ll][Aa][Nn])[\\p{Blank}]*" + id + "[\\p{Space}]*([Nn][Aa][Mm][Ee]))");
		
		try
		{
		    Matcher m = vp.matcher(cfg);
			if(m.find())
			{
			    // Everything after the matching header, up to the end of the config, is searched
			    // for the "ip address" keyword.
			    vlan = cfg.substring(m.end());
			    
			    Pattern p = Pattern.compile("([\\p{Alnum}]*([Ii][Pp][\\p{Blank}]*[Aa][Dd][Dd][Rr][Ee][Ss][Ss])[\\p{Blank}]*)");
			    m = p.matcher(vlan);
			    if(m.find())
			    {
			        //trim the string upto IP ADDRESS
			        ip = vlan.substring(m.end());
			        
					//go upto exit
					Pattern p2 = Pattern.compile("([Ee][Xx][Ii][Tt])");
					 m = p2.matcher(ip);
					if(m.find())
					{
					    ip = ip.substring(0, m.end());//get the substring upto exit
						
						//now get the ip adress which has 4 parts [part1 . part2.part3.part4)
						p2 = Pattern.compile("([0-9]*+\\.[0-9]*+\\.[0-9]*+\\.[0-9]+)");
					    m = p2.matcher(ip);//do the pattern match
						if(m.find())
					    {
						    addr = ip.substring(m.start(), m.end());
					    }
					}
				}		    
		    }
		}
		catch (Exception ex)
		{
		}
		// null means no address was found or parsing threw.
		return addr;
	}

	/**
	 * Opens an authenticated CLI session to the device.
	 * 
	 * @param DevID
	 * @return AbstractDeviceCliSession
	 * @throws CfgMgrException
	 */
	@Override
	public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException {
		CmCliAlphinity cliDriver = new CmCliAlphinity(devid, getTracer(), m_privateData);
		
		cliDriver.loginAuthenticate();
		
		// The session is returned already logged in; the caller owns its logout.
		return cliDriver;
	}
	
	/**
     * TFTP mode of the switch as last read from the device.
     */
    private long m_currMode = SECURE;
	private static final String OID_sysObjId = ".1.3.6.1.2.1.1.2.0";
	/**
	 * Constants
	 */
	private static final int    MAX_TRIES      = 25;       // Max # of tries to check for reboot success
    private static final long   TRY_PERIOD     = 2000;     // milliseconds
    private static final long   INITIAL_WAIT   = 10000;     // milliseconds
	
	/**
	 * OID object identifiers.
	 */
    private static final String OID_icf = ".1.3.6.1.4.1.11.2.14";
	private static final String OID_hpSwitchOsVersion = OID_icf + ".11.5.1.1.3.0";
	private static final String OID_hpSwitchRomVersion = OID_icf + ".11.5.1.1.4.0";
	private static final String OID_entPhysicalName = ".1.3.6.1.2.1.47.1.1.1.1.7";
	private static final String OID_entPhysicalDescr = ".1.3.6.1.2.1.47.1.1.1.1.2";
	private static final String OID_sysContact = ".1.3.6.1.2.1.1.4.0";

	// TFTP constants
	private static final int SECURE   = 1;      // hpSwitchIpTftpMode - secure tftp
	/**
	 * The two hpSwitchIpTftpMode values used by setTftpMode and m_currMode.
	 */
	private static final int UNSECURE = 2;      // hpSwitchIpTftpMode - unsecure tftp

	private static final String OID_hpSwitchIpTftpMode = OID_icf + ".11.5.1.7.1.5.6.0";
    
        
    /***************************************************************************
     * Resource keys
     **************************************************************************/
    private static final String ENT_PHYSICAL_NAME_START = "entPhysicalNameStart";
    private static final String ENT_PHYSICAL_NAME_END = "entPhysicalNameEnd";
    private static final String ENT_PHYSICAL_DESCR_START =
                                                    "entPhysicalDescrStart";
    private static final String ENT_PHYSICAL_DESCR_END = "entPhysicalDescrEnd";
     //Constant for resource RUNNING_CONFIG_FILENAME
     private static final String RUNNING_CONFIG_FILENAME = "runCfgFilename";


     //==================================================================//
     //********************Added for the SCP interface********************//
     //==================================================================//
     /**
      * RUNNING_CONFIG_SCP_FILENAME constant, this gets the filename for the
      * running config on to which should be stored after the scp'd, this name
      * will be picked up from the resource file.
      */
     private static final String RUNNING_CONFIG_SCP_FILENAME =
                                       "runCfgSCPFilename";

     /**
      * STARTUP_CONFIG_SCP_FILENAME constant, this gets the filename for the
      * startup config on to which should be stored after the scp'd, this name
      * will be picked up from the resource file.
      */
     private static final String STARTUP_CONFIG_SCP_FILENAME =
                                       "startupCfgSCPFilename";

        
	//*****************************************************************************
	//
	// PRIVATE METHODS
	//
	//*****************************************************************************
    /**
     * Sets the switch TFTP mode, unless the current mode is already unsecure.
     * @param	mode				Mode to set.
     */
    private void setTftpMode(long mode) throws IOException
    {
        // The write is skipped whenever m_currMode is UNSECURE, so on a device already in unsecure
        // mode neither the switch to unsecure nor the later restore sends an SNMP set. m_currMode
        // is changed only by reads, never here, which is what lets a restore write back the mode
        // read before the transfer.
        if (m_currMode != UNSECURE)
        {
            setLong(OID_hpSwitchIpTftpMode, mode);
        }
    }
}
