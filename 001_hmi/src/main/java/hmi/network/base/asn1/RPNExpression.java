/*
 * Parses a reverse Polish expression into a list of tokens and evaluates it with a stack of
 * Parameter values. The Parser turns each piece of text into a literal Parameter, an Operator (a
 * shared instance, or a new UserOperator for #-prefixed names) or a Variable. Evaluation walks the
 * tokens in written order: it pushes literals, resolves variables through a source callback, and
 * lets each Operator pop its operands and push one result. A parse failure is stored in the
 * instance and rethrown on every later evaluation. Evaluation can run over values from a
 * BaseSource, or over types from a ClassSource, in which case type-only ASN1Parameter objects pass
 * through the operators. The token list can also be turned back into RPN text or into an infix
 * string.
 */
package hmi.network.base.asn1;

import hmi.network.base.asn1.RPNExpression.Parameter.ASN1Parameter;
import hmi.network.base.asn1.RPNExpression.Parameter.BooleanParameter;
import hmi.network.base.asn1.RPNExpression.Parameter.StringParameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Stack;
import java.util.regex.Pattern;

/**
 * RPNExpression is a Reverse Polish Notation calculator.
 * <br/>
 * <pre>
 *  {@code
 *  RPNExpression exp = new RPNExpression("a b c - + 0 ==");
 *  Map<String, ASN1Class> vars = new HashMap<>();
 *  vars.put("a", Integer32.valueOf(1));
 *  vars.put("b", Integer32.valueOf(2));
 *  vars.put("c", Integer32.valueOf(3));
 *  Source source = new Source() {
 *      public Object getValue(String name, Boolean convert) {
 *          return vars.get(name);
 *      }
 *  };
 * // evaluate:
 *  Object result = exp.evaluate(source); // result = RPNExpression.TRUE
 * // or
 *  boolean isTrue = exp.isTrue(source);
 * // or if no sources are required
 *  boolean isTrue = new RPNExpression("1 2 + 3 ==").isTrue();
 * }
 * </pre>
 *
 */
public final class RPNExpression {

    /**
     * Returned by evaluate when the final result is the false BooleanParameter; see
     * convert2ObjectValue.
     */
    public static final Integer32 FALSE = Integer32.valueOf(0);

    /**
     * Returned by evaluate when the final result is the true BooleanParameter; numeric results are
     * returned as their own values instead.
     */
    public static final Integer32 TRUE = Integer32.valueOf(1);

    /**
     * Split points for buildStack. A whitespace run counts only when the rest of the input does
     * not hold an odd number of double quotes, that is, when the run is not inside a double-quoted
     * span. For example a "x y" == splits into a, "x y" and ==.
     */
    private static final String REGEX_RPN = "\\s+(?!([^\"]*\"[^\"]*\")*[^\"]*\"[^\"]*$)";

    /**
     * Variable names: a letter followed by letters, digits, underscores or dots, such as a.b_1.
     * The words true, false and Null also fit this pattern, which is why Parser tries parameters
     * before variables.
     */
    private static final String REGEX_VAR = "^[a-zA-Z]([0-9a-zA-Z_\\.])*$";

    private static final String REGEX_TRUE = "^true$";

    private static final String REGEX_FALSE = "^false$";

    /**
     * Case-sensitive, so only the exact word Null is read as the null literal.
     */
    private static final String REGEX_NULL = "^Null$";

    /**
     * List literal: any token that starts with ( and ends with ). ListParameter.parseList splits
     * its items on commas. Because tokens are split on whitespace, a list must contain no unquoted
     * whitespace, e.g. (1,5,7).
     */
    private static final String REGEX_LIST = "^\\(.*\\)$";

    /**
     * String literal in single quotes whose body uses only letters, digits, underscore, dot,
     * hyphen and colon, e.g. 'eth-0:1'. StringParameter.parseString strips the quotes. Spaces are
     * not accepted between the quotes.
     */
    private static final String REGEX_STRING = "^'([0-9a-zA-Z_\\.\\-:])*'$";

    /**
     * Every pattern here is anchored with ^ and $, so the find() calls that use them test the
     * whole token, not a substring.
     */
    private static final Pattern REGEX_VAR_PATTERN = Pattern.compile(REGEX_VAR);

    private static final Pattern REGEX_LIST_PATTERN = Pattern.compile(REGEX_LIST);

    private static final Pattern REGEX_TRUE_PATTERN = Pattern.compile(REGEX_TRUE);

    private static final Pattern REGEX_FALSE_PATTERN = Pattern.compile(REGEX_FALSE);

    private static final Pattern REGEX_NULL_PATTERN = Pattern.compile(REGEX_NULL);

    private static final Pattern REGEX_STRING_PATTERN = Pattern.compile(REGEX_STRING);

    /**
     * Tokens in written order, with the first token at the head. It is filled by buildStack or by
     * a token constructor and is only iterated after that.
     */
    private LinkedList<RPNToken> deque;

    /**
     * Parse error caught by the string constructors. Every evaluation path rethrows it, so a
     * malformed expression can still be constructed but cannot be evaluated.
     */
    private InvalidRPNException initException; 
    
    /**
     * Flag passed to BaseSource.getValue for every variable lookup. It is true only through
     * createWithAutoConversion and null for every other constructor.
     */
    private Boolean convert;

    /**
     * Returns the stored parse error, or null when the expression parsed or was built from tokens.
     */
    public Exception getException(){
        return initException;
    }
    
    /**
     * Create a RPN token from a given string
     */
    public static class Parser {

        /**
         * Tries literal parameters first, then operators, then variables, and throws if none
         * matches. The order matters: true, false and Null also fit the variable pattern and would
         * otherwise become Variable tokens. Parser is not final, so a subclass passed to the
         * two-argument constructor can replace this lookup.
         */
        public RPNToken tryParse(String input) throws InvalidRPNException {
            RPNToken p = Parameter.tryParse(input);
            if (p == null) {
                p = Operator.tryParse(input);
            }
            if (p == null) {
                p = Variable.tryParse(input);
            }

            if (p == null) {
                throw new InvalidRPNException("Invalid RPN token: " + input);
            }

            return p;
        }
    }

    /**
     * Default parser. The two-argument constructor replaces it before buildStack runs, because
     * buildStack parses through this field.
     */
    private Parser parser = new Parser();

    /**
     * Creates a new RPNExpression for given reverse polish notation.<br/>
     * Using true and false for boolean expression and using ' ' for String parameters.
     * 
     * @param expression
     */
    public RPNExpression(String expression) {
        // A parse error is stored instead of thrown. The deque then holds only the tokens parsed
        // before the failure, which are the tokens after the failing one, because parsing runs
        // from the end of the input backwards.
        try {
            this.buildStack(expression);
        } catch (InvalidRPNException ex) {
            this.initException = ex;
        }
    }

    /**
     * Creates a new RPNExpression for given reverse polish notation.
     *
     * @param expression
     */
    public RPNExpression(String expression, Parser parser) {
        // Must be assigned before buildStack, because each token is parsed through this parser.
        this.parser = parser;
        try {
            this.buildStack(expression);
        } catch (InvalidRPNException ex) {
            this.initException = ex;
        }
    }

    public RPNExpression(RPNToken... tokens) {
        // Tokens are used as given, in the given order, with no parsing or validation; convert
        // stays null.
        deque = new LinkedList<>(Arrays.asList(tokens));
    }

    private RPNExpression(boolean convert, RPNToken... tokens) {
        deque = new LinkedList<>(Arrays.asList(tokens));
        this.convert = convert;
    }

    /**
     * Same as the token constructor, except that every variable lookup passes convert = true to
     * the source.
     */
    public static RPNExpression createWithAutoConversion(RPNToken... tokens) {
        return new RPNExpression(true, tokens);
    }

