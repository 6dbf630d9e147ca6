package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.tbeans.propertyeditors.ComplexPropertyEditor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.XMLSerializer;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.xml.sax.helpers.AttributesImpl;

/**
 * Each TableEntry in a LookupTable consists of an In and Out value pair. The
 * underlying values consist of an In property and an Out property (both
 * instances of Property and dependent on the LookupTable InputDefinition
 * and OutputDefinition respectively).
 *
 * <p>These are serialized as the following structure:</p>
 *
 * <pre class="code">
 * &lt;TableEntry&gt;
 *   &lt;In&gt;
 *     &lt;Property [TypeToken=. . .]&gt;
 *       [Simple or complex property value]
 *     &lt;/Property&gt;
 *   &lt;/In&gt;
 *   &lt;Out&gt;
 *     &lt;Property [TypeToken=. . .]&gt;
 *       [Simple or complex property value]
 *     &lt;/Property&gt;
 *   &lt;/Out&gt;
 * &lt;/TableEntry&gt;
 * </pre>
 */
public class TableEntry extends ConfigObject {

    // XML properties for serialization
    private static final String IN_XML_PROPERTY = "In";
    private static final String OUT_XML_PROPERTY = "Out";

    /**
     * Message produced in validation
     */
    public static final String DUPLICATE_VALUE = "Duplicate Value: ";

    /**
     * Name for the Property within the IN entry
     */
    public static final String IN_PROPERTY = "InProperty";

    /**
     * Input value
     */
    private Property _in;

    /**
     * Output value
     */
    private Property _out;

    /**
     * Returns the raw In value (may be null).
     *
     * @return InputDefinition input value
     */
    public Object getIn() {
        if (_in == null) {
            return null;
        }
        return _in.getValue();
    }

    /**
     * Sets the raw In value.
     *
     * @param aValue new in value
     * @param source originator
     */
    public void setIn(Object aValue, ConfigUpdater source) {
        // The property is created lazily using the container's type, so setIn works on an entry
        // that was never decoded.
        if (_in == null) {
            makeInProperty(getInputPropertyType());
        }
        _in.setValue(aValue, source);
    }

    /**
     * Returns the underlying In property object (May be Null).
     *
     * @return Input Property
     */
    public Property getInProperty() {
        return _in;
    }

    /**
     * Sets the underlying In property object.
     *
     * @param p      property to link to
     * @param source originator
     */
    public void setInProperty(Property p, ConfigUpdater source) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the raw Out value (may be null).
     *
     * @return Output value or null if unset
     */
    public Object getOut() {
        if (_out == null) {
            return null;
        }
        return _out.getValue();
    }

    /**
     * Sets the raw Out value.
     *
     * @param aValue new out value
     * @param source originator
     */
    public void setOut(Object aValue, ConfigUpdater source) {
        if (_out == null) {
            makeOutProperty(getOutputPropertyType());
        }
        _out.setValue(aValue, source);
    }

    /**
     * Returns the underlying out property object (may be Null).
     *
     * @return Output Property
     */
    public Property getOutProperty() {
        return _out;
    }

    /**
     * Sets the underlying Out property object.
     *
     * @param p      property to link to
     * @param source originator
     */
    public void setOutProperty(Property p, ConfigUpdater source) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void init() {
        _in = null;
        _out = null;
    }

