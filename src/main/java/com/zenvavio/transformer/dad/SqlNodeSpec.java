/*
 * Models one operand of an SQL query, which is a parameter name, a column, a literal or a value
 * generator reference, with one of them normally set at a time. The four setters keep that choice:
 * setting a new alternative while another is set clears the old one and fires a choice-replaced
 * notification instead of a plain change. At design time buildDesignTime2PostChildren resolves the
 * chosen alternative against the root SqlQueryDefinition and derives a business object type, and
 * makeLiteralValues then converts a literal operand using the type of the operand it is paired
 * with. generateSql writes column SQL or a " ?" placeholder and records the node in placeholder
 * order, and rgetJdbcObject later supplies each placeholder's value from the state derived at
 * design time.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.smartreferences.ValueGeneratorInfoReference;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.ValueGenerator;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlNodeSpec extends ConfigObject {

	/**
	 * The four underscore fields are the alternatives of the choice; getCurrentChoice and
	 * getXmlConfigNameOfCurrentChoice test them in this order, so if several were ever set the
	 * parameter name would win.
	 */
	private Literal _parameterName;
	private SqlColumnSpec _columnName;
	private Literal _literal;
	private ValueGeneratorInfoReference _valueGeneratorReference;

	/**
	 * The d_ fields are derived during design-time building and reset to null by
	 * unbuildDesignTime; rgetJdbcObject depends on them having been filled.
	 */
	private SqlInputParameter d_param;
	/**
	 * Holds the literal already converted to its JDBC form by makeLiteralValues, so the literal
	 * case of rgetJdbcObject does no conversion.
	 */
	private Object d_literalObject;
	private ValueGenerator d_valueGenerator;

	/**
	 * Business object type of this operand, taken from the input parameter, the column or the
	 * value generator's object class; it stays null for a literal.
	 */
	private BusinessObjectType d_bot;

	public Literal getParameterName() {
		return _parameterName;
	}

	/**
	 * Setting a parameter name replaces another alternative only when the new value is non-null,
	 * no parameter name was set and the object is not being decoded. For example, if a column is
	 * current, oldFieldName becomes "ColumnName", the column is finished, all choices are cleared,
	 * and a choice-replaced notification goes from "ColumnName" to "ParameterName".
	 */
	public void setParameterName(Literal aValue, ConfigUpdater originator) {
		Literal existing = getParameterName();
		String oldFieldName = "ParameterName";
		Object existingChoice = null;
		// While under construction the decoder fills fields directly, so no clearing or
		// replacement notification happens then.
		if (aValue != null && existing == null && !(isUnderConstruction())) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				// The old choice is finished before the fields are cleared, because
				// clearAllChoices only nulls references and does not release them.
				if (existingChoice instanceof Finishable)
					((Finishable) existingChoice).finished();
				clearAllChoices();
			}
		}
		_parameterName = aValue;
		// oldFieldName keeps its default when nothing was replaced, which includes clearing to
		// null or changing an existing parameter name, so a plain change notification fires.
		if ("ParameterName".equals(oldFieldName)) {
			fireChangedNotification("ParameterName", -1, existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "ParameterName", existingChoice, aValue, originator);
		}
	}

	public SqlColumnSpec getColumnName() {
		return _columnName;
	}

	/**
	 * Works like setParameterName, but also finishes the previous column and adopts the new one as
	 * a nested child.
	 */
	public void setColumnName(SqlColumnSpec aValue, ConfigUpdater originator) {
		SqlColumnSpec existing = getColumnName();
		String oldFieldName = "ColumnName";
		Object existingChoice = null;
		if (aValue != null && existing == null && !(isUnderConstruction())) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
					((Finishable) existingChoice).finished();
				clearAllChoices();
			}
		}
		// Only reached with a non-null existing column when a column replaces a column or is
		// cleared; in the replacement path existing was null.
		if (existing != null)
			existing.finished();
		_columnName = aValue;
		if (aValue != null) {
			// The new column is told its container and field name before its state is merged into
			// this object's child state.
			aValue.setContainingObject(this, "ColumnName");
			setChildState(aValue);
		}
		if ("ColumnName".equals(oldFieldName)) {
			fireChangedNotification("ColumnName", -1, existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "ColumnName", existingChoice, aValue, originator);
		}
	}

	public Literal getLiteral() {
		return _literal;
	}

	public void setLiteral(Literal aValue, ConfigUpdater originator) {
		Literal existing = getLiteral();
		String oldFieldName = "Literal";
		Object existingChoice = null;
		if (aValue != null && existing == null && !(isUnderConstruction())) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
					((Finishable) existingChoice).finished();
				clearAllChoices();
			}
		}
		_literal = aValue;
		if ("Literal".equals(oldFieldName)) {
			fireChangedNotification("Literal", -1, existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "Literal", existingChoice, aValue, originator);
		}
	}

	public ValueGeneratorInfoReference getValueGeneratorReference() {
		return _valueGeneratorReference;
	}

	/**
	 * The reference must already name this object as its container; the String overload builds it
	 * that way.
	 */
	public void setValueGeneratorReference(ValueGeneratorInfoReference aValue, ConfigUpdater originator) {
		assert (aValue == null) || aValue.getContainingObject() == this;
		ValueGeneratorInfoReference existing = getValueGeneratorReference();
		String oldFieldName = "ValueGeneratorReference";
		Object existingChoice = null;
		if (aValue != null && existing == null && !(isUnderConstruction())) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
					((Finishable) existingChoice).finished();
				clearAllChoices();
			}
		}
		if (existing != null)
			existing.finished();
		_valueGeneratorReference = aValue;
		// Called even for null so that the reference state reflects the cleared value.
		setReferenceState(aValue);
		if ("ValueGeneratorReference".equals(oldFieldName)) {
			fireChangedNotification("ValueGeneratorReference", -1, existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "ValueGeneratorReference", existingChoice, aValue, originator);
		}
	}

	/**
	 * A null name clears the reference; any other name is wrapped in a reference owned by this
	 * object.
	 */
	public void setValueGeneratorReference(String aName, ConfigUpdater originator) {
		ValueGeneratorInfoReference ref = null;
		if (aName != null) {
			ref = new ValueGeneratorInfoReference(this, aName);
		}
		setValueGeneratorReference(ref, originator);
	}

	public Object getCurrentChoice() {
		if (getParameterName() != null) {
			return getParameterName();
		}
		if (getColumnName() != null) {
			return getColumnName();
		}
		if (getLiteral() != null) {
			return getLiteral();
		}
		if (getValueGeneratorReference() != null) {
			return getValueGeneratorReference();
		}
		return null;
	}

	public String getXmlConfigNameOfCurrentChoice() {
		if (getParameterName() != null) {
			return "ParameterName";
		}
		if (getColumnName() != null) {
			return "ColumnName";
		}
		if (getLiteral() != null) {
			return "Literal";
		}
		if (getValueGeneratorReference() != null) {
			return "ValueGeneratorReference";
		}
		return null;
	}

	/**
	 * Nulls the four alternatives without finishing them or firing notifications; the setters do
	 * both around this call.
	 */
	private void clearAllChoices() {
		_parameterName = null;
		_columnName = null;
		_literal = null;
		_valueGeneratorReference = null;
	}

	public void init() {
		// Initialise the simple types - this also ensure that the next usage
		// will use the default.
		_parameterName = null;
		_columnName = null;
		_literal = null;
		_valueGeneratorReference = null;
	}

	/**
	 * This is called once fromBytes and decoding of all children complete.
	 * 
	 * @throws ConfigFileStructureException
	 *             If structure problems are discovered.
	 */
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
		// The superclass is finished first, then this class's own descriptors are processed using
		// their offset within the full descriptor list.
		super.endConstructionImpl(decoder, parent);
		endConstruction(SqlNodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				SqlNodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), true, this);
	}

	/**
	 * This holds the XML field definitions for this class only, created
	 * lazily on first use.
	 */
	private static class SqlNodeSpecDescriptorsHolder {
		/**
		 * The nested holder class delays building the descriptors until it is first used, relying
		 * on the JVM's class initialisation.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(SqlNodeSpec.class, null, makeSqlNodeSpecDescriptors(), null);
	}

	/**
	 * The XML field descriptors (for the reflection-based lookup) for this
	 * class only, ie. custom written for this class rather than inherited.
	 */
	private static Collection<XMLFieldDescriptor> makeSqlNodeSpecDescriptors() {
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		// The four descriptors use the same XML names that the setters pass in their
		// notifications.
		l.add(new XMLFieldDescriptor("ParameterName", "tmd:Literal", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("ColumnName", "tmd:SqlColumnSpec", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("Literal", "tmd:Literal", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("ValueGeneratorReference", "tmd:ValueGeneratorInfoReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getSqlNodeSpecDescriptors() {
		return SqlNodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getSqlNodeSpecDescriptors();
	}

	/**
	 * Add any existing nested values to the superclass values.
	 * {@link ConfigObject} uses this to generate the containment iterator and
	 * the got count.
	 */
	protected ConfigObject[] getFieldValuesOfTypeNested() {
		// Starts from the superclass values and appends the column, which is the only alternative
		// stored as a nested object; an existing ConfigObject array is returned as is, and any
		// other list form is copied.
		Object list = super.getFieldValuesOfTypeNested();
		if (_columnName != null) {
			list = LazyList.add(list, _columnName);
		}
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_NESTEDOBJ_ARRAY;
		if (list instanceof ConfigObject[]) {
			return (ConfigObject[]) list;
		}
		ConfigObject[] array = new ConfigObject[size];
		for (int i = 0; i < size; i++) {
			array[i] = (ConfigObject) LazyList.get(list, i);
		}
		return array;
	}

	/**
	 * Add any existing smart reference values to the superclass values.
	 * {@link ConfigObject} uses this to generate the containment iterator and
	 * the got count.
	 */
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
		// The value generator reference is the only smart-reference alternative, so it is the only
		// one appended to the superclass values.
		Object list = super.getFieldValuesOfTypeSmartReference();
		if (_valueGeneratorReference != null) {
			list = LazyList.add(list, _valueGeneratorReference);
		}
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_SMARTREF_ARRAY;
		if (list instanceof SmartReference[]) {
			return (SmartReference[]) list;
		}
		SmartReference[] array = new SmartReference[size];
		for (int i = 0; i < size; i++) {
			array[i] = (SmartReference) LazyList.get(list, i);
		}
		return array;
	}

	/**
	 * The parameter name and the literal are the simple validated values, so both are appended
	 * when set.
	 */
	protected ValidatedValue[] getFieldValuesOfTypeSimple() {
		Object list = super.getFieldValuesOfTypeSimple();
		if (_parameterName != null) {
			list = LazyList.add(list, _parameterName);
		}
		if (_literal != null) {
			list = LazyList.add(list, _literal);
		}
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_SIMPLE_ARRAY;
		if (list instanceof ValidatedValue[]) {
			return (ValidatedValue[]) list;
		}
		ValidatedValue[] array = new ValidatedValue[size];
		for (int i = 0; i < size; i++) {
			array[i] = (ValidatedValue) LazyList.get(list, i);
		}
		return array;
	}

	/**
	 * The business object type derived while building at design time.
	 */
	public BusinessObjectType dgetBOT() {
		return d_bot;
	}

	@Override
	public Truncatable getTruncatable() {
		Literal lit = this.getLiteral();
		if (lit != null) {
			return new TruncatableLiteralString(lit.toString());
		}
		Literal param = this.getParameterName();
		if (param != null) {
			return new TruncatableLiteralString(param.toString());
		}
		ValueGeneratorInfoReference valGen = this.getValueGeneratorReference();
		if (valGen != null) {
			return new TruncatableLiteralString(valGen.toString());
		}
		SqlColumnSpec col = this.getColumnName();
		if (col != null) {
			return col.getTruncatable();
		}
		throw new IllegalStateException("Cannot generate a reporting key for the SqlNodeSpec.");
	}
	
	protected void unbuildDesignTime() {
		d_param = null;
		d_bot = null;
		d_literalObject = null;
		d_valueGenerator = null;
	}
	
	protected void buildDesignTime2PostChildren() {
		// The cast requires the root object to be an SqlQueryDefinition; any other root throws
		// ClassCastException.
		SqlQueryDefinition query = (SqlQueryDefinition) getRootObject();

		if (_parameterName != null) {
			d_param = query.getSqlInputParameter(_parameterName.toString());
			// An unknown parameter name marks the field unusable and leaves d_bot null, so
			// makeLiteralValues will not convert a literal paired with it.
			if (d_param == null) {
				_parameterName.setUnusable("Unrecognized parameter name");
			} else {
				d_bot = d_param.dgetBOT();
			}
		} else if (_columnName != null) {
			// The column's own derived type is read here, so the column must already have derived
			// it.
			d_bot = _columnName.dgetBOT();
		} else if (_literal != null) {
			// The literal is only marked usable here; its typed value is produced later by
			// makeLiteralValues once both operands are known.
			_literal.setUsable();
		} else if (_valueGeneratorReference != null) {
			ValueGeneratorInfo vgInfo = (ValueGeneratorInfo) _valueGeneratorReference.getObject();
			// If the referenced info or its instance is missing, d_valueGenerator and d_bot stay
			// null.
			if (vgInfo != null) {
				d_valueGenerator = (ValueGenerator) vgInfo.dgetInstance();
				if (d_valueGenerator != null) {
					BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(getProject());
					d_bot = types.getBOTForClass(d_valueGenerator.getObjectClass());
				}
			}
		} else {
			// A node with no alternative set cannot be built.
			throw new IllegalStateException("Unknown type of SqlNodeSpec");
		}

		checkPrimitiveProblems();
	}

	/**
	 * An SqlNodeSpec is either a column, an input parameter, a literal or a
	 * value generator. If it's a literal determine the actual value so it
	 * doesn't have to be done at runtime.
	 * 
	 */
	static void makeLiteralValues(SqlNodeSpec first, SqlNodeSpec second) {
		// If either operand or any of its children is in error, no conversion is attempted, so the
		// existing errors are not joined by follow-on errors.
		if (first.isInError() || first.isChildInError() || second.isInError() || second.isChildInError()) {
			// One of these is bad - flow on errors to keep the user sane
			return;
		}

		SqlNodeSpec literalSpec, otherSpec;
		// Three cases: neither operand is a literal, exactly one is, or both are.
		if (first.getLiteral() == null) {
			if (second.getLiteral() == null) {
				// Neither are literals, so we don't have to bother!
				return;
			}
			literalSpec = second;
			otherSpec = first;
		} else if (second.getLiteral() == null) {
			literalSpec = first;
			otherSpec = second;
		} else {
			// Both are literal values already - that's easy!
			first.getLiteral().setUsable();
			// With two literals there is no type to adapt to, so each keeps its raw string as its
			// JDBC value.
			first.d_literalObject = first.getLiteral().toString(); // NOT
																	// adapted.
			second.getLiteral().setUsable();
			second.d_literalObject = second.getLiteral().toString(); // NOT
																		// adapted.
			return;
		}

		// If the other operand has no derived type, the literal's d_literalObject is left
		// unchanged.
		if (otherSpec.d_bot != null) {
			BOTValueAdapter formalAdapter = otherSpec.d_bot.getBOTValueAdapter();

			Converter converter = otherSpec.d_bot.getConverterForLiteral();
			try {
				// The literal text is parsed by the other operand type's literal converter and
				// then adapted to its SQL form. For a literal compared with a column, the column's
				// type decides how the text is read.
				Object transformerObject = converter.objectFromString(literalSpec.getLiteral().toString());
				literalSpec.d_literalObject = formalAdapter.sqlFromTransformer(transformerObject);
			} catch (BotConstructionException e) {
				literalSpec.getLiteral().setUnusable(e.getMessage());
			} catch (DataException e) {
				literalSpec.getLiteral().setUnusable(e.getMessage());
			}

			// Re-checks the literal after conversion, since setUnusable may have just flagged it.
			literalSpec.checkPrimitiveProblems();
		}
	}

	/**
	 * Every alternative except a column appends " ?" and adds this node to placeHolders, so the
	 * list order matches the order of the markers in the generated SQL.
	 */
	public void generateSql(boolean singleTable, StringBuilder sqlBuff, List<SqlNodeSpec> placeHolders) {
		if ( _parameterName != null ) {
			placeHolders.add(this);
			sqlBuff.append(" ?");
		} else if ( _columnName != null ) {
			_columnName.generateSql(singleTable, sqlBuff);
		} else if ( _literal != null ) {
			placeHolders.add(this);
			sqlBuff.append(" ?");
		} else if (_valueGeneratorReference != null) {
			placeHolders.add(this);
			sqlBuff.append(" ?");
		} else {
			throw new IllegalStateException("Unknown type of SqlNodeSpec");
		}
	}
	
	/**
	 * Copies the list into an array and uses the array overload.
	 */
	public final Object rgetJdbcObject(List<Object> inputParameterValues) throws DataException {
		return rgetJdbcObject(inputParameterValues.toArray(new Object[inputParameterValues.size()]));
	}

	public final Object rgetJdbcObject(Object[] inputParameterValues) throws DataException {
		if ( _parameterName != null) {
			// The input parameter picks its own value from the full array of input values.
			return d_param.rgetJdbcObject(inputParameterValues);
		} else if ( _columnName != null ) {
			// Columns are written straight into the SQL and never added to placeHolders, so asking
			// one for a value is an error.
			throw new IllegalStateException("Column not placeholder");
		} else if ( _literal != null ) {
			return d_literalObject;
		} else if (_valueGeneratorReference != null) {
			// A fresh value is generated on each call and adapted through the type derived at
			// design time, so building must have set both d_valueGenerator and d_bot.
			Object transformerObject = d_valueGenerator.generateValue();
			BOTValueAdapter adapter = d_bot.getBOTValueAdapter();
			return adapter.sqlFromTransformer(transformerObject);
		} else {
			throw new IllegalStateException("Unknown type of SqlNodeSpec");
		}
	}

}