    private void buildStack(String expression) throws InvalidRPNException {
        // Tokens are walked from last to first and each is pushed onto the head, so the list ends
        // up in written order. For 1 2 + the pushes are +, then 2, then 1, giving [1, 2, +].
        deque = new LinkedList<>();
        String[] exp = expression.split(REGEX_RPN);
        for (int i = exp.length; i > 0; i--) {
            // Trimming and the isEmpty check drop empty pieces, such as the leading empty string
            // that split produces when the input starts with whitespace.
            String token = exp[i - 1].trim();

            if (!token.isEmpty()) {
                deque.push(tryParse(token));
            }
        }
    }

    /**
     * Trys to parse a String to a specific element
     *
     * @throws InvalidRPNException
     */
    public final RPNToken tryParse(String input) throws InvalidRPNException {
        // Delegates to the current parser; buildStack relies on this method for every token.
        return parser.tryParse(input);
    }

    /**
     * Get all Variable in this Expression
     */
    public Collection<String> getRequiredVariables() {
        // Collects the distinct names of Variable tokens. A HashSet is used, so the order is not
        // defined and a variable that is used twice appears once.
        HashSet<String> filterNames = new HashSet<>();

        Iterator<RPNToken> it = deque.iterator();
        while (it.hasNext()) {
            RPNToken token = it.next();
            if (token instanceof Variable) {
                filterNames.add(((Variable) token).getName());
            }
        }
        return filterNames;
    }

    public static boolean isVariable(String o) {
        // find() with the anchored pattern tests the whole string: a.b_1 is a variable name and 1a
        // is not.
        return REGEX_VAR_PATTERN.matcher(o).find();
    }

    /**
     * Determine if the evaluate result is TRUE or not.
     *
     * @return Boolean
     * @throws hmi.network.base.asn1.RPNExpression.InvalidRPNException
     */
    public boolean isTrue(BaseSource source) throws InvalidRPNException {
        // Only the shared TRUE_PARAMTER instance counts. BooleanParameter keeps Object identity
        // equality and has only two instances. A numeric result such as Integer32 1 is an
        // ASN1Parameter, whose equals never matches a BooleanParameter, so it gives false here.
        return (evaluateIntern(source).equals(Parameter.BooleanParameter.TRUE_PARAMTER));
    }

    public boolean isTrue() throws InvalidRPNException {
        // With no source, any Variable token makes the lookup throw NullPointerException. That
        // exception is raised before the lookup's try block, so it is not wrapped in
        // InvalidRPNException.
        return isTrue(null);
    }

    /**
     * Determine if the evaluate result is FALSE or not.
     *
     * @return Boolean
     * @throws hmi.network.base.asn1.RPNExpression.InvalidRPNException
     */
    public boolean isFalse() throws InvalidRPNException {
        // True for every result other than boolean true, including numbers and strings. It is
        // evaluated without a source.
        return !isTrue();
    }

    /**
     * Evaluate this RPNExpression without a Source
     *
     * @throws hmi.network.base.asn1.RPNExpression.InvalidRPNException
     */
    public Object evaluate() throws InvalidRPNException {
        // The cast selects the BaseSource overload; a bare null would also fit
        // evaluate(ClassSource), and the call would be ambiguous.
        return evaluate((BaseSource) null);
    }

    /**
     * Evaluate this RPNExpression using the given Source.<br/>
     * Returns {@link #TRUE} on TRUE and {@link #FALSE} on FALSE
     *
     * @param source
     * @throws hmi.network.base.asn1.RPNExpression.InvalidRPNException
     *
     */
    public Object evaluate(BaseSource source) throws InvalidRPNException {
        // Unwraps the single result. Boolean results become TRUE or FALSE, ASN1 results become
        // their value, Null becomes ASN1Null.INSTANCE, and strings become their bare text.
        return evaluateIntern(source).convert2ObjectValue();
    }

    /**
     * Get the string form of every token
     */
    public List<String> getParameterList() {
        // Uses each token's toString, so string parameters appear without their single quotes and
        // operators appear as their symbols.
        List<String> parameterList = new ArrayList<>();

        Iterator<RPNToken> it = deque.iterator();
        while (it.hasNext()) {
            RPNToken token = it.next();
            parameterList.add(token.toString());
        }

        return parameterList;
    }

    public LinkedList<RPNToken> getRPNTokens() {
        // Returns a shallow copy. Callers may change the list without affecting this expression,
        // but the token objects themselves are shared.
        return ((LinkedList<RPNToken>) deque.clone());
    }

    private Parameter evaluateIntern(final BaseSource source) throws InvalidRPNException {
        // Adapts the value source into a VarCallback. getValue receives the name and the convert
        // flag. Runtime errors from the source or from the cast below are wrapped in
        // InvalidRPNException; this includes the exception SourceChain throws when no member knows
        // the name. The null check throws the checked exception, which this catch does not
        // intercept.
        return evaluateIntern(new VarCallback() {
            public Parameter lookup(String name) throws InvalidRPNException {
                if (source == null) {
                    throw new NullPointerException("Source is NULL, required for variable: " + name);
                }
                try {
                    Object value =  source.getValue(name, RPNExpression.this.convert);
                    if (value == null) {
                        throw new InvalidRPNException("NULL value not allowed for variable: " + name);
                    }

                    // An ASN1Class is wrapped as it is. Any other value is cast to String and
                    // parsed with Parameter.tryParse, so it must follow the literal syntax; for
                    // example 'up', with its single quotes, becomes a StringParameter. A value of
                    // another type fails the cast and is wrapped by the catch.
                    return value instanceof ASN1Class ? 
                            new Parameter.ASN1Parameter((ASN1Class) value) :
                            Parameter.tryParse((String) value);
                } catch (RuntimeException e) {
                    throw new InvalidRPNException("Method getValue from class Source threw an error for variable: " + name, e);
                }
            }

        });
    }

    /**
     * Evaluates over types instead of values. Each variable becomes an ASN1Parameter that holds
     * only a Class, and operators pass such type-only operands through: arithmetic keeps the class
     * and comparisons return true. The raw result Parameter is returned without conversion, and
     * exceptions thrown by the source are not wrapped.
     */
    public Parameter evaluate(final ClassSource source) throws InvalidRPNException {
        return evaluateIntern(new VarCallback() {
            public Parameter lookup(String name) throws InvalidRPNException {
                if (source == null) {
                    throw new NullPointerException("Source is NULL, required for variable: " + name);
                }
                Class clazz = source.getValue(name);
                if (clazz == null) {
                    throw new InvalidRPNException("NULL value not allowed for variable: " + name);
                }
                return new Parameter.ASN1Parameter(clazz);
            }

        });
    }

    private Parameter evaluateIntern(VarCallback varCallback) throws InvalidRPNException {
        // A stored parse error takes precedence over everything else, so a malformed expression
        // fails here on each call.
        if (initException != null) {
            throw initException;
        }
        
        // Operand stack. push and pop work on the head, so the head is the top of the stack.
        Deque<Parameter> result = new LinkedList<>();

        // Example for 7 3 -: 7 is pushed, then 3; MinusOperator then pops 3 as its right operand
        // and 7 as its left, and pushes Integer32 4.
        Iterator<RPNToken> it = deque.iterator();
        while (it.hasNext()) {
            RPNToken token = it.next();
            if (token instanceof Operator) {

                // The operator pops as many operands as it needs. computeIntern turns a pop from
                // an empty stack into InvalidRPNException.
                result.push(((Operator) token).computeIntern(result));

            } else if (token instanceof Parameter) {
                // Literal tokens are pushed as the very token instances, so the same objects are
                // shared across evaluations.
                result.push((Parameter) token);

            } else if (token instanceof Variable) {
                // Each occurrence of a variable calls the callback again; nothing is cached
                // between occurrences.
                result.push(varCallback.lookup(((Variable) token).getName()));
            } else if(token instanceof HasValue){
                // The value of a HasValue token is cast to ASN1Class and wrapped. Tokens of any
                // kind not handled above are skipped.
                result.push(new Parameter.ASN1Parameter((ASN1Class)((HasValue)token).getValue()));
            }

        }
        // Leftover or missing operands are caught here. 1 2 leaves two entries and fails, and an
        // empty expression leaves zero.
        if (result.size() != 1) {
            throw new InvalidRPNException("Expected Stack-Size = 1, got = " + result.size());
        } else {
            return result.pop();
        }
    }

