/*
 * Stand-in for the CMS driver interface of ProCurve's management suite.
 */
package com.procurve.netmgmt.cms.common;

import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.util.Map;

public interface CMSDriverIF {

    /**
     * Runs the operation named by the "operation" entry of the input map.
     * @return the answer map; its "Message" entry tells success or the error
     */
    Map set(DevID devid, Map inMap, TracerIF tracer) throws CMSecurityException;
}
