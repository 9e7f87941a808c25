// Stand-in for HP's fsnmp class Msg, handing the work on to snmp4j.
package com.procurve.netmgmt.core.fsnmp;

/**
 * An SNMP request, or the answer to one (or its failure).
 */
public class Msg {

    private final Pdu m_pdu;
    private final boolean m_ok;
    private final String m_errString;

    Msg(Pdu pdu, boolean ok, String errString) {
        m_pdu = pdu;
        m_ok = ok;
        m_errString = errString;
    }

    public Pdu getPdu() {
        return m_pdu;
    }

    /** True when an answer came back and its error status is 0. */
    public boolean isOk() {
        return m_ok;
    }

    /** "Timeout" when no answer came, else the answer's error status text. */
    public String getErrString() {
        return m_errString;
    }
}
