package hmi.network.http;

/**
 * Constants of the HTTP protocol family.
 */
public final class HttpConstants {

    private HttpConstants() {
    }

    /**
     * The URL protocols with their standard ports.
     */
    public enum Protocol {
        HTTPS("https", 443);

        private final String name;

        private final int standardPort;

        Protocol(final String name, final int standardPort) {
            this.name = name;
            this.standardPort = standardPort;
        }

        /**
         * @param protocol e.g. {@link java.net.URL#getProtocol()}
         * @return true if it names this protocol
         */
        public boolean isProtocol(final String protocol) {
            return name.equalsIgnoreCase(protocol);
        }

        /**
         * @return the port used when a URL names none
         */
        public int getStandardPort() {
            return standardPort;
        }

        /**
         * @param port a port
         * @return true if it is the standard port, or -1 (none given)
         */
        public boolean isStandardPort(final int port) {
            return port == standardPort || port == -1;
        }
    }
}
