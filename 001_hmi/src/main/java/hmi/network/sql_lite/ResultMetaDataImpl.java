/*
 * Holds per-column metadata for a query result as an ordered list of ColInfo entries and answers
 * lookups either by one-based position or by name. Name-based getters go through getColumnIndex,
 * which scans the list and takes the first column whose hasName matches, so they all throw its
 * IllegalArgumentException when nothing matches. Entries come from the constructor's list or are
 * appended with add.
 */
package hmi.network.sql_lite;

import hmi.network.base.asn1.ASN1Class;
import hmi.network.mib.Ranges;
import hmi.network.mib.Syntax;

import java.util.ArrayList;
import java.util.List;

/**
 * Result set MetaData implementation
 */

class ResultMetaDataImpl implements ResultMetaData{

    static class ColInfo {
        private final Column column;
        private final Syntax syntax;
        private final boolean writable;
        private final ASN1Class defaultValue;

        ColInfo(Column column, Syntax syntax, boolean writable, ASN1Class defaultValue) {
            this.syntax = syntax;
            this.column = column;
            this.writable = writable;
            this.defaultValue = defaultValue;
        }

        /**
         * Numeric syntaxes get width 5. Octet strings with a fixed-size range get that range's
         * maximum, so a size fixed at 6 gives 6. Everything else, including octet strings without
         * a fixed size, falls back to 10.
         */
        private int getColumnDisplaySize() {
            if (getSyntax().isEncodedAsNumber())
                return 5;
            else if (getSyntax().isEncodedAsOctetString()) {
                Ranges r = getSyntax().getSize();
                if (r != null && r.hasFixedSize()) {
                    long max = r.getMax();
                    return (int)max;
                }
            }

            return 10;
        }

        private Syntax getSyntax() {
            return syntax;
        }

        private boolean isWritable() {
            return writable;
        }

        private ASN1Class getDefaultValue() {
            return defaultValue;
        }

    }

    /**
     * The no-argument constructor keeps this empty list, while the list constructor replaces it
     * with the caller's list, so add then appends to that caller's list.
     */
    private List<ColInfo> colList = new ArrayList<ColInfo>();

    ResultMetaDataImpl(List<ColInfo> attributeList) {
        colList = attributeList;
    }

    ResultMetaDataImpl() {
    }

    void add(ColInfo colInfo) {
        colList.add(colInfo);
    }


    @Override
    public int getColumnCount() {
        return colList.size();
    }

    @Override
    public int getColumnDisplaySize(int column) {
        // The column number is one-based, so 0 or a value above getColumnCount makes the list
        // throw IndexOutOfBoundsException.
        return colList.get(column - 1).getColumnDisplaySize();
    }

    @Override
    public Syntax getSyntax(String columnName) {
        return colList.get(getColumnIndex(columnName) - 1).getSyntax();
    }

    @Override
    public String getColumnName(int column) {
        return colList.get(column - 1).column.getIdentifier();
    }

    Column getColumnAttribute(int column) {
        return colList.get(column - 1).column;
    }



    @Override
    public int getColumnIndex(String columnLabel) throws IllegalArgumentException {
        // Returns the first match as a one-based position, so a match at list index 2 gives 3.
        for(int i = 0; i < colList.size(); i++)
            if (colList.get(i).column.hasName(columnLabel)) {
                return i + 1;
            }
        throw new IllegalArgumentException("Column not found <" + columnLabel + ">");
    }

    /**
     * Unlike getColumnIndex, this collects every matching position and returns an empty list
     * instead of throwing when no column matches.
     */
    List<Integer> getColumnIndices(String columnLabel) throws IllegalArgumentException {
        List<Integer> l = new ArrayList<>();

        for(int i = 0; i < colList.size(); i++) {
            if (colList.get(i).column.hasName(columnLabel)) {
                l.add(i + 1);
            }
        }

        return l;
    }


    @Override
    public boolean hasColumnName(String columnLabel) {
        for(ColInfo col: colList) {
            if (col.column.hasName(columnLabel)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only columns with an alias set count, so a name that matches only non-aliased columns gives
     * false.
     */
    boolean isAlias(String columnLabel) {
        for(ColInfo col: colList) {
            if (col.column.isAliasSet() && col.column.hasName(columnLabel)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public boolean isWritable(String columnName) {
        return colList.get(getColumnIndex(columnName) - 1).isWritable();
    }

    @Override
    public ASN1Class getDefaultValue(String columnName) {
        return colList.get(getColumnIndex(columnName) - 1).getDefaultValue();
    }


    @Override
    public int getColumnType(int column) {
        // Goes from position to name and back through getColumnIndex, so when two columns share a
        // name, the syntax used is that of the first of them.
        return SQLUtils.getSQLType(getSyntax(getColumnName(column)));
    }
}
