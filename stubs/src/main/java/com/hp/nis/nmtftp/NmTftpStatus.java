/*
 * Stand-in for HP's nmtftp NmTftpStatus, handing on to commons-net's
 * TFTPClient: the state of a client's transfer.
 */
package com.hp.nis.nmtftp;

public class NmTftpStatus {

    /** Transfer in progress (also the state before any transfer). */
    static final int IN_PROGRESS = 2;
    /** Transfer done. */
    static final int DONE = 4;
    /** Transfer failed. */
    static final int FAILED = 5;

    private final int m_code;
    private final String m_longText;

    NmTftpStatus(int code, String longText) {
        m_code = code;
        m_longText = longText;
    }

    /** @return 2 in progress, 4 done, 5 failed */
    public int getCode() {
        return m_code;
    }

    /** @return a readable text, e.g. the failure's message */
    public String getLongText() {
        return m_longText;
    }
}
