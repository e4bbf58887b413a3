package hmi.network.http.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The TLS certificates the user trusts, by host and port: one line "host port fingerprint" per entry.
 */
public class KnownHosts {

    private static final Logger LOGGER = Logger.getLogger(KnownHosts.class.getName());

    /**
     * The result of a look-up.
     */
    public enum HostKey {
        IS_OK, IS_NEW, HAS_CHANGED
    }

    private final File file;
    /**
     * Key is "host port", value the fingerprint; the TreeMap makes save write the entries sorted
     * by key.
     */
    private final Map<String, String> entries = new TreeMap<>();

    /**
     * Reads the file if it exists.
     *
     * @param filename the file
     */
    public KnownHosts(String filename) {
        file = new File(filename);
        if (file.isFile()) {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    // Lines without exactly three fields, blank ones included, are skipped and are
                    // gone after the next save.
                    String[] fields = line.trim().split("\\s+");
                    if (fields.length == 3) {
                        // A later line for the same host and port replaces an earlier one.
                        entries.put(fields[0] + " " + fields[1], fields[2]);
                    }
                }
            } catch (IOException ex) {
                // Entries read before the failure are kept and the object stays usable.
                LOGGER.log(Level.WARNING, "cannot read " + file, ex);
            }
        }
    }

    /**
     * @param hostname the host
     * @param port the port
     * @param hexFingerprint the certificate's fingerprint
     * @return whether the certificate is the known one, a new host or a changed certificate
     */
    public HostKey isKnown(String hostname, int port, String hexFingerprint) {
        // The same host on another port is a separate entry.
        String known = entries.get(hostname + " " + port);
        if (known == null) {
            return HostKey.IS_NEW;
        }
        // Exact, case-sensitive comparison, so the fingerprint must be written the same way as the
        // stored one.
        return known.equals(hexFingerprint) ? HostKey.IS_OK : HostKey.HAS_CHANGED;
    }

    /**
     * Adds or replaces the entry of a host (in memory; see {@link #save()}).
     *
     * @param hostname the host
     * @param port the port
     * @param hexFingerprint the certificate's fingerprint
     */
    public void addCertToKnownHosts(String hostname, int port, String hexFingerprint) {
        entries.put(hostname + " " + port, hexFingerprint);
    }

    /**
     * Writes all entries to the file.
     *
     * @throws IOException if writing fails
     */
    public void save() throws IOException {
        // Replaces the whole file with the entries held in memory.
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8))) {
            for (Map.Entry<String, String> entry : entries.entrySet()) {
                out.println(entry.getKey() + " " + entry.getValue());
            }
            // the writer keeps its errors to itself
            if (out.checkError()) {
                throw new IOException("Cannot write " + file);
            }
        }
    }
}
