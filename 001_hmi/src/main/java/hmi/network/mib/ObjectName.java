/*
 * Holds a MIB definition name with an optional module namespace, parses and prints the
 * MODULE::name form, and orders names by namespace, then by name. A null namespace marks an
 * unqualified name, which prints as the bare name and sorts before any qualified one. Equality and
 * hashing use both parts, while equalsIgnoreNamespace compares the names only.
 */
package hmi.network.mib;

import java.util.Objects;

/**
 * The name of a MIB definition, qualified by its module name: {@code MODULE::name}.
 */
public final class ObjectName implements Comparable<ObjectName> {

    private static final String SEPARATOR = "::";

    private final String name;
    private final String namespace;

    /**
     * @param name {@code MODULE::name} or a bare name without namespace
     */
    public ObjectName(String name) {
        // Splits at the first separator: "A::b::c" gives namespace "A" and name "b::c", and
        // "ifIndex" gives name "ifIndex" with no namespace.
        int sep = name.indexOf(SEPARATOR);
        if (sep < 0) {
            this.name = name;
            this.namespace = null;
        } else {
            this.name = name.substring(sep + SEPARATOR.length());
            this.namespace = name.substring(0, sep);
        }
    }

    /**
     * Both parts are stored as given, so either may be null.
     */
    public ObjectName(String name, String namespace) {
        this.name = name;
        this.namespace = namespace;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public boolean isNamespaceSet() {
        return namespace != null;
    }

    public String getFullyQualifiedName() {
        return namespace == null ? name : namespace + SEPARATOR + name;
    }

    public boolean equalsIgnoreNamespace(ObjectName other) {
        return other != null && Objects.equals(name, other.name);
    }

    @Override
    public int compareTo(ObjectName o) {
        int c = compare(namespace, o.namespace);
        return c != 0 ? c : compare(name, o.name);
    }

    /**
     * Null ranks below any string, e.g. (null, "b") comes before ("a", "b"), and two nulls are
     * equal.
     */
    private static int compare(String a, String b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ObjectName)) {
            return false;
        }
        ObjectName o = (ObjectName) obj;
        return Objects.equals(name, o.name) && Objects.equals(namespace, o.namespace);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, namespace);
    }

    @Override
    public String toString() {
        return getFullyQualifiedName();
    }
}
