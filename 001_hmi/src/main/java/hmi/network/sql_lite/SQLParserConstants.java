package hmi.network.sql_lite;

/**
 * Token literal values and constants.
 */


public interface SQLParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 10;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 11;
  /** RegularExpression Id. */
  int HEX_LITERAL = 12;
  /** RegularExpression Id. */
  int OCTAL_LITERAL = 13;
  /** RegularExpression Id. */
  int AS = 14;
  /** RegularExpression Id. */
  int ORDER = 15;
  /** RegularExpression Id. */
  int BY = 16;
  /** RegularExpression Id. */
  int SELECT = 17;
  /** RegularExpression Id. */
  int SET = 18;
  /** RegularExpression Id. */
  int COUNT_STAR = 19;
  /** RegularExpression Id. */
  int DELETE = 20;
  /** RegularExpression Id. */
  int VALUES = 21;
  /** RegularExpression Id. */
  int INSERT = 22;
  /** RegularExpression Id. */
  int INTO = 23;
  /** RegularExpression Id. */
  int WHERE = 24;
  /** RegularExpression Id. */
  int UPDATE = 25;
  /** RegularExpression Id. */
  int UNION = 26;
  /** RegularExpression Id. */
  int FROM = 27;
  /** RegularExpression Id. */
  int JOIN = 28;
  /** RegularExpression Id. */
  int LEFT = 29;
  /** RegularExpression Id. */
  int INNER = 30;
  /** RegularExpression Id. */
  int NATURAL = 31;
  /** RegularExpression Id. */
  int FULL = 32;
  /** RegularExpression Id. */
  int OUTER = 33;
  /** RegularExpression Id. */
  int ASC = 34;
  /** RegularExpression Id. */
  int DESC = 35;
  /** RegularExpression Id. */
  int WRITE = 36;
  /** RegularExpression Id. */
  int ACTIVE = 37;
  /** RegularExpression Id. */
  int INACTIVE = 38;
  /** RegularExpression Id. */
  int ALL = 39;
  /** RegularExpression Id. */
  int TRUE = 40;
  /** RegularExpression Id. */
  int WILDCARD = 41;
  /** RegularExpression Id. */
  int FALSE = 42;
  /** RegularExpression Id. */
  int ON = 43;
  /** RegularExpression Id. */
  int AND = 44;
  /** RegularExpression Id. */
  int OR = 45;
  /** RegularExpression Id. */
  int NOT = 46;
  /** RegularExpression Id. */
  int IN = 47;
  /** RegularExpression Id. */
  int asterisk = 48;
  /** RegularExpression Id. */
  int DIVISION_SLASH = 49;
  /** RegularExpression Id. */
  int DOT = 50;
  /** RegularExpression Id. */
  int PIVOT = 51;
  /** RegularExpression Id. */
  int DOUBLE_QUOTE = 52;
  /** RegularExpression Id. */
  int IS_BIT_SET = 53;
  /** RegularExpression Id. */
  int IS_NULL = 54;
  /** RegularExpression Id. */
  int TO_GAUGE = 55;
  /** RegularExpression Id. */
  int TO_ASCII = 56;
  /** RegularExpression Id. */
  int COALESCE = 57;
  /** RegularExpression Id. */
  int TO_STRING = 58;
  /** RegularExpression Id. */
  int CONTAINS = 59;
  /** RegularExpression Id. */
  int ADD_INTEGER = 60;
  /** RegularExpression Id. */
  int CHARSTRING = 61;
  /** RegularExpression Id. */
  int CSTYLE_ESCAPED_CHARSTRING = 62;
  /** RegularExpression Id. */
  int SQUAREBRACKETSTRING = 63;
  /** RegularExpression Id. */
  int IDENTIFIER = 64;
  /** RegularExpression Id. */
  int LETTER = 65;
  /** RegularExpression Id. */
  int DIGIT = 66;
  /** RegularExpression Id. */
  int CHAR_STRING_CONTENT_WITHOUT_DOUBLE_APOSTROPHE = 67;
  /** RegularExpression Id. */
  int CHAR_STRING_CONTENT_WITHOUT_RIGHT_SQUARE_BRACKET = 68;
  /** RegularExpression Id. */
  int NUMBER = 69;
  /** RegularExpression Id. */
  int OBJECT_IDENTIFIER = 70;
  /** RegularExpression Id. */
  int X_LITERAL = 71;
  /** RegularExpression Id. */
  int COMMA = 72;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<token of kind 5>",
    "\";\"",
    "\"(\"",
    "\")\"",
    "\"=\"",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<OCTAL_LITERAL>",
    "<AS>",
    "<ORDER>",
    "<BY>",
    "<SELECT>",
    "<SET>",
    "<COUNT_STAR>",
    "<DELETE>",
    "<VALUES>",
    "<INSERT>",
    "<INTO>",
    "<WHERE>",
    "<UPDATE>",
    "<UNION>",
    "<FROM>",
    "<JOIN>",
    "<LEFT>",
    "<INNER>",
    "<NATURAL>",
    "<FULL>",
    "<OUTER>",
    "<ASC>",
    "<DESC>",
    "<WRITE>",
    "<ACTIVE>",
    "<INACTIVE>",
    "<ALL>",
    "<TRUE>",
    "\"?\"",
    "<FALSE>",
    "<ON>",
    "<AND>",
    "<OR>",
    "<NOT>",
    "<IN>",
    "\"*\"",
    "\"/\"",
    "\".\"",
    "<PIVOT>",
    "\"\\\"\"",
    "<IS_BIT_SET>",
    "<IS_NULL>",
    "<TO_GAUGE>",
    "<TO_ASCII>",
    "<COALESCE>",
    "<TO_STRING>",
    "<CONTAINS>",
    "<ADD_INTEGER>",
    "<CHARSTRING>",
    "<CSTYLE_ESCAPED_CHARSTRING>",
    "<SQUAREBRACKETSTRING>",
    "<IDENTIFIER>",
    "<LETTER>",
    "<DIGIT>",
    "<CHAR_STRING_CONTENT_WITHOUT_DOUBLE_APOSTROPHE>",
    "<CHAR_STRING_CONTENT_WITHOUT_RIGHT_SQUARE_BRACKET>",
    "<NUMBER>",
    "<OBJECT_IDENTIFIER>",
    "<X_LITERAL>",
    "\",\"",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"<>\"",
    "\"+\"",
    "\"-\"",
    "\"%\"",
    "\"\\'\"",
    "\"stringAgg(\"",
  };

}
