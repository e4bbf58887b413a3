package hmi.network.mib;

/**
 * Maps names of MIB modules and definitions between their MIB form and another form. This mapper is the
 * identity; subclasses map names.
 */
public class NameMapper {

    /**
     * @param from a MIB name, may be null
     * @return the mapped name (null for null)
     */
    public String getTo(String from) {
        return from;
    }

    /**
     * @param to a mapped name, may be null
     * @return the MIB name (null for null)
     */
    public String getFrom(String to) {
        return to;
    }
}