    /**
     * Throws IllegalArgumentException, which computeIntern does not convert, so operand type
     * mismatches surface as unchecked exceptions.
     */
    private static void checkASN1Parameter(Parameter parameter) {
        if (!(parameter instanceof Parameter.ASN1Parameter)) {
            throw new IllegalArgumentException("Expected ASN1Paramter, actual: " + parameter.getClass().getName());
        }
    }

    private static ASN1Class popASN1Class(Deque<Parameter> deque) {
        Parameter p = deque.pop();
        checkASN1Parameter(p);
        return ((Parameter.ASN1Parameter) p).getValue();
    }

    private static Parameter.ASN1Parameter popASN1Parameter(Deque<Parameter> deque) {
        Parameter p = deque.pop();
        checkASN1Parameter(p);
        return (Parameter.ASN1Parameter) p;
    }

    /**
     * Checks at two levels: the entry must be an ASN1Parameter, and its value must be an
     * ASN1Number.
     */
    private static ASN1Number popASN1Number(Deque<Parameter> deque) {
        ASN1Class value = popASN1Class(deque);
        if (!(value instanceof ASN1Number)) {
            throw new IllegalArgumentException("Expected ASN1Number, actual: " + value.getClass().getName());
        }
        return (ASN1Number) value;
    }

    /**
     * List operands must be ListParameter tokens, that is, written as list literals in the
     * expression.
     */
    private static List<ASN1Class> popList(Deque<Parameter> deque) {
        Parameter p = deque.pop();
        if (!(p instanceof Parameter.ListParameter)) {
            throw new IllegalArgumentException("Expected ListParameter, actual: " + p.getClass().getName());
        }
        return ((Parameter.ListParameter) p).getList();
    }

    private static OctetString popOctetString(Deque<Parameter> deque) {
        ASN1Class value = popASN1Class(deque);
        if (!(value instanceof OctetString)) {
            throw new IllegalArgumentException("Expected OctetString, actual: " + value.getClass().getName());
        }
        return (OctetString) value;
    }

    /**
     * The cast is unchecked, so a non-boolean operand raises ClassCastException rather than
     * IllegalArgumentException.
     */
    private static boolean popBooleanValue(Deque<Parameter> deque) {
        return ((Parameter.BooleanParameter) deque.pop()).getValue();
    }

    private static Oid popObjectIdentifier(Deque<Parameter> deque) {
        ASN1Class value = popASN1Class(deque);
        if (!(value instanceof Oid)) {
            throw new IllegalArgumentException("Expected ObjectIdentifier, actual: " + value.getClass().getName());
        }
        return (Oid) value;
    }

    private static boolean evaluateEqualOp(Deque<Parameter> deque) throws InvalidRPNException {
        // The top of the stack is the right-hand operand, so para1 is the operand written first.
        Parameter para2 = deque.pop();
        Parameter para1 = deque.pop();

        // Null Parameter
        if ((para1 instanceof Parameter.NullParameter) && (para2 instanceof Parameter.NullParameter)) {
            return true;

        } else if (((para1 instanceof Parameter.NullParameter) || (para2 instanceof Parameter.NullParameter))) {
            return false;

            // Compare two ASN1 Variables
        } else if ((para1 instanceof Parameter.ASN1Parameter) && (para2 instanceof Parameter.ASN1Parameter)) {

            // Both operands are ASN1 parameters, and either may be type-only with a null value.
            ASN1Class value1 = ((Parameter.ASN1Parameter) para1).getValue();
            ASN1Class value2 = ((Parameter.ASN1Parameter) para2).getValue();

            // Compare Numbers
            if ((value1 instanceof ASN1Number) && (value2 instanceof ASN1Number)) {
                // Any two ASN1Number values compare by longValue, so two different number
                // subclasses holding the same long value are equal.
                long l1 = ((ASN1Number) value1).longValue();
                long l2 = ((ASN1Number) value2).longValue();

                return l1 == l2;
            } else {
                // Compare an OID with an OctetString by the OID's string form
                if (value1 instanceof Oid) {
                    if (value2 instanceof OctetString) {
                        // Only the Oid-on-the-left order is converted. An OctetString on the left
                        // compared with an Oid on the right goes straight to equals.
                        value1 = OctetString.valueOf(value1.toString());
                    }
                }
                // if first parameter only carries a type, return true
                if(((Parameter.ASN1Parameter) para1).asn1Class != null) return true;
                
                // Reached with a value-mode left operand; the result is decided by that ASN1
                // class's equals.
                return value1.equals(value2);
            }

        } else {
            // Boolean, string and list operands end up here, so == on two booleans or on two
            // #toString results throws.
            throw new InvalidRPNException("Parameter not comparable, para1: " + para1 + ", para2: " + para2);
        }
    }

    private static boolean evaluateInOp(Deque<Parameter> deque) throws InvalidRPNException {
        // The list is on top and the candidate below, matching input such as x (1,2,3) #in.
        List<ASN1Class> para2 = popList(deque);
        ASN1Class para1 = popASN1Class(deque);

        boolean contains = false;
        for (ASN1Class para2_val : para2) {
            if ((para2_val instanceof ASN1Number) && (para1 instanceof ASN1Number)) {
                // Numbers match by longValue, and other values match through equals. The loop
                // stops at the first match, and an empty list gives false.
                contains = ((ASN1Number) para2_val).longValue() == ((ASN1Number) para1).longValue();
            } else {
                if (para2_val.equals(para1)) {
                    contains = true;
                }
            }

            if (contains) {
                break;
            }
        }

        return contains;
    }

