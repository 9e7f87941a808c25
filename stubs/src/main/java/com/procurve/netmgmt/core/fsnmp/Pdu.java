// Stand-in for HP's fsnmp class Pdu, handing the work on to snmp4j.
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/**
 * The variable bindings of a request or an answer, wrapping an snmp4j {@link PDU}.
 */
public class Pdu {

    private final PDU m_pdu;

    Pdu(PDU pdu) {
        m_pdu = pdu;
    }

    PDU pdu() {
        return m_pdu;
    }

    /** An OID given with or without a leading dot. */
    static OID toOid(String oid) {
        return new OID(oid.startsWith(".") ? oid.substring(1) : oid);
    }

    /** Adds a varbind with a Null value, as for GET and GETNEXT. */
    public void addOid(String oid) {
        m_pdu.add(new VariableBinding(toOid(oid)));
    }

    /** Adds a varbind with a value, as for SET. */
    public void addVB(String oid, AsnObj value) {
        m_pdu.add(new VariableBinding(toOid(oid), value.variable()));
    }

    public void clearVBs() {
        m_pdu.clear();
    }

    /** The value of the varbind at index (from 0). */
    public AsnObj getVal(int index) {
        return new AsnObj(m_pdu.get(index).getVariable());
    }
}
