/*
 * Gives each kind of parse-tree node in this SQL dialect a consecutive integer id from 0 to 85 and
 * pairs it with a printable name. Each id is also the index of that node's name in jjtNodeName, so
 * a node's name is jjtNodeName[id]; for example JJTWHERE_CLAUSE is 18 and jjtNodeName[18] is
 * "where_clause". As interface fields, all of these are implicitly public static final, and any
 * class implementing the interface can use them unqualified.
 */
package hmi.network.sql_lite;

/**
 * Parser tree node ids and names.
 */


public interface SQLParserTreeConstants
{
  /**
   * Ids must stay contiguous and in the same order as the names in jjtNodeName; inserting or
   * renumbering one constant without moving its name shifts the lookup for every later id.
   */
  public int JJTSTART = 0;
  public int JJTSELECT = 1;
  public int JJTUPDATE = 2;
  public int JJTWRITE_ACTIVE = 3;
  public int JJTSEARCH_CONDITION = 4;
  public int JJTVOID = 5;
  public int JJTLOGICAL = 6;
  public int JJTBOOLEAN_PRIMARY = 7;
  public int JJTPREDICATE = 8;
  public int JJTCOMPARISON_PREDICATE = 9;
  public int JJTIN_PREDICATE = 10;
  public int JJTIN_PREDICATE_VALUE = 11;
  public int JJTINSERT = 12;
  public int JJTINACTIVE = 13;
  public int JJTDELETE = 14;
  public int JJTQUERY_EXPRESSION = 15;
  public int JJTTABLE_EXPRESSION = 16;
  public int JJTFROM_CLAUSE = 17;
  public int JJTWHERE_CLAUSE = 18;
  public int JJTORDER_BY_CLAUSE = 19;
  public int JJTSORT_SPECIFICATION_LIST = 20;
  public int JJTSORT_SPECIFICATION = 21;
  public int JJTSORT_KEY = 22;
  public int JJTORDERING_SPECIFICATION = 23;
  public int JJTSELECT_LIST = 24;
  public int JJTASTERISK = 25;
  public int JJTDIVIDE = 26;
  public int JJTSELECT_SUBLIST = 27;
  public int JJTDERIVED_COLUMN = 28;
  public int JJTAS_CLAUSE = 29;
  public int JJTSETVALUE = 30;
  public int JJTASN1VALUE = 31;
  public int JJTWILDCARD = 32;
  public int JJTINSERT_COLUMN_LIST = 33;
  public int JJTCOLUMN_NAME_LIST = 34;
  public int JJTVALUELIST = 35;
  public int JJTVALUE_EXPRESSION = 36;
  public int JJTLOGICALEXPRESSION = 37;
  /**
   * The two boolean connectives have separate node kinds, "and" at 38 and "or" at 39, directly
   * after LogicalExpression at 37.
   */
  public int JJTAND = 38;
  public int JJTOR = 39;
  public int JJTRELATIONAL = 40;
  public int JJTADDITIVEEXPRESSION = 41;
  public int JJTPLUS = 42;
  public int JJTMINUS = 43;
  public int JJTMULTIPLICATIVEEXPRESSION = 44;
  /**
   * Ids 45 through 54 form one contiguous run of built-in function node kinds; every name in that
   * run ends in "_function" except id 52, "pivot".
   */
  public int JJTADD_FUNCTION = 45;
  public int JJTCONTAINS_FUNCTION = 46;
  public int JJTCOALESCE_FUNCTION = 47;
  public int JJTIS_BIT_SET_FUNCTION = 48;
  public int JJTIS_NULL_FUNCTION = 49;
  public int JJTIS_NOT_FUNCTION = 50;
  public int JJTTOGAUGE_FUNCTION = 51;
  public int JJTPIVOT = 52;
  public int JJTTOSTRING_FUNCTION = 53;
  public int JJTTOASCII_FUNCTION = 54;
  public int JJTNUMERIC_PRIMARY = 55;
  public int JJTSCALAR_SUBQUERY = 56;
  public int JJTSUBQUERY = 57;
  public int JJTVALUE_EXPRESSION_PRIMARY = 58;
  public int JJTTRUE_PARA = 59;
  public int JJTFALSE_PARA = 60;
  public int JJTINTEGER = 61;
  public int JJTCOLUMN_REFERENCE = 62;
  public int JJTSET_FUNCTION_SPECIFICATION = 63;
  public int JJTON = 64;
  public int JJTCOLUMN_NAME = 65;
  public int JJTCHARSTRING = 66;
  public int JJTTABLE_REFERENCE = 67;
  public int JJTTABLE_PRIMARY_OR_JOINED_TABLE = 68;
  public int JJTDERIVED_TABLE = 69;
  public int JJTTABLE_PRIMARY = 70;
  public int JJTTABLE_OR_QUERY_NAME = 71;
  public int JJTJOINED_TABLE = 72;
  public int JJTUNQUALIFIED_JOIN = 73;
  public int JJTQUALIFIED_JOIN = 74;
  public int JJTJOIN_SPECIFICATION = 75;
  public int JJTJOIN_CONDITION = 76;
  public int JJTJOIN_TYPE = 77;
  public int JJTCROSS_JOIN = 78;
  public int JJTTABLE_REFERENCE_LIST = 79;
  public int JJTUNIONTABLE = 80;
  public int JJTCORRELATION_NAME = 81;
  public int JJTTABLE_NAME = 82;
  public int JJTACTUAL_IDENTIFIER = 83;
  public int JJTREGULAR_IDENTIFIER = 84;
  /**
   * This is the highest id, so jjtNodeName holds 86 entries and valid ids run from 0 to 85;
   * indexing the array with any value outside that range throws ArrayIndexOutOfBoundsException.
   */
  public int JJTDELIMITED_IDENTIFIER = 85;