    /**
     * Returns the infix formatted notation of this RPNExpression 
     */
    public String toInfixString() {
        // Rebuilds infix text with a string stack that mirrors evaluation: operands push their
        // text, and operators pop two strings (one for not) and push the combined text. No
        // precedence analysis is done, and only the left side of * is parenthesised. For example a
        // b + 2 * becomes (a + b) * 2, while a b 2 * + becomes a + (b) * 2.
        Stack<String> expr = new Stack<>();
        
        Iterator<RPNToken> it = deque.iterator();
        while (it.hasNext()) {
            RPNToken token = it.next();
            if (token instanceof Parameter.ASN1Parameter) {
                Parameter.ASN1Parameter asn1Para = (Parameter.ASN1Parameter)token;
                ASN1Class value = asn1Para.getValue();
                if(value instanceof OctetString){
                    // OctetString values are wrapped in double quotes; other ASN1 values use their
                    // toString.
                    expr.push("\""+asn1Para.value.toString()+"\"");
                } else {
                    expr.push(asn1Para.value.toString());
                }
            } else if (token instanceof Variable) {
                expr.push(((Variable)token).getName());
            } else if (token instanceof Parameter.BooleanParameter) {
                expr.push(Boolean.toString(((Parameter.BooleanParameter)token).getValue()));
            } else if (token instanceof Operator.PlusOperator || token instanceof Operator.MinusOperator) {
                Operator op = (Operator)token;
                String p2 = expr.pop();
                String p1 = expr.pop();
                expr.push(p1+" "+op.toString()+" "+p2);
            } else if (token instanceof Operator.AndOperator) {
                String p2 = expr.pop();
                String p1 = expr.pop();
                expr.push(p1+" and "+p2);
            } else if (token instanceof Operator.OrOperator) {
                String p2 = expr.pop();
                String p1 = expr.pop();
                expr.push(p1+" or "+p2);
            } else if (token instanceof Operator.MultiplyOperator) {
                String p2 = expr.pop();
                String p1 = expr.pop();
                expr.push("("+p1+") * "+p2);
            } else if (token instanceof Operator.EqualsOperator) {
                String p2 = expr.pop();
                String p1 = expr.pop();
                // Equality is written as = here, and != is written as <> below.
                expr.push(p1+" = "+p2);
            } else if (token instanceof Operator.NotEqualsOperator || token instanceof Operator.DivideOperator
                    || token instanceof Operator.GreaterOrEqualOperator || token instanceof Operator.GreaterThenOperator
                    || token instanceof Operator.LessThenOperator || token instanceof Operator.LesserOrEqualOperator) {
                String p2 = expr.pop();
                String p1 = expr.pop();
                // Division and the comparisons reuse their RPN symbol.
                expr.push(p1+" "+(token instanceof Operator.NotEqualsOperator ? "<>" : token.toString())+" "+p2);
            } else if (token instanceof Operator.NotOperator) {
                // not is unary and pops a single string.
                expr.push("not "+expr.pop());
            } else if(token instanceof Parameter.StringParameter) {
                // getValue adds the single quotes back.
                expr.push(((Parameter.StringParameter)token).getValue());
            } else if(token instanceof Operator.UserOperator) {
                ((Operator.UserOperator)token).toInfixString(expr);
            } else {
                // Remaining token kinds, such as NullParameter, are written with their toString.
                expr.push(token.toString());
            }
        }
        // The top string is the whole expression when the tokens form one complete expression.
        return expr.pop();
    }
    
    /**
     * Joins the toString forms of the tokens with single spaces. String parameters appear here
     * without quotes, whereas getValue keeps them.
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();

        Iterator<RPNToken> it = deque.iterator();
        while (it.hasNext()) {
            RPNToken token = it.next();
            builder.append(token.toString()).append(" ");
        }

        return builder.toString().trim();
    }

    /**
     * Checked exception for both parse and evaluation failures. The constructor that takes only a
     * message is package-private.
     */
    public static class InvalidRPNException extends Exception {

        InvalidRPNException(String detailMessage) {
            super(detailMessage);
        }

        public InvalidRPNException(String detailMessage, Throwable cause) {
            super(detailMessage, cause);
        }
    }

    /**
     * Source whose values are strings; evaluate parses each value as a literal token.
     */
    public static interface StringSource extends BaseSource<String> {

        String getValue(String name, Boolean convert);
    }

    /**
     * Maps a variable name to an ASN1 type for evaluate(ClassSource); a null result is rejected
     * with InvalidRPNException.
     */
    public static interface ClassSource {

        Class getValue(String name);
    }

    /**
     * General value source. A value may be an ASN1Class or a string in literal syntax.
     */
    public static interface Source extends BaseSource<Object> {

        Object getValue(String name, Boolean convert);
    }

    /**
     * Chain member that first reports, through hasName, whether it knows a name.
     */
    public static interface SourceChainSource extends Source {

        boolean hasName(String name);
    }

    /**
     * Resolves a name across several sources in order. Only SourceChainSource members and nested
     * SourceChain members are consulted.
     */
    public static class SourceChain implements Source {

        private Source[] sources;

        public SourceChain(Source... sources) {
            this.sources = sources;
        }

        /**
         * Replaces the array with a copy one element longer that ends with the new source. Only a
         * SourceChainSource can be added this way, while the constructor accepts any Source.
         */
        public void add(SourceChainSource source) {
            sources = Arrays.copyOf(sources, sources.length + 1);
            sources[sources.length - 1] = source;
        }

        /**
         * Returns the value from the first member that answers. A SourceChainSource answers when
         * hasName is true, and a nested chain answers whenever it does not throw. Exceptions from
         * members are remembered and the search continues, so the last one is rethrown if nothing
         * answers. Example: with members A and B, where A.hasName(x) is false and B.hasName(x) is
         * true, B.getValue(x) is returned.
         */
        public Object getValue(String varName, Boolean convert) {
            RuntimeException lastException = null;

            for (Source s : sources) {
                if (s instanceof SourceChainSource) {

                    try {
                        if (((SourceChainSource) s).hasName(varName)) {
                            // A null value from the member is returned as it is; evaluateIntern
                            // then rejects it.
                            return s.getValue(varName, convert);
                        }
                    } catch (RuntimeException e) {
                        lastException = e;
                    }

                } else if (s instanceof SourceChain) {

                    try {
                        return s.getValue(varName, convert);
                    } catch (RuntimeException e) {
                        lastException = e;
                    }

                } else {
                    // A plain Source member is not queried; reaching one ends the lookup at once.
                    throw new UnsupportedOperationException();
                }

            }
            
            if (lastException == null) {
                // no source provided the variable
                lastException = new RuntimeException();
            }
            // evaluateIntern catches this runtime exception and wraps it in InvalidRPNException
            // with this exception as the cause.
            throw lastException;
        }
    }

    /**
     * Common lookup type used by evaluate(BaseSource). convert is passed through from the
     * expression's flag.
     */
    public static interface BaseSource<T> {

        T getValue(String name, Boolean convert);
    }

    /**
     * Marker for anything that can sit in the token list.
     */
    public static interface RPNToken {

    }

    /**
     * Token carrying a ready-made value; evaluateIntern casts that value to ASN1Class.
     */
    public static interface HasValue extends RPNToken {
        public Object getValue();
    }

    /**
     * Named placeholder whose value is resolved at evaluation time through the source.
     */
    public static class Variable implements RPNToken {

        private final String name;

        /**
         * Returns null when the text does not fit the variable pattern, letting the parser report
         * the error.
         */
        private static Variable tryParse(String token) {
            if (isVariable(token)) {
                return new Variable(token);
            } else {
                return null;
            }
        }

        /**
         * The public constructor performs no pattern check, so tokens built in code may use any
         * name.
         */
        public Variable(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }

        @Override
        public String toString() {
            return this.name;
        }
    }

    /**
     * Lets evaluateIntern resolve variables against either a value source or a ClassSource.
     */
    static interface VarCallback {

        Parameter lookup(String name) throws InvalidRPNException;
    }

    /**
     * Values that live on the evaluation stack; literal tokens and operator results share this
     * type.
     */
    public static abstract class Parameter implements RPNToken {
    
        /**
         * Maps the final stack entry to the object the caller receives. A ListParameter has no
         * conversion and throws IllegalArgumentException, and a type-only ASN1Parameter yields
         * null.
         */
        private Object convert2ObjectValue() {
            Object resultObject;
            if (this instanceof ASN1Parameter) {
                resultObject = ((ASN1Parameter) this).getValue();
            } else if (this instanceof NullParameter) {
                resultObject = ASN1Null.INSTANCE;
            } else if (this instanceof BooleanParameter) {
                resultObject = (((BooleanParameter) this).value) ? RPNExpression.TRUE : RPNExpression.FALSE;
            } else if (this instanceof StringParameter) {
                resultObject = ((StringParameter) this).value;
            } else {
                throw new IllegalArgumentException("No conversion for: " + this);
            }
        
            return resultObject;
        }

