/*
 * Stand-in for the CMS operations of ProCurve's management suite.
 */
package com.procurve.netmgmt.cms.common;

public class Op {

    public enum Operation {
        RunningConfig, ConfigureRunningConfig
    }
}
