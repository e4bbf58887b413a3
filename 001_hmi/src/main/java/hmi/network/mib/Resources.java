package hmi.network.mib;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Lists the resources of a class path.
 */
public final class Resources {

    private Resources() {
    }

    /**
     * @param pattern matched against the whole resource name, e.g. {@code mibs/IF-MIB.txt}
     * @param classPath directories and jars separated by the path separator
     * @return the names of the matching resources, relative to their class-path entry
     */
    public static Collection<String> getResources(Pattern pattern, String classPath) {
        List<String> names = new ArrayList<>();
        for (String element : classPath.split(File.pathSeparator)) {
            File file = new File(element);
            if (file.isDirectory()) {
                Path root = file.toPath();
                try (Stream<Path> paths = Files.walk(root)) {
                    paths.filter(Files::isRegularFile)
                            .map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                            .filter(n -> pattern.matcher(n).matches()).forEach(names::add);
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            } else if (file.isFile()) {
                try (ZipFile zip = new ZipFile(file)) {
                    for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
                        String name = e.nextElement().getName();
                        if (pattern.matcher(name).matches()) {
                            names.add(name);
                        }
                    }
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            }
        }
        return names;
    }
}
