package hmi.common.utils.exelauncher;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Standard input of a program that a launcher started.
 */
public final class StdIn {

    private StdIn() {
    }

    /**
     * Makes {@link System#in} read the process' own standard input, line by line.
     *
     * @throws IOException if the standard input is closed
     */
    public static void fix() throws IOException {
        FileInputStream in = new FileInputStream(FileDescriptor.in);
        in.available();
        System.setIn(in);
    }
}
