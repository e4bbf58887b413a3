/*
 * Answers SNMP requests without any socket. performRequest hands the request bytes to SNMP4J's
 * dispatcher together with a ReplyTransport that only records whatever bytes the dispatcher sends
 * back. The dispatcher decodes the message, applies USM and calls processPdu. processPdu builds
 * the response from the ServerTables through get, getNext or set and returns it to the dispatcher
 * for encoding. performRequest then reads the recorded bytes and lets completeReport patch an
 * unauthenticated SNMPv3 report. The single transport field carries each answer, so requests must
 * not overlap, which is why performRequest is synchronized.
 */
package hmi.network.table.snmp;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.asn1.ASN1Null;
import hmi.network.base.asn1.NoSuchInstance;
import hmi.network.base.asn1.NoSuchObject;
import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;
import hmi.network.mib.table.CommandResponderModel;
import hmi.network.mib.table.MibMessage;
import hmi.network.snmp.BerCodec;
import hmi.network.snmp.MessageV3;
import hmi.network.snmp.NonTrapPDU;
import hmi.network.snmp.SnmpException;
import hmi.network.snmp.VarBind;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.SNMP4JSettings;
import org.snmp4j.TransportStateReference;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.AbstractTransportMapping;

/**
 * Answers SNMP v1, v2c and v3 (USM) requests from a list of {@link ServerTable}s. The request is the BER coded message that
 * {@link MibMessage#getData()} returns (a datagram or an HTTP body); the answer is the BER coded response or report, or null if
 * there is nothing to answer. Decoding, encoding and USM are done by SNMP4J.
 */
@GwtIncompatible
public class SnmpNativeResponderModel implements CommandResponderModel, CommandResponder
{
    private final static Logger LOGGER = Logger.getLogger("MibTable.Snmp.Server");

    /**
     * Caps the bindings a get-bulk answer collects. The repetition loop checks this only before
     * each round, so the last round can push the result above 100.
     */
    private static final int MAX_BULK_VARBINDS = 100;

    private final List<ServerTable> tableList;
    private final USM usm;
    private final MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
    /**
     * Holds only the reply to the request being processed, which performRequest clears and reads
     * again for every request.
     */
    private final ReplyTransport transport = new ReplyTransport();

    /**
     * A USM user of the agent.
     */
    public static class User
    {
        private final UsmUser usmUser;

        /**
         * @param engineID the engine ID of the row (the agent answers with its own engine ID)
         * @param userName the user name
         * @param authProto the authentication protocol (usmNoAuthProtocol, usmHMACMD5AuthProtocol, usmHMACSHAAuthProtocol)
         * @param authPw the authentication password
         * @param privProto the privacy protocol (usmNoPrivProtocol, usmDESPrivProtocol, usmAesCfb128Protocol)
         * @param privPw the privacy password
         */
        public User(OctetString engineID, OctetString userName, Oid authProto, byte[] authPw, Oid privProto, byte[] privPw)
        {
            // An unknown or null authentication protocol gives a user without authentication.
            // Privacy is then also dropped, and each password is passed only when its protocol is
            // set.
            OID auth = toProtocol(authProto, AuthMD5.ID, AuthSHA.ID);
            OID priv = auth == null ? null : toProtocol(privProto, PrivDES.ID, PrivAES128.ID);
            usmUser = new UsmUser(new org.snmp4j.smi.OctetString(userName.getBytes()), auth,
                    auth == null ? null : new org.snmp4j.smi.OctetString(authPw), priv,
                    priv == null ? null : new org.snmp4j.smi.OctetString(privPw));
        }

        /**
         * Returns the first known SNMP4J protocol OID whose dotted string equals proto.toString().
         * A null proto or no match yields null.
         */
        private static OID toProtocol(Oid proto, OID... known)
        {
            if (proto != null)
            {
                for (OID k : known)
                {
                    if (k.toDottedString().equals(proto.toString()))
                    {
                        return k;
                    }
                }
            }
            return null;
        }
    }

