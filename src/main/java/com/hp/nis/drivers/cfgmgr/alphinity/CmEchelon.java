/*
 * Reads version strings from a device over SNMP, pulls and pushes its running configuration
 * through a CMS driver, waits for the device to come back after a reboot, and opens a CLI session
 * to it. Each version read calls open on the device and then fetches a single OID string.
 * Configuration transfer in both directions builds an operation map for the driver's set call and
 * moves file contents over TFTP through a file under ./data/download/ whose name is "Config" plus
 * the current millisecond clock. Pulled bytes are returned as chunked Base64, and pushed text is
 * Base64-decoded before the device is told to fetch it. Reboot waiting sleeps a fixed 30 seconds,
 * then polls the system OID every 2 seconds until the device answers or the wait time runs out.
 */
package com.hp.nis.drivers.cfgmgr.alphinity;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.tornado.DevClass;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.procurve.netmgmt.cms.common.CMSDriverIF;
import com.procurve.netmgmt.cms.common.CMSecurityException;
import com.procurve.netmgmt.cms.common.Op;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

public class CmEchelon extends CfgMgrDevDriverObj
{
        /**
         * The version and ROM version OIDs are built by appending a suffix to this base.
         */
        private static final String OID_hpHttpMgNetCitizen = ".1.3.6.1.4.1.11.2.36.1.1.2";
        private static final String OID_hpHttpMgVersion = OID_hpHttpMgNetCitizen + ".6.0";
        private static final String OID_hpHttpMgROMVersion = OID_hpHttpMgNetCitizen + ".8.0";
        private static final String OID_hpHttpMgSerialNumber = OID_hpHttpMgNetCitizen + ".9.0";
        private static final long TRY_PERIOD  = 2 * 1000; //ms
        /**
         * t1 is taken after this sleep, so it is not counted against lngWaitTime; the total wait
         * is roughly INITIAL_WAIT plus lngWaitTime.
         */
        private static final long INITIAL_WAIT = 30 * 1000; //ms
        private static final String TRANSFER_PROTOCOL = "tftp";
        private static final String CONFIG_ROOT = "./data/download/";

	@Override
	public String extractIpAddress(String strConfig,	String strOldIpAddress)
	{
		return null;
	}

	@Override
	public String getHwConfig(DevID devid) throws CfgMgrException
	{
		return null;
	}

	@Override
	public String getOsVersion(DevID devid) throws CfgMgrException
	{
	    try {
	        // open is called before getString so the read goes to this devid.
	        open(devid);
	        return getString(OID_hpHttpMgVersion);
	    } catch (IOException e) {
            stackTrace(5, "", e);
	        // The IOException is logged with its stack trace and rethrown as a CfgMgrException
	        // that carries only its message.
	        throw new CfgMgrException(e.getMessage());
	    }
	}

	/**
	 * scpOption is not used here, and the transfer always goes through the TFTP-based CMS path.
	 */
	@Override
	public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException
	{
	    try {
	        return getSwConfigFromDevice(devid);
	    } catch (IOException e) {
            stackTrace(5,
                    "Exception while getting SW Config from device", e);
	        throw new CfgMgrException(e.getMessage());
	    }
	}
	
