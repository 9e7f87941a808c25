// Stand-in for HP's fsnmp class WalkTable, handing the work on to snmp4j.
package com.procurve.netmgmt.core.fsnmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.smi.VariableBinding;

/**
 * The rows of a table walk, one row per GETNEXT answer, and the message that ended it.
 */
public class WalkTable {

    private final int m_numCols;
    private final List<VariableBinding[]> m_rows = new ArrayList<>();
    private Msg m_endMsg;

    WalkTable(int numCols) {
        m_numCols = numCols;
    }

    void addRow(List<? extends VariableBinding> vbs) {
        m_rows.add(vbs.toArray(new VariableBinding[0]));
    }

    void setEndMsg(Msg msg) {
        m_endMsg = msg;
    }

    /** The last answer: ok when the walk left the table, not ok on a timeout or error. */
    public Msg getEndMsg() {
        return m_endMsg;
    }

    public int getNumRows() {
        return m_rows.size();
    }

    public int getNumCols() {
        return m_numCols;
    }

    /** The OID of a cell, dotted, without a leading dot. */
    public String getOid(int row, int col) {
        return m_rows.get(row)[col].getOid().toString();
    }

    public AsnObj getVal(int row, int col) {
        return new AsnObj(m_rows.get(row)[col].getVariable());
    }
}
