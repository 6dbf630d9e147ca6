/*
 * Represents one configuration property: a name, a type name and a value whose Java form is
 * decided by the property editor that PropertyEditorManager returns for the type. The public
 * setters go through the private setType and setValue, which check the type and convert, clone or
 * re-parse incoming values, and then fire change notifications with the old value. XML reading
 * goes through getHandler, setStringValue and setObjectValue. Writing puts name and type in
 * attributes and the value in a Value element, as text or as a nested complex element. Validity
 * combines a cached value check, a context error and a scoped unusable state. The type must be set
 * before the value, because every value operation asks for the editor and fails when there is no
 * type.
 */
package com.zenvavio.transformer.dad;

import com.ellaria.translator.validation.WarnedValue;
import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.DiskFileLocator;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.RootContainerDefinition;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.tbeans.propertyeditors.ComplexPropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditorManager;
import com.zenvavio.transformer.tbeans.propertyeditors.RootContainerDefinitionEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.SmartReferencePropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.StringBasedPropertyEditor;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.util.Factory;
import com.zenvavio.validation.ValidatedValue;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.xml.sax.helpers.AttributesImpl;

/**
 * A Configuration property that has a Name, Type and Value.<br>
 * The Type determines what Editor and Object are used.
 */
public class Property extends ConfigObject implements ValidatedValue, WarnedValue, PotentiallyUnusable {
	
	/**
	 * Holds the converted value: an editor-made object, a nested ConfigObject, a SmartReference,
	 * or, when empty, null, the PLEASE_SPECIFY text or whatever a simple editor makes from an
	 * empty value.
	 */
	private Object _value;

	public Object getValue() {
		return _value;
	}

	/**
	 * Conversion and the type check happen in the private setValue, which can throw
	 * IllegalFieldValue before any notification fires; "Value" matches the XML descriptor name.
	 */
	public void setValue(Object aValue, ConfigUpdater originator) {
		Object existing = setValue(aValue);
		fireChangedNotification("Value", -1, existing, aValue, originator);
	}

	private Name _name;

	public Name getName() {
		return _name;
	}

	/**
	 * Unlike setType, no check is done on the name.
	 */
	public void setName(Name aValue, ConfigUpdater originator) {
		Object existing = _name;
		_name = aValue;
		fireChangedNotification("name", -1, existing, aValue, originator);
	}

	private Name _type;

	public Name getType() {
		return _type;
	}

	/**
	 * The private setType throws IllegalFieldValue when no editor exists for the name, so no
	 * notification is sent in that case.
	 */
	public void setType(Name aValue, ConfigUpdater originator) {
		Object existing = setType(aValue);
		fireChangedNotification("type", -1, existing, aValue, originator);
	}

	/**
	 * Initializes the bean properties to default values.
	 */
	public void init() {
		// Only the three bean fields are reset; the validation, warning, context-error and flag
		// fields keep their values.
		_value = null;
		_name = null;
		_type = null;
	}

	// ==================================
	// Descriptors
	// ==================================
	private static class PropertyDescriptorsHolder {
		/**
		 * Built once, when the holder class is first loaded, which happens on the first
		 * getPropertyDescriptors call.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(Property.class, null,  makePropertyDescriptors(),  null);
		
		/**
		 * Order matters because encodeAsXML walks the descriptors by index: the Value element
		 * first, then the name and type attributes.
		 */
		private static Collection<XMLFieldDescriptor> makePropertyDescriptors() {
			List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();		
			descriptors.add(new XMLFieldDescriptor(
				"Value"
				, "xs:anyType"
				, XMLFieldDescriptor.ELEMENT_REP
				, 1
				, 1
			));		
			descriptors.add(new XMLFieldDescriptor(
				"name"
				, "tmd:Name"
				, XMLFieldDescriptor.ATTRIBUTE_REP
				, 1
				, 1
			));		
			descriptors.add(new XMLFieldDescriptor(
				"type"
				, "tmd:Name"
				, XMLFieldDescriptor.ATTRIBUTE_REP
				, 1
				, 1
			));		
			return descriptors;
		}
	}
		
