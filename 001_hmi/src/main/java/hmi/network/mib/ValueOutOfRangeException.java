package hmi.network.mib;

/**
 * A value lies outside the size or value range of its syntax.
 */
public class ValueOutOfRangeException extends NotConvertableException {

    public ValueOutOfRangeException(String msg) {
        super(msg);
    }
}