	protected String getSwConfigFromDevice(DevID devid) throws IOException {
	    // The driver is looked up by the device's system object ID under "TMS", and a null driver
	    // makes this method return null without contacting the device.
	    CMSDriverIF cmsDriver = (CMSDriverIF)DevClass.getDriver(this.getSysObjId(devid), "TMS");
	    if(cmsDriver != null) {
	        // Create the Input map.
	        Map inMap = new HashMap<String, String>();

	        // Add all the input parameters.
	        inMap.put("operation", Op.Operation.RunningConfig);
	        // The local host address is sent as "ipaddr" because the running config is moved to
	        // this host, and the file is then read back from CONFIG_ROOT.
	        String hostAddress = JCoreFramework.getLocalHost().getHostAddress();
	        inMap.put("ipaddr", hostAddress);
	        inMap.put("protocol", TRANSFER_PROTOCOL);
	        String fileName = getConfigFileName();
	        inMap.put("fileName", fileName);

	        try{
	            // modify default timeout and retry
	            devid.setSnmpTimeout(10000);  // 10 seconds in milliseconds
                        devid.setSnmpRetry(3);
	            // Invoke the CMS Driver Set interface to get the Running Config.
	            cmsDriver.set(devid, inMap, this.getTracer());                        
	        } catch (CMSecurityException e) {
            	    stackTrace(5,
                            "Exception while getting SW Config from device", e);             
	        }

	        byte[] binData = readConfigDataFromFile(CONFIG_ROOT + fileName);
	        // encodeBase64Chunked breaks the output into 76-character lines ending in CRLF.
	        byte[] b64Data = Base64.encodeBase64Chunked(binData);
                return new String(b64Data);
	    }
	    return null;
	}

    /**
     * fileName names a Base64 file under CONFIG_ROOT, which is decoded into a fresh
     * timestamp-named file that the device is told to fetch from hostName. The result is a
     * "Success" string, "Failure", or null when the driver could not be loaded or the set raised
     * CMSecurityException.
     */
    @Override
    protected String sendConfig(DevID devid, String fileName, 
                            String hostName, long scpOption) throws CfgMgrException
    {
        CMSDriverIF cmsDriver = null;
        try{
            // An IOException while loading the driver is only logged and leaves cmsDriver null, so
            // the method returns null.
            cmsDriver = (CMSDriverIF)DevClass.getDriver(this.getSysObjId(devid), "TMS");
        } catch(IOException e) {
            stackTrace(5,
                    "Exception while loading CMS driver", e);
        }
        if(cmsDriver != null) {
            String configFileName = getConfigFileName();
            try {
                byte[] base64Data = readConfigDataFromFile(CONFIG_ROOT + fileName);
                byte[] binData = Base64.decodeBase64(base64Data);
                writeConfigDataToFile(CONFIG_ROOT + configFileName, binData);
            } catch(IOException e) {
                stackTrace(5, 
                    "Exception while writing config data to file", e);
                throw new CfgMgrException(e.getMessage());
            }
            // Create the Input map.
            Map inMap = new HashMap<String, String>();

            // Add all the input parameters.
            inMap.put("operation", Op.Operation.ConfigureRunningConfig);
            inMap.put("ipaddr", hostName);
            inMap.put("protocol", TRANSFER_PROTOCOL);
            inMap.put("fileName", configFileName);

            try {
                // Invoke the CMS Driver Set interface to deploy the Running Config.
                Map outMap = cmsDriver.set(devid, inMap, this.getTracer());
                String retValue = (String)outMap.get("OperationErrors"); 
                if(retValue != null && retValue.equalsIgnoreCase("SNMP Error"))
                    return "Success: Configuration deployed on device";

                // Message may arrive as a StringBuffer or a String. A case-insensitive search for
                // "success" anywhere in it counts as deployed; for example, "Transfer SUCCESSFUL"
                // matches.
                Object obj = outMap.get("Message");
                if(obj instanceof StringBuffer)
                    retValue = ((StringBuffer)obj).toString();
                else
                    retValue = (String)obj;

                if(retValue != null && retValue.toLowerCase().indexOf("success") != -1)
                    return "Success: Configuration deployed on device";

                // This is reached when neither check matched, including when Message is null.
                return "Failure";
            } catch(CMSecurityException e) {
                stackTrace(5, 
                    "Exception while deploying configuration on device", e);
            }
        }
        return null;
    }
    
