/*
 * Stand-in for the configuration manager's driver exception (host API).
 */
package com.hp.nis.doloader;

public class CfgMgrException extends Exception {

    private int m_code = 0;

    public CfgMgrException(String message) {
        super(message);
    }

    public CfgMgrException(String message, int code) {
        super(message);
        m_code = code;
    }

    public int getExceptionCode() {
        return m_code;
    }
}
