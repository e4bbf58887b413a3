package hmi.common.utils.jar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarOutputStream;
import java.util.zip.GZIPInputStream;
import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * Writes a downloaded jar, which may come pack200-packed or gzip-compressed, as a plain jar file.
 */
public final class PackUtilities {

    private static final int PACK200_MAGIC = 0xCAFED00D;

    private PackUtilities() {
    }

    /**
     * Reads a pack200 stream, a gzip stream or a jar, and writes the jar file.
     *
     * @param unpacker unpacks pack200 streams
     * @param in the data, closed afterwards
     * @param outputFile the jar file to write
     * @throws IOException if reading or writing fails
     */
    public static void extract(final Pack200.Unpacker unpacker, final InputStream in, final File outputFile)
        throws IOException {
        try (InputStream input = new BufferedInputStream(in)) {
            InputStream data = input;
            input.mark(4);
            if (input.read() == 0x1f && input.read() == 0x8b) {
                input.reset();
                data = new BufferedInputStream(new GZIPInputStream(input));
            } else {
                input.reset();
            }
            data.mark(4);
            int magic = 0;
            for (int i = 0; i < 4; i++) {
                magic = (magic << 8) | (data.read() & 0xff);
            }
            data.reset();
            File tmp = new File(outputFile.getPath() + ".part");
            if (magic == PACK200_MAGIC) {
                try (OutputStream out = new FileOutputStream(tmp); JarOutputStream jar = new JarOutputStream(out)) {
                    unpacker.unpack(data, jar);
                }
            } else {
                Files.copy(data, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(tmp.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
