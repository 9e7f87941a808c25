/*
 * Alphinity switch CLI session that commits with write mem and sends a configuration by running
 * the TFTP config command stored in the driver data against a host and file name. It then turns
 * the switch's reply into a status string. The reply is first read until the sentinel or a reboot
 * notice. If that reply names no known outcome, more output is read with telnetRawRead and
 * classified the same way. Results start with Success:, Identical: or Failure:, and a failure
 * carries a reason when one was seen.
 */
package com.hp.nis.drivers.cfgmgr.alphinity;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCliAlphinity;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Specifics required for Alphinity switches.
 */
public class CmCliAlphinity extends AbstractCliAlphinity {
    /** Key of the command to get the running config. */
    protected final static String CLI_CMD_RUNNINGCONFIG = "cmdRunningConfig";

    /** Key of the response to the running config command. */
    protected final static String CLI_RES_RUNNINGCONFIG = "resRunningConfig";

    // Register the commands and responses.
    private static final String CLI_CMD_ISCONSISTENT = "cmdIsConsistent";

    private static final String CLI_RES_ISCONSISTENT = "resIsConsistent";

    private static final String CLI_CMD_STARTUPCONFIG = "cmdStartupConfig";

    private static final String CLI_RES_STARTUPCONFIG = "resStartupConfig";

    private static final String CLI_CMD_HOSTNAME = "cmdHostname";

    private static final String CLI_RES_HOSTNAME = "resHostname";

    private static final String CLI_RES_HOSTNAMEEND = "resEndHostname";

    private static final String CLI_CMD_HW_CONFIG = "cmdHwConfig";

    private static final String CLI_RES_HW_CONFIG = "resHwConfig";

    private static final String CLI_RES_HW_CONFIGEND = "resEndHwConfig";

    private static final String CLI_CMD_OS_VERSION = "cmdOsVersion";

    private static final String CLI_RES_OS_VERSION = "resOsVersion";

    private static final String CLI_RES_OS_VERSIONEND = "resEndOsVersion";

    /**
     * Key in m_privateData for the download command text; sendConfig appends the host and file
     * name to it.
     */
    private static final String CLI_CMD_TFTP_CONFIG = "cmdTFTPConfig";

    private static final String CLI_CMD_COMMIT = "cmdCommit";

    public CmCliAlphinity(DevID devid, TracerIF tracer, PropertyDB privateData)
            throws CfgMgrException {
        super(devid, tracer, privateData);
    }

    /**
     * The save command is a literal here, not looked up in m_privateData.
     */
    public String commit() throws CfgMgrException {
        return sendCLICommand("write mem");
    }

    public String sendConfig(String fileName, String hostname)
            throws CfgMgrException {
        String res = null;
        trace(5, "CmCliAlphinity::sendConfig filename=" + fileName);
        String cliResult = null;

        Pattern[] termPattern = {
                Pattern.compile(getSentinal()),
                Pattern.compile("may be rebooted") };

        // The command is built as value, space, host, space, file, so host h and file f send
        // "<value> h f". Reading stops at the session sentinel or at a "may be rebooted" notice.
        cliResult = termPatternSet(m_privateData.getString(null, CLI_CMD_TFTP_CONFIG)
                + " " + hostname + " " + fileName + "", termPattern);

        trace(5, "CmCliAlphinity::sendConfig cliResult=" + cliResult);
        System.out.println("CmCliAlphinity:sendConfig:cliResult:"+cliResult);

        // tp2 serves both as the stop set for the follow-up read and as the classifier; index 0,
        // the sentinel, is never tested as an outcome. The dots in "Rebooting switch..." are regex
        // wildcards.
        Pattern[] tp2 = { Pattern.compile(getSentinal()),
                Pattern.compile("Corrupted"),
                Pattern.compile("Rebooting switch..."),
                Pattern.compile("Wrong file"),
                Pattern.compile("Peer unreachable"),
                Pattern.compile("Downloaded file identical"),
                Pattern.compile("Transport error") };
        Matcher matcher = tp2[2].matcher(cliResult);
        if (matcher.find()) {
            res = "Success:";
        } else {
            matcher = tp2[1].matcher(cliResult);
            Matcher matcher1 = tp2[3].matcher(cliResult);
            Matcher matcher2 = tp2[4].matcher(cliResult);
            Matcher matcher3 = tp2[5].matcher(cliResult);
            Matcher matcher4 = tp2[6].matcher(cliResult);

            // The order of checks settles ties: output that holds both a transport error and the
            // identical-file message is reported as Failure:Transport error.
            if (matcher.find()) {
                res = "Failure:corrupted file";
            }else if(matcher1.find()){
                res = "Failure:wrong file";
            }else if(matcher2.find()){
                res = "Failure:Peer unreachable";
            }else if(matcher4.find()){
                res = "Failure:Transport error";
            }else if(matcher3.find()){
                res = "Identical:";
            }else 
                {
                // None of the outcome texts was in the first reply, so more output is read with
                // tp2 as the stop patterns, and the result is classified in the same order.
                String cliRes2 = telnetRawRead(tp2);
                System.out.println("CmCliAlphinity:sendConfig():##cliResult2:"+cliRes2);
                trace(5, "CmCliAlphinity::sendConfig cliRes2=" + cliRes2);
                matcher = tp2[2].matcher(cliRes2);
                if(matcher.find()) 
                res = "Success:";
                else 
                {
                matcher = tp2[1].matcher(cliRes2);
                matcher1 = tp2[3].matcher(cliRes2);
                matcher2 = tp2[4].matcher(cliRes2);
                matcher3 = tp2[5].matcher(cliRes2);
                matcher4 = tp2[6].matcher(cliRes2);
                if (matcher.find()) {
                    res = "Failure:corrupted file";
                }else if(matcher1.find()){
                    res = "Failure:wrong file";
                }else if(matcher2.find()){
                    res = "Failure:Peer unreachable";
                }else if(matcher4.find()){
                    res = "Failure:Transport error";
                }else if(matcher3.find()){
                    res = "Identical:";
                }else{
                // Neither reply named a known outcome, so a bare Failure: is returned.
                res = "Failure:";
                }}}}



        trace(5, ":res:" + res);
        System.out.println("CmCliAlphinity:sendConfig:return:"+res);
        return res;
    }

}
