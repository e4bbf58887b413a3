/*
 * Builds request elements inside one shared DOM document. Each create method translates a name
 * through the stored name mapper, then passes the document, the mapped name, a parent element and
 * an element-kind constant to MopsUtils.addMopsElement, and returns the element it yields.
 */
package hmi.network.mops;

import hmi.network.base.asn1.HasASN1ValueAndName;
import hmi.network.mib.NameMapper;
import hmi.network.mib.ObjectName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MopsElementUtils
{

    /**
     * All create methods use this document, and getDoc hands it back to the caller.
     */
    private final Document doc;
    private final NameMapper nameMapper;

    public MopsElementUtils(NameMapper mapper, Document doc)
    {
        this.doc = doc;
        this.nameMapper = mapper;
    }

    public Element createGet(ObjectName attributeName, Element tableRef)
    {
        // Only the ObjectName's getName string is mapped here.
        return MopsUtils.addMopsElement(doc, nameMapper.getFrom(attributeName.getName()), tableRef, MopsConstants.EL_GET);
    }

    public Element createAttribute(String name, Element indexElement, String textContent)
    {
        Element e = MopsUtils.addMopsElement(doc, nameMapper.getFrom(name), indexElement, MopsConstants.EL_ATTRIBUTE);
        // setTextContent replaces whatever children the returned element already has with this
        // single text value.
        e.setTextContent(textContent);
        return e;
    }

    public Element createSet(HasASN1ValueAndName value, Element nodeElement, String textContent)
    {
        Element e = MopsUtils.addMopsElement(doc, nameMapper.getFrom(value.getName()), nodeElement, MopsConstants.EL_SET);
        e.setTextContent(textContent);
        return e;
    }

    public Element createNode(String name, Element mibElement)
    {
        return MopsUtils.addMopsElement(doc, nameMapper.getFrom(name), mibElement, MopsConstants.EL_NODE);
    }

    public Element createMib(String name, Element mibData)
    {
        return MopsUtils.addMopsElement(doc, nameMapper.getFrom(name), mibData, MopsConstants.EL_MIB);
    }

    public Document getDoc()
    {
        return doc;
    }
}
