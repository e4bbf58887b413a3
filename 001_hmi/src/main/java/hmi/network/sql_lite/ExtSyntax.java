/*
 * A Syntax named after a Java class's simple name, with a flag marking booleans. Boolean syntax
 * reuses the Integer32 name. The private constructor leaves the three factories as the only way to
 * build one.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.Integer32;
import hmi.network.mib.Syntax;

public class ExtSyntax extends Syntax {

  private final boolean _boolean;

  static Syntax createInteger() {
    return new ExtSyntax(Integer.class, false);
  }

  static Syntax createString() {
    return new ExtSyntax(String.class, false);
  }

  static ExtSyntax createBoolean() {
    return new ExtSyntax(Integer32.class, true);
  }

  private ExtSyntax(Class clazz, boolean isBoolean) {
    super(clazz.getSimpleName());
    _boolean = isBoolean;
  }

  boolean isBoolean() {
    return _boolean;
  }

}
