/*
 * Defines a query column whose value is computed from an RPN expression over other attributes,
 * named by its alias. The expression is parsed once when the column is built. It is evaluated in
 * two ways: against row data for values, and against column classes to infer its result Syntax.
 * The variables it needs are exposed as attributes. The column is always reported as read-only.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.RPNExpression;
import hmi.network.mib.Mib;
import hmi.network.mib.Syntax;

import java.util.ArrayList;
import java.util.List;

class RPNColumn extends Column {

    private final RPNExpression rpnExpression;

    /**
     * Built lazily by getAttributeList and reused afterwards; it stays null until that first call.
     */
    private List<Attribute> attributeList;

    /**
     * Parse errors are reported through getException rather than thrown, so this constructor
     * rethrows them as IllegalArgumentException; a bad expression never yields a column.
     */
    RPNColumn(final String rpnExpression, final String alias) {
        super(alias);
        this.rpnExpression = new RPNExpression(rpnExpression);
        Exception rpnException = this.rpnExpression.getException();
        if (rpnException != null) {
            throw new IllegalArgumentException(rpnException);
        }
    }

    @Override
    List<Attribute> getAttributeList() {
        // Adds one Attribute per required variable; an expression using two variable names gives
        // two attributes.
        if (attributeList == null) {
            attributeList = new ArrayList<>();
            for (String name: rpnExpression.getRequiredVariables()) {
                attributeList.add(new Attribute(ColumnName.parse(name)));
            }
        }
        return attributeList;
    }

    @Override
    Object getValue(RPNExpression.Source entry) {
        try {
            return rpnExpression.evaluate(entry);
        } catch (RPNExpression.InvalidRPNException ex) {
            // Wraps the checked evaluation error so callers need not handle it.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString() {
        return this.rpnExpression.toInfixString() + " as " + super.getAlias();
    }

    @Override
    Syntax getSyntax(List<Column> columnList, Mib mib) {
        // Resolves each variable to an ASN.1 class instead of a value, so evaluation yields the
        // result type without row data. Plain attributes match by name, and other RPN columns are
        // searched through their required attributes.
        RPNExpression.ClassSource source = new RPNExpression.ClassSource() {
            @Override
            public Class getValue(String varName) {
                for (Column column : columnList) {
                    if (column instanceof Attribute && column.getName().equals(varName)) {
                        return column.getSyntax(null, mib).getAsn1Class();
                    }
                    if (column instanceof RPNColumn) {
                        for (Attribute childColumn : column.getAttributeList()) {
                            if (childColumn.hasName(varName)) {
                                return childColumn.getSyntax(null, mib).getAsn1Class();
                            }
                        }
                    }
                }
                // A variable with no matching column stops type inference.
                throw new UnsupportedOperationException("No value for: " + varName);
            }
        };
        try {
            return this.convert2Class(this.rpnExpression.evaluate(source));
        } catch (RPNExpression.InvalidRPNException ex) {
            throw new UnsupportedOperationException("for RPN expression: " + this.rpnExpression.toString(), ex);
        }
    }

    private Syntax convert2Class(RPNExpression.Parameter parameter) {
        final Syntax syntax;
        // ASN.1 results use their declared class, falling back to the value's runtime class when
        // none is set.
        if (parameter instanceof RPNExpression.Parameter.ASN1Parameter) {
            RPNExpression.Parameter.ASN1Parameter p = (RPNExpression.Parameter.ASN1Parameter) parameter;
            syntax = Syntax.create(
                    p.getAsn1Class() != null
                    ? p.getAsn1Class()
                    : p.getValue().getClass());
        } else if (parameter instanceof RPNExpression.Parameter.BooleanParameter) {
            syntax = ExtSyntax.createBoolean();
        } else if (parameter instanceof RPNExpression.Parameter.StringParameter) {
            syntax = ExtSyntax.createString();
        } else {
            // Any other parameter kind has no Syntax mapping.
            throw new IllegalArgumentException("No conversion for: " + parameter);
        }
        return syntax;
    }

    @Override
    boolean isWritable(final Mib mib) {
        // Computed values are read-only whatever the Mib holds.
        return false;
    }
}