        /**
         * Single shared instance for the Null literal. evaluateEqualOp treats two Nulls as equal
         * and Null against anything else as unequal.
         */
        public static final class NullParameter extends Parameter {

            static final String NULL_PARAMETER = "Null";
            public static final NullParameter INSTANCE = new NullParameter();

            private static boolean isNullParameter(String parameter) {
                return REGEX_NULL_PATTERN.matcher(parameter).find();
            }

            static NullParameter tryParse(String parameter) {
                if (isNullParameter(parameter)) {
                    return INSTANCE;
                }
                return null;
            }

            public String toString() {
                return NULL_PARAMETER;
            }
        }

        /**
         * Single-quoted literal; value holds the text without its quotes.
         */
        public static class StringParameter extends Parameter {

            final String value;

            public StringParameter(String value) {
                this.value = value;
            }

            private static boolean isString(String parameter) {
                return REGEX_STRING_PATTERN.matcher(parameter).find();
            }

            static StringParameter tryParse(String parameter) {
                if (isString(parameter)) {
                    // Example: 'up' gives a StringParameter whose value is up.
                    return new StringParameter(parseString(parameter));
                }
                return null;
            }

            private static String parseString(String parameter) {
                return parameter.substring(1, parameter.length() - 1);
            }

            public String toString() {
                return value;
            }

            /**
             * Equality by text; hashCode below is consistent with this.
             */
            public boolean equals(Object obj) {
                
                if (obj instanceof StringParameter) {
                    StringParameter compareObject = (StringParameter) obj;
                    return value.equals(compareObject.value);
                } else {
                    return false;
                }
            }

            public int hashCode() {
                int hash = 3;
                hash = 37 * hash + Objects.hashCode(this.value);
                return hash;
            }

            /**
             * Returns the text with its quotes restored, unlike toString.
             */
            public String getValue() {
                return "'" + value + "'";
            }
        }

        /**
         * Exactly two instances exist: the constructor is private and every path returns
         * TRUE_PARAMTER or FALSE_PARAMTER. Comparison by identity is therefore enough.
         */
        public static final class BooleanParameter extends Parameter {

            static final String TRUE = "true";

            static final String FALSE = "false";

            public static final BooleanParameter TRUE_PARAMTER = new BooleanParameter(true);

            public static final BooleanParameter FALSE_PARAMTER = new BooleanParameter(false);

            private boolean value;

            private BooleanParameter(boolean value) {
                this.value = value;
            }

            /**
             * Unboxes its argument, so a null Boolean throws NullPointerException.
             */
            static BooleanParameter valueOf(Boolean value) {
                return value ? TRUE_PARAMTER : FALSE_PARAMTER;
            }

            private static boolean isTrueParameter(String parameter) {
                return REGEX_TRUE_PATTERN.matcher(parameter).find();
            }

            private static boolean isFalseParameter(String parameter) {
                return REGEX_FALSE_PATTERN.matcher(parameter).find();
            }

            /**
             * Only the exact lower-case words true and false are accepted.
             */
            static BooleanParameter tryParse(String parameter) {
                if (isTrueParameter(parameter)) {
                    return TRUE_PARAMTER;

                } else if (isFalseParameter(parameter)) {
                    return FALSE_PARAMTER;
                }

                return null;
            }

            public boolean getValue() {
                return value;
            }

            public String toString() {
                return value ? TRUE : FALSE;
            }
        }

        /**
         * Holds either a concrete ASN1 value or, for type-only evaluation, just a Class. Each
         * constructor sets the other field to null, and operators test asn1Class to tell which
         * mode applies.
         */
        public static final class ASN1Parameter extends Parameter {

            private final ASN1Class value;

            private final Class asn1Class;

            public ASN1Parameter(ASN1Class value) {
                this.value = value;
                this.asn1Class = null;
            }
            public ASN1Parameter(Class asn1Class) {
                this.asn1Class = asn1Class;
                this.value = null;
            }

            /**
             * Returns null when ASN1Class.tryParse does not recognise the text, so the next
             * parameter kind is tried.
             */
            static ASN1Parameter tryParse(String parameter) {
                ASN1Class value = ASN1Class.tryParse(parameter);

                if (value != null) {
                    return new ASN1Parameter(value);
                }

                return null;
            }

            public ASN1Class getValue() {
                return value;
            }
            public Class getAsn1Class() {
                return asn1Class;
            }
            /**
             * Renders the value in RPN form through toRpnStringValue.
             */
            public String toString() {
                return value.toRpnStringValue();
            }

            public boolean equals(Object obj) {
                if (obj instanceof ASN1Parameter) {
                    ASN1Parameter compareObject = (ASN1Parameter) obj;
                    // Value mode compares values and type mode compares classes. The mode is
                    // chosen by this object, not by the argument.
                    return (this.value!=null)?this.value.equals(compareObject.value):this.asn1Class.equals(compareObject.asn1Class);
                } else {
                    return false;
                }
            }

            /**
             * Objects.hashCode is null-safe, so both modes hash without a null check.
             */
            public int hashCode() {
                int hash = 7;
                hash = 83 * hash + Objects.hashCode(this.value);
                hash = 83 * hash + Objects.hashCode(this.asn1Class);
                return hash;
            }
        }

        /**
         * List literal whose items are ASN1 values; it is created only through tryParse.
         */
        public static final class ListParameter extends Parameter {

            private final List<ASN1Class> list;

            static List<ASN1Class> parseList(String token) {
                List<ASN1Class> l = new ArrayList<>();
                // Every parenthesis is removed, not only the outer pair. For example, (1,2)
                // becomes 1,2 and splits into 1 and 2, and () leaves a single empty item.
                String removedParentheses = token.replaceAll("[()]", ""); // remove opening and closing parentheses
                String[] splitted = removedParentheses.split(","); // split list items

                for (String s : splitted) {
                    // Each item is added exactly as ASN1Class.tryParse returns it.
                    l.add(ASN1Class.tryParse(s));
                }
                return l;
            }

            private static boolean isList(String parameter) {
                return REGEX_LIST_PATTERN.matcher(parameter).find();
            }

            static ListParameter tryParse(String parameter) {
                if (isList(parameter)) {
                    return new ListParameter(parseList(parameter));
                }
                return null;
            }

            private ListParameter(List<ASN1Class> list) {
                this.list = list;
            }

            public List<ASN1Class> getList() {
                return this.list;
            }
        }

        /**
         * Tries the ASN1 literal, boolean, Null, list and string kinds in that order, and the
         * first non-null result wins. ASN1Class.tryParse sees the text first, so any form it
         * accepts takes priority. A null return means no literal matched.
         */
        private static Parameter tryParse(String token) {
            Parameter p = ASN1Parameter.tryParse(token);

            if (p == null) {
                p = BooleanParameter.tryParse(token);
            }

            if (p == null) {
                p = NullParameter.tryParse(token);
            }

            if (p == null) {
                p = ListParameter.tryParse(token);
            }

            if (p == null) {
                p = StringParameter.tryParse(token);
            }

            return p;
        }
    }

    /**
     * compute pops its operands from the head, the right-hand one first, and returns the result
     * for evaluateIntern to push.
     */
    public abstract static class Operator implements RPNToken {

        public abstract Parameter compute(Deque<Parameter> deque) throws InvalidRPNException;

        /**
         * Wraps stack underflow and arithmetic errors, such as a zero divisor in long division, in
         * InvalidRPNException. Other runtime exceptions pass through unchanged.
         */
        public Parameter computeIntern(Deque<Parameter> deque) throws InvalidRPNException {
            try {
                return compute(deque);
            } catch (NoSuchElementException e) {
                throw new InvalidRPNException("Run out of Data for Operator: " + this.getClass().getName());
            } catch (ArithmeticException e) {
                throw new InvalidRPNException("ArithmeticException", e);
            }
        }

