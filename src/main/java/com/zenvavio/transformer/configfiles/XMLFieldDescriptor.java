package com.zenvavio.transformer.configfiles;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Metadata about fields on XML Configuration classes.
 */
public class XMLFieldDescriptor {
    /**
     * Field type constant for Property objects - represents nested objects.
     */
    public static final int NESTED = 1;
    /**
     * Field type constant for SmartReference objects - these do not own the
     * objects they refer to.
     */
    public static final int SMARTREFERENCE = 2;
    /**
     * Field represents a Trace-defined simple type.  Java classes generated for this field 
     * type must have a <code>public Foo(String stringValue)</code> constructor 
     * and a <code>toString()</code> method.
     */
    public static final int SIMPLETYPE = 4;
    /**
     * Field represents a string, either as a string field or a string element.
     */
    public static final int STRING = 5;
    /**
     * Field type constant for untyped (Object) values.
     */
    public static final int PROPERTYVALUE = 9;
    /**
     * Field type constant for an integer-based item.
     */
    public static final int INT = 10;
    /**
     * Field type constant for a boolean-based item.
     */
    public static final int BOOLEAN = 11;
    /**
     * Field represented by an element in the XML file.
     */
    public static final int ELEMENT_REP = 1;
    /**
     * Field represented by an attribute in the XML file.
     */
    public static final int ATTRIBUTE_REP = 2;
    /**
     * Field represented by content in the XML file.
     */
    public static final int CONTENT_REP = 3;
    /**
     * The length of the namespace prefix of xmlTypes.
     */
    private static final int PREFIX_LENGTH = 3;
    /**
     * Set of names of types treated as smart references.
     */
    private static final Set<String> SMART_REFERENCE_TYPES = new HashSet<>();
    /**
     * Set of names of types treated as simple types.
     */
    private static final Set<String> TRACE_SIMPLE_TYPES = new HashSet<>();
    /**
     * Mapping from XSD simple type names to the corresponding Java classes. Note that for 
     * SIMPLETYPE xmlTypes, the java class name will be the same as the xml name and so will
     * not appear in this mapping.
     */
    private static final Map<String, String> XSD_SIMPLE_TYPES = new HashMap<>();
    /**
     * Map from schema prefix to corresponding Java package for classes associated with types
     * with that prefix.
     */
    private static final Map<String, String> PACKAGE_PREFIXES = new HashMap<>();
    /**
     * Set of all of the types that this generator has encountered in the current run.
     */
    public static Set<String> _usedTypes = new HashSet<>();
    /**
     * End of line marker.
     */
    private static final String SEP = System.getProperty("line.separator");
    /**
     * Tag placed in generated JavaDoc comments.
     */
    public static final String EXCLUDE_TAG = "";
    /**
     * Start of comment that appears in JavaDoc.
     */
    public static final String START_JAVA_DOC = "/** ";
    /**
     * End of comment that appears in Java doc.
     */
    public static final String END_JAVA_DOC = " */";
    /**
     * Java doc comment to suppress output to API Guide.
     */
    public static final String JAVADOC_API_EXCLUDE = START_JAVA_DOC + END_JAVA_DOC + SEP;
    /**
     * The base package for the generated classes.
     */
    private static final String TRANSFORMER_BASE_PACKAGE = "com.zenvavio.transformer.dad";
    /**
     * The namespace prefix of the Transformer types.
     */
    public static final String TRANSFORMER_TYPE_PREFIX = "tmd";
    /**
     * Characters to use for a single 'indent' level in generated code.
     */
    public static final String CODE_INDENT = "  ";
    public String xmlName;
    public String xmlType;
    public boolean isSequence;
    public int xmlRepresentation;
    public int minOccurs;
    public int maxOccurs;
    public String javaName;
    public String javaType;
    public int xfdType;
    /**
     * This member indicates whether this particular meta-data should result in the
     * generation of a documented Getter in the API Guide.
     */
    public boolean inAPI = false;

    // reflection data cached from the parentClass
    public Method setMethod;
    public Method getMethod;
    public Method addAtIndexMethod;
    public Method addAtIndexMethodNoNotification;
    public Method setAtIndexMethod;
    public Method removeAtIndexMethod;
    public Method removeAtIndexMethodNoNotification;
    public Method countMethod;
    public Method indexOfMethod;
    public Method resequenceMethod;
    public Constructor constructor;