    /**
     * The whole file is read in one call into an array sized by File.length. A missing file throws
     * FileNotFoundException from the FileInputStream constructor.
     */
    private byte[] readConfigDataFromFile(String filePath) throws FileNotFoundException, IOException {
        File fConfig = new File (filePath);
        long len = fConfig.length();
        BufferedInputStream binData = new BufferedInputStream (new FileInputStream(fConfig));
        byte[] data = new byte[(int)len];
        binData.read(data);
        binData.close();

        return data;
    }
    
    /**
     * Two calls in the same millisecond return the same name.
     */
    private String getConfigFileName() {
        return "Config" + System.currentTimeMillis();
    }
    
    private void writeConfigDataToFile(String filePath, byte[] configData) throws IOException {
        // FileOutputStream replaces any existing file at filePath.
        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(filePath));
        bout.write(configData);
        bout.close();
    }
	
	/**
	 * This follows the same open-then-get pattern as getOsVersion, but an IOException is rethrown
	 * without a stack-trace log.
	 */
	public String getRomVersion(DevID devid) throws CfgMgrException
	{
		try {
			open(devid);
			return getString(OID_hpHttpMgROMVersion);
		} catch (IOException e) {
			throw new CfgMgrException(e.getMessage());
		}
	}
	
	@Override
	public boolean waitForReboot(DevID devid, long lngWaitTime)
   			throws CfgMgrException
	{
	    return waitForDeviceReboot(devid, lngWaitTime);
	}	

    /**
     * Example: with lngWaitTime 60000, the method sleeps 30 s and then probes about every 2 s plus
     * probe time until 60 s have elapsed, about 90 s in all. If lngWaitTime is zero or less,
     * elapsed starts near 0 and the loop is skipped, so the method returns false after the initial
     * 30 s.
     */
    private boolean waitForDeviceReboot(DevID devid, long lngWaitTime) 
   													throws CfgMgrException {
	    trace( 7, "CmEchelon::waitForReboot " +
	    			"devid=" + devid.toString() + " \t" +
					"timeout=" + lngWaitTime);

	    // probe until the restart and it becomes up.
	    try {
	        Thread.sleep(INITIAL_WAIT);
	    } catch (InterruptedException ie) {
	        // The interrupt flag is restored so callers can see it, and the method returns false
	        // without probing.
	        Thread.currentThread().interrupt();
	        return false;
	    }
	
	    int loop = 0;
	    boolean bDevReady = false;
	    long t1 = System.currentTimeMillis();
	    long t2 = System.currentTimeMillis();
	    long elapsed = t2 - t1;
		
	    while(!bDevReady && elapsed < lngWaitTime) {
	        loop++;
	        try {
	            // Any answer to the system OID read marks the device ready, while an IOException
	            // means it is still unreachable.
	            this.getSysOID(devid);
	            trace(5, "CmEchelon::waitForReboot returned");
	            bDevReady = true;
	        } catch (IOException e) {
	            trace(8, "CmEchelon::waitForReboot " +
	    					"waiting for reboot: attempt=" + loop + 
							" Elapsed=" + elapsed);
	        }
	        try {
	            // The pause also runs after a successful probe, so a ready device is reported
	            // about 2 s after it answered.
	            Thread.sleep(TRY_PERIOD);
	        } catch (InterruptedException ie) {
	            Thread.currentThread().interrupt();
	            // An interrupt during the pause ends polling with the current bDevReady value,
	            // which is true only if this pass's probe succeeded.
	            break;
	        }
	        t2 = System.currentTimeMillis();
	        elapsed = (t2 - t1);	        
	    }

	    trace(7, "CmEchelon::waitForReboot " + 
	    				"Complete bDevRead=" + bDevReady + " \tElapsed=" + 
						elapsed);
	    return bDevReady;
    }

    @Override
    public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException
    {
    	// loginAuthenticate is called before the session is returned, using this driver's tracer
    	// and m_privateData.
    	CmCliEchelon cliDriver = new CmCliEchelon(devid, this.getTracer(), m_privateData);
        cliDriver.loginAuthenticate();
        return cliDriver;
    }
}