  /**
   * Names are kept verbatim with mixed case, such as "Start", "LogicalExpression" and "CharString"
   * beside lower-case snake names, so jjtNodeName[id] returns exactly that text; the trailing
   * comma after the last element is legal Java and adds no extra entry.
   */
  public String[] jjtNodeName = {
    "Start",
    "select",
    "update",
    "write_active",
    "search_condition",
    "void",
    "Logical",
    "boolean_primary",
    "predicate",
    "comparison_predicate",
    "in_predicate",
    "in_predicate_value",
    "insert",
    "inactive",
    "delete",
    "query_expression",
    "table_expression",
    "from_clause",
    "where_clause",
    "order_by_clause",
    "sort_specification_list",
    "sort_specification",
    "sort_key",
    "ordering_specification",
    "select_list",
    "asterisk",
    "divide",
    "select_sublist",
    "derived_column",
    "as_clause",
    "setValue",
    "asn1Value",
    "wildcard",
    "insert_column_list",
    "column_name_list",
    "valueList",
    "value_expression",
    "LogicalExpression",
    "and",
    "or",
    "Relational",
    "AdditiveExpression",
    "plus",
    "minus",
    "MultiplicativeExpression",
    "add_function",
    "contains_function",
    "coalesce_function",
    "is_bit_set_function",
    "is_null_function",
    "is_not_function",
    "toGauge_function",
    "pivot",
    "toString_function",
    "toAscii_function",
    "numeric_primary",
    "scalar_subquery",
    "subquery",
    "value_expression_primary",
    "true_para",
    "false_para",
    "integer",
    "column_reference",
    "set_function_specification",
    "on",
    "column_name",
    "CharString",
    "table_reference",
    "table_primary_or_joined_table",
    "derived_table",
    "table_primary",
    "table_or_query_name",
    "joined_table",
    "unqualified_join",
    "qualified_join",
    "join_specification",
    "join_condition",
    "join_type",
    "cross_join",
    "table_reference_list",
    "unionTable",
    "correlation_name",
    "table_name",
    "actual_identifier",
    "regular_identifier",
    "delimited_identifier",
  };
}
