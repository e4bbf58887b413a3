/*
 * Signals that sending or receiving failed, with the direction kept in its Type.
 */
package hmi.network.sql_lite;

public class LogoutException extends Exception {

  public static enum Type {
    SEND,
    RECEIVE,
  }

  private final Type type;

  public LogoutException(Type type) {
    this.type = type;
  }

  public LogoutException(Type type, Throwable cause) {
    super(cause);
    this.type = type;
  }

  /**
   * Shows only the direction, SEND or RECEIVE, not the cause.
   */
  @Override
  public String toString() {
    return type.toString();
  }
}
