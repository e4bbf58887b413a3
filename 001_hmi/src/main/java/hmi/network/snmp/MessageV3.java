/*
 * Builds outgoing SNMPv3 messages under the user-based security model and decodes received ones.
 * To send, the PDU is encoded as a scoped PDU, encrypted if privacy is on, and wrapped in the
 * version, global header and USM parameters; the HMAC is then written into a zeroed 12-byte field
 * of the finished bytes. To receive, decode reads the same fields in wire order, checks the HMAC
 * on a copy of the data, decrypts by trying AES and then DES, and enforces the security level. The
 * USM fields must be set before toCodedByteBuffer is called, and localized keys are shared by all
 * instances through a static cache.
 */
package hmi.network.snmp;

import hmi.network.base.asn1.OctetString;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.snmp4j.ScopedPDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.security.AuthGeneric;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.ByteArrayWindow;
import org.snmp4j.security.DecryptParams;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.PrivacyGeneric;

/**
 * SNMPv3 message with the user-based security model (RFC 3412, RFC 3414): HMAC-MD5-96 / HMAC-SHA-96
 * authentication, CBC-DES / CFB128-AES-128 privacy. Key localisation, HMAC and ciphers are snmp4j's.
 */
public class MessageV3 extends Message {

    /**
     * Sent as msgMaxSize in the global header; the value read back on decode is discarded.
     */
    private static final int MAX_SIZE = 65507;
    /**
     * Sent in the global header; decode rejects any other security model.
     */
    private static final int SECURITY_MODEL_USM = 3;
    /**
     * Bit values in the single msgFlags byte.
     */
    private static final int FLAG_AUTH = 1;
    private static final int FLAG_PRIV = 2;
    private static final int FLAG_REPORTABLE = 4;
    /**
     * Length of the truncated HMAC-96 digest: 96 bits is 12 bytes.
     */
    private static final int AUTH_PARAMS_LENGTH = 12;

    /** Localized keys by protocol, password and engine id (localisation hashes a megabyte). */
    private static final Map<String, byte[]> KEY_CACHE = new ConcurrentHashMap<String, byte[]>();

    /**
     * On decode it gets only the authoritative engine fields and the user name from the header,
     * never protocols or passwords.
     */
    private final USM usm = new USM();
    /**
     * Stays 0 on an outgoing message until setMsgID is called.
     */
    private int msgID;
    private OctetString contextEngineID = OctetString.EMPTY;
    /**
     * Only decode sets this field; an outgoing message always encodes an empty context name.
     */
    private OctetString contextName = OctetString.EMPTY;

    /**
     * An outgoing message; set user, protocols and passwords in {@link #getUSM()}.
     */
    public MessageV3(NonTrapPDU pdu) {
        super(pdu);
    }

    /**
     * Decodes a received message: checks its authentication if its flags say so and decrypts it if it is private.
     * For a user with an authentication protocol, a message other than a report must be authenticated.
     *
     * @param authProto the user's authentication protocol ("MD5", "SHA")
     * @param authPw the user's authentication password
     * @param privPw the user's privacy password
     * @throws SnmpException if the data is no SNMPv3 message, fails or lacks authentication or cannot be decrypted
     */
    public MessageV3(byte[] data, int len, String authProto, byte[] authPw, byte[] privPw) throws SnmpException {
        // decode runs before the object exists, so bad data or a failed check throws before any
        // field is set.
        this(decode(data, len, authProto, authPw, privPw));
    }

    private MessageV3(Decoded d) {
        super(d.pdu);
        msgID = d.msgID;
        contextEngineID = d.contextEngineID;
        contextName = d.contextName;
        usm.setMsgAuthoritativeEngineID(d.engineID);
        usm.setMsgAuthoritativeEngineBoots(d.boots);
        usm.setMsgAuthoritativeEngineTime(d.time);
        usm.setMsgUserName(d.userName);
    }

    public USM getUSM() {
        return usm;
    }

    public void setMsgID(int msgID) {
        this.msgID = msgID;
    }

    public OctetString getContextEngineID() {
        return contextEngineID;
    }

