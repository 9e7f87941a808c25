/*
 * Drives a blade module for configuration management, mostly over SNMP, with a CLI session as a
 * second channel. To fetch the running config it makes one SNMP set that names a source, a TFTP
 * URL on this host and a start value, polls a status object until the copy reports done, then
 * reads and deletes the received file under ./data/download. Sending a config reverses the copy
 * into startup config and then writes the reset object to reboot the blade. Other methods walk
 * hardware and image tables, poll until a rebooted blade answers, and pull a management IP out of
 * config text. The public entry points that talk to the device bracket the work with open(devid)
 * and close(), and use the inherited m_snmp session and m_ftarget target in between; openSession
 * also needs setChassisSlot to have been called first.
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

public class CmTokster extends CfgMgrDevDriverObj {

	/**
	 * Value written to OID_hpicfWesmWsMgmtSystemReset by rebootBlade to trigger the reset.
	 */
	public static final int RESET = 1;

	/**
	 * Used twice: written to the start object to begin a copy, and compared with the polled status
	 * value, where a reading equal to COPY (1) is taken as a finished copy.
	 */
	public static final int COPY = 1;

	/** the MIB location for the configuration image download */

	private static final String OID_hpicfWesmWsInfraFileManageSrc = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.2.1.5.1.0";

	/**
	 * The destination, start, status and last-failure scalars work with the source above: one set
	 * writes source, destination and start together, and later gets read status and failure
	 * reason, in that order.
	 */
	private static final String OID_hpicfWesmWsInfraFileManageDest = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.2.1.5.2.0";

	private static final String OID_hpicfWesmWsInfraFileManageStart = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.2.1.5.3.0";

	private static final String OID_hpicfWesmWsInfraFileManageStatus = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.2.1.5.4.0";

	private static final String OID_hpicfWesmWsInfraFileManageLastFailedReason = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.2.1.5.5.0";

	private static final String OID_sysDescr = ".1.3.6.1.2.1.1.1";

	/**
	 * Walked as a pair in the second half of getHwConfigFromDevice, so each RF row yields an index
	 * followed by a model number.
	 */
	private static final String OID_hpicfWesmWsCcRfRpIndex = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.3.2.1.9.2.1.1";
	private static final String OID_hpicfWesmWsCcRfRpModelNumber = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.3.2.1.9.2.1.3";
	/**
	 * Written with RESET by rebootBlade after a successful config upload.
	 */
	public static final String OID_hpicfWesmWsMgmtSystemReset = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.4.1.1.1.0";
	/**
	 * Module name and description columns, walked together so each row gives one name/description
	 * pair.
	 */
	public static final String OID_hpicfWesmWsInfraHwBuildInfoModuleName = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.6.1.3.2.1.2";
	public static final String OID_hpicfWesmWsInfraHwBuildInfoDesc = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.6.1.3.2.1.5";

	/**
	 * key for running config file name in the private config file
	 */
	private static final String RUNNING_CONFIG_FILENAME = "runCfgFilename";

	/**
	 * Read with asIpString by getChassisIpAddress.
	 */
	public static final String OID_hpicfWesmWsInfraModuleChassisIp = "1.3.6.1.4.1.11.2.3.7.11.50.14.2.2.2.0";

	/**
	 * Read by getChassisSlot, and also used by waitForDeviceReboot as a second probe that the
	 * blade answers.
	 */
	public static final String OID_hpicfWesmWsInfraModuleBladeSlot = "1.3.6.1.4.1.11.2.3.7.11.50.14.2.2.3.0";

	/**
	 * Image version and use-now columns; getOsVersionFromDevice treats row 0 as the primary image
	 * and later rows as the secondary one.
	 */
	public static final String OID_hpicfWesmWsInfraFileMgmtImageVersion = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.2.1.3.1.2";
	public static final String OID_hpicfWesmWsInfraFileMgmtImageUseNow = ".1.3.6.1.4.1.11.2.3.7.11.50.14.1.1.2.1.3.1.3";
	/**
	 * The number of milliseconds to try getting the OID on the device
	 */
	private static final long TRY_PERIOD = 2000;

	/**
	 * The number of milliseconds to wait on the device until it is rebooted
	 */
	private static final long INITIAL_WAIT = 10000;

	/**
	 * Opens the device, delegates, and closes in finally so the session is closed even when the
	 * transfer throws; an IOException from open becomes a CfgMgrException with no error code.
	 */
	@Override
	public String getSwConfig(DevID devid, long scpOption)
			throws CfgMgrException {

		String res = null;
		try {
			open(devid);
			res = getSwConfigFromDevice(devid, scpOption);
		} catch (IOException ioe) {
			throw new CfgMgrException(ioe.toString());
		} finally {
			close();
		}
		return res;

	}

	/**
	 * This method is used to SNMP Get from the device.
	 * <p/>
	 * 
	 * @param devid
	 *            <code>DevID</code> device container.
	 * @return result <code>String</code> result.
	 * @throws <code>CfgMgrException</code>
	 * 
	 */
	protected String getSwConfigFromDevice(DevID devid, long scpOption)
			throws CfgMgrException {
		// localFilename stays null and transferHappened false unless a TFTP branch completes its
		// copy, so the SCP-only path and any unmatched scpOption skip the file read below and
		// return res as built so far, usually "".
		String localFilename = null;
		String remoteFileName = null;
		String res = "";
		String hostAddress = null;
		boolean transferHappened = false;

		try {
			IFileTransferHandle transferHandle = null;
			if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {

				InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
				hostAddress = tftpServerAddress.getHostAddress();

				// file name of the running config from private data
				String runningCfg = m_privateData.getString(null,
						RUNNING_CONFIG_FILENAME);

				localFilename = "./data/download/" + devid.getIpAddress().trim()
						+ runningCfg;
				remoteFileName = "tftp://" + hostAddress.trim() + "/"
						+ devid.getIpAddress().trim() + runningCfg;

				// Source, destination and start go in one set, so the device receives all three
				// copy parameters in the same request that starts the copy.
				Msg req = m_snmp.createMsg(m_ftarget);

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageSrc,
						new AsnObj("system:running-config"));

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageDest,
						new AsnObj(remoteFileName.trim()));

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageStart,
						new AsnObj(COPY));
				Msg resp = m_snmp.set(m_ftarget, req);

				// A rejected set is logged and thrown with code 16 before any polling starts.
				if (!resp.isOk()) {
					stackTrace(5,
							"CmTokster: getSwConfigFromDevice: getting Config on Tokster blade: Failure: "
									+ devid.toString(), new IOException(resp
									.getErrString()));
					throw new CfgMgrException(
							"Transferring tftp file: tftp Failure: " + resp.getErrString(),
							16);
				}

				// while (0 < tries--) runs at most 120 passes; after all of them fail tries ends
				// at -1, while a break on the last pass leaves it at 0, so the tries < 0 check
				// below fires only on timeout.
				int tries = 120;
				while (0 < tries--) {
					// The same message is reused for the gets; clearing removes the set's varbinds
					// so only the status and failure-reason OIDs are requested.
					req.getPdu().clearVBs();
					req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageStatus);
					req.getPdu().addOid(
							OID_hpicfWesmWsInfraFileManageLastFailedReason);
					resp = m_snmp.get(m_ftarget, req);
					// Sleep for some time (half a second)
					try {
						// This branch sleeps 500 ms after every get and another 500 ms on an
						// unfinished status, so an unfinished poll costs about one second plus
						// SNMP time, giving roughly two minutes before timeout.
						Thread.sleep(500);
					} catch (Exception e) {
					}

					// Value 0 is the status because it was added first. Any value other than COPY,
					// including a failure state, is only logged and polled again; the failure
					// reason is fetched but never read.
					if (resp.getPdu().getVal(0).asInt() != COPY) {
						stackTrace(
								5,
								"CmTokster: getSwConfigFromDevice: getting Config on Tokster blade: Failure: "
										+ devid.toString(), new IOException(
										resp.getErrString()));

						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						continue;
					}
					trace(5,
							"CmTokster: getSwConfigFromDevice: download completed "
									+ devid.toString());
					transferHappened = true;
					break;

				}

				// Timeout is thrown with code 16; the method has no finally, and getSwConfig's
				// finally closes the session.
				if (tries < 0) {
					trace(5,
							"CmTokster: getSwConfigFromDevice: upload timeout "
									+ devid.toString());
					throw (new CfgMgrException(
							"Transferring tftp file: tftp Failure: tftp Timeout",
							16));
				}

			} else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
				// SCP only: throw error if SCP not working
				transferHandle = getSecureFileTransferHandle(devid);
				// In SCP-only mode the handle is only checked: a null handle throws with the
				// notice text, and a non-null one leads to returning "" because no file is fetched
				// here.
				if (transferHandle == null) {
					res = res + "SecureCopy not supported for this device.";
					throw new CfgMgrException(res);

				}
			}

			else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)
					|| scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
					|| scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY
							| CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) {

				// SCP going to fail so use TFTP instead
				transferHandle = getSecureFileTransferHandle(devid);
				// Reached when the SCP flags show SCP unsupported or already failed over; the
				// handle lookup only decides whether the notice text goes into the result.
				if (transferHandle == null) {
					res = res + "SecureCopy not supported for this device.";
				}

				// The marker is appended whether or not a handle was found, so the returned string
				// starts with the notice (if any) plus " proceeding with TFTP..$&$", and the
				// config text is appended after it.
				res = res + " proceeding with TFTP..$&$";

				InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
				hostAddress = tftpServerAddress.getHostAddress();

				// file name of the running config from private data
				String runningCfg = m_privateData.getString(null,
						RUNNING_CONFIG_FILENAME);

				localFilename = "./data/download/" + devid.getIpAddress().trim()
						+ runningCfg;
				remoteFileName = "tftp://" + hostAddress.trim() + "/"
						+ devid.getIpAddress().trim() + runningCfg;

				Msg req = m_snmp.createMsg(m_ftarget);

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageSrc,
						new AsnObj("system:running-config"));

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageDest,
						new AsnObj(remoteFileName.trim()));

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageStart,
						new AsnObj(COPY));
				Msg resp = m_snmp.set(m_ftarget, req);

				if (!resp.isOk()) {
					stackTrace(5,
							"CmTokster: getSwConfigFromDevice: getting Config on Tokster blade: Failure: "
									+ devid.toString(), new IOException(resp
									.getErrString()));
					throw new CfgMgrException(
							"Transferring tftp file: tftp Failure: " + resp.getErrString(),
							16);
				}

				// Same retry arithmetic as the TFTP-only loop, but here the thread sleeps only
				// after an unfinished status, about 0.5 s per poll plus SNMP time.
				int tries = 120;
				while (0 < tries--) {
					req.getPdu().clearVBs();
					req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageStatus);
					req.getPdu().addOid(
							OID_hpicfWesmWsInfraFileManageLastFailedReason);
					resp = m_snmp.get(m_ftarget, req);

					if (resp.getPdu().getVal(0).asInt() != COPY) {
						stackTrace(
								5,
								"CmTokster: getSwConfigFromDevice: getting Config on Tokster blade: Failure: "
										+ devid.toString(), new IOException(
										resp.getErrString()));

						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}
						continue;
					}
					trace(5,
							"CmTokster: getSwConfigFromDevice: download completed "
									+ devid.toString());
					transferHappened = true;
					break;

				}

				if (tries < 0) {
					trace(5,
							"CmTokster: getSwConfigFromDevice: upload timeout "
									+ devid.toString());
					throw (new CfgMgrException(
							"Transferring tftp file: tftp Failure: tftp Timeout",
							16));
				}

			}

			//
			// now read the file received through TFTP
			//
			String resNew = "";
			// The file is read only after the device reported the copy finished.
			if (transferHappened && localFilename != null) {
				FileInputStream f;
				try {

					f = new FileInputStream(localFilename);
					byte buffer[] = new byte[512];
					int numBytes;
					// Reads 512-byte chunks until read returns -1; each chunk becomes a String
					// using the platform default charset and is concatenated onto resNew.
					while ((numBytes = f.read(buffer)) >= 0) {
						String s = new String(buffer, 0, numBytes);
						resNew += s;
					}

					f.close();

					// The downloaded copy is deleted once read; a failed delete is only traced,
					// not thrown.
					File fd = new File(localFilename);
					if (!fd.delete())
						trace(5,
								"CmTokster: getSwConfigFromDevice: could not close file: "
										+ localFilename);
				} catch (FileNotFoundException e) {
					stackTrace(
							5,
							"CmTokster: getSwConfigFromDevice: Error retrieving tftp'd file: "
									+ localFilename, e);

					// A missing file and a read error both map to code 18 with different messages.
					throw new CfgMgrException(
							"Error retrieving TFTP'd file: " + e.toString(),
							18);
				} catch (IOException e2) {
					stackTrace(
							5,
							"CmTokster: getSwConfigFromDevice: Error reading tftp'd file: "
									+ localFilename, e2);

					throw new CfgMgrException(
							"Error reading TFTP'd file: " + e2.toString(),
							18);
				}

				
				// Drops text before the first ';' but keeps one character in front of it: for
				// "xy;abc" the index is 2, start is 1, and "y;abc" is kept. With no ';' (index -1)
				// or ';' at position 0, start stays 0 and the whole text is kept.
				String delimeter = ";";
				int index;
				int start = 0;

				if (delimeter != null && delimeter.length() > 0) {
					index = resNew.indexOf(delimeter);
					if ((index > 0) && (resNew.length() >= (index - 1))) {
						start = index - 1;
					}
				}
				resNew = resNew.substring(start, resNew.length());
				// res may already hold the fallback notice and marker, so the config text follows
				// them.
				res += resNew;

			}
		} catch (UnknownHostException uhe) {
			// Raised by JCoreFramework.getLocalHost; it is thrown with code 17 and a message that
			// carries the sendConfig label.
			stackTrace(5,
					"CmTokster::sendConfig: failed", uhe);

			throw new CfgMgrException("CmTokster::sendConfig: failed",
					17);
		}
		return res;
	}

	/**
	 * This method is used to SNMP get the Hardware Configuration.
	 * 
	 * @param devid
	 *            <code>DevID</code> device container.
	 * @return res <code>String</code> result.
	 * @throws <code>CfgMgrException</code>
	 */
	@Override
	public String getHwConfig(DevID devid) throws CfgMgrException {

		// Unlike the other entry points, an IOException from open is returned as error text rather
		// than thrown; close runs after either outcome of that catch.
		String res = "";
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
	 * This method is used to SNMP Walk on the device.
	 * <p/>
	 * 
	 * @param devid
	 *            <code>DevID</code> device container.
	 * @return result <code>String</code> result.
	 * @throws <code>CfgMgrException</code>
	 * 
	 */

	protected String getHwConfigFromDevice(DevID devid) throws CfgMgrException {
		// Two walks over the same request message; rows from both are appended to one text result.
		String res = "";
		Msg req = m_snmp.createMsg(m_ftarget);
		Pdu pdu;
		WalkTable walk;
		pdu = req.getPdu();
		pdu.addOid(OID_hpicfWesmWsInfraHwBuildInfoModuleName);
		pdu.addOid(OID_hpicfWesmWsInfraHwBuildInfoDesc);
		walk = m_snmp.walk(m_ftarget, req);
		// A walk that ended with an error appends "Exception" but still formats whatever rows it
		// collected.
		if (walk != null && !walk.getEndMsg().isOk()) {
			stackTrace(
					5,
					"CmTokster: getHwConfig: Accessing Entity MIB Physical Table: Failure: "
							+ devid.toString(), new IOException(walk
							.getEndMsg().getErrString()));
			res = res + "Exception";
		}
		String sName = null;
		String sDesc = null;
		// A null walk appends "Timeout" and returns at once, keeping any text already gathered.
		if (walk == null) {
			stackTrace(5,
					"CmTokster: getHwConfig: Device Timeout: Failure: "
							+ devid.toString(), null);
			res = res + "Timeout";
			return res;
		}

		int rows = walk.getNumRows();
		int cols = walk.getNumCols();
		for (int r = 0; r < rows; ++r) {
			// c advances twice per pass, so each pass reads one name/description pair; with the
			// two OIDs added above, cols is 2 and each row becomes one line.
			for (int c = 0; c < cols;) {
				sName = walk.getVal(r, c++).asString();
				sDesc = walk.getVal(r, c++).asString();

				// Each line is the name, two spaces and a tab, then the description, e.g. "A
				// \tB\n".
				res = res + sName + "  \t" + sDesc + "\n";

			}
		}

		// Reuses the same request for the second walk; clearing drops the hardware-info OIDs so
		// only the RF columns are walked.
		pdu.clearVBs();
		pdu.addOid(OID_hpicfWesmWsCcRfRpIndex);
		pdu.addOid(OID_hpicfWesmWsCcRfRpModelNumber);

		walk = m_snmp.walk(m_ftarget, req);

		if (walk != null && !walk.getEndMsg().isOk()) {
			stackTrace(
					5,
					"CmTokster: getHwConfig: Accessing Entity MIB Physical Table: Failure: "
							+ devid.toString(), new IOException(walk
							.getEndMsg().getErrString()));
			res = res + "Exception";
		}
		sName = null;
		sDesc = null;
		if (walk == null) {
			stackTrace(5,
					"CmTokster: getHwConfig: Device Timeout: Failure: "
							+ devid.toString(), null);
			res = res + "Timeout";
			return res;
		}

		rows = walk.getNumRows();
		cols = walk.getNumCols();
		// Same pair formatting as above, here producing index then model number per RF row.
		for (int r = 0; r < rows; ++r) {
			for (int c = 0; c < cols;) {
				sName = walk.getVal(r, c++).asString();
				sDesc = walk.getVal(r, c++).asString();

				res = res + sName + "  \t" + sDesc + "\n";

			}
		}
		return res;
	}

	/**
	 * Opens, delegates and closes in finally; an IOException from open becomes a CfgMgrException
	 * without a code.
	 */
	@Override
	public String getOsVersion(DevID devid) throws CfgMgrException {

		String res = null;
		try {
			open(devid);
			res = getOsVersionFromDevice(devid);
		} catch (IOException ioe) {
			throw new CfgMgrException(ioe.toString());
		} finally {
			close();
		}

		return res;
	}

	/**
	 * This method is used to Get the OS Version from the device.
	 * <p/>
	 * 
	 * @param devid
	 *            <code>DevID</code> device container.
	 * @return res <code>String</code> result.
	 * @throws <code>CfgMgrException</code>
	 * 
	 */

	protected String getOsVersionFromDevice(DevID devid) throws CfgMgrException {

		// The use-now flags start at -1 so a row that is never read cannot look active.
		String res = "";
		String primary = null;
		String secondary = null;
		int primUseNow = -1;
		int secUseNow = -1;
		try {
			Msg req = m_snmp.createMsg(m_ftarget);
			Pdu pdu;
			WalkTable walk;
			pdu = req.getPdu();
			pdu.addOid(OID_hpicfWesmWsInfraFileMgmtImageVersion);
			pdu.addOid(OID_hpicfWesmWsInfraFileMgmtImageUseNow);
			walk = m_snmp.walk(m_ftarget, req);

			// An error at the end of the walk returns the string "Exception" as the version
			// instead of throwing; a null walk likewise returns "Timeout".
			if (walk != null && !walk.getEndMsg().isOk()) {
				stackTrace(
						5,
						"CmTokster: getOsVersionFromDevice: Accessing FileMgmtImage Table: Failure: "
								+ devid.toString(), new IOException(walk
								.getEndMsg().getErrString()));
				res = res + "Exception";
				return res;
			}

			if (walk == null) {
				stackTrace(5,
						"CmTokster: getOsVersionFromDevice: Device Timeout: Failure: "
								+ devid.toString(), null);
				res = res + "Timeout";
				return res;
			}

			int rows = walk.getNumRows();
			int cols = walk.getNumCols();
			// Row 0 fills the primary pair; every later row overwrites the secondary pair, so with
			// more than two rows the last one wins.
			for (int r = 0; r < rows; ++r) {
				for (int c = 0; c < cols;) {
					if (r == 0) {
						primary = walk.getVal(r, c++).asString();
						primUseNow = (int) walk.getVal(r, c++).asLong();
					} else {
						secondary = walk.getVal(r, c++).asString();
						secUseNow = (int) walk.getVal(r, c++).asLong();
					}

				}
			}
			// Picks the primary image when its use-now value is 1, otherwise the secondary: rows
			// (A,2),(B,1) give B. With a single row whose flag is not 1, secondary is still null
			// and null is returned.
			if (primUseNow == 1) {
				res = primary;
			} else {
				res = secondary;
			}

			trace(5,
					"CmTokster: getOsVersion: Accessing hpSwitchOsVersion: "
							+ devid.toString() + " hpSwitchOsVersion: " + res);
		} catch (Exception e) {
			stackTrace(
					5,
					"CmTokster: getOsVersion: Accessing hpSwitchOsVersion: Failure: "
							+ devid.toString(), e);
			// Any exception, runtime ones included, is logged and rethrown as a CfgMgrException
			// with code 25.
			throw new CfgMgrException(
					"Retrieving OS Version: SNMP Get Failure: " + e.toString(),
					25);
		}

		return res;
	}

	/**
	 * Returns an empty string without contacting the device.
	 */
	public String getRomVersion(DevID devid) throws CfgMgrException {
		String res = "";

		return res;
	}

	/**
	 * Returns a status string rather than a boolean: "Failure:", "Success:" or, after a reboot
	 * attempt, text that may hold both; timeouts and file errors are thrown instead.
	 */
	@Override
	public String sendConfig(DevID devid, String fileName, String hostName,
			long scpOption) throws CfgMgrException {
		String res = "";
		String hostAddress = null;
		String remoteFilename = null;
		try {
			IFileTransferHandle transferHandle = null;
			
			// This branch opens the SNMP session itself and closes it on each of its exits.
			if (scpOption == CfgMgrScpConstants.CFGMGR_TFTP_ONLY) {
				open(devid);
				InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
				hostAddress = tftpServerAddress.getHostAddress();

				// Despite its name this is the TFTP URL on this host from which the device pulls
				// the file; fileName is appended as given.
				String localFileName = "tftp://" + hostAddress.trim() + "/"
						+ fileName;

				Msg req = m_snmp.createMsg(m_ftarget);

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageSrc,
						new AsnObj(localFileName.trim()));

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageDest,
						new AsnObj("nvram:startup-config"));

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageStart,
						new AsnObj(COPY));
				Msg resp = m_snmp.set(m_ftarget, req);

				// A rejected set is returned as "Failure:" rather than thrown, so the session is
				// closed here before returning.
				if (!resp.isOk()) {
					stackTrace(5,
							"CmTokster: sendConfig: Updating Config on Tokster blade: Failure: "
									+ devid.toString(), new IOException(resp
									.getErrString()));
					res += "Failure:";
					close();
					return res;
				}

				int tries = 120;
				// tempRes keeps the outcome of the last poll, so after a timeout it holds
				// "Failure:" even though the exception below is what the caller sees.
				String tempRes = "";

				while (0 < tries--) {
					req.getPdu().clearVBs();
					req.getPdu().addOid(OID_hpicfWesmWsInfraFileManageStatus);
					req.getPdu().addOid(
							OID_hpicfWesmWsInfraFileManageLastFailedReason);
					resp = m_snmp.get(m_ftarget, req);
					if (resp.getPdu().getVal(0).asInt() != COPY) {
						stackTrace(
								5,
								"CmTokster: sendConfig: Updating Config on Tokster blade: Failure: "
										+ devid.toString(), new IOException(
										resp.getErrString()));
						tempRes = "Failure:";
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}

						continue;
					}
					trace(5,
							"CmTokster: sendConfig: upload completed "
									+ devid.toString());
					tempRes = "Success:";
					break;
				}
				res += tempRes;
				// The thrown timeout is caught by the CfgMgrException handler at the end, which
				// closes the session and rethrows it.
				if (tries < 0) {
					trace(5,
							"CmTokster: sendConfig: upload timeout "
									+ devid.toString());
					throw (new CfgMgrException(
							"Transferring tftp file: tftp Failure: tftp Timeout",
							16));
				}

				try {
					// The local copy is looked up as ./data/download/ followed by this host's
					// address and fileName; a failed delete is only traced.
					remoteFilename = "./data/download/" + hostAddress
							+ fileName;
					File fd = new File(remoteFilename);
					if (!fd.delete())
						trace(5,
								"CmTokster: sendConfig: could not close file: "
										+ remoteFilename);
				} catch (Exception e2) {
					stackTrace(5,
							"CmTokster: sendConfig: Error reading tftp'd file: "
									+ remoteFilename, e2);

					throw new CfgMgrException(
							"Error reading TFTP'd file: " + e2.toString(),
							18);
				}

				// On success the result is replaced by rebootBlade's text, "Success:" or
				// "Success:Failure:" when the reset set is rejected.
				if (res.indexOf("Success:") != -1) {
					res = rebootBlade(devid);
				}
				close();
				return res;

			}

			else if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
				// SCP only: throw error if SCP not working
				transferHandle = getSecureFileTransferHandle(devid);
				// SCP-only mode checks the handle and returns "" when one exists, without opening
				// a session or sending anything.
				if (transferHandle == null) {
					res = res + "SecureCopy not supported for this device.";
					throw new CfgMgrException(res);

				}
				return res;
			}

			else if (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)
					|| scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)
					|| scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY
							| CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) {

				// SCP going to fail so use TFTP instead
				transferHandle = getSecureFileTransferHandle(devid);
				// Same fallback handling as in getSwConfigFromDevice: the notice and the "$&$"
				// marker go in front of the outcome text.
				if (transferHandle == null) {
					res = res + "SecureCopy not supported for this device.";
				}

				res = res + " proceeding with TFTP..$&$";

				open(devid);
				InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
				hostAddress = tftpServerAddress.getHostAddress();

				String localFileName = "tftp://" + hostAddress.trim() + "/"
						+ fileName;

				Msg req = m_snmp.createMsg(m_ftarget);

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageSrc,
						new AsnObj(localFileName.trim()));

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageDest,
						new AsnObj("nvram:startup-config"));

				req.getPdu().addVB(OID_hpicfWesmWsInfraFileManageStart,
						new AsnObj(COPY));
				Msg resp = m_snmp.set(m_ftarget, req);

				// Same copy-and-poll sequence as the TFTP-only branch, nested under a successful
				// set instead of an early return.
				if (resp.isOk()) {
					int tries = 120;
					String tempRes = "";

					while (0 < tries--) {
						req.getPdu().clearVBs();
						req.getPdu().addOid(
								OID_hpicfWesmWsInfraFileManageStatus);
						req.getPdu()
								.addOid(
										OID_hpicfWesmWsInfraFileManageLastFailedReason);
						resp = m_snmp.get(m_ftarget, req);
						if (resp.getPdu().getVal(0).asInt() != COPY) {
							stackTrace(
									5,
									"CmTokster: sendConfig: Updating Config on Tokster blade: Failure: "
											+ devid.toString(), new IOException(
											resp.getErrString()));
							tempRes = "Failure:";
							trace(5, "CmTokster: Failure !!!! "
									+ tries);
							try {
								Thread.sleep(500);
							} catch (Exception e) {
							}

							continue;
						}
						trace(5,
								"CmTokster: sendConfig: upload completed "
										+ devid.toString());
						tempRes = "Success:";
						break;
					}
					res += tempRes;
					if (tries < 0) {
						trace(5,
								"CmTokster: sendConfig: upload timeout "
										+ devid.toString());
						throw (new CfgMgrException(
								"Transferring tftp file: tftp Failure: tftp Timeout",
								16));
					}

					try {
						remoteFilename = "./data/download/" + hostAddress
								+ fileName;
						File fd = new File(remoteFilename);
						if (!fd.delete())
							trace(5,
									"CmTokster: sendConfig: could not close file: "
											+ remoteFilename);
					} catch (Exception e2) {
						stackTrace(5,
								"CmTokster: sendConfig: Error reading tftp'd file: "
										+ remoteFilename, e2);

						throw new CfgMgrException("Error reading TFTP'd file: "
								+ e2.toString(),
								18);
					}
					// Here rebootBlade's text is appended, not assigned, so a full success without
					// SCP support returns "SecureCopy not supported for this device. proceeding
					// with TFTP..$&$Success:Success:".
					if (res.indexOf("Success:") != -1) {
						res += rebootBlade(devid);
					}
					close();
					return res;

				} else {
					stackTrace(
							5,
							"CmTokster: sendConfig: Updating Config on Tokster blade: Failure: "
									+ devid.toString(), new IOException(resp
									.getErrString()));
					// A rejected set keeps the notice prefix and appends "Failure:".
					res += "Failure:";
					close();
					return res;
				}

			}
		} catch (UnknownHostException uhe) {
			stackTrace(5,
					"CmTokster::sendConfig: failed", uhe);
			// getLocalHost failures are closed out and thrown with code 17.
			close();
			throw new CfgMgrException("CmTokster::sendConfig: failed",
					17);
		} catch (CfgMgrException e) {
			// CfgMgrExceptions from the branches, such as the timeout, are rethrown unchanged
			// after closing.
			close();
			throw e;
		} catch (Exception e) {
			close();
			// Any other exception keeps only its message and gets no error code.
			throw new CfgMgrException(e.getMessage());
		}
		// Reached only when scpOption matches none of the branches; nothing is opened and "" is
		// returned.
		return res;
	}

	/**
	 * Waits 5 seconds, then writes RESET to the reset object in a single set. Returns "Success:",
	 * or "Success:Failure:" when the set is rejected; an interrupted sleep is ignored.
	 */
	private String rebootBlade(DevID devid) throws CfgMgrException {

		String res = "Success:";
		// Wait a few seconds before issuing the reset
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}
		Msg req = m_snmp.createMsg(m_ftarget);
		req.getPdu().addVB(OID_hpicfWesmWsMgmtSystemReset, new AsnObj(RESET));
		Msg resp = m_snmp.set(m_ftarget, req);

		if (!resp.isOk()) {
			stackTrace(5,
					"CmTokster: rebootBlade: Rebooting the Tokster blade: Failure: "
							+ devid.toString(), new IOException(resp
							.getErrString()));
			res += "Failure:";
		}

		return res;
	}

	/**
	 * Delegates directly; unlike the other entry points no open or close happens here.
	 */
	@Override
	public boolean waitForReboot(DevID devid, long timeout)
			throws CfgMgrException {
		return waitForDeviceReboot(devid, timeout);
	}

	/**
	 * This method is used to waitForReboot of the device.
	 * <p/>
	 * 
	 * @param devid
	 *            <code>DevID</code> device container.
	 * @param timeout
	 *            <code>long</code> The milliseconds to wait.
	 * @return bDevReady <code>boolean</code>
	 * @throws <code>CfgMgrException</code>
	 * 
	 */

	private boolean waitForDeviceReboot(DevID devid, long timeout)
			throws CfgMgrException {
		trace(7,
				"CmTokster::waitForReboot devid=" + devid.toString()
						+ " \ttimeout=" + timeout);
		long elapsed;
		try {
			// Waits INITIAL_WAIT (10 s) before any probe; an interrupt restores the thread's flag
			// and reports not ready.
			Thread.sleep(INITIAL_WAIT);
		} catch (InterruptedException ie) {
			Thread.currentThread().interrupt();
			return false;
		}
		int loop = 0;
		boolean bDevReady = false;
		// t1 is taken after the initial wait, so timeout limits only the polling phase: with
		// timeout 30000 the method can take about 40 s plus the last probe.
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		elapsed = t2 - t1;
		// elapsed starts at 0, so at least one probe runs when timeout is positive; a timeout of
		// zero or less returns false after the initial wait.
		while (false == bDevReady && elapsed < timeout) {
			loop++;
			try {
				// Get the sys OID as an easy test.
				getSysOID(devid);
				trace(5, "CmTokster::waitForReboot returned");
				getString(OID_hpicfWesmWsInfraModuleBladeSlot);
				trace(5,
						"CmTokster::waitForReboot > primary returned");
				bDevReady = true;
			} catch (IOException e) {
				trace(8,
						"CmTokster::waitForReboot waiting for reboot: attempt="
								+ loop + " Elapsed=" + elapsed);
			}
			try {
				// The 2-second pause also runs after a successful probe, before the loop ends.
				Thread.sleep(TRY_PERIOD);
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				break;
			}
			t2 = System.currentTimeMillis();
			elapsed = t2 - t1;
		}
		trace(7, "CmTokster::waitForReboot Complete"
				+ " bDevRead=" + bDevReady + " \tElapsed=" + elapsed);
		return bDevReady;
	}

	/**
	 * Looks for a management VLAN, then a primary VLAN, and reads the IP address from that VLAN's
	 * block; failing that, it tries every "vlan <id> name" block. Any exception or no match
	 * returns oldIpAddress.
	 */
	@Override
	public String extractIpAddress(String config, String oldIpAddress) {

		String addr = null;
		// Case-insensitive match for "management-vlan" followed by optional whitespace.
		Pattern p = Pattern
				.compile("([Mm][Aa][Nn][Aa][Gg][Ee][Mm][Ee][Nn][Tt]-[Vv][Ll][Aa][Nn])[\\p{Space}]*");
		try {
			Matcher m = p.matcher(config);
			boolean matches = m.find();
			boolean found = false;
			if (matches) {
				found = true;
			}
			// Falls back to a case-insensitive "primary-vlan" only when the management keyword is
			// absent.
			if (!found) {
				p = Pattern
						.compile("([Pp][Rr][Ii][Mm][Aa][Rr][Yy]-[Vv][Ll][Aa][Nn])[\\p{Space}]*");
				m = p.matcher(config);
				matches = m.find();
				if (matches) {
					found = true;
				}
			}

			// The VLAN id is the first run of digits anywhere after the keyword: "management-vlan
			// 20" gives "20".
			if (found) {
				int end = m.end();
				String s = config.substring(end);
				p = Pattern.compile("([0-9]+)");
				m = p.matcher(s);
				if (m.find()) {
					String id = s.substring(m.start(), m.end());
					addr = getIp(id, config);
					if (addr != null) {
						return addr;
					}
				}
			}
			// Scans each "vlan <n> ... name" header in order and stops at the first whose block
			// yields an address.
			if (addr == null) {
				// Try every "vlan <id> name" block until one has an IP address
				Pattern vp = Pattern.compile("(([Vv][Ll][Aa][Nn])[\\p{Blank}]*([0-9]+)[\\p{Space}]*([Nn][Aa][Mm][Ee]))");
				m = vp.matcher(config);
				while (m.find()) {
					String id = config.substring(m.start(), m.end());
					Pattern p2 = Pattern.compile("([0-9]+)");
					Matcher m2 = p2.matcher(id);
					if (m2.find()) {
						String vid = id.substring(m2.start(), m2.end());
						addr = getIp(vid, config);
						if (addr != null) {
							break;
						}
					}
				}
			}
		} catch (Exception ex) {
			// Any exception during the search falls back to the address the caller already had.
			addr = oldIpAddress;
		}

		if (addr == null) {
			addr = oldIpAddress;
		}

		return addr;
	}

	/**
	 * Finds the header "vlan <id> name", then the first "ip address" after it, cuts that text at
	 * the first following "exit", and returns the first dotted quad in it, or null. The "ip
	 * address" search runs over the rest of the config, not just this block.
	 */
	private String getIp(String id, String cfg) {
		String addr = null;
		// id holds only digits, so it is safe inside the pattern; because the id must be followed
		// by whitespace or "name", id "1" does not match "vlan 10 name".
		Pattern vp = Pattern.compile("(([Vv][Ll][Aa][Nn])[\\p{Blank}]*"
				+ id + "[\\p{Space}]*([Nn][Aa][Mm][Ee]))");
		try {
			Matcher m = vp.matcher(cfg);
			if (m.find()) {

				String vlan = cfg.substring(m.end());

				Pattern p = Pattern.compile("([\\p{Alnum}]*([Ii][Pp][\\p{Blank}]*[Aa][Dd][Dd][Rr][Ee][Ss][Ss])[\\p{Blank}]*)");
				m = p.matcher(vlan);

				if (m.find()) {
					String ip = vlan.substring(m.end());

					p = Pattern.compile("([Ee][Xx][Ii][Tt])");
					m = p.matcher(ip);

					// Without an "exit" after the "ip address" text, no address is returned.
					if (m.find()) {
						ip = ip.substring(0, m.end());

						p = Pattern.compile("([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
						m = p.matcher(ip);
						if (m.find()) {
							addr = ip.substring(m.start(), m.end());
						}
					}
				}
			}

		} catch (Exception ex) {

		}
		return addr;
	}

	/**
	 * Reads one integer scalar. The initial 2 is replaced or never returned, because every failure
	 * leaves as an IOException whose message is just "get oid failed".
	 */
	private int getInt(String oid) throws IOException {
		int retValue = 2;
		try {
			Msg req = m_snmp.createMsg(m_ftarget);

			req.getPdu().addOid(oid);
			Msg resp = m_snmp.get(m_ftarget, req);

			if (!resp.isOk()) {

				throw new IOException(resp.getErrString());
			}
			retValue = resp.getPdu().getVal(0).asInt();
			return retValue;
		} catch (IOException e) {
			throw new IOException("get oid failed");
		}
	}

	/**
	 * This method wraps doing an SNMP get of the oid.
	 * <p/>
	 * 
	 * @param oid
	 *            <code>String</code> String representation of an object id.
	 * @return retValue <code>String</code>.
	 * @throws <code>IOException</code>
	 * 
	 */
	public String getIpString(String oid) throws IOException {
		// Same pattern as getInt but decodes the value with asIpString; an error response is also
		// rethrown with only "get oid failed".
		String retValue = null;
		try {
			Msg req = m_snmp.createMsg(m_ftarget);

			req.getPdu().addOid(oid);
			Msg resp = m_snmp.get(m_ftarget, req);

			if (!resp.isOk()) {

				throw new IOException(resp.getErrString());
			}
			retValue = resp.getPdu().getVal(0).asIpString();
			return retValue;
		} catch (IOException e) {
			throw new IOException("get oid failed");
		}
	}
	
	/**
	 * Closes the session on both the success and the failure path; failures are thrown with code
	 * 25.
	 */
	@Override
	public String getChassisIpAddress(DevID devid) throws CfgMgrException {
		String res = null;
		try {
			open(devid);
			res = getIpString(OID_hpicfWesmWsInfraModuleChassisIp);
			trace(5,
					"CmTokster: getChassisIpAddress: Accessing hpicfWesmWsInfraModuleChassisIp: "
							+ devid.toString()
							+ " hpicfWesmWsInfraModuleChassisIp: " + res);
			close();
			return res;
		} catch (IOException e) {
			stackTrace(
					5,
					"CmTokster: hpicfWesmWsInfraModuleChassisIp: Accessing hpicfWesmWsInfraModuleChassisIp: Failure: "
							+ devid.toString(), e);
			close();
			throw new CfgMgrException(
					"Retrieving hpicfWesmWsInfraModuleChassisIp: SNMP Get Failure: "
							+ e.toString(),
					25);
		}

	}

	/**
	 * Same open/get/close pattern as getChassisIpAddress, reading the blade slot with getString.
	 */
	@Override
	public String getChassisSlot(DevID devid) throws CfgMgrException {

		String res = null;
		try {
			open(devid);
			res = getString(OID_hpicfWesmWsInfraModuleBladeSlot);
			trace(5,
					"CmTokster: getChassisSlot: Accessing hpicfWesmWsInfraModuleBladeSlot: "
							+ devid.toString()
							+ " hpicfWesmWsInfraModuleBladeSlot: " + res);
			close();
			return res;
		} catch (IOException e) {
			stackTrace(
					5,
					"CmTokster: hpicfWesmWsInfraModuleBladeSlot: Accessing hpicfWesmWsInfraModuleBladeSlot: Failure: "
							+ devid.toString(), e);
			close();
			throw new CfgMgrException(
					"Retrieving hpicfWesmWsInfraModuleBladeSlot: SNMP Get Failure: "
							+ e.toString(),
					25);
		}

	}

	/**
	 * Command-line harness: uses the first argument as the device host or a fixed default, sets
	 * both community strings, routes tracing to the console and prints the OS version.
	 */
	public static void main(String[] args) throws Exception {
		try {
			InetAddress addr = InetAddress.getByName(args.length > 0 ? args[0] : "203.0.113.151");
			DevID devid = new DevID(addr, null);
			devid.setSnmpWriteCommName("private");
			devid.setSnmpReadCommName("private");
			CmTokster driver = new CmTokster();
			TracerIF tr = new RunnerTracer();
			driver.setTracer(tr);

			System.out.println("os version" + driver.getOsVersion(devid));

		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (CfgMgrException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Set by setChassisSlot and used by openSession in the "wireless-services" command; if it is
	 * still null, string concatenation puts the text "null" into that command.
	 */
	private String m_chassisSlot = null;

	/**
	 * Logs in over the CLI, enters the blade by its chassis slot, then enters configure mode. An
	 * empty reply to the slot command is taken as success; any other reply logs out and throws.
	 * The reply to "configure" is not checked.
	 */
	@Override
	public AbstractDeviceCliSession openSession(DevID devid)
			throws CfgMgrException {

		CmCliAlphinity cliDriver = new CmCliAlphinity(devid, getTracer(),
				m_privateData);
		cliDriver.loginAuthenticate();

		// Go to the blade
		String res = cliDriver.sendCLICommand("wireless-services "
				+ m_chassisSlot);
		if (res.equals("")) {
			// Go to configure mode
			res = cliDriver.sendCLICommand("configure");
		} else {
			cliDriver.logout();
			throw new CfgMgrException(
					"Could not access the blade through its chassis ");
		}

		return cliDriver;

	}

	@Override
	public void setChassisSlot(String chassisSlot) throws CfgMgrException {
		m_chassisSlot = chassisSlot;
	}

	/**
	 * Console tracer for main: trace prints the content, and stackTrace prints the message and
	 * then the throwable's stack trace.
	 */
	private static class RunnerTracer implements TracerIF {
		@Override
		public void trace(int severity, String content) {
			System.out.println(content);
		}

		@Override
		public void stackTrace(int severity, String msg, Throwable t) {
			System.out.println(msg);
			t.printStackTrace();
		}

	}

}
