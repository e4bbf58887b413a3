/*
 * Keeps named numbers in the order they were added and looks them up in both directions:
 * getEnumInt maps a name to its number and getEnumString maps a number back to its name. Both scan
 * the list linearly and throw a MibException when nothing matches.
 */
package hmi.network.mib;

import hmi.network.base.asn1.Integer32;

import java.util.ArrayList;
import java.util.List;

/**
 * The named numbers of an enumerated INTEGER, or the named bits of a BITS syntax.
 */
public class MibEnum {

    private final List<Entry> enumList = new ArrayList<>();

    public void addEntry(String name, int value) {
        // Duplicate names or values are not rejected; the lookups below return whichever entry was
        // added first.
        enumList.add(new Entry(name, value));
    }

    public Integer32 getEnumInt(String name) throws MibException {
        for (Entry e : enumList) {
            if (e.name.equals(name)) {
                return e.getIntValue();
            }
        }
        throw MibException.singleValueException(MibException.Type.MIB_ENUM_NOT_FOUND_VALUE, name,
                "No enumeration named <" + name + "> in " + this);
    }

    public String getEnumString(Integer32 value) throws MibException {
        for (Entry e : enumList) {
            // The number is compared with each entry's int, so the first entry holding that number
            // supplies the name.
            if (e.value == value.getValue()) {
                return e.name;
            }
        }
        throw MibException.singleValueException(MibException.Type.MIB_ENUM_NOT_FOUND_INDEX, String.valueOf(value),
                "No enumeration for value <" + value + "> in " + this);
    }

    public List<Entry> getEnumList() {
        return enumList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (Entry e : enumList) {
            // The builder starts as "{", so a length above 1 means an entry is already written;
            // entries (up, 1) and (down, 2) give "{up(1), down(2)}".
            if (sb.length() > 1) {
                sb.append(", ");
            }
            sb.append(e.name).append('(').append(e.value).append(')');
        }
        return sb.append('}').toString();
    }

    /**
     * One named number.
     */
    public static class Entry {

        private final String name;
        private final int value;

        Entry(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public Integer32 getIntValue() {
            return Integer32.valueOf(value);
        }
    }
}