    public void setContextEngineID(OctetString contextEngineID) {
        // Null becomes EMPTY so that toCodedByteBuffer can call getBytes without a null check.
        this.contextEngineID = contextEngineID == null ? OctetString.EMPTY : contextEngineID;
    }

    @Override
    public byte[] toCodedByteBuffer() throws SnmpException {
        ScopedPDU sp = (ScopedPDU) BerCodec.toSnmp4j(getNonTrapPDU(), new ScopedPDU());
        sp.setContextEngineID(new org.snmp4j.smi.OctetString(contextEngineID.getBytes()));
        sp.setContextName(new org.snmp4j.smi.OctetString(contextName.getBytes()));
        byte[] scoped = BerCodec.encode(sp);
        byte[] engineID = usm.getMsgAuthoritativeEngineID().getBytes();
        int type = getNonTrapPDU().getType();
        // 162, 167 and 168 are the BER tags of Response, SNMPv2-Trap and Report PDUs; those are
        // sent without the reportable flag, and every other type sets it.
        int flags = (type == 162 || type == 167 || type == 168) ? 0 : FLAG_REPORTABLE;
        byte[] privParams = new byte[0];
        byte[] msgData = scoped;
        if (usm.isAuth()) {
            flags |= FLAG_AUTH;
        }
        if (usm.isPriv()) {
            flags |= FLAG_PRIV;
            // The privacy key is localized with the authentication protocol's hash and cut to 16
            // bytes, so privacy needs an authentication protocol too.
            PrivacyGeneric priv = privacyProtocol(usm.getPrivacy());
            byte[] key = localizedKey(usm.getAuthentication(), usm.getPrivacyPassword(), engineID);
            DecryptParams dp = new DecryptParams();
            byte[] encrypted = priv.encrypt(scoped, 0, scoped.length, Arrays.copyOf(key, 16),
                    usm.getMsgAuthoritativeEngineBoots(), usm.getMsgAuthoritativeEngineTime(), dp);
            if (encrypted == null) {
                throw new SnmpException("Encryption failed");
            }
            // The salt the cipher put into dp becomes msgPrivacyParameters; the receiver needs it
            // to decrypt.
            privParams = Arrays.copyOfRange(dp.array, dp.offset, dp.offset + dp.length);
            // Encrypted data is sent as an OCTET STRING in place of the plain scoped PDU.
            msgData = BerCodec.string(encrypted);
        }
        byte[] version = BerCodec.integer(3);
        byte[] global = BerCodec.tlv(BER.SEQUENCE, BerCodec.integer(msgID), BerCodec.integer(MAX_SIZE),
                BerCodec.string(new byte[]{(byte) flags}), BerCodec.integer(SECURITY_MODEL_USM));
        byte[] usmHead = BerCodec.concat(BerCodec.string(engineID), BerCodec.integer(usm.getMsgAuthoritativeEngineBoots()),
                BerCodec.integer(usm.getMsgAuthoritativeEngineTime()), BerCodec.string(usm.getMsgUserName().getBytes()));
        // With authentication, the parameters are 12 zero bytes; the HMAC is computed over the
        // whole message with these zeros and then written over them.
        byte[] usmSeq = BerCodec.tlv(BER.SEQUENCE, usmHead,
                BerCodec.string(new byte[(flags & FLAG_AUTH) != 0 ? AUTH_PARAMS_LENGTH : 0]), BerCodec.string(privParams));
        byte[] secParams = BerCodec.string(usmSeq);
        byte[] msg = BerCodec.tlv(BER.SEQUENCE, version, global, secParams, msgData);
        if ((flags & FLAG_AUTH) != 0) {
            // Offset of the digest: outer header, version, global header, the headers of the
            // security OCTET STRING and of the USM sequence, the USM fields before it, and 2 for
            // the tag and one-byte length of the 12-byte string. For example, with a long-form
            // outer length (header 4) and version 3 bytes, the count starts at 4 + 3.
            int pos = headerLength(msg) + version.length + global.length + headerLength(secParams) + headerLength(usmSeq)
                    + usmHead.length + 2;
            AuthGeneric auth = authenticationProtocol(usm.getAuthentication());
            byte[] key = localizedKey(usm.getAuthentication(), usm.getAuthenticationPassword(), engineID);
            // The window lets authenticate write the digest straight into msg at pos.
            if (!auth.authenticate(key, msg, 0, msg.length, new ByteArrayWindow(msg, pos, AUTH_PARAMS_LENGTH))) {
                throw new SnmpException("Authentication of the message failed");
            }
        }
        return msg;
    }