	protected static OrderedXMLFieldDescriptors getPropertyDescriptors() {
		return PropertyDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}
	
	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getPropertyDescriptors();
	}		
	
	@Override
	protected ConfigObject[] getFieldValuesOfTypeNested() {
		// A nested ConfigObject value is exposed as the only child, so walks over the config tree
		// reach it; any other value gives the shared empty array.
		if (_value instanceof ConfigObject) {
			return new ConfigObject[]{(ConfigObject)_value};
		}
		return EMPTY_NESTEDOBJ_ARRAY;
	}

	@Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference() { /* List the references */
		// Likewise, only a SmartReference value is listed as a reference.
		if (_value instanceof SmartReference) {
			return new SmartReference[]{(SmartReference)_value};
		}
		return EMPTY_SMARTREF_ARRAY;
	}
	
	@Override
	public ConfigDecodable getHandler(String qName) throws InvocationTargetException, IllegalAccessException, InstantiationException, ConfigFileStructureException {
		// The editor is looked up before any branch, so the type must already be decoded when a
		// child element arrives. Names without a descriptor can only be the complex editor's root
		// element (its decoder is returned); other unknown names get null, and on a simple
		// property they throw.
		XMLFieldDescriptor desc = getDescriptors().get(qName);
		PropertyEditor editor = getEditor(true);
		if (desc == null) {
			if (editor instanceof ComplexPropertyEditor) {
				if (qName.equals(getComplexPropertyRootElementName())) {
					return ((ComplexPropertyEditor)editor).getConfigDecodable();
				}
				return null;
			}
			throw new ConfigFileStructureException("Complex property being incorrectly called on a simple property");
		}
		// The Value element returns this property as its own handler, so its content comes back
		// through setStringValue or setObjectValue; a second Value element throws.
		if ("_value".equals(desc.javaName)) {
			if (getValue() != null) {
				throw new ConfigFileStructureException("Property can only contain one Value element");
			}
			return this;
		}
		return super.getHandler(qName);
	}
	
	@Override
	public void setObjectValue(String qName, Object value)
		throws ConfigFileStructureException, InvocationTargetException, IllegalAccessException
	{
		// An object decoded from the complex root element is stored under the Value field name.
		if (qName.equals(getComplexPropertyRootElementName())) {			
			qName = "Value";
		}
		super.setObjectValue(qName, value);
	}
	
	@Override
	public void setStringValue(String qName, String value)
		throws ConfigFileStructureException, InvocationTargetException, IllegalAccessException, InstantiationException
	{
		// Text for the Value element is converted by the editor; attribute text such as name and
		// type goes to the superclass.
		XMLFieldDescriptor desc = getDescriptors().get(qName);
		if (desc != null && "_value".equals(desc.javaName)) {
			PropertyEditor editor = getEditor(true);
			// Example: an empty Value element on a complex-typed property leaves the value unset
			// instead of failing the parse.
			if (editor instanceof ComplexPropertyEditor && value.length() == 0) {
				return; /* ignore empty value. */
			}
			if (editor instanceof StringBasedPropertyEditor) {	
				// objectFromString wraps any conversion failure in IllegalFieldValue, with the
				// property name and type.
				Object valueObject = objectFromString(value, editor);
				super.setObjectValue(qName, valueObject);				
			} else {
				throw new IllegalStateException("Unexpected PropertyEditor class " + editor.getClass().getName());				
			}
		}
		else {
			super.setStringValue(qName, value);
		}
	}
	
	@Override
	public void encodeAsXML(String elementName, XMLSerializer serializer) throws Exception {
		// Attributes are gathered first from the attribute descriptors, and null attribute values
		// are left out; the Value child is written only when a value is present.
		OrderedXMLFieldDescriptors descriptors  = getDescriptors();
		int descriptorCount = descriptors.size();
		PropertyEditor editor = getEditor(true);		
		AttributesImpl atts = new AttributesImpl();
		for(int i=0; i<descriptorCount; i++) {
			XMLFieldDescriptor xfd = descriptors.get(i);
			if (xfd.xmlRepresentation == XMLFieldDescriptor.ATTRIBUTE_REP) {
				switch (xfd.xfdType) {					
					case XMLFieldDescriptor.NESTED :
					case XMLFieldDescriptor.PROPERTYVALUE :
						assert(false) : "Attribute " + xfd.xmlName + " cannot be NESTED or PROPERTYVALUE";
						break;
					default :
						String val = xfd.fromObject(this, null);
						if (val != null) {
							atts.addAttribute(null, null, xfd.xmlName, xfd.xmlType, val);							
						}
				}
			}
		}		
		serializer.startElement(null, null, elementName, atts);		
		if (_value != null) {
			// A complex value is written as Value wrapping the editor's root element, which is the
			// same name getHandler expects when reading.
			if (editor instanceof ComplexPropertyEditor) {
				serializer.startElement(null, null, "Value", new AttributesImpl());
				if (_value instanceof ConfigDecodable) {
					((ConfigDecodable)_value).encodeAsXML(getComplexPropertyRootElementName(), serializer);
				} else {
					// A complex value that cannot encode itself leaves an empty Value element and
					// prints a warning instead of throwing.
					TransformerEnv.printWarning("ComplexPropertyValue does not support ConfigDecodable interface - not encoded to XML '" + _value + "'");
				}
				serializer.endElement(null, null, "Value");
			} else if (editor instanceof StringBasedPropertyEditor) {				
				serializer.startElement(null, null, "Value", new AttributesImpl());
				// toString output is written with whitespace preserving on, so a value such as "
				// a  b " comes back unchanged on decode.
				String s = _value.toString();
				serializer.startPreserving();
				serializer.characters(s.toCharArray(), 0, s.length());
				serializer.endPreserving();
				serializer.endElement(null, null, "Value");
			} else {
						assert(false) : "Property Type " + _type + " is neither simple nor complex";
			}
		}
	    serializer.endElement(null, null, elementName);
	}

	@Override
	protected void dormezReferences() {
		// Plain values are finished here; ConfigObject and SmartReference values are excluded,
		// because they are reported through getFieldValuesOfTypeNested and
		// getFieldValuesOfTypeSmartReference instead.
		if (_value instanceof Finishable && !(_value instanceof ConfigObject) && !(_value instanceof SmartReference) ) {
			((Finishable)_value).finished();
		}
		super.dormezReferences();
	}



		/**
		 * Package code sets these; virtual can only be turned on, never off.
		 */
		private boolean _isObsolete = false;
		private boolean _isVirtual = false;
		private boolean _fromPropertyDefinition = false;

		/**
		 * Created on the first setUnusable that reaches it; null means no unusable state has been
		 * recorded.
		 */
		protected UnusableErrorState _errorState;

		public PropertyEditor getEditor() {
			return getEditor(true);
		}

		/**
		 * The editor is fetched again by type name on every call. A factory failure is displayed
		 * and treated as no editor. With illegalStateIfNull false, null is returned, so setType
		 * can report an unknown type as IllegalFieldValue. A null _type throws whatever the flag
		 * is.
		 */
		private PropertyEditor getEditor(boolean illegalStateIfNull) {
			if (_type == null) {
				throw new IllegalStateException("Property has no type");
			}
			PropertyEditor editor = null;
			try {
				editor = PropertyEditorManager.getUtilityEditor(_type.toString());
			} catch (Factory.FactoryFailureException e) {
				TransformerEnv.displayException(e);
			}
			if (editor == null && illegalStateIfNull) {
				throw new IllegalStateException("Editor not creatable");
			}
			return editor;
		}

		/**
		 * Throws unless the editor is complex, so callers must know the type is complex first.
		 */
		public String getComplexPropertyRootElementName() {
			PropertyEditor editor = getEditor(true);
			if (editor instanceof ComplexPropertyEditor) {
				return ((ComplexPropertyEditor)editor).getRootElementName();
			}
			throw new IllegalStateException("getComplexPropertyRootElementName should only be called if editor is complex");
		}

		/**
		 * Cached by checkValueWithoutContext and read by isValid and getValidationMessage.
		 */
		private String _errorMessage;
		private boolean _isInvalid;

		/**
		 * Returns true when the value is invalid, the opposite sense to isValid. A ConfigObject
		 * passes here because isValid checks its own error flags. Example: a non-simple type
		 * holding PLEASE_SPECIFY gives NOT_SPECIFIED_MESSAGE and true. For simple editors the
		 * placeholder was already turned into makeFromEmptyValue's result.
		 */
		public boolean checkValueWithoutContext() {
			PropertyEditor editor = getEditor(true);
			if (_value instanceof ConfigObject) {
				_errorMessage = null;
				_isInvalid = false;
			} else if (_value instanceof ValidatedValue) {
				_errorMessage = ((ValidatedValue)_value).getValidationMessage();
				_isInvalid = !((ValidatedValue)_value).isValid();
			} else if (PLEASE_SPECIFY.equals(_value)) {
				_errorMessage = NOT_SPECIFIED_MESSAGE;
				_isInvalid = true;
			} else {
				_errorMessage = editor.getErrorMessage(_value);
				_isInvalid = _errorMessage != null;
			}
			return _isInvalid;
		}

		/**
		 * Uses the cached _isInvalid without checking again, so checkValueWithoutContext must run
		 * first for a current answer.
		 */
		public boolean isValid() {
			if (_isInvalid || isUnusable() || _contextError) {	return false;	}
			if (_value instanceof ConfigObject) {
				ConfigObject co = (ConfigObject)_value;
				return (!co.isInError() && !co.isChildInError());
			}
			return true;
		}

		/**
		 * Order of priority: the nested object's error report, then the value error, then the
		 * context error, then the unusable message; null when none applies.
		 */
		public String getValidationMessage() {
			if (_value instanceof ConfigObject) {
				ConfigObject co = (ConfigObject)_value;
				if (co.isInError() || co.isChildInError()) {
					return co.getErrorReport();
				}
			}
			if (_isInvalid) {
				return _errorMessage;
			}
			if (_contextError) {
				return _contextErrorMessage;
			}
			if (isUnusable()) {
				return _errorState.getErrorMessage();
			}
			return null;
		}

	public void setUnusable(String message, Object scope)  {
		// A NodeSpec value takes the unusable state itself, and this property's child error flags
		// are reset; any other value records it here, under the given scope.
		if( _value instanceof NodeSpec) {
			NodeSpec ns = (NodeSpec)_value;
			ns.setUnusable(message, scope);
			resetChildErrorFlags();
		} else {
			if (_errorState == null) {
				_errorState = new UnusableErrorState();
			}
			_errorState.setUnusable(message, scope);
			setHasNonPrimitiveContentError(true);
		}
	}

	public void setUsable(Object scope) {
		if ( _errorState != null ) {
			_errorState.setUsable(scope);
		}
		// The non-primitive error flag goes back to whatever the context error is.
		setHasNonPrimitiveContentError(_contextError);
	}

	public void setUnusable(String message)  {
		// The one-argument overloads use the "DEFAULT" scope.
		setUnusable(message, "DEFAULT");
	}

	public void setUsable()  {
		setUsable("DEFAULT");
	}

	public boolean isUnusable()  {
			return _errorState != null && _errorState.isUnusable();
	}

	private String _contextErrorMessage;
	private boolean _contextError;

		public void setContextError(String message)  {
			// A null message sets _contextError to false.
			_contextError = message != null;
			_contextErrorMessage = message;
			setHasNonPrimitiveContentError(true);
		}

		public void clearContextError()  {
			_contextError = false;
			_contextErrorMessage = null;
			// The non-primitive flag goes back to the unusable state alone.
			setHasNonPrimitiveContentError(isUnusable());
		}

		public boolean hasContextError() {
			return _contextError;
		}

	public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
	}

	/**
	 * Warnings are kept apart from validity and never affect isValid.
	 */
	private String warningMessage;

		public void setWarning(String message)  {
			warningMessage = message;
		}

		public void clearWarning()  {
			warningMessage = null;
		}

		public boolean containsWarning() {
			return warningMessage != null;
		}

		public String getWarningMessage() {
			return warningMessage;
		}

		void setObsolete(boolean obsolete) {  //package visible
			// Nothing happens when the flag is unchanged; primitive problems are checked again
			// only if validation has already run.
			if (obsolete != _isObsolete) {
				_isObsolete = obsolete;
				if (hasBeenValidated()) {
					checkPrimitiveProblems();
				}
			}
		}

		public boolean isObsolete() {
			return _isObsolete;
		}

		void setVirtual(boolean virtual, boolean fromPropertyDefinition) {   //package visible
			// Passing false throws IllegalArgumentException.
			if (virtual == false) {	throw new IllegalArgumentException("Can only make virtual, not non-virtual");	}
			_isVirtual = virtual;
			_fromPropertyDefinition = fromPropertyDefinition;
		}

		public boolean isVirtual() {
			return _isVirtual;
		}

		public boolean isFromPropertyDefinition() {
			// Also true when the property is detached or sits directly in a PropertyDefinition.
			return (_fromPropertyDefinition || getContainingObject() == null || getContainingObject() instanceof PropertyDefinition );
		}

		public boolean objectIsEnabled() {
			return ! _isObsolete;
		}

		public boolean isUnnecessary() {
			return _isObsolete || _isVirtual ;
		}


	// Utility value methods

		void transmuteType(Name type) {
			// The type is changed first, so the lookups below use the new editor. A
			// DiskFileLocator is wrapped in a RootContainerDefinition for the root-container
			// editor. A value under a simple editor is parsed again from toString, so a value
			// printing "5" becomes makeFromString("5"). Every other case ends up as null before
			// setValue checks it.
			setType(type);
			Object valueObject = null;
			try {
				if (getEditor() instanceof RootContainerDefinitionEditor && _value instanceof DiskFileLocator) {
					RootContainerDefinition rcd = new RootContainerDefinition();
					rcd.setLocalConfigServerDefinition((DiskFileLocator) _value);
					valueObject = rcd;
				} else if (_value != null && getEditor() instanceof SimplePropertyEditor) {
					valueObject = ((SimplePropertyEditor)getEditor()).makeFromString(_value.toString());
				}
			} catch (Exception ex) {
				// Parsing failures come back as IllegalFieldValue that names the new type.
				throw new ConfigDecodableDecoder.IllegalFieldValue("String to object conversion failed for property of type " + _type + " '" + ex.getMessage()+ "'");
			}
			setValue(valueObject);
			// Runs after the new value is in place, so cached field data matches the new type.
			clearFieldCaches();
		}

		public String toString() {
			Object value = getValue();
			// "NULL" is returned for a missing value, not null.
			if (value == null) {return "NULL";	}
			return value.toString();
		}

		// Generic factory for a Property with the given name, type and value
		public static Property createPropertyValue(String name, String type, Object value) {
			// Null arguments are skipped. The type is set before the value because setValue needs
			// the editor; a value with no type throws IllegalStateException. Example:
			// createIntegerValue("Port", 8080) sets type "integer", then stores the Integer if the
			// editor accepts it.
			Property p = new Property();
			if (name != null) {
				p.setName(new Name(name), null);
			}
			if (type != null) {
				p.setType(new Name(type), null);
			}
			if (value != null) {
				p.setValue(value, null);
			}
			return p;
		}

		public static Property createStringValue(String name, String value) {
			return createPropertyValue(name, "string", value);
		}

		public static Property createIntegerValue(String name, Integer value) {
			return createPropertyValue(name, "integer", value);
		}

		public static Property createBooleanValue(String name, Boolean value) {
			return createPropertyValue(name, "boolean", value);
		}

		public static Property createRulesetValue(String name, String value) {
			return createPropertyValue(name, "ruleset", value);
		}

		public static Property createOptionValue(String name, String value) {
			return createPropertyValue(name, "option", value);
		}

		public static Property createLookupTableValue(String name, LookupTable value) {
			return createPropertyValue(name, "lookuptable", value);
		}

		public static Property createEnumValue(String name, Enum value) {
			// The constant is stored by its toString text, which a string-based editor then
			// converts.
			return createPropertyValue(name, "enum", value.toString());
		}

		public static Property createEnumValue(String name, EnumPropertyValue value) {
			return createPropertyValue(name, "enum", value);
		}

		public static Property createJavaClassValue(String name, Class clazz) {
			// Only the class name is stored; the string is converted by the javaClass editor.
			return createPropertyValue(name, "javaClass", clazz.getName());
		}

		public static Property createDadNodeRefValue(String name, DadNodeReference value) {
			return createPropertyValue(name, "nodetype", value);
		}

		public static Property createNodeSpecValue(String name, NodeSpec value) {
			return createPropertyValue(name, "nodespec", value);
		}

		public static Property createList(String name, Collection<String> options) {
			// Null options give a list property with no value; otherwise the strings are wrapped
			// in a ListPropertyValue.
			ListPropertyValue lpv = null;
			if (options != null) {
				lpv = new ListPropertyValue();
				lpv.setListValues(options);
			}
			return createPropertyValue(name, "list", lpv);
		}

		public static Property createOptionsList(Collection<String> options) {
			return createList("Options", options);
		}

		public static Property createOptionsList(String... options) {
			return createOptionsList(Arrays.asList(options));
		}

		public static Property createLabel(String label) {
			return createPropertyValue("Label", "string", label);
		}


		/**
		 * Placeholder text that setValue and checkValueWithoutContext treat as "no value".
		 */
		public static final String PLEASE_SPECIFY = "- Please Specify -";
		public static final String NOT_SPECIFIED_MESSAGE = "No value has been specified";

		/**
		 * Returns the previous type for change notification; throws IllegalFieldValue when no
		 * editor is found for the new name.
		 */
		private Object setType(Name aValue) {
			Object existing = _type;
			_type = aValue;
			if (getEditor(false) == null) {throw new ConfigDecodableDecoder.IllegalFieldValue("Property Type " + aValue + " is not recognised");}
			return existing;
		}


		/**
		 * Simple editors parse the string alone, while reference editors also receive this
		 * property as context. The IllegalStateException for any other editor is caught below and
		 * wrapped like a parse failure.
		 */
		private Object objectFromString(String stringValue, PropertyEditor editor) {
			try {
				Object valueObject = null;
				if (editor instanceof SimplePropertyEditor) {
					valueObject = ((SimplePropertyEditor)editor).makeFromString(stringValue);
				} else if (editor instanceof SmartReferencePropertyEditor) {
					valueObject = ((SmartReferencePropertyEditor)editor).makeFromString(stringValue, this);
				} else {
					throw new IllegalStateException("Unexpected StringBasedPropertyEditor class " + editor.getClass().getName());
				}
				return valueObject;
			} catch (Exception e) {
				throw new ConfigDecodableDecoder.IllegalFieldValue("String to object conversion failed for property "
						+ getName() + " of type " + _type + " '" + e.getMessage() + "'");
			}
		}


		/**
		 * Empty input (null or PLEASE_SPECIFY) goes to a simple editor's makeFromEmptyValue, or
		 * otherwise is stored as it is, with no type check. Other input: strings for string-based
		 * editors are parsed; a ConfigObject already owned elsewhere is cloned; a SmartReference
		 * already attached is parsed again from its text. The result must pass editor.isInstance.
		 * Returns the old value for notifications.
		 */
		private Object setValue(Object aValue) {
			PropertyEditor editor = getEditor(true);
			Object valueToUse;
			if (aValue == null || PLEASE_SPECIFY.equals(aValue)) {
				if (editor instanceof SimplePropertyEditor) {
					valueToUse = ((SimplePropertyEditor)editor).makeFromEmptyValue((String)aValue);
				} else {
					valueToUse = aValue;
				}
			} else {
				if (aValue instanceof String && editor instanceof StringBasedPropertyEditor) {
					valueToUse = objectFromString((String)aValue, editor);
				}
				else if (aValue instanceof ConfigObject && ((ConfigObject)aValue).getContainingObject()!= null) {
					valueToUse = ((ConfigObject)aValue).cloneSelf();  /* Ensure object cannot be shared across property values. */
				} else if (aValue instanceof SmartReference && editor instanceof SmartReferencePropertyEditor &&((SmartReference)aValue).getContainingObject() != null) {
					valueToUse = objectFromString(aValue.toString(), editor);  //re-parse SmartRef
				} else {
					valueToUse = aValue;
				}
				if (!editor.isInstance(valueToUse)) {
					throw new ConfigDecodableDecoder.IllegalFieldValue("Object of type " + aValue.getClass().getName() + " cannot be assigned to a property of type " + _type);
				}
			}
			Object existing = _value;
			// Reached only after all checks pass, so a rejected value leaves the old one in place
			// and not finished.
			if (existing instanceof Finishable) {
				((Finishable)existing).finished();
			}
			_value = valueToUse;
			// The new nested object is adopted under the "Value" field, and its error state is
			// passed to this property.
			if (valueToUse instanceof ConfigObject) {
				((ConfigObject)valueToUse).setContainingObject(this, "Value");
				setChildState((ConfigObject)valueToUse);
			}
			if (valueToUse instanceof SmartReference) {
				setReferenceState((SmartReference)valueToUse);
			}
			return existing;
		}

}