    private static class TableEntryDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER
                = new DescriptorsContainer(
                TableEntry.class,
                null,
                makeActionStepDescriptors(),
                null);
    }

    private static Collection<XMLFieldDescriptor> makeActionStepDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

        // Each descriptor allows exactly one Property element, for the In side and for the Out
        // side.
        l.add(new XMLFieldDescriptor(IN_PROPERTY, "tmd:Property", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("OutProperty", "tmd:Property", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        return l;
    }

    /**
     * Returns the XFD map for this class.
     *
     * @return the field descriptors of this class
     */
    protected static OrderedXMLFieldDescriptors getTableEntryDescriptors() {
        return TableEntryDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getTableEntryDescriptors();
    }

    /**
     * Gets input property type
     *
     * @return property type
     */
    private String getInputPropertyType() {
        if (getContainingObject() instanceof LookupTable) {
            LookupTable lut = (LookupTable) getContainingObject();
            PropertyDefinition pdef = lut.getEffectiveInputDefinition();
            return pdef.getType().toString();
        }
        // With no LookupTable container yet, the value is held as a string until syncPropertyTypes
        // converts it.
        return "string";
    }

    /**
     * Gets output property type
     *
     * @return property type
     */
    private String getOutputPropertyType() {
        if (getContainingObject() instanceof LookupTable) {
            LookupTable lut = (LookupTable) getContainingObject();
            PropertyDefinition pdef = lut.getEffectiveOutputDefinition();
            return pdef.getType().toString();
        }
        return "string";
    }

    @Override
    protected ConfigObject[] getFieldValuesOfTypeNested() {
        Object list = super.getFieldValuesOfTypeNested();

        //Add In and Out props so they appear in serial order
        if (_in != null) {
            list = LazyList.add(list, _in);
        }
        if (_out != null) {
            list = LazyList.add(list, _out);
        }

        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_NESTEDOBJ_ARRAY;
        } else if (list instanceof ConfigObject[]) {
            return (ConfigObject[]) list;
        } else {
            ConfigObject[] a = new ConfigObject[size];
            for (int i = 0; i < size; i++) {
                a[i] = (ConfigObject) LazyList.get(list, i);
            }
            return a;
        }
    }

    @Override
    public void beginConstruction(
            ConfigDecodableDecoder decoder,
            ConfigDecodable parent) {

        // The parent is cast without a check, so decoding a TableEntry under anything other than a
        // LookupTable fails here with a ClassCastException.
        LookupTable table = (LookupTable) parent;

        PropertyDefinition inDef = table.getEffectiveInputDefinition();
        if (inDef != null) {
            // Properties are created only when the table supplies a definition; a missing
            // definition leaves the field null, and endConstruction then rejects the entry.
            makeInProperty(inDef.getType().toString());
        }

        PropertyDefinition outDef = table.getEffectiveOutputDefinition();
        if (outDef != null) {
            makeOutProperty(outDef.getType().toString());
        }
    }

    @Override
    public void endConstruction(ConfigDecodableDecoder decoder, ConfigDecodable parent)
            throws ConfigFileStructureException {
        super.endConstruction(decoder, parent);

        // After decoding, both properties must exist, so getHandler, encodeAsXML and duplicate
        // checks can dereference _in and _out.
        if (_in == null) {
            throw new ConfigFileStructureException("No Input PropertyDefintion was specified.");
        }
        if (_out == null) {
            throw new ConfigFileStructureException("No Output PropertyDefintion was specified.");
        }
    }

    @Override
    public ConfigDecodable getHandler(String qName)
            throws
            InvocationTargetException,
            IllegalAccessException,
            InstantiationException,
            ConfigFileStructureException {
        if (qName == null) {
            throw new IllegalArgumentException("The qName cannot be null.");
        }

        switch (qName) {
            case IN_XML_PROPERTY:
                // A complex-typed value is decoded by the Property itself, while a simple value
                // stays with this entry and arrives as text through setStringValue.
                if (getInProperty().getEditor() instanceof ComplexPropertyEditor) {
                    return getInProperty();
                } else {
                    return this;
                }
            case OUT_XML_PROPERTY:
                if (getOutProperty().getEditor() instanceof ComplexPropertyEditor) {
                    return getOutProperty();
                } else {
                    return this;
                }
            default:
                // Only In and Out elements may appear inside a TableEntry; anything else aborts
                // decoding.
                throw new IllegalStateException("Unexpected qName, '" + qName + "'");
        }

    }

    @Override
    public void setObjectValue(String qName, Object value)
            throws
            ConfigFileStructureException,
            InvocationTargetException,
            IllegalAccessException {
        //No POJOS
    }

    @Override
    public void setStringValue(String qName, String value)
            throws
            ConfigFileStructureException,
            InvocationTargetException,
            IllegalAccessException,
            InstantiationException {
        if (qName.equals(IN_XML_PROPERTY)) {
            setIn(value, null);
        } else if (qName.equals(OUT_XML_PROPERTY)) {
            setOut(value, null);
        } else {
            throw new UnsupportedOperationException("Unsupported qName, '" + qName + "'");
        }
    }

    @Override
    public void setContainingObject(ConfigObject anObject, String myName) {
        super.setContainingObject(anObject, myName);
        if (anObject != null) {
            // An entry may only live in a LookupTable, since its property types come from the
            // table's input and output definitions; a null container is accepted so the entry can
            // be detached.
            if (!(anObject instanceof LookupTable)) {
                throw new IllegalArgumentException(
                        "The containing object must be a LookupTable, not a "
                                + anObject.getClass().getName());
            }
            // Re-parenting can change the effective definitions, so the existing properties are
            // converted to the new table's types.
            syncPropertyTypes();
        }
    }

    @Override
    public void encodeAsXML(String elementName, XMLSerializer serializer) throws Exception {
        AttributesImpl atts = new AttributesImpl();

        serializer.startElement(null, null, "TableEntry", atts);

        // Both properties are dereferenced, so an entry must have been decoded or had setIn and
        // setOut called before it is encoded.
        serializeValue(IN_XML_PROPERTY, _in.getValue(), serializer);

        serializeValue(OUT_XML_PROPERTY, _out.getValue(), serializer);

        serializer.endElement(null, null, "TableEntry");
    }

    @Override
    protected void buildDesignTime2PostChildren() {
        if (getContainingObject() instanceof LookupTable) {
            LookupTable table = (LookupTable) getContainingObject();

            if (_in != null) {
                _in.clearContextError();
                // The declared definition is used here, not the effective one; with no declared
                // definition no context is added.
                PropertyDefinition inputDef = table.getInputDefinition();

                // Add context to value from property to TableEntry in parent table
                if (inputDef != null && _in.isValid()) {
                    // The final argument tells the In side (0) apart from the Out side (1) when
                    // context is attached to the value.
                    _in.getEditor().addContextToValue(_in, inputDef, this, 0);
                }
            }

            if (_out != null) {
                _out.clearContextError();
                PropertyDefinition outputDef = table.getOutputDefinition();

                // Add context to value from property to TableEntry in parent table
                if (outputDef != null && _out.isValid()) {
                    _out.getEditor().addContextToValue(_out, outputDef, this, 1);
                }
            }

        }
        // Error flags are recalculated after the children's context errors may have changed.
        resetChildErrorFlags();
    }

    /**
     * Checks for duplicates.
     *
     * @param inCounts  map of input values to their occurrence counts
     * @param outCounts map of output values to their occurrence counts (may be null)
     */
    void checkForDuplicates(Map<Object, Integer> inCounts, Map<Object, Integer> outCounts) {

        // Both properties are marked usable first, so a value that is no longer duplicated loses
        // an earlier duplicate flag.
        if (_in != null) {
            _in.setUsable();
        }
        if (_out != null) {
            _out.setUsable();
        }

        // Flag the input value of this TableEntry if it is duplicated
        Object inValue = getIn();

        if (inValue != null) {
            Integer integer = inCounts.get(inValue);

            // The counts cover the whole table, so a count above one means another entry has the
            // same value; for example, two entries with In 5 mark both of them as unusable.
            if (integer != null && integer.intValue() > 1) {
                getInProperty().setUnusable(DUPLICATE_VALUE + inValue);
            }
        }

        // Flag the output value of this TableEntry if it is duplicated
        Object outValue = getOut();

        // A null outCounts means output values are not checked for duplicates.
        if (outCounts != null && outValue != null) {
            Integer integer = outCounts.get(outValue);

            if (integer != null && integer.intValue() > 1) {
                getOutProperty().setUnusable(DUPLICATE_VALUE + outValue);
            }
        }

        resetChildErrorFlags();
    }

    /**
     * Syncs property types of LookupTable to this TableEntry
     */
    void syncPropertyTypes() {
        if (getContainingObject() instanceof LookupTable) {
            LookupTable table = (LookupTable) getContainingObject();
            setPropertyType(getInProperty(), table.getEffectiveInputDefinition());
            setPropertyType(getOutProperty(), table.getEffectiveOutputDefinition());
        }
    }

    /**
     * Sets the property to have the same type as the PropertyDefinition
     *
     * @param p    property
     * @param pdef propertyDefinition to sync type with
     */
    private void setPropertyType(Property p, PropertyDefinition pdef) {
        if (p == null) {
            // A new Property is only a local here and is not stored in the entry, so an entry with
            // no property stays without one.
            p = new Property();
            p.transmuteType(pdef.getType());
        } else if (!p.getType().strequals(pdef.getType())) {
            p.transmuteType(pdef.getType());
        }
    }

    /**
     * Subsidiary routine for TableEntry encodeAsXML.  Serialize the Value for
     * the Property, or the dummy string "- Please Specify -" if no value is
     * specified.
     *
     * @param elementName   element name
     * @param value         value to serialise
     * @param serializer    XML serialiser
     * @throws Exception    unable to serialise
     */
    private void serializeValue(String elementName, Object value, XMLSerializer serializer)
            throws Exception {
        serializer.startElement(null, null, elementName, new AttributesImpl());
        if (value instanceof ConfigDecodable) {
            ((ConfigDecodable) value).encodeAsXML(null, serializer);
        } else {
            // Null is written as a placeholder string so the element never ends up empty.
            String s = value == null ? "- Please Specify -" : value.toString();
            // Preserving mode keeps the text of simple values exactly as it is, including
            // whitespace.
            serializer.startPreserving();
            serializer.characters(s.toCharArray(), 0, s.length());
            serializer.endPreserving();
        }
        serializer.endElement(null, null, elementName);
    }

    /**
     * Configures the In property with the appropriate type of value and sets
     * the container object to be the TableEntry instance.
     *
     * @param type type of the property
     */
    private void makeInProperty(String type) {
        _in = makeProperty(IN_PROPERTY, IN_XML_PROPERTY, type);
    }

    /**
     * Configures the Out property with the appropriate type of value and sets
     * the container object to be the TableEntry instance.
     *
     * @param type type of the property
     */
    private void makeOutProperty(String type) {
        _out = makeProperty("OutProperty", OUT_XML_PROPERTY, type);
    }

    /**
     * Creates a property with the appropriate type of value and sets
     * the container object to be the TableEntry instance.
     *
     * @param xfdName       field descriptor name
     * @param pName         property name
     * @param type          property type
     * @return Property that has been created
     */
    private Property makeProperty(String xfdName, String pName, String type) {
        // The Property is named after the XML element (In or Out), while the containing name is
        // the field-descriptor name (InProperty or OutProperty).
        Property p = Property.createPropertyValue(pName, type, null);

        p.setContainingObject(this, xfdName);
        // The child state is taken from this entry so the new property behaves in step with it.
        setChildState(p);
        return p;
    }
}