    static {
        // standard xsd type mappings for xml types to Java classes
        // (NOTE that simple types have no XSD name)
        XSD_SIMPLE_TYPES.put("xs:boolean", "boolean");
        XSD_SIMPLE_TYPES.put("xs:int", "int");
        XSD_SIMPLE_TYPES.put("xs:nonNegativeInteger", "int");
        XSD_SIMPLE_TYPES.put("xs:string", "String");
        XSD_SIMPLE_TYPES.put("xs:NCName", "String");
        XSD_SIMPLE_TYPES.put("xs:QName", "String");
        XSD_SIMPLE_TYPES.put("xs:anyURI", "String");
        XSD_SIMPLE_TYPES.put("xs:anyType", "Object");
        // TMD project mappings
        registerPackagePrefix(TRANSFORMER_TYPE_PREFIX, TRANSFORMER_BASE_PACKAGE);
        // below are the simple types and smartreference classes used in the TMD schema;
        // this list does not have to be complete, but must not list classes used as NESTED
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "ActionFunctionJavaClassType");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "AER_Scenario");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "AER_Action");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "ComparisonConditionOperator");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "Compositor");	        	    
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "CompoundConditionOperator");	        	    
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "Empty");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "Description");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "JavaClassName");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "Literal");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "Name");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "NodeSpecType");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "Occurrence");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "Path");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "RepetitionVariable");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "SchemaEquivalent");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "SqlComparisonConditionOperator");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "SqlCompoundConditionOperator");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "SqlDataSourceName");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "TBeanType");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "ValueGeneratorType");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "XmlNameForm");
        registerTraceSimpleType(TRANSFORMER_TYPE_PREFIX, "XmlBlock");      
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ActionInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "BusinessObjectTypeReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ComponentTypeNamerInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ConverterInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "DeciderInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "DefinitionGroupReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "EnrichmentRuleSetReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ExposedServiceOperationReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ExposedServiceReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ExposedServiceTesterInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ExternalObjectManagerDefinitionReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "FieldDiscovererInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "RootObjectFactoryInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ClassImporterInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "GroupNamerInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "GroupReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "LookupTableReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "LookupProviderInfoReference");        
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MappingDefinitionGroupReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MappingTesterInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MDGTemplateReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MessageDefinitionGroupReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MessageImporterInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MessageTesterInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MessageContentFactoryInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MTIInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "NamedComponentReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "NamedComponentTypeReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MessageDefinitionReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "MappingDefinitionReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "NamedConditionDefinitionReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "NamedEnrichmentDefinitionReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ParserInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "PublisherInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "RuleReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "RuleSetReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ServiceBuilderInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ServicePerformerInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "SimpleObjectConverterInfoReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "SqlQueryDefinitionReference");
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ValueGeneratorInfoReference");        
        registerSmartReferenceType(TRANSFORMER_TYPE_PREFIX, "ValidationRuleSetReference");
    }

    /**
     * Constructor creating a new XMLFieldDescriptor based on this information.
     *
     * @param xXmlName           the name of the field in the XML file
     * @param xXmlType           the name of the field type in the XML file
     * @param xXmlRep            the XML representation of the field -- element, attribute, or content
     * @param xMinOccurs         the minimum occurs - specifiable through "minOccurs=" on xs:element or
     *                           xs:attribute definitions
     * @param xMaxOccurs         the maximum occurs - specifiable through "maxOccurs=" on xs:element or
     *                           xs:attribute definitions
     */
    public XMLFieldDescriptor(String xXmlName, String xXmlType, int xXmlRep,
                              int xMinOccurs, int xMaxOccurs) {
        xmlName = xXmlName;
        xmlType = xXmlType;
        xmlRepresentation = xXmlRep;
        minOccurs = xMinOccurs;
        maxOccurs = xMaxOccurs;

        // A maxOccurs of -1 means unbounded, so it counts as a sequence just like any value above
        // 1; 0 and 1 give a single-valued field.
        isSequence = (maxOccurs == -1 ? true : (maxOccurs > 1));

        javaName = javaNameFromXML(xmlName);
        javaType = javaTypeFromXML(xmlType);

        assert xmlRepresentation == ATTRIBUTE_REP || xmlRepresentation == ELEMENT_REP ||
            xmlRepresentation == CONTENT_REP : "Field " + xmlName +
                " is not recognised as attribute, element, or content";
        assert javaType != null : "Field " + xmlName + " has field type: " + xmlType;
        // Exactly one of the two holds: a field is CONTENT_REP if and only if its XML name is
        // "content", so no other field may use that name and content may not be named otherwise.
        assert (xmlRepresentation != CONTENT_REP) ^ "content".equals(xmlName) :
            "'Content' is a reserved field name for Transformer dad";
        // Only elements may repeat; a repeating attribute or content field fails here when
        // assertions are enabled.
        assert !isSequence || xmlRepresentation == ELEMENT_REP : "Field " + xmlName +
            " cannot repeat - it is not an element";
       
        // Order matters: smart references are checked before the Java type, because their javaType
        // is the local name and would otherwise fall through to NESTED; simple types are checked
        // before "String" for the same reason.
        if (SMART_REFERENCE_TYPES.contains(xmlType)) {
            // smart reference java names always end in "Reference"
            if (!xmlName.endsWith("Reference")) {
                // For example xmlName "group" of a smart reference type gives javaName
                // "_groupReference", so generated methods become getGroupReference and
                // setGroupReference.
                javaName += "Reference";
            }
            xfdType = SMARTREFERENCE;
        } else if ("int".equals(javaType)) {
            xfdType = INT;
        } else if ("boolean".equals(javaType)) {
            xfdType = BOOLEAN;
        } else if ("Property".equals(javaType)) {
            xfdType = NESTED;
        } else if ("Object".equals(javaType)) {
            xfdType = PROPERTYVALUE;
        } else if (TRACE_SIMPLE_TYPES.contains(xmlType)) {
            xfdType = SIMPLETYPE;
        } else if ("String".equals(javaType)) {
            xfdType = STRING;
        } else {
            // Any prefixed type not registered as a simple type or smart reference lands here,
            // which is why the static list must not register classes used as NESTED.
            xfdType = NESTED;
        }
        // Content can only be written as text, so it must map to a simple type or a string.
        assert xfdType == SIMPLETYPE || xfdType == STRING || xmlRepresentation != CONTENT_REP : "Field "  +
            xmlName + " - content must be simple type or string - looking at " + javaType;
    }

    /**
     * Complete the reflection data necessary for this object for use with the given class.
     *
     * @param clazz the class that was specified initially.
     */
    public void completeReflection(Class clazz) throws ClassNotFoundException, NoSuchMethodException {
        // The target class is resolved first because both the constructor lookup and the accessor
        // signatures below depend on it; an unregistered class surfaces as ClassNotFoundException.
        Class targetClass = getTargetClass();
        switch (xfdType) {
            case XMLFieldDescriptor.NESTED:
                constructor = targetClass.getConstructor();
                break;
            case XMLFieldDescriptor.SMARTREFERENCE:
                // Smart references are built from the owning object and the referenced name,
                // matching the (this, aName) call in the generated string setter.
                constructor = targetClass.getConstructor(ConfigObject.class, String.class);
                break;
            case XMLFieldDescriptor.SIMPLETYPE:
            case XMLFieldDescriptor.STRING:
                // STRING fields resolve to java.lang.String, whose String constructor this finds;
                // objectFromString never uses it for STRING.
                constructor = targetClass.getConstructor(String.class);
                break;
            case XMLFieldDescriptor.PROPERTYVALUE:
                // Untyped values are never created from a string, so no constructor is needed.
                constructor = null;
                break;
            case XMLFieldDescriptor.INT:
            case XMLFieldDescriptor.BOOLEAN:
                // Primitive int and boolean are produced by Integer.valueOf and Boolean.valueOf in
                // objectFromString, not by reflection.
                constructor = null;
                break;
            default:
                assert false : "Unrecognised field type " + xfdType;
        }

        // getMethod, setMethod, etc.
        // these take different signatures based on whether we're setting or get/adding/setting
        // at an index.
        if (isSequence) {
            // For sequences the single-argument "add" appends and is stored as setMethod, so
            // setField appends to a list rather than replacing a value.
            setMethod = clazz.getMethod(methodName("add"), targetClass, ConfigUpdater.class);
            getMethod = clazz.getMethod(methodName("get"), int.class);
            setAtIndexMethod = clazz.getMethod(methodName("set"), int.class, targetClass, ConfigUpdater.class);
            addAtIndexMethod = clazz.getMethod(methodName("add"), int.class, targetClass, ConfigUpdater.class);
            // The NoNotification variants are optional; when the class does not declare them the
            // field is left null and callers must check before invoking.
            try {
                addAtIndexMethodNoNotification = clazz.getMethod(methodName("add") + "NoNotification", int.class, targetClass, ConfigUpdater.class);
            } catch (NoSuchMethodException nsme) {
                addAtIndexMethodNoNotification = null;
            }
            removeAtIndexMethod = clazz.getMethod(methodName("remove"), int.class, ConfigUpdater.class);
            try {
                removeAtIndexMethodNoNotification = clazz.getMethod(methodName("remove") + "NoNotification", int.class, ConfigUpdater.class);
            } catch (NoSuchMethodException nsme) {
                removeAtIndexMethodNoNotification = null;
            }
            countMethod = clazz.getMethod(methodName("get") + "Count");
            indexOfMethod = clazz.getMethod(methodName("indexOf"), targetClass);
            resequenceMethod = clazz.getMethod(methodName("resequence"), int.class, int.class, ConfigUpdater.class);
        } else {
            // Non-sequence fields leave every index-based method null, so code must test
            // isSequence before using them.
            setMethod = clazz.getMethod(methodName("set"), targetClass, ConfigUpdater.class);
            getMethod = clazz.getMethod(methodName("get"));
            setAtIndexMethod = null;
            addAtIndexMethod = null;
            addAtIndexMethodNoNotification = null;
            removeAtIndexMethod = null;
            removeAtIndexMethodNoNotification = null;
            indexOfMethod = null;
            resequenceMethod = null;
            countMethod = null;
        }
    }

    /**
     * Return the value of the given field of the given object, used in creating
     * a string for the field.
     *
     * @param owner        the object from which the field value will be taken
     * @param indexArg     null for non-sequence fields, an array containing an int index
     *                     for sequence fields
     * @return the toString()'d object
     */
    public String fromObject(ConfigObject owner, Object[] indexArg)
            throws InvocationTargetException, IllegalAccessException {

        // We have the field object; make a string out of it.
        Object field = getMethod.invoke(owner, indexArg);

        // A null field means it was never set, and null is returned instead of a string.
        if (field == null) {
            // The element has not been set.
            return null;
        } else {
            switch (xfdType) {
                case NESTED:
                case PROPERTYVALUE:
                    assert false : "Unexpected field type in fromObject " + xfdType;
                    break;
                case STRING:
                case INT:
                case BOOLEAN:
                case SIMPLETYPE:
                case SMARTREFERENCE:
                    // SMARTREFERENCE relies on its toString() giving the referenced name, so the
                    // string round-trips through objectFromString.
                    return field.toString();
                default:
                    break;
            }
            assert false : "Unrecognised field type " + xfdType;
            return null;
        }
    }

    /**
     * Return a new Object representing the value of a field of the given type, as
     * parsed by the parser.
     *
     * @param owner      the parent object for all objects to be returned
     * @param value      the xml-based String representation of the data
     * @return a new Object representing the object described by the String
     */
    public Object objectFromString(ConfigObject owner, String value)
            throws InvocationTargetException, IllegalAccessException, InstantiationException {

        Object result; // object to be returned

        // xfdType is the constant int for this field type.  We'll create a
        // version of the type that we can add to the parent with its setMethod.
        //
        switch (xfdType) {
            case NESTED:
            case PROPERTYVALUE:
                assert false : "Unexpected field type in fromString " + xfdType;
                result = null;
                break;
            case STRING:
                result = value;
                break;
            case INT:
                // Integer.valueOf throws NumberFormatException for text such as "" or "1.5";
                // Boolean.valueOf never throws and yields false for anything other than "true"
                // ignoring case.
                result = Integer.valueOf(value);
                break;
            case BOOLEAN:
                result = Boolean.valueOf(value);
                break;
            case SIMPLETYPE:
                // The constructor was looked up in completeReflection, which must run before this
                // or the call fails with a NullPointerException.
                result = constructor.newInstance(value);
                break;
            case SMARTREFERENCE:
                result = constructor.newInstance(owner, value);
                break;
            default:
                assert false : "Unrecognised field type " + xfdType;
                result = null;
        }
        return result;
    }

    /**
     * Set a field on an object corresponding to the field type.
     * @param target the object to be updated
     * @param newValue the value to use to update
     */
    public void setField(ConfigObject target, Object newValue)
            throws InvocationTargetException, IllegalAccessException {
        // The cast makes the null an explicit argument to the varargs invoke, giving a
        // three-element argument array rather than being read as a null array.
        setMethod.invoke(target, newValue, (ConfigUpdater)null);
    }

    /**
     * Set a field on an object corresponding to the field type.
     * @param target the object to be updated
     * @param newValue the value to use to update
     * @param originator the originator of the change, if this change is listened to 
     */
    public void setField(ConfigObject target, Object newValue, ConfigUpdater originator)
            throws InvocationTargetException, IllegalAccessException {
        setMethod.invoke(target, newValue, originator);
    }

    /**
     * Converts the given XML nodeName into a Java-acceptable name.
     *
     * @param xmlName The method name, as gathered from the XML message
     * @return A Java-style name that can be used as the class or field name
     */
    public static String javaNameFromXML(String xmlName) {
        // Assumes a non-empty name; an empty xmlName throws StringIndexOutOfBoundsException. For
        // example "ParentName" becomes "_parentName".
        String firstLetter = xmlName.substring(0, 1).toLowerCase();
        String restOfWord = xmlName.substring(1);
        return "_" + firstLetter + restOfWord;
    }

    /**
     * Return a specific method name for the field, taking xmlName and creating a value
     * for methodPrefix and kind.
     *
     * @param methodPrefix the prefix to add, expected to be one of "get", "set", "add",
     *                     "remove", "replace" or "indexOf"
     * @return a new method name corresponding to the parameters.
     */
    public String methodName(String methodPrefix) {
        // javaName always starts with underscore, need to convert first letter to upper case
        return methodPrefix + javaName.substring(1, 2).toUpperCase(Locale.ENGLISH) + javaName.substring(2);
    }

    /**
     * Converts the given element or attribute type into a Java-acceptable
     * object type. This operation relies on the XSD_SIMPLE_TYPES map.
     *
     * @param xmlType The generated xsi:Type for the element or attribute
     * @return A Java-style object reference that can be used as the method type
     */
    public static String javaTypeFromXML(String xmlType) {
        // Every type seen is recorded so reportUnusedTypes can list registered types that never
        // appeared.
        _usedTypes.add(xmlType);
        String prefix = getPrefix(xmlType);
        // A registered prefix takes precedence: "tmd:Name" returns the local name "Name", which is
        // also the generated class name.
        if (prefix != null && PACKAGE_PREFIXES.containsKey(prefix)) {
            return getLocalName(xmlType);
        } else if (XSD_SIMPLE_TYPES.containsKey(xmlType)) {
            return XSD_SIMPLE_TYPES.get(xmlType);
        } else {
            // Unknown unprefixed or unregistered types stop generation instead of producing a
            // class with no Java type.
            throw new IllegalStateException("Unknown xmlType " + xmlType);
        }
    }

    /**
     * Return the target class represented by this field.
     *
     * @return a new Class representing the field's type.
     */
    public Class getTargetClass() throws ClassNotFoundException {
        String javaTypePackage;
        String prefix = getPrefix(xmlType);
        if (prefix != null && PACKAGE_PREFIXES.containsKey(prefix)) {
            javaTypePackage = PACKAGE_PREFIXES.get(prefix);
            // Smart references and simple types live in subpackages of the prefix package; other
            // prefixed types sit directly in it, e.g. "tmd:Path" resolves to
            // com.zenvavio.transformer.dad.simpletypes.Path.
            if (SMART_REFERENCE_TYPES.contains(xmlType)) {
                javaTypePackage += ".smartreferences";
            } else if (TRACE_SIMPLE_TYPES.contains(xmlType)) {
                // trace simple types
                javaTypePackage += ".simpletypes";
            }
            
        } else {
            // assume that the standard xs: namespace items use java.lang classes
            javaTypePackage = "java.lang";
        }
        // Primitives are returned directly since Class.forName cannot load "java.lang.int" or
        // "java.lang.boolean".
        if ("int".equals(javaType)) {
            return int.class;
        } else if ("boolean".equals(javaType)) {
            return boolean.class;
        }
        return Class.forName(javaTypePackage + "." + javaType);
    }

    /**
     * Return a string with enough characters to 'indent' a single/default level.
     *
     * @return string of spaces to represent a single indent level.
     */
    public String indent() {
        return indent(1);
    }

    /**
     * Return a string with enough characters to 'indent' the number of levels given.
     *
     * @param tabCount number of indentations required.
     * @return string of spaces to represent the number of indent levels requested.
     */
    public String indent(int tabCount) {
        StringBuilder sb = new StringBuilder();
        // Each level appends CODE_INDENT, so indent(3) yields six spaces; zero or negative counts
        // give an empty string.
        for (int i = 0; i < tabCount; i++) {
            sb.append(CODE_INDENT);
        }
        return sb.toString();
    }

    /**
     * Return a representation of this field as a set of Attributes.
     *
     * @return a new, empty set of Attributes
     */
    public Attributes makeAttributes() {
        Attributes result = new AttributesImpl();
        return result;
    }

    /**
     * Generate a string representing this field so it can be copied and pasted as
     * a constructor.
     *
     * @param indent Indent levels to use when generating the code
     * @return new String for this XMLFieldDescriptor constructor
     */
    public String generateConstructor(int indent) {
        StringBuilder sb = new StringBuilder();
        // The output follows the five-argument constructor order: name, type, representation,
        // minOccurs, maxOccurs.
        sb.append("new XMLFieldDescriptor(\"" + xmlName + "\"," + SEP +
                indent(indent) + "                             \"" + xmlType + "\"," + SEP +
                indent(indent) + "                             " + representationAsString() + "," + SEP +
                indent(indent) + "                             " + minOccurs + "," + SEP +
                indent(indent) + "                             " + maxOccurs + ")");
        return sb.toString();
    }

    /**
     * Return a String representing the xmlRepresentation value.
     *
     * @return String representing the xmlRepresentation of this field: element, attribute, or content
     */
    public String representationAsString() {
        String s = null;
        switch (xmlRepresentation) {
            case ELEMENT_REP:
                s = "ELEMENT_REP";
                break;
            case ATTRIBUTE_REP:
                s = "ATTRIBUTE_REP";
                break;
            case CONTENT_REP:
                s = "CONTENT_REP";
                break;
            default:
                assert false : "Field " + xmlName +
                    " is not recognised as attribute, element, or content";
        }
        // Emitted as a qualified constant name so the generated constructor call compiles in other
        // classes.
        return "XMLFieldDescriptor." + s;
    }

    /**
     * Writes accessor methods to the given StringBuffer, indented from
     * the current model's base-level indent.
     *
     * @param classIsChoice is the surrounding class a choice; if so, then we can set the
     * state accordingly in the event of a set with no previous item (e.g. for a new
     * field, there is no previous field).
     *
     * @return String representing the accessor methods for the current field
     */
    public String generateAccessorMethods(boolean classIsChoice) {
        // Only element fields of a choice class take part in choice replacement; attributes and
        // content are set normally.
        boolean generateReplacedChoice = classIsChoice && xmlRepresentation == ELEMENT_REP;

        String setReferenceString;
        // Nested values are owned by this object: they get a back reference to their container and
        // field name when stored.
        if (xfdType == NESTED) {
            if (isSequence) {
                setReferenceString = indent(2) + "aValue.setContainingObject(this, \"" + xmlName + "\");" + SEP +
                        indent(2) + "setChildState(aValue);" + SEP;
            } else {
                // A single nested field may be set to null, so the ownership calls are guarded;
                // list adds reject null earlier instead.
                setReferenceString = indent(2) + "if (aValue != null) {" + SEP +
                        indent(3) + "aValue.setContainingObject(this, \"" + xmlName + "\");" + SEP +
                        indent(3) + "setChildState(aValue);" + SEP +
                        indent(2) + "}" + SEP;
            }
        } else if (xfdType == SMARTREFERENCE) {
            setReferenceString = indent(2) + "setReferenceState(aValue);" + SEP;
        } else {
            setReferenceString = "";
        }

        String existingVAOS = "existing", newVAOS = "aValue";
        switch (xfdType) {
            case INT:
                // Notification values are objects, so int values are boxed in the generated code;
                // boolean autoboxes without help.
                existingVAOS = "new Integer(existing)";
                newVAOS = "new Integer(aValue)";
                break;
            case BOOLEAN:
                existingVAOS = "existing";
                newVAOS = "aValue";
                break;
            default:
                break;
        }

        String removeReferenceString;
        // Outgoing nested or reference values are finished before being dropped so they stop
        // listening to the config file.
        if ((xfdType == NESTED || xfdType == SMARTREFERENCE)) {
            removeReferenceString = indent(2) + "if (existing != null) {" + SEP +
                    indent(3) + "existing.finished(); // remove listener from ConfigFile" + SEP +
                    indent(2) + "}" + SEP;
        } else {
            removeReferenceString = "";
        }

        StringBuilder sb = new StringBuilder();

        if (isSequence) {
            // All our accessors are public
            String getExistingString = indent(2) + javaType + " existing = " + methodName("get") + "(index);" + SEP;

            // getItem(int index)
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param index of the ").append(javaType).append(" being sought").append(SEP);
            sb.append(indent()).append(" * @return the requested ").append(javaType).append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public " + javaType + " " + methodName("get") + "(int index) {" + SEP +
                    indent(2) + "return " + javaName + ".get(index);" + SEP +
                    indent() + "}" + SEP);

            // getItemCount()
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @return the count").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public int " + methodName("get") + "Count() {" + SEP +
                    indent(2) + "return " + javaName + ".size();" + SEP +
                    indent() + "}" + SEP);

            // indexOf(Item aValue)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @return the index").append(SEP);
            sb.append(indent()).append(" * @param aValue the ").append(javaType).append(" being sought").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public int " + methodName("indexOf") + "(" + javaType + " aValue) {" + SEP +
                    indent(2) + "return " + javaName + ".indexOf(aValue);" + SEP +
                    indent() + "}" + SEP);

            // addItem(Item aValue)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param aValue the ").append(javaType).append(" being added").append(SEP);
            sb.append(indent()).append(" * @param originator the thing doing the adding").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public void " + methodName("add") + "(" + javaType + " aValue, ConfigUpdater originator) {" + SEP +
                    indent(2) + "if (aValue == null) {" + SEP +
                    indent(3) + "throw new IllegalArgumentException(\"Cannot add a null value to a list\");" + SEP +
                    indent(2) + "}" + SEP +
                    indent(2) + javaName + ".add(aValue);" + SEP +
                    setReferenceString +
                    indent(2) + "fireInsertedNotification(\"" + xmlName + "\", " + methodName("get") + "Count() - 1, " + newVAOS + ", originator);" + SEP +
                    indent() + "}" + SEP);

            // addItem(int index, Item aValue)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param index where the ").append(javaType).append(" will be added").append(SEP);
            sb.append(indent()).append(" * @param aValue the ").append(javaType).append(" being added").append(SEP);
            sb.append(indent()).append(" * @param originator the thing doing the adding").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public void " + methodName("add") + "(int index, " + javaType + " aValue, ConfigUpdater originator) {" + SEP +
                    indent(2) + "if (aValue == null) {" + SEP +
                    indent(3) + "throw new IllegalArgumentException(\"Cannot add a null value to a list\");" + SEP +
                    indent(2) + "}" + SEP +
                    indent(2) + javaName + ".add(index, aValue);" + SEP +
                    setReferenceString +
                    indent(2) + "fireInsertedNotification(\"" + xmlName + "\", index, " + newVAOS + ", originator);" + SEP +
                    indent() + "}" + SEP);

            // removeItem(int index)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param index where the ").append(javaType).append(" will be removed").append(SEP);
            sb.append(indent()).append(" * @param originator the thing doing the removing").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            // The existing value is read and finished before removal, then the deletion is
            // notified with its old index.
            sb.append(indent()).append("public void " + methodName("remove") + "(int index, ConfigUpdater originator) {" + SEP +
                    getExistingString +
                    removeReferenceString +
                    indent(2) + javaName + ".remove(index);" + SEP +
                    indent(2) + "if (existing != null) {" + SEP +
                    indent(3) + "fireDeletedNotification(\"" + xmlName + "\", index, " + existingVAOS + ", originator);" + SEP +
                    indent(2) + "}" + SEP +
                    indent() + "}" + SEP);

            // removeItem(Item target)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param target the ").append(javaType).append(" being removed").append(SEP);
            sb.append(indent()).append(" * @param originator the thing doing the removing").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public void " + methodName("remove") + "(" + javaType + " target, ConfigUpdater originator) {" + SEP +
                    indent(2) + "int index = " + javaName + ".indexOf(target);" + SEP +
                    indent(2) + "if (index == -1) {" + SEP +
                    indent(3) + "throw new IllegalArgumentException(\"target object not present\");" + SEP +
                    indent(2) + "}" + SEP +
                    indent(2) + "" + methodName("remove") + "(index, originator);" + SEP +
                    indent() + "}" + SEP);

            // setItem(int index, Item aValue)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param index of where the ").append(javaType).append(" is being set").append(SEP);
            sb.append(indent()).append(" * @param aValue the new ").append(javaType).append(SEP);
            sb.append(indent()).append(" * @param originator the thing doing the setting").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public void " + methodName("set") + "(int index, " + javaType + " aValue, ConfigUpdater originator) {" + SEP +
                    indent(2) + "if (aValue == null) {" + SEP +
                    indent(3) + "throw new IllegalArgumentException(\"Cannot set a null value in a list\");" + SEP +
                    indent(2) + "}" + SEP +
                    getExistingString +
                    removeReferenceString +
                    indent(2) + "" + javaName + ".set(index, aValue);" + SEP +
                    setReferenceString +
                    indent(2) + "fireChangedNotification(\"" + xmlName + "\", index, " + existingVAOS + ", " + newVAOS + ", originator);" + SEP +
                    indent() + "}" + SEP);

            // replaceItem(Item oldValue, Item newValue)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param oldValue the ").append(javaType).append(" being replaced").append(SEP);
            sb.append(indent()).append(" * @param newValue the replacement ").append(javaType).append(SEP);
            sb.append(indent()).append(" * @param originator the thing doing the replacing").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public void " + methodName("replace") + "(" + javaType + " oldValue, " + javaType + " newValue, ConfigUpdater originator) {" + SEP +
                    indent(2) + "if (newValue == null) {" + SEP +
                    indent(3) + "throw new IllegalArgumentException(\"Cannot replace a value in a list with null\");" + SEP +
                    indent(2) + "}" + SEP +
                    indent(2) + "int index = " + javaName + ".indexOf(oldValue);" + SEP +
                    indent(2) + "if (index == -1) {" + SEP +
                    indent(3) + "throw new IllegalArgumentException(\"target object not present\");" + SEP +
                    indent(2) + "}" + SEP +
                    indent(2) + methodName("set") + "(index, newValue, originator);" + SEP +
                    indent() + "}" + SEP);

            // resequenceItem(int oldIndex, int newIndex)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param oldIndex the old index of the").append(javaType).append(SEP);
            sb.append(indent()).append(" * @param newIndex the new index of the ").append(javaType).append(SEP);
            sb.append(indent()).append(" * @param originator the thing doing the replacing").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public void " + methodName("resequence") + "(int oldIndex, int newIndex, ConfigUpdater originator) {" + SEP +
                    indent(2) + javaType + " oldValue = " + javaName + ".remove(oldIndex);" + SEP +
                    indent(2) + javaName + ".add(newIndex, oldValue);" + SEP +
                    indent(2) + "fireResequencedNotification(\"" + xmlName + "\", oldIndex, oldValue, newIndex, oldValue, originator);" + SEP +
                    indent() + "}" + SEP);
        } else {
            // This indentation is fixed at four spaces, equal to indent(2) with the current
            // CODE_INDENT; changing CODE_INDENT leaves this line unchanged.
            String getExistingString = "    " + javaType + " existing = " + methodName("get") + "();" + SEP;

            // getValue()
            if (!inAPI) {
                sb.append(indent());
                sb.append(START_JAVA_DOC).append(SEP);
                sb.append(indent()).append(" * @return the ").append(javaType).append(SEP);
                sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
                sb.append(indent());
                sb.append(END_JAVA_DOC).append(SEP);
            }
            // the _name getter overrides an inherited getName()
            if ("_name".equals(javaName)) {
                // getName() is inherited, so the generated getter for "_name" must carry
                // @Override.
                sb.append(indent() + "@Override");
                sb.append(SEP);
            }
            sb.append(indent()).append("public " + javaType + " " + methodName("get") + "() {" + SEP +
                    indent(2) + "return " + javaName + ";" + SEP +
                    indent() + "}" + SEP);
            // setValue(Value aValue)
            sb.append(SEP);
            sb.append(indent()).append(START_JAVA_DOC).append(SEP);
            sb.append(indent()).append(" * @param aValue the new ").append(javaType).append(SEP);
            sb.append(indent()).append(" * @param originator performing the update").append(SEP);
            sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
            sb.append(indent()).append(END_JAVA_DOC).append(SEP);
            sb.append(indent()).append("public void " + methodName("set") + "(" + javaType + " aValue, ConfigUpdater originator) {" + SEP);
            if (xfdType == SMARTREFERENCE) {
            	// A reference being set must already belong to this object, as built by the string
            	// setter below.
            	sb.append(indent(2)+"assert aValue == null || aValue.getContainingObject() == this;");
            	sb.append(SEP);
            }	    
            sb.append(getExistingString).append(SEP);
            
            if (generateReplacedChoice) {
                sb.append(indent(2));
                sb.append("String oldFieldName = \"" + xmlName + "\";").append(SEP);
                sb.append(indent(2));
                sb.append("Object existingChoice = null;").append(SEP);

                // only do the following code when the object has been made already (ignore init)
                // and there's no existing object beneath (otherwise we'll fire a normal notification)
                sb.append(indent(2));
                // Only a first value set on a fully built object can replace another choice;
                // during construction or when this field already holds a value a plain change is
                // fired.
                sb.append("if (aValue != null && existing == null && !isUnderConstruction()) {").append(SEP);

                sb.append(indent(3));
                sb.append("// see if there is another existing choice").append(SEP);
                sb.append(indent(3));
                sb.append("existingChoice = getCurrentChoice();").append(SEP);

                sb.append(indent(3));
                sb.append("if (existingChoice != null) {").append(SEP);

                sb.append(indent(4));
                sb.append("oldFieldName = getXmlConfigNameOfCurrentChoice();").append(SEP);

                sb.append(indent(4));
                sb.append("if (existingChoice instanceof Finishable) {").append(SEP);
                sb.append(indent(5));
                sb.append("((Finishable)existingChoice).finished();").append(SEP);
                sb.append(indent(4));
                sb.append("}").append(SEP);
                sb.append(indent(4));
                sb.append("clearAllChoices();").append(SEP);
                sb.append(indent(3));
                sb.append("}").append(SEP);
                sb.append(indent(2));
                sb.append("}").append(SEP);

                sb.append(removeReferenceString);
                sb.append(indent(2));
                sb.append(javaName + " = aValue;").append(SEP);
                sb.append(setReferenceString);

                // use the appropriate notify event, dependent on whether this choice is changing or remaining the same
                sb.append(indent(2));
                // When the existing choice is this same field, or none existed, oldFieldName stays
                // unchanged and a normal change event is fired.
                sb.append("if (\"").append(xmlName).append("\".equals(oldFieldName)) {").append(SEP);
                sb.append(indent(3));
                sb.append("fireChangedNotification(\"" + xmlName + "\", -1, " + existingVAOS + ", " + newVAOS + ", originator);" + SEP);
                sb.append(indent(2));
                sb.append("} else {").append(SEP);
                sb.append(indent(3));
                sb.append("fireChoiceReplacedNotification(oldFieldName," + SEP +
                          indent(3) + "                               \"" + xmlName + "\"," + SEP +
                          indent(3) + "                               existingChoice," + SEP +
                          indent(3) + "                               " + newVAOS + "," + SEP +
                          indent(3) + "                               originator);" + SEP);

                sb.append(indent(2));
                sb.append("}").append(SEP);

                // finished our block
                sb.append(indent());
                sb.append("}").append(SEP);
            } else {
                sb.append(removeReferenceString +
                        indent(2) + javaName + " = aValue;" + SEP +
                        setReferenceString +
                        indent(2) + "fireChangedNotification(\"" + xmlName + "\", -1, " + existingVAOS + ", " + newVAOS + ", originator);" + SEP +
                        indent() + "}" + SEP);
            }

            // setValue(String referenceValue)
            if (xfdType == SMARTREFERENCE) {
                sb.append(SEP);
                sb.append(indent()).append(START_JAVA_DOC).append(SEP);
                sb.append(indent()).append(" * @param aName the new SmartReference value").append(SEP);
                sb.append(indent()).append(" * @param originator performing the update").append(SEP);
                sb.append(indent()).append(" * ").append(EXCLUDE_TAG).append(SEP);
                sb.append(indent()).append(END_JAVA_DOC).append(SEP);
                // A null name clears the reference; otherwise a new reference is built owned by
                // this object, then passed to the typed setter.
                sb.append(indent()).append("public void " + methodName("set") + "(String aName, ConfigUpdater originator) {" + SEP +
                        indent(2) + javaType + " ref = null;" + SEP +
                        indent(2) + "if (aName != null) {" + SEP +
                        indent(3) + "ref = new " + javaType + "(this,aName);" + SEP +
                        indent(2) + "}" + SEP +
                        indent(2) + "" + methodName("set") + "(ref, originator);" + SEP +
                        indent() + "}" + SEP);
            }
        }
        return sb.toString();
    }

    public static boolean isRecognisedTraceSimpleType(String type) {
        return TRACE_SIMPLE_TYPES.contains(type);
    }

    public static boolean isRecognisedSmartReferenceType(String type) {
        return SMART_REFERENCE_TYPES.contains(type);
    }

    /**
     * Report in logging output any types from the list that were not touched
     * in the current processing run.
     * @param aLogger the logger to use for the report
     */
    public static void reportUnusedTypes(Logger aLogger) {
        aLogger.info(" ===== Unused Types ===== ");
        // Each of the three groups is listed in sorted order under one heading, smart references
        // first.
        Set<String> unused = new TreeSet<>(SMART_REFERENCE_TYPES);
        unused.removeAll(_usedTypes);
        for (String unusedType : unused) {
            aLogger.info(unusedType);
        }
        unused = new TreeSet<>(TRACE_SIMPLE_TYPES);
        unused.removeAll(_usedTypes);
        for (String unusedType : unused) {
            aLogger.info(unusedType);
        }
        unused = new TreeSet<>(XSD_SIMPLE_TYPES.keySet());
        unused.removeAll(_usedTypes);
        for (String unusedType : unused) {
            aLogger.info(unusedType);
        }
    }

    /**
     * Register the base Java package for types with the given schema prefix.
     * @param schemaPrefix the xml namespace prefix for elements
     * @param javaPackageName the Java package name
     */
    public static void registerPackagePrefix(String schemaPrefix, String javaPackageName) {
        PACKAGE_PREFIXES.put(schemaPrefix, javaPackageName);
    }

    /**
     * Add the name of a type that is to be treated as a SmartReference object.
     * @param prefix the qualifier prefix to use for the name
     * @param name the name of the type
     */
    public static void registerSmartReferenceType(String prefix, String name) {
        // Stored as "prefix:name", the same form as xmlType values, so lookups compare against
        // full prefixed type names.
        SMART_REFERENCE_TYPES.add(prefix + ':' + name);
    }

    /**
     * Add the name of a type that is to be treated as a Trace-defined 'simple type'.
     * @param prefix the qualifier prefix to use for the name
     * @param name the name of the type
     */
    public static void registerTraceSimpleType(String prefix, String name) {
        TRACE_SIMPLE_TYPES.add(prefix + ':' + name);
    }

    /**
     * Only fixed three-character prefixes are recognised: "tmd:Name" gives "tmd", while "xs:int"
     * has ':' at position 2 and gives null.
     */
    private static String getPrefix(String prefixedName) {
        if (lacksPrefix(prefixedName)) {
            return null;
        }
        return prefixedName.substring(0, PREFIX_LENGTH);
    }

    // true when the name does NOT carry a prefix of PREFIX_LENGTH characters followed by ':'
    private static boolean lacksPrefix(String prefixedName) {
        // Requires at least one character after the colon; "tmd:" alone, at four characters,
        // counts as unprefixed.
        return (prefixedName.length() < PREFIX_LENGTH + 2) || 
                (prefixedName.charAt(PREFIX_LENGTH) != ':');
    }

    private static String getLocalName(String prefixedName) {
        if (lacksPrefix(prefixedName)) {
            return prefixedName;
        } else {
            // Drops the prefix and colon: "tmd:Literal" gives "Literal".
            return prefixedName.substring(PREFIX_LENGTH+1);
        }
    }
}
