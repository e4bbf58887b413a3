package hmi.network.mops;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Creates the NETCONF and MOPS elements of mops messages. The elements are namespace qualified and have no prefix.
 */
public final class MopsUtils
{

    private MopsUtils()
    {

    }

    /**
     * Appends a NETCONF element.
     *
     * @param doc the document
     * @param parent the document or element the new element is appended to
     * @param name the element name
     * @return the new element
     */
    public static Element addElement(Document doc, Node parent, String name)
    {
        Element e = doc.createElementNS(MopsConstants.NETCONF_NS, name);
        parent.appendChild(e);
        return e;
    }

    /**
     * Appends a MOPS element.
     *
     * @param doc the document
     * @param parent the element the new element is appended to
     * @param name the element name
     * @return the new element
     */
    public static Element addMopsElement(Document doc, Element parent, String name)
    {
        Element e = doc.createElementNS(MopsConstants.MOPS_NS, name);
        parent.appendChild(e);
        return e;
    }

    /**
     * Appends a MOPS element with a name attribute.
     *
     * @param doc the document
     * @param nameAttr value of the name attribute
     * @param parent the element the new element is appended to
     * @param name the element name
     * @return the new element
     */
    public static Element addMopsElement(Document doc, String nameAttr, Element parent, String name)
    {
        return addMopsElement(doc, nameAttr, parent, name, MopsConstants.ATTR_NAME);
    }

    /**
     * Appends a MOPS element with one attribute.
     *
     * @param doc the document
     * @param attrValue value of the attribute
     * @param parent the element the new element is appended to
     * @param name the element name
     * @param attrName name of the attribute
     * @return the new element
     */
    public static Element addMopsElement(Document doc, String attrValue, Element parent, String name, String attrName)
    {
        Element e = addMopsElement(doc, parent, name);
        e.setAttribute(attrName, attrValue);
        return e;
    }
}
