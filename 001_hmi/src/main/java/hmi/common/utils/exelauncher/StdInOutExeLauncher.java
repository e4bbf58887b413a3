package hmi.common.utils.exelauncher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Starts an executable in the working directory and talks to it through its standard streams.
 */
public class StdInOutExeLauncher {

    private static final Logger LOGGER = Logger.getLogger(StdInOutExeLauncher.class.getName());

    /**
     * Receives the lines that the process writes.
     */
    @FunctionalInterface
    public interface LinePrintWriter {

        /**
         * @param line one line, without its line end
         */
        void println(String line);
    }

    private final String[] command;

    private Process process;

    /**
     * @param command the executable and its arguments
     */
    public StdInOutExeLauncher(final String[] command) {
        this.command = command.clone();
    }

    /**
     * Starts the process.
     *
     * @throws IOException if it cannot be started
     */
    public void start() throws IOException {
        process = new ProcessBuilder(command).start();
    }

    /**
     * Writes text to the standard input of the process.
     *
     * @param text e.g. a command and its line end
     */
    public void writeToStdin(final String text) {
        try {
            OutputStream out = process.getOutputStream();
            out.write(text.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Write to stdin failed: {0}", ex.getMessage());
        }
    }

    /**
     * Ends the process.
     *
     * @param force true to kill it at once
     */
    public void destroy(final boolean force) {
        if (force) {
            process.destroyForcibly();
        } else {
            process.destroy();
        }
    }

    /**
     * Blocks until the process has ended.
     */
    public void waitForCompletion() {
        try {
            process.waitFor();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Hands each line of the standard output to the writer; blocks until the output ends.
     *
     * @param writer receives the lines
     */
    public void setStdoutLinePrintWriter(final LinePrintWriter writer) {
        pump(process.getInputStream(), writer);
    }

    /**
     * Hands each line of the standard error to the writer; blocks until the output ends.
     *
     * @param writer receives the lines
     */
    public void setStderrLinePrintWriter(final LinePrintWriter writer) {
        pump(process.getErrorStream(), writer);
    }

    private static void pump(final InputStream in, final LinePrintWriter writer) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                writer.println(line);
            }
        } catch (IOException ex) {
            LOGGER.log(Level.FINE, "Process output ended: {0}", ex.getMessage());
        }
    }
}
