/*
 * Describes one schema validity failure as a code, a message and a paragraph array, with the code
 * also serving as the key into two static tables of default messages and paragraphs. The shorter
 * constructors pass null for what they lack, so the three-argument constructor fills those gaps
 * from the tables. The factory methods at the end build abstract-element and abstract-type
 * failures the same way.
 */
package com.zenvavio.w3c.xmlschema;

import java.util.HashMap;

/**
 * Class used to represent XML Schema validity failures.
 */
public class SchemaValidityFailure {

    // Fields
    
    private String _code;
    private String _message;
    /**
     * Either null or a single-element array; the constructor never creates an empty or longer one.
     */
    private String[] _paragraphs;

    public static final String CVC_DATATYPE_VALID = "cvc-datatype-valid";
    public static final String CVC_LENGTH_VALID = "cvc-length-valid";
    public static final String CVC_MINLENGTH_VALID = "cvc-minLength-valid";
    public static final String CVC_MAXLENGTH_VALID = "cvc-maxLength-valid";
    public static final String CVC_PATTERN_VALID = "cvc-pattern-valid";
    public static final String CVC_ENUMERATION_VALID = "cvc-enumeration-valid";
    public static final String CVC_MAXINCLUSIVE_VALID = "cvc-maxInclusive-valid";
    public static final String CVC_MAXEXCLUSIVE_VALID = "cvc-maxExclusive-valid";
    public static final String CVC_MINEXCLUSIVE_VALID = "cvc-minExclusive-valid";
    public static final String CVC_MININCLUSIVE_VALID = "cvc-minInclusive-valid";
    public static final String CVC_TOTALDIGITS_VALID = "cvc-totalDigits-valid";
    public static final String CVC_FRACTIONDIGITS_VALID = "cvc-fractionDigits-valid";
    public static final String CVC_ELT = "cvc-elt";
    public static final String CVC_TYPE = "cvc-type";
    public static final String CVC_PARTICLE = "cvc-particle";

    public SchemaValidityFailure(String code) {
        this(code, null, null);
    }
    
    public SchemaValidityFailure(String code, String msg) {
        this(code, msg, null);
    }
    
    public SchemaValidityFailure(String code, String msg, String para) {
        _code = code;
        if (msg == null) {
            // The raw HashMap needs the cast; a code with no table entry leaves the message null.
            msg = (String)_codeToMessage.get(code);
        }
        _message = msg;
        if (para == null) {
            para = (String)_codeToParagraph.get(code);
        }
        if (para != null) {
            _paragraphs = new String[] { para };
        } else {
            _paragraphs = null;
        }
    }

    public String getCode() {
        return _code;
    }
    
    public String getMessage() {
        return _message;
    }
    
    public String[] getParagraphs() {
        return _paragraphs;
    }

    /**
     * Reads the table directly, so it ignores any paragraph passed to a constructor and returns
     * null for codes not in the table.
     */
    public static String getDefaultParagraph(String code) {
        return (String)_codeToParagraph.get(code);
    }
    
    private static HashMap _codeToMessage = new HashMap();
    private static HashMap _codeToParagraph = new HashMap();

    static {
        // Static initializers run in source order, so this block must stay below the map
        // declarations or put would hit a null map.
        _codeToParagraph.put(CVC_DATATYPE_VALID, "1.2.1");
        _codeToParagraph.put(CVC_LENGTH_VALID, "4.3.1.3");
        _codeToParagraph.put(CVC_MINLENGTH_VALID, "4.3.2.3");
        _codeToParagraph.put(CVC_MAXLENGTH_VALID, "4.3.2.3");
        _codeToParagraph.put(CVC_PATTERN_VALID, "4.3.4.4");
        _codeToParagraph.put(CVC_ENUMERATION_VALID, "4.3.5.4");
        _codeToParagraph.put(CVC_MAXINCLUSIVE_VALID, "4.3.7.3");
        _codeToParagraph.put(CVC_MAXEXCLUSIVE_VALID, "4.3.8.3");
        _codeToParagraph.put(CVC_MINEXCLUSIVE_VALID, "4.3.9.3");
        _codeToParagraph.put(CVC_MININCLUSIVE_VALID, "4.3.10.3");
        _codeToParagraph.put(CVC_TOTALDIGITS_VALID, "4.3.11.3");
        _codeToParagraph.put(CVC_FRACTIONDIGITS_VALID, "4.3.12.3");
        _codeToParagraph.put(CVC_ELT, "3.3.4 - Element Locally Valid (Element)");
        _codeToParagraph.put(CVC_TYPE, "3.3.4 - Element Locally Valid (Type)");
        _codeToParagraph.put(CVC_PARTICLE, "3.9.4 - Element Sequence Locally Valid (Particle)");
    }

    public static SchemaValidityFailure makeAbstractElementFailure(String elementName) {
        // Passing only a message leaves para null, so the paragraph comes from the CVC_ELT table
        // entry.
        return new SchemaValidityFailure(CVC_ELT, "Element " + elementName + " is abstract");
    }
    
    public static SchemaValidityFailure makeAbstractTypeFailure(String typeName) {
        return new SchemaValidityFailure(CVC_TYPE, "Type " + typeName + " is abstract");
    }
}