    /**
     * @param tableList the tables the agent serves
     */
    public SnmpNativeResponderModel(List<ServerTable> tableList)
    {
        this.tableList = tableList;
        // Registers the two authentication and two privacy protocols on SNMP4J's shared
        // SecurityProtocols instance, which the USM below is built on.
        SecurityProtocols protocols = SecurityProtocols.getInstance();
        protocols.addAuthenticationProtocol(new AuthMD5());
        protocols.addAuthenticationProtocol(new AuthSHA());
        protocols.addPrivacyProtocol(new PrivDES());
        protocols.addPrivacyProtocol(new PrivAES128());
        // a report to a request that fails authentication cannot be authenticated by the requester either
        SNMP4JSettings.setReportSecurityLevelStrategy(SNMP4JSettings.ReportSecurityLevelStrategy.noAuthNoPrivIfNeeded);
        // The agent's engine ID is generated locally with engine boots 1; every user is keyed
        // against this ID in addUser.
        usm = new USM(protocols, new org.snmp4j.smi.OctetString(MPv3.createLocalEngineID()), 1);
        // With all three models in place, v1, v2c and v3 messages all decode; the dispatcher
        // passes each decoded PDU to processPdu.
        dispatcher.addMessageProcessingModel(new MPv1());
        dispatcher.addMessageProcessingModel(new MPv2c());
        dispatcher.addMessageProcessingModel(new MPv3(usm));
        dispatcher.addCommandResponder(this);
    }

    /**
     * @param parentName the name of the table's parent (entry) object
     * @return the table, or null
     */
    public ServerTable getTable(String parentName)
    {
        // Linear search; the first table whose source table has this name wins.
        for (ServerTable table : tableList)
        {
            if (table.getSourceTable().getName().equals(parentName))
            {
                return table;
            }
        }
        return null;
    }

    /**
     * @param user a user for SNMPv3 requests
     */
    public void addUser(User user)
    {
        // The user is registered under the agent's local engine ID, whatever engine ID was given
        // to the User constructor.
        usm.addUser(user.usmUser.getSecurityName(), usm.getLocalEngineID(), user.usmUser);
    }

    @Override
    public synchronized MibMessage performRequest(MibMessage request)
    {
        try
        {
            // Cleared first so that a request that produces no answer returns null instead of the
            // previous request's reply.
            transport.reply = null;
            // The reply is read right after this call, so the dispatcher is expected to decode,
            // call processPdu and send the response through the transport within it.
            dispatcher.processMessage(transport, transport.getListenAddress(), ByteBuffer.wrap(request.getData()), null);
            final byte[] reply = completeReport(request.getData(), transport.reply);
            // The answer is a MibMessage whose getData returns the recorded bytes.
            return reply == null ? null : () -> reply;
        }
        catch (IOException | SnmpException | RuntimeException ex)
        {
            // Any failure to decode, process or re-encode means the request goes unanswered.
            LOGGER.log(Level.FINE, "Request dropped", ex);
            return null;
        }
    }

