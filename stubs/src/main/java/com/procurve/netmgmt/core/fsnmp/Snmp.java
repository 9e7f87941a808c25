// Stand-in for HP's fsnmp class Snmp, handing the work on to snmp4j.
package com.procurve.netmgmt.core.fsnmp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * An SNMP session: sends GET, SET and table walks, waiting for each answer.
 */
public class Snmp {

    private final org.snmp4j.Snmp m_snmp;
    private boolean m_destroyed;

    /** Opens a UDP session with its own USM for SNMPv3 users. */
    public Snmp() {
        SecurityProtocols protocols = SecurityProtocols.getInstance().addDefaultProtocols();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        USM usm = new USM(protocols, new OctetString(MPv3.createLocalEngineID()), 0);
        MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        try {
            m_snmp = new org.snmp4j.Snmp(dispatcher, new DefaultUdpTransportMapping());
            m_snmp.listen();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A new, empty request (not an answer, so not ok) for the target's SNMP version. */
    public Msg createMsg(Target t) {
        return new Msg(new Pdu(t.isV3() ? new ScopedPDU() : new PDU()), false, null);
    }

    public Msg get(Target t, Msg req) {
        return send(t, req.getPdu(), PDU.GET);
    }

    public Msg set(Target t, Msg req) {
        return send(t, req.getPdu(), PDU.SET);
    }

    /**
     * Walks a table with GETNEXT, all columns together; the request holds
     * one OID per column. The walk ends when a column leaves its subtree or
     * gives an exception value (end message ok), or on a timeout or error
     * status (end message not ok).
     */
    public WalkTable walk(Target t, Msg req) {
        List<? extends VariableBinding> cols = req.getPdu().pdu().getVariableBindings();
        OID[] roots = new OID[cols.size()];
        for (int i = 0; i < roots.length; i++) {
            roots[i] = cols.get(i).getOid();
        }
        WalkTable table = new WalkTable(roots.length);
        OID[] next = roots.clone();
        while (true) {
            PDU pdu = (PDU) req.getPdu().pdu().clone();
            pdu.clear();
            for (OID oid : next) {
                pdu.add(new VariableBinding(oid));
            }
            Msg resp = send(t, new Pdu(pdu), PDU.GETNEXT);
            table.setEndMsg(resp);
            if (!resp.isOk() || roots.length == 0) {
                return table;
            }
            List<? extends VariableBinding> vbs = resp.getPdu().pdu().getVariableBindings();
            if (vbs.size() != roots.length) {
                return table;
            }
            for (int i = 0; i < roots.length; i++) {
                VariableBinding vb = vbs.get(i);
                if (vb.isException() || !vb.getOid().startsWith(roots[i])
                        || vb.getOid().compareTo(next[i]) <= 0) {
                    return table;
                }
                next[i] = vb.getOid();
            }
            table.addRow(vbs);
        }
    }

    /** Closes the session; later calls do nothing. */
    public synchronized void destroy() {
        if (m_destroyed) {
            return;
        }
        m_destroyed = true;
        try {
            m_snmp.close();
        } catch (IOException e) {
            // nothing more to release
        }
    }

    /** Sends a copy of the request's Pdu as the given type and waits for the answer. */
    private Msg send(Target t, Pdu req, int type) {
        PDU pdu = (PDU) req.pdu().clone();
        pdu.setType(type);
        pdu.setRequestID(new Integer32(0));
        if (t.isV3()) {
            m_snmp.getUSM().addUser(t.user());
        }
        ResponseEvent<?> event;
        try {
            event = m_snmp.send(pdu, t.toSnmp4j(type == PDU.SET));
        } catch (IOException e) {
            return new Msg(req, false, e.getMessage());
        }
        PDU resp = event.getResponse();
        if (resp == null) {
            return new Msg(req, false, "Timeout");
        }
        if (resp.getType() == PDU.REPORT) {
            return new Msg(new Pdu(resp), false, "Report " + resp.get(0).getOid());
        }
        return new Msg(new Pdu(resp), resp.getErrorStatus() == 0, resp.getErrorStatusText());
    }
}
