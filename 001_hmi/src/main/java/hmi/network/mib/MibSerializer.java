/*
 * Turns every loaded MIB module into one XML document that MibDefLoader.parseXML can read back.
 * writeSingleFile creates the root and one module element per definition. module adds the imports
 * and then each attribute, and attribute picks the element kind. object, syntax and entries add
 * child elements, and set and add are small helpers shared by all of them. Both imports and
 * attributes are sorted, so unchanged modules always produce the same output.
 */
package hmi.network.mib;

import hmi.network.base.asn1.OctetString;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Writes loaded MIB modules in the XML form that {@link MibDefLoader#parseXML} reads.
 */
public final class MibSerializer {

    private MibSerializer() {
    }

    /**
     * Writes all modules of the MIB as one XML document.
     */
    public static void writeSingleFile(StreamResult result, Mib mib) throws ParserConfigurationException,
            TransformerException {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        // MibDefLoader supplies every tag name, so the loader and this writer stay in step.
        Element root = doc.createElement(MibDefLoader.MIBS);
        doc.appendChild(root);
        for (MibDefinition def : mib.getMibDefinitionList()) {
            root.appendChild(module(doc, def));
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Indentation only changes whitespace; the loader still sees the same elements and
        // attributes.
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), result);
    }

    private static Element module(Document doc, MibDefinition def) {
        Element module = doc.createElement(MibDefLoader.MODULE);
        module.setAttribute("name", def.getName());
        // A TreeMap orders the import groups by namespace, and each group's names are sorted
        // below. Names A and B from one namespace give a single import element with names="A B".
        Map<String, List<String>> imports = new TreeMap<>();
        for (String name : def.getImportList()) {
            imports.computeIfAbsent(def.getNamespace(name), k -> new ArrayList<>()).add(name);
        }
        for (Map.Entry<String, List<String>> entry : imports.entrySet()) {
            entry.getValue().sort(null);
            Element e = add(doc, module, MibDefLoader.IMPORT);
            e.setAttribute("from", entry.getKey());
            e.setAttribute("names", String.join(" ", entry.getValue()));
        }
        List<Attribute> attributes = new ArrayList<>(def.getAttributes());
        // Attributes are written by name rather than in definition order, which gives stable
        // output.
        attributes.sort(Comparator.comparing(Attribute::getName));
        for (Attribute attribute : attributes) {
            attribute(doc, module, attribute);
        }
        return module;
    }

    private static void attribute(Document doc, Element module, Attribute attribute) {
        Element e;
        // TextualConvention and TrapType are tested before the general branch. A trap can also be
        // a MibAttribute and would otherwise be written as a node or object.
        if (attribute instanceof TextualConvention) {
            TextualConvention tc = (TextualConvention) attribute;
            e = add(doc, module, MibDefLoader.TC);
            set(e, "hint", tc.getDisplayHint());
            syntax(doc, e, tc.getSyntax());
        } else if (attribute instanceof TrapType) {
            TrapType trap = (TrapType) attribute;
            e = add(doc, module, MibDefLoader.TRAP);
            e.setAttribute("enterprise", trap.getEnterprise());
            e.setAttribute("specific", Integer.toString(trap.getSpecificNumber()));
        } else {
            // Anything that is neither a textual convention nor a trap must be a MibAttribute, or
            // this cast fails.
            MibAttribute attr = (MibAttribute) attribute;
            e = add(doc, module, attr instanceof ObjectType ? MibDefLoader.OBJECT : MibDefLoader.NODE);
            set(e, "parent", attr.getParentName());
            e.setAttribute("subid", Integer.toString(attr.getSubId()));
            set(e, "access", attr.getAccess());
            if (attr instanceof ObjectType) {
                object(doc, e, (ObjectType) attr);
            }
        }
        // Name and description are set after the child elements have been added. XML attribute
        // order does not matter, so this has no effect on the loader.
        e.setAttribute("name", attribute.getName());
        set(e, "description", attribute.getDescription());
    }

    private static void object(Document doc, Element e, ObjectType ot) {
        set(e, "units", ot.getUnits());
        set(e, "augments", ot.getAugments());
        syntax(doc, e, ot.getSyntax());
        if (ot.getIndexElementList() != null) {
            for (ObjectType.IndexElement index : ot.getIndexElementList()) {
                Element i = add(doc, e, MibDefLoader.INDEX);
                i.setAttribute("name", index.getName());
                // The implied flag is written only when it is set. A missing flag therefore means
                // the index is not implied.
                if (index.isImplied()) {
                    i.setAttribute("implied", "true");
                }
            }
        }
        Object defValue = ot.getDefValue();
        if (defValue != null) {
            Element d = add(doc, e, MibDefLoader.DEFVAL);
            String type;
            String value = defValue.toString();
            // The type attribute records which Java kind the default value had, so the loader can
            // rebuild it. Any kind not listed here is labelled "oid".
            if (defValue instanceof Long) {
                type = "long";
            } else if (defValue instanceof String) {
                type = "string";
            } else if (defValue instanceof OctetString) {
                type = "octets";
            } else if (defValue instanceof ObjectName) {
                type = "name";
            } else if (defValue instanceof List) {
                type = "bits";
                // A BITS default is a list of bit names joined by spaces, so ["a", "b"] becomes
                // value="a b".
                value = String.join(" ", (List<String>) defValue);
            } else {
                type = "oid";
            }
            d.setAttribute("type", type);
            d.setAttribute("value", value);
        }
    }

    private static void syntax(Document doc, Element e, Syntax syntax) {
        set(e, "syntax", syntax.getName());
        // Each range pair becomes one range element; a size range of 0..255 gives min="0"
        // max="255".
        Ranges ranges = syntax.getSize(false);
        if (ranges != null) {
            for (long[] r : ranges.getRanges()) {
                Element range = add(doc, e, MibDefLoader.RANGE);
                range.setAttribute("min", Long.toString(r[0]));
                range.setAttribute("max", Long.toString(r[1]));
            }
        }
        if (syntax.isEnum(false)) {
            entries(doc, e, MibDefLoader.ENUM, syntax.getEnum());
        }
        // Named bits are written the same way as enum entries, but under the BIT tag.
        if (syntax.getKibbles(false) != null) {
            entries(doc, e, MibDefLoader.BIT, syntax.getKibbles(false));
        }
    }

    private static void entries(Document doc, Element e, String tag, MibEnum mibEnum) {
        for (MibEnum.Entry entry : mibEnum.getEnumList()) {
            Element c = add(doc, e, tag);
            c.setAttribute("name", entry.getName());
            // The value is written through the Integer32 form of the entry's number.
            c.setAttribute("value", entry.getIntValue().toString());
        }
    }

    private static void set(Element e, String name, Object value) {
        // A null value leaves the attribute out entirely, so optional fields such as units or
        // augments appear only when present.
        if (value != null) {
            e.setAttribute(name, value.toString());
        }
    }

    private static Element add(Document doc, Element parent, String tag) {
        Element e = doc.createElement(tag);
        parent.appendChild(e);
        return e;
    }
}