    private static int headerLength(byte[] tlv) {
        // Assumes a one-byte tag; short-form length gives 2 bytes, long form adds the count in the
        // low bits, so tlv[1] = 0x82 gives 4.
        return (tlv[1] & 0x80) == 0 ? 2 : 2 + (tlv[1] & 0x7F);
    }

    private static AuthGeneric authenticationProtocol(String name) throws SnmpException {
        if ("MD5".equalsIgnoreCase(name)) {
            return new AuthMD5();
        } else if ("SHA".equalsIgnoreCase(name)) {
            return new AuthSHA();
        }
        throw new SnmpException("Unknown authentication protocol: " + name);
    }

    private static PrivacyGeneric privacyProtocol(String name) throws SnmpException {
        if ("DES".equalsIgnoreCase(name)) {
            return new PrivDES();
        } else if ("AES".equalsIgnoreCase(name) || "AES128".equalsIgnoreCase(name)) {
            return new PrivAES128();
        }
        throw new SnmpException("Unknown privacy protocol: " + name);
    }

    /**
     * RFC 3414 key localisation (A.2) of a password for an engine.
     */
    private static byte[] localizedKey(String authProto, byte[] password, byte[] engineID) throws SnmpException {
        // An empty password is rejected here, so no key is derived from it.
        if (password == null || password.length == 0) {
            throw new SnmpException("No password for " + authProto);
        }
        // The cache key holds the protocol in upper case and the password and engine id in hex, so
        // the same password for another engine gets its own entry.
        String k = authProto.toUpperCase() + ':' + new OctetString(password).toHexString() + ':'
                + new OctetString(engineID).toHexString();
        byte[] key = KEY_CACHE.get(k);
        if (key == null) {
            // Only this call hashes the password; later lookups with the same key reuse the
            // result.
            key = authenticationProtocol(authProto).passwordToKey(new org.snmp4j.smi.OctetString(password), engineID);
            KEY_CACHE.put(k, key);
        }
        return key;
    }

    private static final class Decoded {
        int msgID;
        OctetString engineID;
        int boots;
        int time;
        OctetString userName;
        OctetString contextEngineID;
        OctetString contextName;
        NonTrapPDU pdu;
    }

