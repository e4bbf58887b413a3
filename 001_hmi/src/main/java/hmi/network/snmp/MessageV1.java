package hmi.network.snmp;

/**
 * SNMPv1 message (version 0) with a community.
 */
public class MessageV1 extends CommunityMessage {

    public MessageV1(NonTrapPDU pdu) {
        super(0, pdu);
    }
}
