/*
 * Resolves a MIB module name to an XML resource under /mibs/ on the class path and parses it into
 * MIB definitions; the optional name mapper converts the requested name before the lookup and is
 * passed on to the parser.
 */
package hmi.network.mib;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Finds a MIB module by its name as the class-path resource {@code /mibs/<MODULE>.xml}.
 */
public class MibXmlResource implements MibUtils.DataResource {

    private static final String FOLDER = "/mibs/";

    private final NameMapper nameMapper;

    public MibXmlResource(NameMapper nameMapper) {
        this.nameMapper = nameMapper;
    }

    @Override
    public List<MibDefinition> createMibDefList(String name) throws MibException {
        // With no mapper the name is used as given; otherwise getFrom turns the mapped name back
        // into the MIB module name that the file is named after.
        String module = nameMapper == null ? name : nameMapper.getFrom(name);
        try (InputStream in = MibXmlResource.class.getResourceAsStream(FOLDER + module + ".xml")) {
            // getResourceAsStream returns null when no such resource exists, so a missing module
            // is reported as IMPORT_NOT_FOUND rather than as an I/O error.
            if (in == null) {
                throw MibException.singleValueException(MibException.Type.IMPORT_NOT_FOUND, module,
                        "No MIB module <" + module + "> found at " + FOLDER + module + ".xml");
            }
            return MibDefLoader.parseXML(nameMapper, new InputSource(in));
        } catch (IOException | SAXException ex) {
            throw new MibException(MibException.Type.IO_ERROR, "Cannot read MIB module <" + module + ">", ex);
        }
    }
}
