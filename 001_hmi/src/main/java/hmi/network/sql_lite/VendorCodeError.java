package hmi.network.sql_lite;

/**
 * Vendor codes of the SQLExceptions raised by this package.
 */
public class VendorCodeError {

    private VendorCodeError() {
    }

    public enum Error {
        WRONG_DATA_TYPE(1),
        COLUMN_CANNOT_BE_RESOLVED(2),
        ALIAS_MISSING(3),
        INVALID_TABLE(4),
        TABLE_ALIAS_NOT_FOUND(5),
        ORDER_BY_COLUMN_MISSING(6),
        AUGMENTED_TABLES_MUST_NOT_HAVE_AN_ON_CLAUSE(7),
        INVALID_CONDITIONAL_JOIN(8),
        TABLE_NOT_FOUND(9),
        AMBIGOUS_COLUMN(10),
        MISSING_INDEX_VARS(11),
        EXTENDED_ERROR(12);

        private final int code;

        private Error(int code) {
            this.code = code;
        }

        /**
         * @return the vendor code of an SQLException with this error
         */
        public int getCode() {
            return code;
        }
    }
}
