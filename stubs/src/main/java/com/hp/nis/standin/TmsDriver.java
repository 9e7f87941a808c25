/*
 * Stand-in for the CMS "TMS" driver that the host's registry (DevClass)
 * hands CmEchelon for its device: it copies the device's running config over
 * TFTP to ipaddr/fileName (RunningConfig), or ipaddr/fileName to the device's
 * running config (ConfigureRunningConfig). Its answer map carries "Message".
 */
package com.hp.nis.standin;

import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.procurve.netmgmt.cms.common.CMSDriverIF;
import com.procurve.netmgmt.cms.common.Op;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class TmsDriver implements CMSDriverIF {

    private static final String RUNNING_CONFIG = "running-config";

    public Map set(DevID devid, Map inMap, TracerIF tracer) {
        Map<String, String> outMap = new HashMap<>();
        String host = (String) inMap.get("ipaddr");
        String fileName = (String) inMap.get("fileName");
        String device = devid.getIpAddress();
        try {
            if (inMap.get("operation") == Op.Operation.RunningConfig)
                Device.tftpPut(host, fileName, Device.tftpGet(device, RUNNING_CONFIG));
            else if (inMap.get("operation") == Op.Operation.ConfigureRunningConfig)
                Device.tftpPut(device, RUNNING_CONFIG, Device.tftpGet(host, fileName));
            else
                throw new IOException("unsupported operation " + inMap.get("operation"));
            outMap.put("Message", "Success");
        } catch (IOException e) {
            outMap.put("Message", "Failure: " + e.getMessage());
        }
        if (tracer != null)
            tracer.trace(5, "TmsDriver: " + inMap.get("operation") + " " + devid + ": " + outMap.get("Message"));
        return outMap;
    }
}
