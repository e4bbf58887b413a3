package hmi.network.mib;

import hmi.network.base.asn1.OctetString;
import hmi.network.base.asn1.Oid;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Creates {@link MibDefinition}s from MIB modules. The XML form is the one {@link MibSerializer} writes:
 *
 * <pre>
 * &lt;mibs&gt;
 *  &lt;module name="IF-MIB"&gt;
 *   &lt;import from="SNMPv2-SMI" names="mib-2 Counter32"/&gt;
 *   &lt;node name="interfaces" parent="mib-2" subid="2"/&gt;
 *   &lt;tc name="DisplayString" syntax="OCTET STRING" hint="255a"&gt;&lt;range min="0" max="255"/&gt;&lt;/tc&gt;
 *   &lt;object name="ifEntry" parent="ifTable" subid="1" access="not-accessible"&gt;&lt;index name="ifIndex"/&gt;&lt;/object&gt;
 *   &lt;object name="ifType" parent="ifEntry" subid="3" syntax="INTEGER" access="read-only"&gt;
 *    &lt;enum name="other" value="1"/&gt;&lt;/object&gt;
 *   &lt;trap name="coldStart" enterprise="snmp" specific="0"/&gt;
 *  &lt;/module&gt;
 * &lt;/mibs&gt;
 * </pre>
 *
 * Object and TC elements hold their syntax: the {@code syntax} attribute names the type, {@code range} (value or
 * size ranges), {@code enum} (named numbers) and {@code bit} (named bits) children refine it. Objects may have
 * {@code units}, {@code augments}, {@code description}, {@code index} children ({@code implied="true"}) and one
 * {@code defval} child with a {@code type} (long, string, octets, name, bits, oid) and a {@code value}.
 */
final class MibDefLoader {

    static final String MIBS = "mibs";
    static final String MODULE = "module";
    static final String IMPORT = "import";
    static final String NODE = "node";
    static final String TC = "tc";
    static final String OBJECT = "object";
    static final String TRAP = "trap";
    static final String RANGE = "range";
    static final String ENUM = "enum";
    static final String BIT = "bit";
    static final String INDEX = "index";
    static final String DEFVAL = "defval";

    private MibDefLoader() {
    }

    /**
     * SMIv1/SMIv2 text modules: not available yet.
     */
    static List<MibDefinition> parseSingleThreaded(NameMapper nameMapper, Reader... readers) throws MibException {
        throw new MibException(MibException.Type.PARSE_ERROR, "SMI text loading is not available yet");
    }

    /**
     * SMIv1/SMIv2 text modules: not available yet.
     */
    static List<MibDefinition> parseMultiThreaded(NameMapper nameMapper, Reader... readers) throws MibException {
        throw new MibException(MibException.Type.PARSE_ERROR, "SMI text loading is not available yet");
    }

