package com.zenvavio.transformer.util;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;

import org.xml.sax.helpers.AttributesImpl;

/**
 * A concrete implementation of a generic hierarchy of NestedMaps containing
 * String objects. This class, which extends the more abstract
 * {@link NestedMap}, both represents branch of the tree and the NestedMap
 * structure itself resident in a node in the tree as a Map. As a consequence it
 * must provide both the NestedMap interface (as a subclass) and the
 * ConfigDecodable interface.
 */
public class NestedMapOfStrings extends NestedMap
    implements NamedNestedMapElement, ConfigDecodable {

    /**
     * The default element name for a leaf
     */
    public static final String DEFAULT_LEAF_ELEMENT = "Leaf";

    /**
     * The default element name for a branch
     */
    public static final String DEFAULT_BRANCH_ELEMENT = "Branch";

    /**
     * The name element attribute field used
     */
    public static final String NAME_ATTRIBUTE = "name";

    /**
     * The value element attribute field used
     */
    public static final String VALUE_ATTRIBUTE = "value";

    public NestedMapOfStrings() {
        this(DEFAULT_LEAF_ELEMENT, DEFAULT_BRANCH_ELEMENT);
    }

    /**
     * Leaf nodes of the tree hold a name and a string value, and branch
     * nodes are further NestedMapOfStrings; the element names decide how a
     * node is encoded and decoded.
     * 
     * @param leafElementName
     *            The element name used to represent leaf nodes
     * @param branchElementName
     *            The element name used to represent branch nodes
     */
    public NestedMapOfStrings(String leafElementName, String branchElementName) {
        _leafElementName = leafElementName;
        _branchElementName = branchElementName;
    }

    public String getName() {
        return _name;
    }

    /**
     * Wraps the value in a fresh Leaf; its name is set when put attaches it to this map.
     */
    public void put(String name, String value) {
        Leaf leaf = new Leaf();
        leaf._stringValue = value;
        put(name, leaf);
    }

    public NestedMapElement put(String name, NestedMapElement element)
        throws NestedMapException {
        // Only Leaf and NestedMapOfStrings children are allowed, because encodeAsXML can write
        // only those two element kinds.
        if (!(element instanceof NestedMapOfStrings)
            && !(element instanceof Leaf)) {
            throw new IllegalArgumentException(
                                               "Wrong class of NestedMapElement: "
                                                   + element.getClass()
                                                       .getName());
        }
        return super.put(name, element);
    }

    /**
     * Child branches share this map's element names, so the whole tree encodes with the same
     * names.
     */
    protected NestedMap createBranch(String name) {
        return new NestedMapOfStrings(_leafElementName, _branchElementName);
    }

    /**
     * Returns a fresh handler for a branch or leaf element. Any other element name returns null.
     */
    public ConfigDecodable getHandler(String qName) {
        if (_branchElementName.equals(qName)) {
            /*
             * Create a new sub NestedMap for parsing this branch node; note
             * that it should be set as a value of this NestedMapOfStrings
             */
            return new NestedMapOfStrings(_leafElementName, _branchElementName);
        } else if (_leafElementName.equals(qName)) {
            /*
             * We have the leaf node, we should get the map entry name and value
             * but does not have to be a value
             */
            return new Leaf();
        }

        // If we got something else, we're in trouble
        return null;
    }

    public void beginConstruction(ConfigDecodableDecoder decoder,
                                  ConfigDecodable parent)
        throws ConfigFileStructureException {
    }

    public void endConstruction(ConfigDecodableDecoder decoder,
                                ConfigDecodable parent)
        throws ConfigFileStructureException {
    }

    /**
     * A decoded child must be a NamedNestedMapElement; any other type throws ClassCastException.
     * It is added under its own name.
     */
    public void setObjectValue(String qName, Object value) throws Exception {
        NamedNestedMapElement nme = (NamedNestedMapElement) value;
        put(nme);
    }

    public void setStringValue(String qName, String value) throws Exception {
        // The only string attribute a branch takes is its name.
        assert NAME_ATTRIBUTE.equals(qName);
        _name = value;
    }

    public void encodeAsXML(String elementName, XMLSerializer serializer)
        throws Exception {
        /*
         * Encode this branch's attributes and then call out to each of the
         * child elements and let them encode themselves in the right type.
         */
        AttributesImpl atts = new AttributesImpl();
        // The root has no parent, so no name attribute is written for it.
        if (getParent() != null)
            atts.addAttribute(null,
                              null,
                              NAME_ATTRIBUTE,
                              "xs:string",
                              getRelativeName());
        serializer.startElement(null, null, elementName, atts);

        int count = size();
        for (int i = 0; i < count; i++) {
            // Children are written in index order. A child that is neither kind throws and leaves
            // the output element open.
            ConfigDecodable child = (ConfigDecodable) get(i);
            String childElementName;
            if (child instanceof NestedMapOfStrings) {
                childElementName = _branchElementName;
            } else if (child instanceof Leaf) {
                childElementName = _leafElementName;
            } else {
                throw new IllegalStateException("Unexpected Child Type: "
                    + child);
            }
            child.encodeAsXML(childElementName, serializer);
        }

        serializer.endElement(null, null, elementName);
    }

    /*
     * A small inner class for this NestedMapOfStrings
     */
    private class Leaf implements ConfigDecodable, NamedNestedMapElement {

        String _name;

        String _stringValue;

        NestedMap _parent;

        Leaf() {
        }

        public String getValue() {
            return _stringValue;
        }

        public String toString() {
            return _stringValue;
        }

        public String getName() {
            return _name;
        }

        public String getRelativeName() {
            return _name;
        }

        /**
         * The name given by the parent replaces any name read from XML.
         */
        public void attachedToParent(NestedMap parent, String relativeName) {
            _parent = parent;
            _name = relativeName;
        }

        public NestedMap getParent() {
            return _parent;
        }

        public void removedFromParent() {
            _parent = null;
        }

        public ConfigDecodable getHandler(String qName) {
            return null;
        }

        public void beginConstruction(ConfigDecodableDecoder decoder,
                                      ConfigDecodable parent)
            throws ConfigFileStructureException {
        }

        public void endConstruction(ConfigDecodableDecoder decoder,
                                    ConfigDecodable parent)
            throws ConfigFileStructureException {
        }

        public void setObjectValue(String qName, Object value)
            throws Exception {
            throw new IllegalStateException(
                                            "setObjectValue cannot be called on NestedMapOfStrings");
        }

        /**
         * Accepts only the name and value attributes; any other attribute throws.
         */
        public void setStringValue(String qName, String value)
            throws Exception {
            if (NAME_ATTRIBUTE.equals(qName)) {
                _name = value;
            } else if (VALUE_ATTRIBUTE.equals(qName)) {
                _stringValue = value;
            } else {
                throw new IllegalStateException("Unexpected qName: " + qName);
            }
        }

        public void encodeAsXML(String elementName, XMLSerializer serializer)
            throws Exception {
            AttributesImpl atts = new AttributesImpl();
            atts.addAttribute(null,
                              null,
                              NAME_ATTRIBUTE,
                              "xs:string",
                              _name);
            // The value attribute is always written, even when it was never set.
            atts.addAttribute(null,
                              null,
                              VALUE_ATTRIBUTE,
                              "xs:string",
                              _stringValue);

            serializer.startElement(null, null, elementName, atts);
            serializer.endElement(null, null, elementName);
        }
    }

    private String _name;

    private String _leafElementName;

    private String _branchElementName;

}