        /**
         * Logical negation of one boolean operand.
         */
        public static final class NotOperator extends Operator {

            static final String NOT_OP = "!";

            public static final NotOperator INSTANCE = new NotOperator();

            public Parameter compute(Deque<Parameter> deque) {
                boolean value = popBooleanValue(deque);
                return (value) ? BooleanParameter.FALSE_PARAMTER : BooleanParameter.TRUE_PARAMTER;
            }

            public String toString() {
                return NOT_OP;
            }
        }

        public static final class MinusOperator extends Operator {

            static final String MINUS_OP = "-";

            public static final MinusOperator INSTANCE = new MinusOperator();

            /**
             * Pops right, then left. If either side is type-only, the result is type-only with
             * that side's class, and the right side's class wins. Otherwise both values are cast
             * to ASN1Number and the difference is returned as Integer32, e.g. 7 3 - gives 4.
             */
            public Parameter compute(Deque<Parameter> deque) {
                ASN1Parameter v2 = popASN1Parameter(deque);
                ASN1Parameter v1 = popASN1Parameter(deque);

                // is like "id -1"
                if (v2.asn1Class != null) {
                    return new ASN1Parameter(v2.asn1Class);
                } else if (v1.asn1Class != null) {
                    return new ASN1Parameter(v1.asn1Class);
                } else {
                    // TODO: Use counter64? Counter64? Gauge? etc.
                    ASN1Number para2 = (ASN1Number) v2.getValue();
                    ASN1Number para1 = (ASN1Number) v1.getValue();

                    return new ASN1Parameter(Integer32.valueOf(para1.longValue() - para2.longValue()));
                }
            }

            public String toString() {
                return MINUS_OP;
            }
        }

        public static final class PlusOperator extends Operator {

            static final String PLUS_OP = "+";

            public static final PlusOperator INSTANCE = new PlusOperator();

            /**
             * Type-only operands are handled as in MinusOperator. Value operands are combined by
             * kind: Counter64, Integer32 and Counter pairs are added; an Oid on the left is
             * extended by the right Oid or by a number converted with toOid(false); two
             * OctetStrings are concatenated.
             */
            public Parameter compute(Deque<Parameter> deque) {
                
                ASN1Parameter v2 = popASN1Parameter(deque);
                ASN1Parameter v1 = popASN1Parameter(deque);

                // is like "id +1"
                if (v2.asn1Class != null) {
                    return new ASN1Parameter(v2.asn1Class);
                } else if (v1.asn1Class != null) {
                    return new ASN1Parameter(v1.asn1Class);
                } else {
                    ASN1Class value2 = v2.getValue();
                    ASN1Class value1 = v1.getValue();
                    ASN1Class returnValue = null;
                    if ((value1 instanceof Counter64) && (value2 instanceof Counter64)) {
                        returnValue = ((Counter64) value1).add((Counter64) value2);
                    } else if ((value1 instanceof Integer32) && (value2 instanceof Integer32)) {
                        returnValue = ((Integer32) value1).add(((Integer32) value2).longValue());
                    } else if ((value1 instanceof Counter) && (value2 instanceof Counter)) {
                        returnValue = ((Counter) value1).add(((Counter) value2).longValue());
                    } else if (value1 instanceof Oid) {
                        if (value2 instanceof ASN1Number) {
                            returnValue = ((Oid) value1).concat(((ASN1Number) value2).toOid(false));
                        } else {
                            returnValue = ((Oid) value1).concat((Oid) value2);
                        }
                    } else if ((value1 instanceof OctetString) && (value2 instanceof OctetString)) {
                        returnValue = ((OctetString) value1).concat((OctetString) value2);
                    }
                    return new ASN1Parameter(returnValue);
                }
            }

            public String toString() {
                return PLUS_OP;
            }
        }

        public static final class EqualsOperator extends Operator {

            static final String EQUALS_OP = "==";

            public static final EqualsOperator INSTANCE = new EqualsOperator();

            /**
             * Pushes the boolean singleton that matches evaluateEqualOp's result.
             */
            public Parameter compute(Deque<Parameter> deque) throws InvalidRPNException {
                return evaluateEqualOp(deque) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
            }

            public String toString() {
                return EQUALS_OP;
            }
        }

        public static final class NotEqualsOperator extends Operator {

            static final String NOTEQUALS_OP = "!=";

            public static final NotEqualsOperator INSTANCE = new NotEqualsOperator();

            public Parameter compute(Deque<Parameter> deque) throws InvalidRPNException {
                // The exact negation of ==, so it throws the same exceptions for operands that
                // cannot be compared.
                return !evaluateEqualOp(deque) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
            }

            public String toString() {
                return NOTEQUALS_OP;
            }
        }

        public static final class OrOperator extends Operator {

            static final String OR_OP = "||";

            public static final OrOperator INSTANCE = new OrOperator();

            /**
             * Both operands are popped before they are combined, so both must be booleans even
             * when the left one is already true.
             */
            public Parameter compute(Deque<Parameter> deque) {
                boolean para2 = popBooleanValue(deque);
                boolean para1 = popBooleanValue(deque);

                return (para1 || para2) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
            }

            public String toString() {
                return OR_OP;
            }
        }

        public static final class AndOperator extends Operator {

            static final String AND_OP = "&&";

            public static final AndOperator INSTANCE = new AndOperator();

            /**
             * As with ||, both operands are popped and must be booleans; the result is true only
             * when both are true.
             */
            public Parameter compute(Deque<Parameter> deque) {
                boolean para2 = popBooleanValue(deque);
                boolean para1 = popBooleanValue(deque);

                return (para1 && para2) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
            }

            public String toString() {
                return AND_OP;
            }
        }

        public static final class MultiplyOperator extends Operator {

            static final String MULTIPLY_OP = "*";

            public static final MultiplyOperator INSTANCE = new MultiplyOperator();

            /**
             * Both operands must be numbers. The long product is returned as Integer32, e.g. 6 7 *
             * gives 42.
             */
            public Parameter compute(Deque<Parameter> deque) {
                ASN1Number para2 = popASN1Number(deque);
                ASN1Number para1 = popASN1Number(deque);
                // TODO: Use counter64? Counter64? Gauge? etc.

                return new ASN1Parameter(Integer32.valueOf(para1.longValue() * para2.longValue()));
            }

            public String toString() {
                return MULTIPLY_OP;
            }
        }

        public static final class DivideOperator extends Operator {

            static final String DIVIDE_OP = "/";

            public static final DivideOperator INSTANCE = new DivideOperator();

            /**
             * Long division truncates toward zero: 7 2 / gives 3, and a left value of -7 with
             * right 2 gives -3. A zero divisor throws ArithmeticException, which computeIntern
             * wraps.
             */
            public Parameter compute(Deque<Parameter> deque) {
                ASN1Number para2 = popASN1Number(deque);
                ASN1Number para1 = popASN1Number(deque);

                return new ASN1Parameter(Integer32.valueOf(para1.longValue() / para2.longValue()));
            }

            public String toString() {
                return DIVIDE_OP;
            }
        }

        public static final class GreaterOrEqualOperator extends Operator {

            static final String GREATER_OR_EQUAL_OP = ">=";

            public static final GreaterOrEqualOperator INSTANCE = new GreaterOrEqualOperator();