    /**
     * SNMP4J sends the report to an unauthenticated request (the discovery of the agent's engine) with engine boots and
     * time 0 and request-id 0. A requester takes the agent's clock from the discovery report and finds its request by the
     * request-id, so the report gets the agent's own boots and time and the request's request-id.
     *
     * @return the reply, or the completed report
     */
    private byte[] completeReport(byte[] request, byte[] reply) throws SnmpException
    {
        if (reply == null)
        {
            return null;
        }
        MessageV3 report;
        NonTrapPDU requestPdu;
        // Only messages that decode as SNMPv3 without passwords get here; v1, v2c or authenticated
        // v3 replies fail to decode and are returned unchanged.
        try
        {
            // without passwords only unauthenticated SNMPv3 messages decode
            report = new MessageV3(reply, reply.length, null, null, null);
            requestPdu = new MessageV3(request, request.length, null, null, null).getNonTrapPDU();
        }
        catch (SnmpException notUnauthenticatedV3)
        {
            return reply;
        }
        // Compares unsigned types: SNMP4J's REPORT is a negative int, and masking gives 168 as
        // NonTrapPDU stores it. Responses pass through untouched.
        if (report.getNonTrapPDU().getType() != (PDU.REPORT & 0xFF))
        {
            return reply;
        }
        report.getNonTrapPDU().setRequestId(requestPdu.getRequestId());
        report.getUSM().setMsgAuthoritativeEngineBoots(usm.getEngineBoots());
        report.getUSM().setMsgAuthoritativeEngineTime(usm.getEngineTime());
        return report.toCodedByteBuffer();
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event)
    {
        PDU request = event.getPDU();
        // Without a PDU there is nothing to answer, and no reply is produced.
        if (request == null)
        {
            return;
        }
        // v1 knows no exception values, so it is answered with noSuchName and the request's
        // bindings instead.
        boolean v1 = event.getMessageProcessingModel() == org.snmp4j.mp.MessageProcessingModel.MPv1;
        // The clone keeps the request-id and bindings; type and error fields are then reset for
        // the answer.
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        response.setErrorStatus(PDU.noError);
        response.setErrorIndex(0);
        try
        {
            switch (request.getType())
            {
            case PDU.GET:
                response.setVariableBindings(get(request.getVariableBindings(), response, v1));
                break;
            case PDU.GETNEXT:
                // Get-next is a bulk pass with no non-repeaters and one repetition.
                response.setVariableBindings(getNext(request.getVariableBindings(), 0, 1, response, v1));
                break;
            case PDU.GETBULK:
                // A negative max-repetitions is treated as 0.
                response.setVariableBindings(getNext(request.getVariableBindings(), request.getNonRepeaters(),
                        Math.max(0, request.getMaxRepetitions()), response, v1));
                break;
            case PDU.SET:
                set(request.getVariableBindings(), response, v1);
                break;
            default:
                // Other PDU types, e.g. traps or responses, are not marked processed and get no
                // response.
                return;
            }
        }
        catch (SnmpException | RuntimeException ex)
        {
            // Any failure becomes genErr at index 1, with the request's bindings echoed back.
            LOGGER.log(Level.WARNING, "Request failed", ex);
            response.setVariableBindings(request.getVariableBindings());
            response.setErrorStatus(PDU.genErr);
            response.setErrorIndex(1);
        }
        event.setProcessed(true);
        try
        {
            // The dispatcher encodes the response with the request's security parameters and
            // passes the bytes to the transport's sendMessage.
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(), event.getStateReference(),
                    new StatusInformation());
        }
        catch (org.snmp4j.MessageException ex)
        {
            LOGGER.log(Level.WARNING, "Response not sent", ex);
        }
    }

    private List<VariableBinding> get(List<? extends VariableBinding> request, PDU response, boolean v1) throws SnmpException
    {
        List<VariableBinding> result = new ArrayList<>();
        for (int i = 0; i < request.size(); i++)
        {
            VarBind vb = new VarBind(toOid(request.get(i).getOid()), ASN1Null.INSTANCE);
            ServerTable table = findTable(vb.getName());
            if (table == null)
            {
                // No table claims the OID at all, which differs from a known table lacking the
                // instance.
                vb.setValue(NoSuchObject.INSTANCE);
            }
            else
            {
                NonTrapPDU pdu = new NonTrapPDU(PDU.GET & 0xFF);
                // requestExact fills in the binding's value and may set an error status on the
                // scratch PDU, which is copied over only if no error is set yet.
                table.requestExact(vb, false, pdu);
                setError(response, pdu.getErrorStatus(), i);
                // A table that leaves the value null or NULL has no such instance.
                if (vb.getValue() == null || vb.getValue() instanceof ASN1Null)
                {
                    vb.setValue(NoSuchInstance.INSTANCE);
                }
            }
            if (v1 && vb.getValue().isExceptionClass())
            {
                setError(response, PDU.noSuchName, i);
            }
            result.add(toVariableBinding(vb));
        }
        // A v1 error answer echoes the request's bindings unchanged instead of the looked-up
        // values.
        return v1 && response.getErrorStatus() != PDU.noError ? new ArrayList<>(request) : result;
    }

    private List<VariableBinding> getNext(List<? extends VariableBinding> request, int nonRepeaters, int repetitions, PDU response,
            boolean v1) throws SnmpException
    {
        List<VariableBinding> result = new ArrayList<>();
        List<Oid> repeaters = new ArrayList<>();
        List<Boolean> ended = new ArrayList<>();
        // Handles every non-repeater plus the first round of repeaters; with 0 repetitions only
        // the non-repeaters. Example: 3 bindings, 1 non-repeater and 3 repetitions give 1 + 2 in
        // this loop, then 2 more rounds of 2, 7 bindings in all.
        for (int i = 0; i < request.size() && (i < nonRepeaters || repetitions > 0); i++)
        {
            Oid oid = toOid(request.get(i).getOid());
            Oid next = next(oid, result, v1);
            if (next == null && v1)
            {
                setError(response, PDU.noSuchName, i);
            }
            if (i >= nonRepeaters)
            {
                // An ended repeater keeps the OID it was asked for, so later rounds report
                // endOfMibView for that OID.
                repeaters.add(next == null ? oid : next);
                ended.add(next == null);
            }
        }
        // Rounds continue until the repetitions are used up, the cap is reached or every repeater
        // has ended.
        for (int r = 1; r < repetitions && result.size() < MAX_BULK_VARBINDS && ended.contains(Boolean.FALSE); r++)
        {
            for (int i = 0; i < repeaters.size(); i++)
            {
                // An ended repeater still adds a binding in each round, so each round adds one
                // binding per repeater.
                if (ended.get(i))
                {
                    result.add(new VariableBinding(toOID(repeaters.get(i)), Null.endOfMibView));
                    continue;
                }
                Oid next = next(repeaters.get(i), result, v1);
                ended.set(i, next == null);
                if (next != null)
                {
                    repeaters.set(i, next);
                }
            }
        }
        return v1 && response.getErrorStatus() != PDU.noError ? new ArrayList<>(request) : result;
    }

    /**
     * Adds the successor of the oid to the result.
     *
     * @return the successor, or null at the end of the MIB view
     */
    private Oid next(Oid oid, List<VariableBinding> result, boolean v1) throws SnmpException
    {
        // Each table offers its own successor; the smallest OID across all tables is the true next
        // object.
        ServerTable.Node best = null;
        for (ServerTable table : tableList)
        {
            ServerTable.Node node = table.findSuccessorForOid(oid);
            if (node != null && (best == null || node.getOid().compareTo(best.getOid()) < 0))
            {
                best = node;
            }
        }
        if (best == null)
        {
            // The binding keeps the asked OID; v1 gets a plain NULL, later versions get
            // endOfMibView.
            result.add(new VariableBinding(toOID(oid), v1 ? new Null() : Null.endOfMibView));
            return null;
        }
        result.add(toVariableBinding(new VarBind(best.getOid(), best.getValue())));
        return best.getOid();
    }

    private void set(List<? extends VariableBinding> request, PDU response, boolean v1) throws SnmpException
    {
        // Processing stops at the first binding that set an error; the response keeps the
        // request's bindings cloned in processPdu.
        for (int i = 0; i < request.size() && response.getErrorStatus() == PDU.noError; i++)
        {
            VarBind vb = new VarBind(toOid(request.get(i).getOid()), BerCodec.fromVariable(request.get(i).getVariable()));
            ServerTable table = findTable(vb.getName());
            if (table == null)
            {
                // For v2c and v3 an OID outside every table is notWritable; v1 has only
                // noSuchName.
                setError(response, v1 ? PDU.noSuchName : PDU.notWritable, i);
                continue;
            }
            NonTrapPDU pdu = new NonTrapPDU(PDU.SET & 0xFF);
            table.requestExact(vb, true, pdu);
            setError(response, pdu.getErrorStatus(), i);
            // The table marks a missing instance by setting NoSuchInstance as the value; rows are
            // not created.
            if (vb.getValue() instanceof NoSuchInstance)
            {
                setError(response, v1 ? PDU.noSuchName : PDU.noCreation, i);
            }
        }
    }

    /**
     * Only the first error is kept, and the index becomes 1-based: the binding at i = 0 gives
     * error-index 1.
     */
    private static void setError(PDU response, int errorStatus, int index)
    {
        if (errorStatus != PDU.noError && response.getErrorStatus() == PDU.noError)
        {
            response.setErrorStatus(errorStatus);
            response.setErrorIndex(index + 1);
        }
    }

    private ServerTable findTable(Oid oid)
    {
        // The first table whose checkOid accepts the OID serves it.
        for (ServerTable table : tableList)
        {
            if (table.checkOid(oid))
            {
                return table;
            }
        }
        return null;
    }

    /**
     * Both conversions go through the dotted string form of the OID.
     */
    private static Oid toOid(OID oid)
    {
        return new Oid(oid.toDottedString());
    }

    private static OID toOID(Oid oid)
    {
        return new OID(oid.toString());
    }

    private static VariableBinding toVariableBinding(VarBind vb) throws SnmpException
    {
        // BerCodec converts the value and throws SnmpException for a value it cannot convert.
        return new VariableBinding(toOID(vb.getName()), BerCodec.toVariable(vb.getValue()));
    }

    /**
     * Takes the BER coded answer that the dispatcher sends.
     */
    private static class ReplyTransport extends AbstractTransportMapping<UdpAddress>
    {
        /**
         * Only the nominal receiving address passed to processMessage; listen binds nothing.
         */
        private final UdpAddress address = new UdpAddress(InetAddress.getLoopbackAddress(), SnmpConstants.DEFAULT_COMMAND_RESPONDER_PORT);
        private byte[] reply;

        @Override
        public Class<? extends org.snmp4j.smi.Address> getSupportedAddressClass()
        {
            return UdpAddress.class;
        }

        @Override
        public void sendMessage(UdpAddress address, byte[] message, TransportStateReference tmStateReference, long timeoutMillis,
                int maxRetries)
        {
            // Records the encoded answer for performRequest instead of sending it; the address and
            // retry arguments are not used.
            reply = message;
        }

        @Override
        public void close()
        {
        }

        @Override
        public void listen()
        {
        }

        @Override
        public UdpAddress getListenAddress()
        {
            return address;
        }
    }
}
