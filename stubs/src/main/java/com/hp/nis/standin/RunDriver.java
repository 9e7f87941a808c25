/*
 * Example host: does the configuration manager's part for one job and no
 * more. It loads the driver class named, its private data from the driver's
 * resource <Driver>.properties, a DevID from a device file, sets a tracer,
 * serves ./data/download/ over TFTP at JCoreFramework.getLocalHost(), runs
 * the job and prints its result, or the CfgMgrException's message and code.
 *
 * Usage: RunDriver <driver class> <device file> <job> [arguments]
 *   getSwConfig <option>          option: CfgMgrScpConstants names joined by |
 *   sendConfig <config file> <option>
 *   getHwConfig | getOsVersion | getRomVersion | getChassisSlot | getChassisIpAddress
 *   waitForReboot <timeout ms>
 *   extractIpAddress <config file> <old address>
 *   openSession <CLI command> [chassis slot]
 */
package com.hp.nis.standin;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.drivers.CfgMgrDevObj;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class RunDriver {

    /** Loads a driver and hands it its private data, as the host does. */
    public static CfgMgrDevObj loadDriver(String className) throws Exception {
        Class<?> driverClass = Class.forName(className);
        CfgMgrDevObj driver = (CfgMgrDevObj) driverClass.getDeclaredConstructor().newInstance();
        InputStream in = driverClass.getResourceAsStream(driverClass.getSimpleName() + ".properties");
        driver.initialize(in == null ? null : new PropertyDB(in));
        return driver;
    }

    /** Reads a DevID from a device file (address, communities, credentials, CLI mode). */
    public static DevID loadDevID(String deviceFile) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(deviceFile)) {
            p.load(in);
        }
        DevID devid = new DevID(InetAddress.getByName(p.getProperty("address")), p.getProperty("name"));
        devid.setSnmpReadCommName(p.getProperty("readCommunity", devid.getSnmpReadCommunityName()));
        devid.setSnmpWriteCommName(p.getProperty("writeCommunity", devid.getSnmpWriteCommunityName()));
        devid.setMgrUsername(p.getProperty("mgrUsername", ""));
        devid.setMgrPassword(p.getProperty("mgrPassword", ""));
        devid.setManagementCliModeSSH(Boolean.parseBoolean(p.getProperty("cliModeSSH")));
        devid.setSnmpTimeout(Integer.parseInt(p.getProperty("snmpTimeout", "" + devid.getSnmpTimeout())));
        devid.setSnmpRetry(Integer.parseInt(p.getProperty("snmpRetry", "" + devid.getSnmpRetry())));
        return devid;
    }

    /** CfgMgrScpConstants names joined by |, as one option. */
    public static long option(String names) throws ReflectiveOperationException {
        long option = 0;
        for (String name : names.split("\\|"))
            option |= CfgMgrScpConstants.class.getField(name.trim()).getLong(null);
        return option;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: RunDriver <driver class> <device file> <job> [arguments]");
            System.exit(2);
        }
        CfgMgrDevObj driver = loadDriver(args[0]);
        DevID devid = loadDevID(args[1]);
        driver.setTracer(new TracerIF() {
            public void trace(int severity, String content) {
                System.err.println("trace " + severity + ": " + content);
            }

            public void stackTrace(int severity, String msg, Throwable t) {
                System.err.println("trace " + severity + ": " + msg + ": " + t);
            }
        });
        TftpServer tftp = new TftpServer(JCoreFramework.getLocalHost(), 69, new File("data/download"));
        tftp.start();
        try {
            System.out.println("result: " + run(driver, devid, args));
        } catch (CfgMgrException e) {
            System.out.println("CfgMgrException: " + e.getMessage() + " (code " + e.getExceptionCode() + ")");
        } finally {
            tftp.close();
        }
        System.exit(0);
    }

    private static Object run(CfgMgrDevObj driver, DevID devid, String[] args) throws Exception {
        switch (args[2]) {
        case "getSwConfig":
            return driver.getSwConfig(devid, option(args[3]));
        case "sendConfig":
            return driver.sendConfig(devid, new String(Files.readAllBytes(Paths.get(args[3]))), option(args[4]));
        case "getHwConfig":
            return driver.getHwConfig(devid);
        case "getOsVersion":
            return driver.getOsVersion(devid);
        case "getRomVersion":
            return driver.getRomVersion(devid);
        case "getChassisSlot":
            return driver.getChassisSlot(devid);
        case "getChassisIpAddress":
            return driver.getChassisIpAddress(devid);
        case "waitForReboot":
            return driver.waitForReboot(devid, Long.parseLong(args[3]));
        case "extractIpAddress":
            return driver.extractIpAddress(new String(Files.readAllBytes(Paths.get(args[3]))), args[4]);
        case "openSession":
            if (args.length > 4)
                driver.setChassisSlot(args[4]);
            AbstractDeviceCliSession session = driver.openSession(devid);
            try {
                return session.sendCLICommand(args[3]);
            } finally {
                session.logout();
            }
        default:
            throw new IllegalArgumentException("unknown job " + args[2]);
        }
    }
}
