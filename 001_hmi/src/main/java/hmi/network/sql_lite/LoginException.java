/*
 * Reports a login failure by category, optionally with an HTTP status code. equals, hashCode and
 * toString use the type and that code but ignore the cause.
 */
package hmi.network.sql_lite;

import java.util.Objects;
import java.util.Optional;

public class LoginException extends Exception {

  public static enum Type {
    CONNECT,
    SEND,
    RECEIVE,
    RUN_OUT_OF_DATA,
    RESPONSE_PARSE_ERROR,
    LOGIN_RESPONSE_VALIDATE_ERROR,
    AUTHORIZATION_FAILED,
    PW_CHANGE_REQUESTED,
    HTTP_ERROR,
  }

  /**
   * Stays empty unless buildHttpException sets it. Two HTTP_ERROR exceptions built through the
   * plain constructor are therefore equal.
   */
  private Optional<Integer> httpStatusCode = Optional.empty();
  private final Type type;

  public LoginException(Type type) {
    this.type = type;
  }

  /**
   * For example, buildHttpException(401) prints as "HTTP_ERROR, code: 401".
   */
  public static LoginException buildHttpException(int httpStatusCode) {
    LoginException e = new LoginException(Type.HTTP_ERROR);
    e.httpStatusCode = Optional.of(httpStatusCode);
    return e;
  }

  public LoginException(Type type, Throwable cause) {
    super(cause);
    this.type = type;
  }

  public Type getType() {
    return type;
  }

  @Override
  public String toString() {
    // Without a code, the text is just the type name, such as CONNECT.
    return type.toString() + (httpStatusCode.isPresent() ? ", code: " + httpStatusCode.get() : "");
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof LoginException) {
      LoginException compare = (LoginException) obj;
      return type.equals(compare.type)
              && httpStatusCode.equals(compare.httpStatusCode);
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 79 * hash + Objects.hashCode(this.httpStatusCode);
    hash = 79 * hash + Objects.hashCode(this.type);
    return hash;
  }

}