    static List<MibDefinition> parseXML(NameMapper nameMapper, InputSource... sources)
            throws SAXException, IOException, MibException {
        DocumentBuilder builder;
        try {
            builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (ParserConfigurationException ex) {
            throw new MibException(ex);
        }
        List<MibDefinition> list = new ArrayList<>();
        for (InputSource source : sources) {
            Element root = builder.parse(source).getDocumentElement();
            if (!MIBS.equals(root.getTagName())) {
                throw new MibException(MibException.Type.PARSE_ERROR, "Root element must be <mibs>: " + root.getTagName());
            }
            for (Element module : children(root)) {
                list.add(parseModule(module));
            }
        }
        MibUtils.map(nameMapper, list);
        return list;
    }

    private static MibDefinition parseModule(Element module) throws MibException {
        MibDefinition def = new MibDefinition(module.getAttribute("name"));
        for (Element e : children(module)) {
            try {
                switch (e.getTagName()) {
                    case IMPORT:
                        for (String name : e.getAttribute("names").trim().split("\\s+")) {
                            def.addImport(name, e.getAttribute("from"));
                        }
                        break;
                    case NODE:
                        def.addEntry(node(new ObjectIdentifier(def, e.getAttribute("name")), e));
                        break;
                    case TC:
                        TextualConvention tc = new TextualConvention(def, e.getAttribute("name"));
                        tc.setDescription(attribute(e, "description"));
                        tc.setDisplayHint(attribute(e, "hint"));
                        tc.setSyntax(syntax(e));
                        def.addEntry(tc);
                        break;
                    case OBJECT:
                        def.addEntry(object(def, e));
                        break;
                    case TRAP:
                        TrapType trap = new TrapType(def, e.getAttribute("name"));
                        trap.setDescription(attribute(e, "description"));
                        trap.setEnterprise(e.getAttribute("enterprise"));
                        trap.setSpecificNumber(Integer.parseInt(e.getAttribute("specific")));
                        def.addEntry(trap);
                        break;
                    default:
                        throw new MibException(MibException.Type.PARSE_ERROR, "Unknown element <" + e.getTagName() + ">");
                }
            } catch (IllegalArgumentException ex) {
                throw new MibException(MibException.Type.PARSE_ERROR,
                        def.getName() + ": " + e.getAttribute("name") + ": " + ex.getMessage(), ex);
            }
        }
        return def;
    }

    private static MibAttribute node(MibAttribute attr, Element e) {
        attr.setParentName(attribute(e, "parent"));
        attr.setSubId(Integer.parseInt(e.getAttribute("subid")));
        attr.setDescription(attribute(e, "description"));
        String access = attribute(e, "access");
        if (access != null) {
            attr.setAccess(MibAttribute.Access.fromSmiName(access));
        }
        return attr;
    }

    private static ObjectType object(MibDefinition def, Element e) {
        ObjectType ot = new ObjectType(def, e.getAttribute("name"));
        node(ot, e);
        ot.setSyntax(syntax(e));
        ot.setUnits(attribute(e, "units"));
        ot.setAugments(attribute(e, "augments"));
        List<ObjectType.IndexElement> indexList = new ArrayList<>();
        for (Element c : children(e)) {
            if (INDEX.equals(c.getTagName())) {
                indexList.add(new ObjectType.IndexElement(c.getAttribute("name"), "true".equals(c.getAttribute("implied"))));
            } else if (DEFVAL.equals(c.getTagName())) {
                ot.setDefValue(defValue(c.getAttribute("type"), c.getAttribute("value")));
            }
        }
        if (!indexList.isEmpty()) {
            ot.setIndexList(indexList);
        }
        return ot;
    }

    private static Object defValue(String type, String value) {
        switch (type) {
            case "long":
                return Long.valueOf(value);
            case "string":
                return value;
            case "octets":
                return OctetString.create(value);
            case "name":
                return new ObjectName(value);
            case "bits":
                return value.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(" ")));
            case "oid":
                return new Oid(value);
            default:
                throw new IllegalArgumentException("Unknown defval type: " + type);
        }
    }

    private static Syntax syntax(Element e) {
        Syntax syntax = new Syntax(attribute(e, "syntax"));
        Ranges ranges = null;
        MibEnum enumeration = null;
        MibEnum bits = null;
        for (Element c : children(e)) {
            switch (c.getTagName()) {
                case RANGE:
                    if (ranges == null) {
                        ranges = new Ranges();
                    }
                    ranges.addRange(Long.parseLong(c.getAttribute("min")), Long.parseLong(c.getAttribute("max")));
                    break;
                case ENUM:
                    if (enumeration == null) {
                        enumeration = new MibEnum();
                    }
                    enumeration.addEntry(c.getAttribute("name"), Integer.parseInt(c.getAttribute("value")));
                    break;
                case BIT:
                    if (bits == null) {
                        bits = new MibEnum();
                    }
                    bits.addEntry(c.getAttribute("name"), Integer.parseInt(c.getAttribute("value")));
                    break;
                default:
                    break;
            }
        }
        syntax.setSize(ranges);
        syntax.setEnum(enumeration);
        syntax.setKibbles(bits);
        return syntax;
    }

    private static String attribute(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }
}