    /**
     * Reads the fields in their wire order; the BER type of each header is read into type but not
     * compared to an expected tag.
     */
    private static Decoded decode(byte[] data, int len, String authProto, byte[] authPw, byte[] privPw) throws SnmpException {
        try {
            Decoded d = new Decoded();
            BERInputStream in = new BERInputStream(ByteBuffer.wrap(data, 0, len));
            BER.MutableByte type = new BER.MutableByte();
            BER.decodeHeader(in, type);
            int version = BER.decodeInteger(in, type);
            if (version != 3) {
                throw new SnmpException("Not an SNMPv3 message, version: " + version);
            }
            // Global header: msgID is kept and msgMaxSize is read and dropped.
            BER.decodeHeader(in, type);
            d.msgID = BER.decodeInteger(in, type);
            BER.decodeInteger(in, type);
            byte[] flagBytes = BER.decodeString(in, type);
            // Only the first flag byte counts; an empty flag string means no authentication and no
            // privacy.
            int flags = flagBytes.length > 0 ? flagBytes[0] : 0;
            int securityModel = BER.decodeInteger(in, type);
            if (securityModel != SECURITY_MODEL_USM) {
                throw new SnmpException("Unsupported security model: " + securityModel);
            }
            // The first header opens the OCTET STRING around the security parameters, the second
            // the USM sequence inside it.
            BER.decodeHeader(in, type);
            BER.decodeHeader(in, type);
            d.engineID = new OctetString(BER.decodeString(in, type));
            d.boots = BER.decodeInteger(in, type);
            d.time = BER.decodeInteger(in, type);
            d.userName = new OctetString(BER.decodeString(in, type));
            // The auth parameters are skipped rather than read, keeping their position in the data
            // for the HMAC check.
            int authLen = BER.decodeHeader(in, type);
            int authPos = (int) in.getPosition();
            in.skip(authLen);
            byte[] privParams = BER.decodeString(in, type);
            if ((flags & FLAG_AUTH) != 0) {
                AuthGeneric auth = authenticationProtocol(authProto);
                byte[] key = localizedKey(authProto, authPw, d.engineID.getBytes());
                // Verification runs on a copy of the first len bytes, so the caller's array is
                // passed on unchanged.
                byte[] copy = Arrays.copyOf(data, len);
                // A digest field of any length other than 12 is rejected before the HMAC is
                // checked.
                if (authLen != AUTH_PARAMS_LENGTH
                        || !auth.isAuthentic(key, copy, 0, len, new ByteArrayWindow(copy, authPos, authLen))) {
                    throw new SnmpException("Message is not authentic");
                }
            }
            ScopedPDU sp;
            if ((flags & FLAG_PRIV) != 0) {
                byte[] encrypted = BER.decodeString(in, type);
                // Like encryption, the privacy key is localized with the authentication protocol.
                sp = decrypt(encrypted, privParams, localizedKey(authProto, privPw, d.engineID.getBytes()), d.boots, d.time);
            } else {
                sp = new ScopedPDU();
                sp.decodeBER(in);
            }
            d.contextEngineID = new OctetString(sp.getContextEngineID().getValue());
            d.contextName = new OctetString(sp.getContextName().getValue());
            d.pdu = BerCodec.fromSnmp4j(sp);
            // 168 is the Report tag; a user with no authentication protocol (null or empty)
            // accepts unauthenticated messages of any type.
            if ((flags & FLAG_AUTH) == 0 && authProto != null && !authProto.isEmpty() && d.pdu.getType() != 168) {
                // RFC 3412 7.2: a response comes at the security level of its request; only a report may come unauthenticated
                throw new SnmpException("Unsupported security level: unauthenticated message for an authenticating user");
            }
            return d;
        } catch (IOException | RuntimeException ex) {
            throw new SnmpException("Cannot decode SNMPv3 message", ex);
        }
    }

    /**
     * The session does not know the privacy protocol of the user: tries AES, then DES; a wrong key or protocol gives
     * data that is no scoped PDU.
     */
    private static ScopedPDU decrypt(byte[] encrypted, byte[] privParams, byte[] key, int boots, int time) throws SnmpException {
        // AES is tried first; a failed or unreadable result falls through to DES.
        for (PrivacyGeneric priv : new PrivacyGeneric[]{new PrivAES128(), new PrivDES()}) {
            try {
                byte[] plain = priv.decrypt(encrypted, 0, encrypted.length, Arrays.copyOf(key, 16), boots, time,
                        new DecryptParams(privParams, 0, privParams.length));
                // Decrypted data must begin with a SEQUENCE tag, which discards most output of a
                // wrong key or protocol before parsing.
                if (plain == null || plain.length == 0 || plain[0] != BER.SEQUENCE) {
                    continue;
                }
                ScopedPDU sp = new ScopedPDU();
                sp.decodeBER(new BERInputStream(ByteBuffer.wrap(plain)));
                return sp;
            } catch (IOException | RuntimeException ex) {
                // try the next protocol
            }
        }
        // Reached only when neither protocol yields a decodable scoped PDU.
        throw new SnmpException("Cannot decrypt the scoped PDU");
    }

    @Override
    public String toString() {
        // The user name is shown in display form; the engine fields and keys are left out.
        return "MessageV3: msgID " + msgID + ", user " + usm.getMsgUserName().toDisplayString() + ", " + getNonTrapPDU();
    }
}
