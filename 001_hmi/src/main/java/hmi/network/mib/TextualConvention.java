/*
 * Describes a TEXTUAL-CONVENTION: its DISPLAY-HINT text, its syntax, and number and octet-string
 * formatters parsed from that hint. Each formatter is parsed on first use and cached, and
 * setDisplayHint clears both caches so the next call parses the new hint. getTextualConvention
 * follows the syntax name through the owning MIB definition to another textual convention.
 */
package hmi.network.mib;

import hmi.network.mib.displayHint.DisplayHint;
import hmi.network.mib.displayHint.ParseException;

/**
 * A TEXTUAL-CONVENTION: a named syntax with an optional DISPLAY-HINT.
 */
public class TextualConvention extends Attribute {

    private String displayHint;
    private Syntax syntax;
    private DisplayHint.Number numberFormatter;
    private DisplayHint.OctetString octetStringFormatter;

    public TextualConvention(MibDefinition mibDefinition, String name) {
        super(mibDefinition, name);
    }

    public String getDisplayHint() {
        return displayHint;
    }

    public void setDisplayHint(String displayHint) {
        this.displayHint = displayHint;
        this.numberFormatter = null;
        this.octetStringFormatter = null;
    }

    public Syntax getSyntax() {
        return syntax;
    }

    public void setSyntax(Syntax syntax) {
        this.syntax = syntax;
        // The syntax must not be null here, because it is told right away that this convention
        // owns it.
        syntax.setOwner(this);
    }

    /**
     * @return the textual convention this one's syntax names, or null if it names a base type
     */
    public TextualConvention getTextualConvention() {
        // Gives null when there is no owning definition, no syntax or syntax name, or when the
        // syntax names this convention itself, so a convention is never its own parent.
        if (getMIBDefintion() == null || syntax == null || syntax.getName() == null
                || syntax.getName().equals(getName())) {
            return null;
        }
        Attribute a = getMIBDefintion().getAttribute(syntax.getName());
        // A name bound to an attribute of another kind is not followed.
        if (a != null && !(a instanceof TextualConvention)) {
            return null;
        }
        return getMIBDefintion().getTextualConvention(syntax.getName());
    }

    public DisplayHint.Number getNumberFormatter() throws ParseException {
        if (numberFormatter == null) {
            // If parsing throws, the cache stays null and the next call parses again.
            numberFormatter = DisplayHint.parseNumberFormat(displayHint);
        }
        return numberFormatter;
    }

    public DisplayHint.OctetString getOctetStringFormatter() throws ParseException {
        if (octetStringFormatter == null) {
            octetStringFormatter = DisplayHint.parseOctetStringFormat(displayHint);
        }
        return octetStringFormatter;
    }
}
