package hmi.network.snmp;

/**
 * SNMPv2c message (version 1) with a community.
 */
public class MessageV2c extends CommunityMessage {

    public MessageV2c(NonTrapPDU pdu) {
        super(1, pdu);
    }
}
