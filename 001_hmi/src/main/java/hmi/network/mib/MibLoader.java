/*
 * Turns MIB sources into MibDefinitions and transfers them into the Mib given to the constructor.
 * Sources can be semicolon-separated glob paths, classpath resources matching a pattern, URLs,
 * readers, or XML input. Text is parsed through MibDefLoader on one thread or several, depending
 * on singleThreaded, which is false by default. XML goes through MibDefLoader.parseXML with the
 * mib's name mapper. Each result is passed to MibUtils.transfer together with
 * ignoreMultipleDefinitions, so both flags must be set before loading.
 */
package hmi.network.mib;

import com.google.gwt.core.shared.GwtIncompatible;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Loads Mib definitions into a {@link Mib} instance.
 * 
 */
@GwtIncompatible
public class MibLoader {
	private boolean singleThreaded = false;
	private boolean ignoreMultipleDefinitions = false;
	private final Mib mib;

	private static final Logger LOGGER = Logger.getLogger("MIB");

	/**
	 * Constructor.
	 * 
	 * @param mib The mib object that the mib loader will use to load the mib definitions into.
	 */
	public MibLoader(Mib mib) {
		this.mib = mib;
	}

	/**
	 * Returns this so that setters can be chained before a load call.
	 */
	public MibLoader setIgnoreMultipleMibDefintions(boolean ignoreMultipleDefinitions) {
		this.ignoreMultipleDefinitions = ignoreMultipleDefinitions;
		return this;
	}

	/**
	 * Load mibs from a given dir
	 * 
	 * @param mibDir the String with the path to the mib files
	 * @throws MibException
	 * @throws IOException
	 */
	public void loadMibs(String mibDir) throws MibException, IOException {
		List<Reader> availMibReaders = build(mibDir);
		load(availMibReaders.toArray(new Reader[0]));
	}

	private List<Reader> build(String mibDirs) throws IOException {
		List<Reader> availMibReaders = new ArrayList<>();

		for (String mibDir : mibDirs.split(";")) {
			int sep = Math.max(mibDir.lastIndexOf("/"), mibDir.lastIndexOf(File.separator));
			String pattern = mibDir.substring(sep + 1);
			Path startingDir = Paths.get(sep == -1 ? "." : mibDir.substring(0, sep));
			final PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);

			FileVisitor<Path> matcherVisitor = new SimpleFileVisitor<Path>() {

				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attribs) {
					Path name = startingDir.relativize(file);
					if (matcher.matches(name)) {
						try {
							availMibReaders.add(new FileReader(file.toFile()));
						} catch (FileNotFoundException ex) {
							// visitFile here declares no checked exception, so a file that cannot
							// be opened ends the walk through an unchecked wrapper.
							throw new RuntimeException(ex);
						}
					}
					return FileVisitResult.CONTINUE;
				}

			};

			Files.walkFileTree(startingDir, matcherVisitor);
		}

		return availMibReaders;
	}

	/**
	 * Load mibs from given dir in xml format.
	 * 
	 * @param mibDir the dir string with the path to the mib files in XML format
	 * @throws MibException
	 * @throws IOException
	 * @throws SAXException
	 */
	public void loadXMLFromPath(String mibDir) throws MibException, IOException, SAXException {
		List<Reader> availMibReaders = build(mibDir);
		List<InputSource> l = new ArrayList<>();

		for (Reader r : availMibReaders) {
			l.add(new InputSource(r));
		}

		loadXML(l.toArray(new InputSource[0]));
	}

	/**
	 * Resource names are matched against the class path; each one is opened as a classpath
	 * resource with a leading "/" if one exists, and as a file path otherwise.
	 */
	public Mib load(final Pattern filePattern) throws FileNotFoundException, MibException {
		List<String> availMibs = new ArrayList<>();

		availMibs.addAll(Resources.getResources(filePattern, System.getProperty("java.class.path")));

		List<InputStreamReader> availMibReaders = new ArrayList<>();

		for (String availMib : availMibs) {
			InputStream is = MibLoader.class.getResourceAsStream("/" + availMib);
			availMibReaders.add(new InputStreamReader(is == null ? new FileInputStream(availMib) : is));
		}
		load(availMibReaders.toArray(new InputStreamReader[0]));
		return mib;
	}

	public static URL[] getURLsFromFiles(File[] files) {
		URL[] urls = new URL[files.length];
		for (int i = 0; i < urls.length; i++) {
			try {
				urls[i] = files[i].toURL();
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}
		return urls;
	}

	/**
	 * loads the given mib files.
	 * 
	 * @throws MibException
	 */
	public void load(URL... mibFiles) throws MibException {
		MibUtils.transfer(mib, parse(mibFiles), ignoreMultipleDefinitions);
	}

	/**
	 * Builds a new Mib and loads the named modules from XML resources, using that Mib's own name
	 * mapper.
	 */
	public static Mib load(String... mibNames) throws MibException {
		Mib mib = new Mib();
		MibUtils.load(mib, new MibXmlResource(mib.getNameMapper()), mibNames);
		return mib;
	}

	/**
	 * For a jar URL, the text after "!" (for example "/mibs/A.txt" from
	 * "jar:file:/x.jar!/mibs/A.txt") is loaded as a classpath resource instead of opening the URL.
	 * Content is decoded as ISO-8859-1.
	 */
	private static Reader getReader(URL url) throws IOException {
		InputStream is;
		if (url.toString().startsWith("jar")) {
			String s = url.toString().substring(url.toString().indexOf("!") + 1);
			is = MibLoader.class.getResourceAsStream(s);
		} else {
			is = url.openStream();
		}
		return new BufferedReader(new InputStreamReader(is, "ISO-8859-1"));
	}

	public void loadXML(InputSource... is) throws SAXException, IOException, MibException {
		MibUtils.transfer(mib, MibDefLoader.parseXML(mib.nameMapper, is), ignoreMultipleDefinitions);
	}

	public void loadXML(InputStream... is) throws Exception {
		InputSource[] iSource = new InputSource[is.length];
		for (int i = 0; i < is.length; i++) {
			iSource[i] = new InputSource(is[i]);
		}
		loadXML(iSource);
	}

	public void loadXML(String data) throws Exception {
		loadXML(new InputSource(new StringReader(data)));
	}

	public void load(Reader... readers) throws MibException {
		MibUtils.transfer(mib, parse(readers), ignoreMultipleDefinitions);
	}

	private List<MibDefinition> parse(URL... urls) throws MibException {
		Reader[] readers = new Reader[urls.length];
		for (int i = 0; i < readers.length; i++) {
			try {
				readers[i] = getReader(urls[i]);
			} catch (IOException e) {
				// The first URL that fails to open stops the whole parse, and the error names that
				// URL.
				throw new MibException(MibException.Type.IO_ERROR, "I/O Error in File <" + urls[i] + ">", e);
			}
		}
		return parse(readers);
	}

	public List<MibDefinition> parse(Reader... reader) throws MibException {
		return isSingleThreaded() ? MibDefLoader.parseSingleThreaded(mib.nameMapper, reader) : MibDefLoader.parseMultiThreaded(mib.nameMapper, reader);
	}

	private boolean isSingleThreaded() {
		return singleThreaded;
	}

	public MibLoader setSingleThreaded(boolean singleThreaded) {
		this.singleThreaded = singleThreaded;
		return this;
	}
}
