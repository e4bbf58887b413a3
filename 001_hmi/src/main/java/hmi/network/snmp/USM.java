/*
 * Holds the user-based security parameters of an SNMPv3 message: the authoritative engine's ID,
 * boots and time, the user name, and the names and passwords of the authentication and privacy
 * protocols. The protocol names are never null, because their setters turn null into "". isAuth
 * and isPriv derive the security level from these names alone; the passwords are not checked.
 */
package hmi.network.snmp;

import hmi.network.base.asn1.OctetString;

/**
 * User-based security model parameters of an SNMPv3 message (RFC 3414): the authoritative engine, the user and
 * its protocols and passwords (the keys are localized from the passwords when the message is coded).
 */
public class USM {

    /**
     * Engine ID and user name start empty, as in a discovery request sent before the agent's
     * engine is known.
     */
    private OctetString msgAuthoritativeEngineID = OctetString.EMPTY;
    private int msgAuthoritativeEngineBoots;
    private int msgAuthoritativeEngineTime;
    private OctetString msgUserName = OctetString.EMPTY;
    private String authentication = "";
    private String privacy = "";
    /**
     * Stay null until set; isAuth and isPriv do not look at them.
     */
    private byte[] authenticationPassword;
    private byte[] privacyPassword;

    public OctetString getMsgAuthoritativeEngineID() {
        return msgAuthoritativeEngineID;
    }

    public void setMsgAuthoritativeEngineID(OctetString msgAuthoritativeEngineID) {
        this.msgAuthoritativeEngineID = msgAuthoritativeEngineID;
    }

    public int getMsgAuthoritativeEngineBoots() {
        return msgAuthoritativeEngineBoots;
    }

    public void setMsgAuthoritativeEngineBoots(int msgAuthoritativeEngineBoots) {
        this.msgAuthoritativeEngineBoots = msgAuthoritativeEngineBoots;
    }

    public int getMsgAuthoritativeEngineTime() {
        return msgAuthoritativeEngineTime;
    }

    public void setMsgAuthoritativeEngineTime(int msgAuthoritativeEngineTime) {
        this.msgAuthoritativeEngineTime = msgAuthoritativeEngineTime;
    }

    public OctetString getMsgUserName() {
        return msgUserName;
    }

    public void setMsgUserName(OctetString msgUserName) {
        this.msgUserName = msgUserName;
    }

    /**
     * @return "MD5", "SHA", or "" (no authentication)
     */
    public String getAuthentication() {
        return authentication;
    }

    public void setAuthentication(String authentication) {
        // Null becomes "" so that isAuth can call isEmpty without a null check.
        this.authentication = authentication == null ? "" : authentication;
    }

    /**
     * @return "DES", "AES", or "" (no privacy)
     */
    public String getPrivacy() {
        return privacy;
    }

    public void setPrivacy(String privacy) {
        this.privacy = privacy == null ? "" : privacy;
    }

    public byte[] getAuthenticationPassword() {
        return authenticationPassword;
    }

    public void setAuthenticationPassword(byte[] authenticationPassword) {
        this.authenticationPassword = authenticationPassword;
    }

    public byte[] getPrivacyPassword() {
        return privacyPassword;
    }

    public void setPrivacyPassword(byte[] privacyPassword) {
        this.privacyPassword = privacyPassword;
    }

    boolean isAuth() {
        return !authentication.isEmpty();
    }

    boolean isPriv() {
        // Privacy only counts together with authentication: privacy "DES" with authentication ""
        // gives false.
        return isAuth() && !privacy.isEmpty();
    }
}
