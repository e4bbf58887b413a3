/*
 * Adds HTTP Basic authentication to outgoing messages. The constructor rejects a blank user name
 * or an empty password. Each preRequest joins them as "user:password", Base64-encodes the result
 * and sets it as the authorization request property.
 */
package hmi.network.sql_lite;

import com.google.gwt.core.shared.GwtIncompatible;

import hmi.network.base.utils.AuthenticationScheme;
import hmi.network.http.HttpMessage;
import hmi.network.mib.table.ClientChannel;
import hmi.network.mib.table.MibMessage;

import java.util.Base64;

public class BasicClientAuthenticator extends ClientChannel.SessionHandler {

  protected final AuthenticationScheme authenticationScheme;

  private final static String BASIC_SCHEME = "Basic";

  /**
   * A user name counts as blank when it is null or only whitespace after trim. The password is
   * checked after the field is assigned, but a failure still aborts construction.
   */
  public BasicClientAuthenticator(AuthenticationScheme authenticationScheme) {
    if (authenticationScheme.getUserName() == null
            || authenticationScheme.getUserName().trim().length() == 0) {
      throw new IllegalArgumentException("username cannot be null or emtpy");
    }

    this.authenticationScheme = authenticationScheme;

    if (authenticationScheme.getPassword().length == 0) {
      throw new IllegalArgumentException("password cannot be emtpy");
    }

  }

  @GwtIncompatible
  @Override
  public void preRequest(MibMessage mibMsg) {
    // For example, user a with password b encodes "a:b" as YTpi, and the header becomes "Basic
    // YTpi".
    preRequest(mibMsg, Base64.getEncoder()
            .encodeToString(
                    (authenticationScheme.getUserName()
                    + ':'
                    + new String(authenticationScheme.getPassword())).getBytes()));
  }

  /**
   * The message must be an HttpMessage, or the cast throws ClassCastException. Subclasses can pass
   * credentials that are already encoded.
   */
  protected final void preRequest(MibMessage mibMsg, String encodedCredentials) {
    ((HttpMessage) mibMsg).setRequestProperty("authorization", BASIC_SCHEME + ' ' + encodedCredentials);
  }

}
