/*
 * Splits a database connection URL into protocol parts, optional credentials, host, port and query
 * properties. The constructor does all the parsing once and stores the results in final fields
 * that the getters read. The text before :// (or before ? when there is no ://) is cut at colons
 * by the nested Protocol class. The text between :// and ? yields user, password, host and port,
 * and the text after ? is split at & into key=value properties.
 */
package hmi.network.base.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * This class supports the fragments of the SQL-database url.
 *
 * e.g.: jdbc:mysql://192.168.0.1:3306
 *
 * @see Properties
 *
 */
public class DatabaseURL {

    /**
     * Host
     */
    private final String host;

    /**
     * Port
     */
    private final Integer port;

    /**
     * Supports the url protocol part
     * e.g.: jdbc:mysql
     */
    private final Protocol protocol;

    /**
     * Username for authentication
     */
    private final String username;

    /**
     * Password for authentication
     */
    private final String password;

    /**
     * Holds all properties
     */
    private final Properties query = new Properties();
    private static final String QUERY_SEP = "&";

    /**
     *
     * @param url String which represents the full database url
     */
    public DatabaseURL(final String url) {

        /*
         * Get indizes
         */
        final int addressIndex = url.indexOf("://");
        final int propertyStartIndex = url.indexOf("?");

        // Without :// or ?, the whole URL is the protocol string; without ://, host, port,
        // username and password all stay null.
        String protocolString = url;
        if (addressIndex != -1) {
            protocolString = (url.substring(0, addressIndex));
        } else if (propertyStartIndex != -1) {
            protocolString = (url.substring(0, propertyStartIndex));
        }
        protocol = new Protocol(protocolString);
        if (addressIndex == -1) {
            host = null;
            port = null;
            username = null;
            password = null;
        } else
        /*
         * Set host and port
         */
        {
            final String hostDefinition = url.substring(
                    addressIndex + 3,
                    propertyStartIndex == -1 ? url.length() : propertyStartIndex);
            String ip;
            final int credentialsSep = hostDefinition.indexOf("@");
            if (credentialsSep == -1) {
                username = null;
                password = null;
                ip = hostDefinition;
            } else {
                // The first colon before the first @ divides user from password, so the password
                // may contain more colons; with no colon the whole part is the username and
                // password stays null.
                final int userPasswordSep = hostDefinition.substring(0, credentialsSep).indexOf(":");
                username = hostDefinition.substring(0, userPasswordSep == -1 ? credentialsSep : userPasswordSep);
                password = userPasswordSep == -1 ? null : hostDefinition.substring(userPasswordSep + 1, credentialsSep);
                ip = hostDefinition.substring(credentialsSep + 1);
            }

            // Bracketed hosts such as [::1]:5432 are split at ]: rather than at the first colon,
            // because IPv6 literals contain colons; here portSep is 4, the host becomes ::1 and
            // the port 5432.
            if (hostDefinition.contains("[")) {
                final int portSep = ip.indexOf("]:");
                if (portSep == -1) {
                    host = ip.replace("[", "").replace("]", "");
                    port = null;
                } else {
                    host = ip.substring(0, portSep + 1).replace("[", "").replace("]", "");
                    // Integer.parseInt throws NumberFormatException when the port text is not a
                    // number, and the constructor lets it propagate.
                    port = Integer.parseInt(ip.substring(portSep + 2));
                }
            } else {
                final int portSep = ip.indexOf(":");
                if (portSep == -1) {
                    host = ip;
                    port = null;
                } else {
                    host = ip.substring(0, portSep);
                    port = Integer.parseInt(ip.substring(portSep + 1));
                }
            }
        }
        /*
         * Load all properties
         */
        if (propertyStartIndex != -1) {
            final String propertyString = url.substring((propertyStartIndex + 1));
            // StringTokenizer skips empty tokens, so a&&b acts like a&b. Each token is split at
            // its first =, so a value may itself contain =; a token without = makes substring(0,
            // -1) throw, and a repeated key keeps its last value.
            final StringTokenizer st = new StringTokenizer(propertyString, QUERY_SEP);
            while (st.hasMoreTokens()) {
                final String nextToken = st.nextToken();
                final int sep = nextToken.indexOf("=");
                query.setProperty(
                        nextToken.substring(0, sep),
                        nextToken.substring(sep + 1));
            }
        }

    }

    /**
     * Returns the Protocol object itself as the Iterable; its iterators do not support remove.
     */
    public Iterable<String> getProtocolIterator() {
        return protocol;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public boolean isUsernameSet() {
        return username != null;
    }

    public String getUsername() {
        return username;
    }

    public boolean isPasswordSet() {
        return password != null;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Returns the internal Properties instance, so changes made through it are seen by later
     * calls.
     */
    public Properties getProperties() {
        return query;
    }

    /**
     *
     * Supports the protocol fragment
     */
    private static class Protocol implements Iterable<String> {

        /**
         * Protocol parts in URL order, e.g. jdbc and mysql for jdbc:mysql; consecutive colons
         * produce no empty part.
         */
        private final List<String> protocolList = new ArrayList<String>();
        private static final String SEP = ":";

        private Protocol(final String protocols) {
            final StringTokenizer st = new StringTokenizer(protocols, SEP);
            while (st.hasMoreElements()) {
                protocolList.add(st.nextToken());
            }
        }

        @Override
        public Iterator<String> iterator() {
            // Each call returns a new iterator starting at index 0 over the same list, which is
            // filled only in the constructor, so every iteration sees the same sequence.
            return new Iterator<String>() {

                int index = 0;

                @Override
                public boolean hasNext() {
                    return index < protocolList.size();
                }

                @Override
                public String next() {
                    final String value = protocolList.get(index);
                    index++;
                    return value;
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException("remove");
                }
            };
        }
    }

}