            /**
             * Compares with ASN1Number.compareTo when both operands carry values; a type-only
             * operand on either side makes the result true. The values are cast to ASN1Number
             * without a check.
             */
            public Parameter compute(Deque<Parameter> deque) {
                ASN1Parameter para2 = popASN1Parameter(deque);
                ASN1Parameter para1 = popASN1Parameter(deque);

                if ((para2.asn1Class == null) && (para1.asn1Class == null)) {
                    ASN1Number p2 = (ASN1Number) para2.value;
                    ASN1Number p1 = (ASN1Number) para1.value;

                    return (p1.compareTo(p2) >= 0)
                            ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                } else {
                    return BooleanParameter.TRUE_PARAMTER;
                }
            }

            public String toString() {
                return GREATER_OR_EQUAL_OP;
            }
        }

        public static final class GreaterThenOperator extends Operator {

            static final String GREATER_THEN_OP = ">";

            public static final GreaterThenOperator INSTANCE = new GreaterThenOperator();

            /**
             * Same scheme as >= but with a strict test, so it gives false when compareTo reports
             * the two values as equal.
             */
            public Parameter compute(Deque<Parameter> deque) {
                ASN1Parameter para2 = popASN1Parameter(deque);
                ASN1Parameter para1 = popASN1Parameter(deque);


                if ((para2.asn1Class == null) && (para1.asn1Class == null)) {
                    ASN1Number p2 = (ASN1Number) para2.value;
                    ASN1Number p1 = (ASN1Number) para1.value;

                    return (p1.compareTo(p2) > 0)
                            ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                } else {
                    return BooleanParameter.TRUE_PARAMTER;
                }
                
            }

            public String toString() {
                return GREATER_THEN_OP;
            }
        }

        public static final class LessThenOperator extends Operator {

            public static final String LESS_THEN_OP = "<";

            public static final LessThenOperator INSTANCE = new LessThenOperator();

            /**
             * For 3 5 <, 5 is popped first as para2 and 3 as para1, and 3 compared with 5 gives
             * true.
             */
            public Parameter compute(Deque<Parameter> deque) {
                ASN1Parameter para2 = popASN1Parameter(deque);
                ASN1Parameter para1 = popASN1Parameter(deque);

                if ((para2.asn1Class == null) && (para1.asn1Class == null)) {
                    ASN1Number p2 = (ASN1Number) para2.value;
                    ASN1Number p1 = (ASN1Number) para1.value;

                    return (p1.compareTo(p2) < 0)
                            ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                } else {
                    return BooleanParameter.TRUE_PARAMTER;
                }
            }

            public String toString() {
                return LESS_THEN_OP;
            }
        }

        public static final class LesserOrEqualOperator extends Operator {

            public static final String LESSER_OR_EQUAL_OP = "<=";

            public static final LesserOrEqualOperator INSTANCE = new LesserOrEqualOperator();

            /**
             * Same scheme as <, but equal values also give true.
             */
            public Parameter compute(Deque<Parameter> deque) {
                ASN1Parameter para2 = popASN1Parameter(deque);
                ASN1Parameter para1 = popASN1Parameter(deque);

                if ((para2.asn1Class == null) && (para1.asn1Class == null)) {
                    ASN1Number p2 = (ASN1Number) para2.value;
                    ASN1Number p1 = (ASN1Number) para1.value;

                    return (p1.compareTo(p2) <= 0)
                            ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                } else {
                    return BooleanParameter.TRUE_PARAMTER;
                }
            }

            public String toString() {
                return LESSER_OR_EQUAL_OP;
            }
        }

        /**
         * Named function written as # followed by a name, such as #mod. Any #-prefixed text
         * parses, and an unknown name fails only when it is computed.
         */
        public static final class UserOperator extends Operator {

            /**
             * Prefix that marks function tokens; Operator.tryParse tests for it with startsWith.
             */
            private static final String USER_OP = "#";

            private static final String BIT_SET_COUNT = USER_OP + "bitSetCount";

            private static final String BIT_SET_OR = USER_OP + "bitSetOr";

            private static final String BIT_SET_AND = USER_OP + "bitSetAnd";

            private static final String IS_BIT_SET = USER_OP + "isBitSet";

            private static final String ADD_INTEGER = USER_OP + "addInteger";

            private static final String MODULO = USER_OP + "mod";

            private static final String COALESCE = USER_OP + "coalesce";

            private static final String IS_NULL = USER_OP + "isNull";

            private static final String CONTAINS = USER_OP + "contains";

            private static final String IN = USER_OP + "in";

            /**
             * convert an number to gauge
             */
            private static final String TO_GAUGE = USER_OP + "toGauge";

            /**
             * get the hex string value
             */
            private static final String TO_STRING = USER_OP + "toString";

            /**
             * get the ASCII notation
             */
            private static final String TO_ASCII = USER_OP + "toAscii";

            /**
             * The full token text including the leading #, matched against the constants in
             * compute.
             */
            private final String function;

            public UserOperator(String function) {
                this.function = function;
            }

