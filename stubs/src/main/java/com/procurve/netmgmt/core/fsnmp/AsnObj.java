// Stand-in for HP's fsnmp class AsnObj, handing the work on to snmp4j.
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

/**
 * An SNMP value, wrapping an snmp4j {@link Variable}.
 */
public class AsnObj {

    private final Variable m_var;

    /** An OCTET STRING value. */
    public AsnObj(String value) {
        m_var = new OctetString(value);
    }

    /** An Integer32 value. */
    public AsnObj(int value) {
        m_var = new Integer32(value);
    }

    AsnObj(Variable var) {
        m_var = var;
    }

    Variable variable() {
        return m_var;
    }

    /** The value as an int; throws UnsupportedOperationException for a non-number. */
    public int asInt() {
        return number().toInt();
    }

    /** The value as a long; throws UnsupportedOperationException for a non-number. */
    public long asLong() {
        return number().toLong();
    }

    /** snmp4j gives a Null's syntax (noSuchObject: 128) as its number; refuse it instead. */
    private Variable number() {
        if (m_var instanceof Null) {
            throw new UnsupportedOperationException("Not a number: " + m_var);
        }
        return m_var;
    }

    /** An OCTET STRING as its text, anything else as snmp4j prints it. */
    public String asString() {
        if (m_var instanceof OctetString) {
            return new String(((OctetString) m_var).getValue());
        }
        return m_var.toString();
    }

    /** An IpAddress in dotted form "a.b.c.d". */
    public String asIpString() {
        if (m_var instanceof IpAddress) {
            return ((IpAddress) m_var).getInetAddress().getHostAddress();
        }
        return m_var.toString();
    }
}
