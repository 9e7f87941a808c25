/*
 * Stand-in for the CMS security exception of ProCurve's management suite.
 */
package com.procurve.netmgmt.cms.common;

public class CMSecurityException extends Exception {

    public CMSecurityException(String message) {
        super(message);
    }
}