            /**
             * Each case pops its own operands, top first, and handles type-only operands in its
             * own way. Some cases return directly instead of through returnValue.
             */
            public final Parameter compute(Deque<Parameter> deque) throws InvalidRPNException {

                Parameter returnValue = null;

                switch (function) {
                    // Returns the left value unless it equals ASN1Null.INSTANCE, in which case it
                    // returns the right; a b #coalesce yields b when a resolves to ASN1Null.
                    // Type-only operands give a type-only result, with the right side checked
                    // first.
                    case COALESCE: {
                        ASN1Parameter p2 = popASN1Parameter(deque);
                        ASN1Parameter p1 = popASN1Parameter(deque);

                        if (p2.asn1Class != null) {
                            return new ASN1Parameter(p2.asn1Class);
                        } else if (p1.asn1Class != null) {
                            return new ASN1Parameter(p1.asn1Class);
                        } else {
                            ASN1Class para2 = p2.getValue();
                            ASN1Class para1 = p1.getValue();

                            returnValue = new ASN1Parameter(para1.equals(ASN1Null.INSTANCE) ? para2 : para1);
                        }
                    }
                        break;

                    // Concatenates an Oid built from the top number onto the operand below. An
                    // OctetString below is first read as Oid text through toDisplayString.
                    case ADD_INTEGER: {
                        ASN1Number para2 = popASN1Number(deque);

                        ASN1Class p1 = popASN1Class(deque);
                        
                        if(p1 instanceof OctetString){
                            p1 = new Oid(((OctetString)p1).toDisplayString());
                        } 
                                
                        // Anything other than an Oid or an OctetString fails this cast with
                        // ClassCastException.
                        Oid para1 = (Oid)p1;
                                
                        returnValue = new ASN1Parameter(para1.concat(new Oid(para2.longValue())));
                    }
                        break;

                    // Java long remainder, whose sign follows the left operand: 7 3 #mod gives 1,
                    // and a left value of -7 with right 3 gives -1. A zero right operand throws
                    // ArithmeticException, which computeIntern wraps.
                    case MODULO: {
                        ASN1Number para2 = popASN1Number(deque);
                        ASN1Number para1 = popASN1Number(deque);

                        returnValue = new ASN1Parameter(Integer32.valueOf(para1.longValue() % para2.longValue()));
                    }
                        break;

                    // The top operand is the bit index and the OctetString is below it. In type
                    // mode only the OctetString class passes, giving true; any other class throws
                    // with an empty message. An ASN1Null value gives false; otherwise the bit at
                    // the index is read from toBitSet, so flags 3 #isBitSet tests bit 3.
                    case IS_BIT_SET: {
                        ASN1Parameter para2 = popASN1Parameter(deque);

                        // Unlike the other pops here, this cast is unchecked, so a non-ASN1
                        // operand throws ClassCastException.
                        ASN1Parameter asn1Parameter = (ASN1Parameter) deque.pop();
                        if (asn1Parameter.asn1Class != null) {
                            if (asn1Parameter.asn1Class == OctetString.class) {
                                return BooleanParameter.TRUE_PARAMTER;
                            }
                            throw new InvalidRPNException("");
                        } else {
                            ASN1Class para1 = asn1Parameter.getValue();

                            if (para1.equals(ASN1Null.INSTANCE)) {
                                // is NULL
                                return BooleanParameter.FALSE_PARAMTER;
                            } else {
                                // read the bit from the OctetString
                                returnValue = ((OctetString) para1).toBitSet().get((int) ((ASN1Number) para2.getValue()).longValue()) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                            }
                        }
                    }
                        break;

                    // True when every listed bit is set in the OctetString below; flags (1,3)
                    // #bitSetAnd needs both bit 1 and bit 3. An empty list gives true. Items are
                    // cast to Integer32.
                    case BIT_SET_AND: {
                        List<ASN1Class> para2 = popList(deque);
                        OctetString para1 = popOctetString(deque);

                        boolean matched = true;

                        BitSet b1 = para1.toBitSet();

                        for (ASN1Class value : para2) {
                            if (!b1.get(((Integer32) value).getValue())) {
                                matched = false;
                                break;
                            }
                        }

                        returnValue = matched ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                    }
                        break;

                    // True when at least one listed bit is set, tested with BitSet.intersects
                    // against a set built from the list. An empty list gives false.
                    case BIT_SET_OR: {
                        List<ASN1Class> para2 = popList(deque);
                        OctetString para1 = popOctetString(deque);

                        BitSet b2 = para1.toBitSet();

                        BitSet b = new BitSet();

                        for (ASN1Class value : para2) {
                            b.set(((Integer32) value).getValue());
                        }

                        returnValue = b2.intersects(b) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                    }
                        break;

                    // Number of set bits in the OctetString, returned as Integer32.
                    case BIT_SET_COUNT:
                        returnValue = new ASN1Parameter(Integer32.valueOf(popOctetString(deque).toBitSet().cardinality()));
                        break;

                    // True only when the popped value equals ASN1Null.INSTANCE.
                    case IS_NULL: {
                        ASN1Class para = popASN1Class(deque);

                        returnValue = para.equals(ASN1Null.INSTANCE) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                    }
                        break;

                    // Re-types a number as Gauge through its long value; in type mode the result
                    // is the Gauge class.
                    case TO_GAUGE: {
                        ASN1Parameter p = popASN1Parameter(deque);
                        returnValue = (p.asn1Class != null)
                                ? new ASN1Parameter(Gauge.class) : new ASN1Parameter(Gauge.valueOf(((ASN1Number) p.getValue()).longValue()));
                    }
                        break;

                    // Tests whether the hex text of the right OctetString occurs within the hex
                    // text of the left. A type-only left operand gives true at once, after both
                    // operands are popped.
                    case CONTAINS: {
                        ASN1Parameter p2 = popASN1Parameter(deque);
                        ASN1Parameter p1 = popASN1Parameter(deque);

                        if(p1.asn1Class != null) return BooleanParameter.TRUE_PARAMTER;

                        OctetString para2 = (OctetString) p2.value;
                        OctetString para1 = (OctetString) p1.value;
                        returnValue = para1.toHexString().contains(para2.toHexString()) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                    }
                        break;

                    // Delegates to evaluateInOp, with the list on top and the candidate below.
                    case IN:
                        returnValue = evaluateInOp(deque) ? BooleanParameter.TRUE_PARAMTER : BooleanParameter.FALSE_PARAMTER;
                        break;

                    // Returns the display text of an OctetString as a StringParameter. Type mode
                    // yields an empty string, and other values throw with an empty message.
                    case TO_ASCII: {
                        ASN1Parameter p = popASN1Parameter(deque);

                        if (p.asn1Class != null) {
                            returnValue = new StringParameter("");
                        } else if(p.getValue() instanceof OctetString){
                            returnValue = new StringParameter(((OctetString) p.getValue()).toDisplayString());
                        } else {
                            throw new InvalidRPNException("");
                        }
                    }
                        break;

                    // Hex text for an OctetString, toString for a number, and an empty string in
                    // type mode.
                    case TO_STRING: {
                        ASN1Parameter p = popASN1Parameter(deque);
                        
                        if (p.asn1Class != null) {
                            returnValue = new StringParameter("");
                        } else if(p.getValue() instanceof OctetString){
                            returnValue = new StringParameter(((OctetString) p.getValue()).toHexString());
                        } else if(p.getValue() instanceof ASN1Number){
                            returnValue = new StringParameter(p.getValue().toString());
                        }
                    }
                        break;

                    // Unknown # names are rejected only here, at evaluation time.
                    default:
                        throw new InvalidRPNException("Invalid function: " + function);
                }

                return returnValue;
            }

            public final String toString() {
                return function;
            }
            
            /**
             * Writes some functions in infix form. COALESCE, IS_BIT_SET and MODULO take two
             * operands and are written as name(p1, p2); BIT_SET_COUNT takes one. Any other
             * function pushes its name alone.
             */
            private void toInfixString(Stack<String> expr) {
                switch (function) {
                    case COALESCE:
                    case IS_BIT_SET:
                    case MODULO: {
                        String p2 = expr.pop();
                        String p1 = expr.pop();
                        expr.push(function+"("+p1+", "+p2+")");
                        break;
                    }
                    case BIT_SET_COUNT: {
                        String p1 = expr.pop();
                        expr.push(BIT_SET_COUNT+"("+p1+")");
                        break;
                    }
                    default:
                        expr.push(function);
                        break;
                }
            }
        }

        /**
         * Compares the text exactly against each symbol. A # prefix creates a new UserOperator for
         * each token instead of a shared instance. Returns null when nothing matches, so the
         * parser can try variables next.
         */
        private static Operator tryParse(String text) {
            if (text.equals(Operator.NotOperator.NOT_OP)) {
                return Operator.NotOperator.INSTANCE;
            } else if (text.equals(Operator.MinusOperator.MINUS_OP)) {
                return Operator.MinusOperator.INSTANCE;
            } else if (text.equals(Operator.PlusOperator.PLUS_OP)) {
                return Operator.PlusOperator.INSTANCE;
            } else if (text.equals(Operator.EqualsOperator.EQUALS_OP)) {
                return Operator.EqualsOperator.INSTANCE;
            } else if (text.equals(Operator.NotEqualsOperator.NOTEQUALS_OP)) {
                return Operator.NotEqualsOperator.INSTANCE;
            } else if (text.equals(Operator.OrOperator.OR_OP)) {
                return Operator.OrOperator.INSTANCE;
            } else if (text.equals(Operator.AndOperator.AND_OP)) {
                return Operator.AndOperator.INSTANCE;
            } else if (text.equals(Operator.MultiplyOperator.MULTIPLY_OP)) {
                return Operator.MultiplyOperator.INSTANCE;
            } else if (text.equals(Operator.DivideOperator.DIVIDE_OP)) {
                return Operator.DivideOperator.INSTANCE;
            } else if (text.equals(Operator.GreaterOrEqualOperator.GREATER_OR_EQUAL_OP)) {
                return Operator.GreaterOrEqualOperator.INSTANCE;
            } else if (text.equals(Operator.LesserOrEqualOperator.LESSER_OR_EQUAL_OP)) {
                return Operator.LesserOrEqualOperator.INSTANCE;
            } else if (text.equals(Operator.GreaterThenOperator.GREATER_THEN_OP)) {
                return Operator.GreaterThenOperator.INSTANCE;
            } else if (text.equals(Operator.LessThenOperator.LESS_THEN_OP)) {
                return Operator.LessThenOperator.INSTANCE;
            } else if (text.startsWith(Operator.UserOperator.USER_OP)) {
                return new Operator.UserOperator(text);
            }

            return null;
        }
    }
}
