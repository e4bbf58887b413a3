package hmi.network.base.utils;

/**
 * The credentials of a login: user name and password, or the session key of an existing session.
 */
public class AuthenticationScheme {

    private final String userName;

    private final byte[] password;

    private String sessionKey;

    /**
     * @param userName the user name
     * @param password the password
     */
    public AuthenticationScheme(String userName, byte[] password) {
        this.userName = userName;
        this.password = password;
    }

    /**
     * @return the user name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @return the password
     */
    public byte[] getPassword() {
        return password;
    }

    /**
     * @return the session key to reuse instead of a login, or null
     */
    public String getSessionKey() {
        return sessionKey;
    }
}
