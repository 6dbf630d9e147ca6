/*
 * Runs one configured action step as a function call. The step holds exactly one of six choices: a
 * plain Copy, a CopyText, a mapper bean referenced through an ActionInfo, a mapping definition, an
 * enrichment, or an SQL lookup. The setters keep only one choice non-null: they finish the choice
 * being replaced and fire a choice-replaced notification. Design-time building runs in two phases.
 * buildDesignTime1PostChildren resolves the chosen reference and builds the property set.
 * buildDesignTime2PostChildren then checks inputs and outputs against the kind of bean and picks
 * the copy kind. buildRunTime pushes the containing step's AER set into every NodeSpec, picks an
 * ActionFunction, and installs a MyExecutableAction on the containing ActionStep, which calls that
 * function each time it executes.
 */
package com.zenvavio.transformer.dad;

import com.ellaria.translator.tbeans.ObjectNodeMapperFunction;
import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.ActionFunctionJavaClassType;
import com.zenvavio.transformer.dad.simpletypes.Empty;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.ActionInfoReference;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.dad.smartreferences.NamedEnrichmentDefinitionReference;
import com.zenvavio.transformer.dad.smartreferences.SqlQueryDefinitionReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.ActionFunction;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;
import com.zenvavio.transformer.tbeans.NumericMapper;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.tbeans.TextToObjectMapper;
import com.zenvavio.transformer.tbeans.ValueGenerator;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.TruncationUtils;
import com.zenvavio.truncation.NonTruncatableLiteralString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.truncation.TruncatableLiteralString;
import com.zenvavio.validation.ValidatedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * The d_ fields are filled and cleared by the design-time build and unbuild methods, and
 * r_mapperInstance by buildRunTime and unbuildRunTime. The six choice fields persist as
 * configuration.
 */
public class FunctionCall extends NamedActionSetInvocation implements ActionStepSpecialization { 
	//The "choice" content model is enforced in code instead of using an actual choice-based
	//organization of the object variables. Various methods in this class make use of this fact,
	//e.g. when it is assumed that only one member variable will be non-null at a time.
	private Empty _copy;  //tmd:Empty
	private Empty _copyText;  //tmd:Empty
	/**
	 * The four reference fields hold SmartReferences whose containing object must be this
	 * FunctionCall, as the setters assert. A reference is finished when it is overwritten or
	 * replaced by another choice.
	 */
	private ActionInfoReference _mapperReference;  //tmd:ActionInfoReference
	private MappingDefinitionReference _mappingDefinitionInvocationReference;  //tmd:MappingDefinitionReference
	private NamedEnrichmentDefinitionReference _enrichmentInvocationReference;  //tmd:NamedEnrichmentDefinitionReference
	private SqlQueryDefinitionReference _sqlLookupReference;  //tmd:SqlQueryDefinitionReference

	/**
	 * Used as the unusable message on the mapper reference whenever a mapper's property set has
	 * the wrong number of outputs.
	 */
	private static final String OUTPUT_COUNT_ERR_MSG = "Properties for this mapper must include exactly one output";
	private static final String SINGLE_NODE_ERR_MSG = "Must be a path to a single node.";
	public Empty getCopy()
	{
		return _copy;
	}

	/**
	 * A choice is swapped only when three things hold: a non-null value arrives, Copy was
	 * previously null, and the object is not under construction. The current choice is then
	 * finished if Finishable, every choice is cleared, and listeners get a choice-replaced
	 * notification that names the old XML field. For example, with Mapper set, setCopy(x) finishes
	 * the Mapper reference and reports Mapper replaced by Copy. Otherwise only a Copy change is
	 * fired.
	 */
	public void setCopy(Empty aValue, ConfigUpdater originator)
	{
		//Deal with updating just one of the "choices" within this structure.
		Empty existing = getCopy();
		String oldFieldName = "Copy";
		Object existingChoice = null;
		// While under construction the decoder's values are stored as given, without clearing any
		// other choice or finishing it.
		if (aValue != null && existing == null && !isUnderConstruction())
		{
			existingChoice = getCurrentChoice();
			if (existingChoice != null)
			{
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
				{
					((Finishable) existingChoice).finished();
				}
				// The old field name has already been read on the line above; once the fields are
				// cleared, getXmlConfigNameOfCurrentChoice would return null.
				clearAllChoices();
			}
		}
		_copy = aValue;
		// oldFieldName is still "Copy" when nothing else was replaced. That includes setting null
		// and overwriting an existing Copy, so a plain change notification fires in those cases.
		if ("Copy".equals(oldFieldName))
		{
			fireChangedNotification("Copy", -1, existing, aValue, originator);
		}
		else
		{
			fireChoiceReplacedNotification(oldFieldName, "Copy", existingChoice, aValue, originator);
		}
	}

	public Empty getCopyText()
	{
		return _copyText;
	}

	/**
	 * Uses the same replace-one-choice sequence as setCopy, with "CopyText" as the field name.
	 */
	public void setCopyText(Empty aValue, ConfigUpdater originator)
	{
		//Deal with updating just one of the "choices" within this structure.
		Empty existing = getCopyText();
		String oldFieldName = "CopyText";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction())
		{
			existingChoice = getCurrentChoice();
			if (existingChoice != null)
			{
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
				{
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		_copyText = aValue;
		if ("CopyText".equals(oldFieldName))
		{
			fireChangedNotification("CopyText", -1, existing, aValue, originator);
		}
		else
		{
			fireChoiceReplacedNotification(oldFieldName, "CopyText", existingChoice, aValue, originator);
		}
	}

	public ActionInfoReference getMapperReference()
	{
		return _mapperReference;
	}

	/**
	 * Same choice-replacement sequence as setCopy, plus two steps: the previous Mapper reference
	 * is finished, and the inherited reference state is updated with the new value.
	 */
	public void setMapperReference(ActionInfoReference aValue, ConfigUpdater originator)
	{
		// The reference must have been built with this object as its container, as the String
		// overload below does.
		assert aValue == null || aValue.getContainingObject() == this;
		//Deal with updating just one of the "choices" within this structure.
		ActionInfoReference existing = getMapperReference();
		String oldFieldName = "Mapper";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction())
		{
			existingChoice = getCurrentChoice();
			if (existingChoice != null)
			{
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
				{
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		// When another choice was replaced, existing is null and the replaced object was finished
		// above. This finishes only an earlier reference held in this same field.
		if (existing != null)
		{
			existing.finished();
		}
		_mapperReference = aValue;
		setReferenceState(aValue);
		if ("Mapper".equals(oldFieldName))
		{
			fireChangedNotification("Mapper", -1, existing, aValue, originator);
		}
		else
		{
			fireChoiceReplacedNotification(oldFieldName, "Mapper", existingChoice, aValue, originator);
		}
	}

	/**
	 * A null name clears the Mapper choice; any other name is wrapped in a new ActionInfoReference
	 * owned by this object.
	 */
	public void setMapperReference(String aName, ConfigUpdater originator)
	{
		ActionInfoReference ref = null;
		if (aName != null)
		{
			ref = new ActionInfoReference(this, aName);
		}
		setMapperReference(ref, originator);
	}

	public MappingDefinitionReference getMappingDefinitionInvocationReference()
	{
		return _mappingDefinitionInvocationReference;
	}

	/**
	 * Same sequence as setMapperReference, applied to the MappingDefinitionInvocation choice.
	 */
	public void setMappingDefinitionInvocationReference(MappingDefinitionReference aValue, ConfigUpdater originator)
	{
		assert aValue == null || aValue.getContainingObject() == this;
		//Deal with updating just one of the "choices" within this structure.
		MappingDefinitionReference existing = getMappingDefinitionInvocationReference();
		String oldFieldName = "MappingDefinitionInvocation";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction())
		{
			existingChoice = getCurrentChoice();
			if (existingChoice != null)
			{
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
				{
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		if (existing != null)
		{
			existing.finished();
		}
		_mappingDefinitionInvocationReference = aValue;
		setReferenceState(aValue);
		if ("MappingDefinitionInvocation".equals(oldFieldName))
		{
			fireChangedNotification("MappingDefinitionInvocation", -1, existing, aValue, originator);
		}
		else
		{
			fireChoiceReplacedNotification(oldFieldName, "MappingDefinitionInvocation", existingChoice, aValue, originator);
		}
	}

	/**
	 * A null name clears this choice; otherwise a MappingDefinitionReference owned by this object
	 * is created.
	 */
	public void setMappingDefinitionInvocationReference(String aName, ConfigUpdater originator)
	{
		MappingDefinitionReference ref = null;
		if (aName != null)
		{
			ref = new MappingDefinitionReference(this, aName);
		}
		setMappingDefinitionInvocationReference(ref, originator);
	}

	public NamedEnrichmentDefinitionReference getEnrichmentInvocationReference()
	{
		return _enrichmentInvocationReference;
	}

	/**
	 * Same sequence as setMapperReference, applied to the EnrichmentInvocation choice.
	 */
	public void setEnrichmentInvocationReference(NamedEnrichmentDefinitionReference aValue, ConfigUpdater originator)
	{
		assert aValue == null || aValue.getContainingObject() == this;
		//Deal with updating just one of the "choices" within this structure.
		NamedEnrichmentDefinitionReference existing = getEnrichmentInvocationReference();
		String oldFieldName = "EnrichmentInvocation";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction())
		{
			existingChoice = getCurrentChoice();
			if (existingChoice != null)
			{
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
				{
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		if (existing != null)
		{
			existing.finished();
		}
		_enrichmentInvocationReference = aValue;
		setReferenceState(aValue);
		if ("EnrichmentInvocation".equals(oldFieldName))
		{
			fireChangedNotification("EnrichmentInvocation", -1, existing, aValue, originator);
		}
		else
		{
			fireChoiceReplacedNotification(oldFieldName, "EnrichmentInvocation", existingChoice, aValue, originator);
		}
	}

	/**
	 * A null name clears this choice; otherwise a NamedEnrichmentDefinitionReference owned by this
	 * object is created.
	 */
	public void setEnrichmentInvocationReference(String aName, ConfigUpdater originator)
	{
		NamedEnrichmentDefinitionReference ref = null;
		if (aName != null)
		{
			ref = new NamedEnrichmentDefinitionReference(this, aName);
		}
		setEnrichmentInvocationReference(ref, originator);
	}

	public SqlQueryDefinitionReference getSqlLookupReference()
	{
		return _sqlLookupReference;
	}

	/**
	 * Same sequence as setMapperReference, applied to the SqlLookup choice.
	 */
	public void setSqlLookupReference(SqlQueryDefinitionReference aValue, ConfigUpdater originator)
	{
		assert aValue == null || aValue.getContainingObject() == this;
		//Deal with updating just one of the "choices" within this structure.
		SqlQueryDefinitionReference existing = getSqlLookupReference();
		String oldFieldName = "SqlLookup";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction())
		{
			existingChoice = getCurrentChoice();
			if (existingChoice != null)
			{
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable)
				{
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		if (existing != null)
		{
			existing.finished();
		}
		_sqlLookupReference = aValue;
		setReferenceState(aValue);
		if ("SqlLookup".equals(oldFieldName))
		{
			fireChangedNotification("SqlLookup", -1, existing, aValue, originator);
		}
		else
		{
			fireChoiceReplacedNotification(oldFieldName, "SqlLookup", existingChoice, aValue, originator);
		}
	}

	/**
	 * A null name clears this choice; otherwise a SqlQueryDefinitionReference owned by this object
	 * is created.
	 */
	public void setSqlLookupReference(String aName, ConfigUpdater originator)
	{
		SqlQueryDefinitionReference ref = null;
		if (aName != null)
		{
			ref = new SqlQueryDefinitionReference(this, aName);
		}
		setSqlLookupReference(ref, originator);
	}

	/**
	 * Returns the first non-null field in the fixed order Copy, CopyText, Mapper,
	 * MappingDefinitionInvocation, EnrichmentInvocation, SqlLookup, or null when none is set. The
	 * order decides the result only if several fields are set at once, which can happen only while
	 * under construction.
	 */
	public Object getCurrentChoice()
	{
		if (getCopy() != null)
		{
			return getCopy();
		}
		if (getCopyText() != null)
		{
			return getCopyText();
		}
		if (getMapperReference() != null)
		{
			return getMapperReference();
		}
		if (getMappingDefinitionInvocationReference() != null)
		{
			return getMappingDefinitionInvocationReference();
		}
		if (getEnrichmentInvocationReference() != null)
		{
			return getEnrichmentInvocationReference();
		}
		if (getSqlLookupReference() != null)
		{
			return getSqlLookupReference();
		}
		return null;
	}

	/**
	 * Checks the fields in the same order as getCurrentChoice, so the name returned always belongs
	 * to the object that method returns. The names match the XML descriptor names.
	 */
	public String getXmlConfigNameOfCurrentChoice()
	{
		if (getCopy() != null)
		{
			return "Copy";
		}
		if (getCopyText() != null)
		{
			return "CopyText";
		}
		if (getMapperReference() != null)
		{
			return "Mapper";
		}
		if (getMappingDefinitionInvocationReference() != null)
		{
			return "MappingDefinitionInvocation";
		}
		if (getEnrichmentInvocationReference() != null)
		{
			return "EnrichmentInvocation";
		}
		if (getSqlLookupReference() != null)
		{
			return "SqlLookup";
		}
		return null;
	}

	/**
	 * Only nulls the fields. Callers finish the replaced choice first and fire the notification
	 * afterwards.
	 */
	private void clearAllChoices()
	{
		_copy = null;
		_copyText = null;
		_mapperReference = null;
		_mappingDefinitionInvocationReference = null;
		_enrichmentInvocationReference = null;
		_sqlLookupReference = null;
	}

	/**
	 * Resets every choice after the superclass initialisation, leaving no choice selected.
	 */
	public void init()
	{
		super.init();
		_copy = null;
		_copyText = null;
		_mapperReference = null;
		_mappingDefinitionInvocationReference = null;
		_enrichmentInvocationReference = null;
		_sqlLookupReference = null;
	}

	/**
	 * Superclass fields are finished first. The local descriptors are then processed starting at
	 * the offset that follows the inherited NamedActionSetInvocation descriptors.
	 */
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(FunctionCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),  
										FunctionCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
										true, this);
	}

	/**
	 * The nested holder class delays building DESCRIPTORS_CONTAINER until the first call that
	 * touches it, because the JVM initialises a nested class only on first use.
	 */
	private static class FunctionCallDescriptorsHolder
	{
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(FunctionCall.class, 
				NamedActionSetInvocation.getNamedActionSetInvocationDescriptors(), 
				makeFunctionCallDescriptors(),
				null);
	}

	/**
	 * Adds one descriptor per choice field, in the same order as the choice fields. The names must
	 * match the strings used by the setters and by getXmlConfigNameOfCurrentChoice.
	 */
	private static Collection<XMLFieldDescriptor> makeFunctionCallDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor("Copy","tmd:Empty", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("CopyText","tmd:Empty", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("Mapper","tmd:ActionInfoReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("MappingDefinitionInvocation","tmd:MappingDefinitionReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("EnrichmentInvocation","tmd:NamedEnrichmentDefinitionReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("SqlLookup","tmd:SqlQueryDefinitionReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		return l;
	}

	protected static OrderedXMLFieldDescriptors getFunctionCallDescriptors()
	{
		return FunctionCallDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getFunctionCallDescriptors();
	}

	/**
	 * Appends each non-null reference choice to the superclass's references using LazyList. Copy
	 * and CopyText are Empty simple values, so they are reported by getFieldValuesOfTypeSimple
	 * instead.
	 */
	protected SmartReference[] getFieldValuesOfTypeSmartReference()
	{
		Object list = super.getFieldValuesOfTypeSmartReference();
		if (_mapperReference != null)
		{
			list = LazyList.add(list, _mapperReference);
		}
		if (_mappingDefinitionInvocationReference != null)
		{
			list = LazyList.add(list, _mappingDefinitionInvocationReference);
		}
		if (_enrichmentInvocationReference != null)
		{
			list = LazyList.add(list, _enrichmentInvocationReference);
		}
		if (_sqlLookupReference != null)
		{
			list = LazyList.add(list, _sqlLookupReference);
		}
		int size = LazyList.size(list);
		// With no references at all, the shared empty array is returned rather than a new
		// zero-length array.
		if (size == 0)
		{
			return EMPTY_SMARTREF_ARRAY;
		}
		// When nothing was added, list can still be the array from the superclass, and it is
		// returned without copying.
		if (list instanceof SmartReference[])
		{
			return (SmartReference[]) list;
		}
		SmartReference[] a = new SmartReference[size];
		for (int i = 0; i < size; i++)
		{
			a[i] = (SmartReference) LazyList.get(list, i);
		}
		return a;
	}

	/**
	 * Same accumulation as the SmartReference variant, but for the two Empty choice values, Copy
	 * and CopyText.
	 */
	protected ValidatedValue[] getFieldValuesOfTypeSimple()
	{
		Object list = super.getFieldValuesOfTypeSimple();
		if (_copy != null)
		{
			list = LazyList.add(list, _copy);
		}
		if (_copyText != null)
		{
			list = LazyList.add(list, _copyText);
		}
		int size = LazyList.size(list);
		if (size == 0)
		{
			return EMPTY_SIMPLE_ARRAY;
		}
		if (list instanceof ValidatedValue[])
		{
			return (ValidatedValue[]) list;
		}
		ValidatedValue[] a = new ValidatedValue[size];
		for (int i = 0; i < size; i++)
		{
			a[i] = (ValidatedValue) LazyList.get(list, i);
		}
		return a;
	}


	//Calls to mapping definitions and enrichments report a reduced set of AER scenarios.
	static final int[] APPLICABLE_AER_SCENARIOS = { 0, 1, 2, 3, 4, 6, 7, 8, 9, 11 }; 
	/**
	 * Returned when a mapping definition or enrichment is called. It omits scenarios 8, 9 and 11
	 * compared with APPLICABLE_AER_SCENARIOS.
	 */
	private static final int[] PREV_DEF_APPLICABLE_AER_SCENARIOS = { 0, 1, 2, 3, 4, 6, 7, 11 }; 
	
	/**
	 * Passed, together with TRUNCATABLES_PRUNE_FACTOR, to every input or output
	 * TruncatableCollection built by getInputOutputTruncatables.
	 */
	private static final int TRUNCATABLES_TO_PRESERVE = 3;
	private static final int TRUNCATABLES_PRUNE_FACTOR = 2;

	/**
	 * Set only at the end of design phase 2, when the mapper's TBeanConfiguration validated
	 * without a structural error; otherwise it stays null.
	 */
	private TBean d_tbeanInstance;
	private ActionInfo d_mapperInfo; //for ActionInfo references only...
	private SqlQueryDefinition d_sqlDef; //used only in SQL-Lookup case
	/**
	 * Set to -1 until phase 2 picks one of the COPY_ constants for a Copy choice; buildRunTime
	 * throws if it is still -1 at that point.
	 */
	private short d_copyType;

	/**
	 * Created by buildRunTime and called on every execution through MyExecutableAction.
	 */
	private ActionFunction r_mapperInstance;

	/**
	 * Either a mapping-definition call or an enrichment call selects the reduced scenario list;
	 * every other choice gets the full one.
	 */
	public int[] getApplicableAERScenarios()
	{
		if ((_mappingDefinitionInvocationReference == null) && (_enrichmentInvocationReference == null))
		{
			return APPLICABLE_AER_SCENARIOS;
		}
		else
		{
			return PREV_DEF_APPLICABLE_AER_SCENARIOS;
		}
	}

	/**
	 * A resolved mapper returns its ActionInfo's set. A resolved mapping definition combines the
	 * root action set's AER set with the definition's called-as-submapping rules. Copy, CopyText,
	 * enrichment and SQL lookup return null.
	 */
	public ActionExceptionSet getSpecificBaseAERSet()
	{
		if (d_mapperInfo != null)
		{
			return d_mapperInfo.getActionExceptionSet();
		}
		if ((_mappingDefinitionInvocationReference != null)
			&& (d_actionSet instanceof MappingDefinition))
		{
			ActionExceptionSet callingBaseSet = ((NamedActionSet) getRootObject()).getActionExceptionSet();
			CalledAsSubmappingActionExceptionRules calledAsSubmapAER =
				((MappingDefinition) d_actionSet).getCalledAsSubmappingActionExceptionRules();
			return ActionExceptionSet.getActionExceptionSet(calledAsSubmapAER, callingBaseSet);
		}
		return null;
	}

	/**
	 * For a mapper, both flags on the ActionInfo must be true. For a mapping definition, the
	 * definition's own flag decides.
	 */
	public boolean specificAERSetIsImmutable()
	{
		if (d_mapperInfo != null)
		{
			return d_mapperInfo.getHasSpecificAERSet() && d_mapperInfo.getSpecificAERSetIsImmutable();
		}
		if ((_mappingDefinitionInvocationReference != null)
			&& (d_actionSet instanceof MappingDefinition))
		{
			return ((MappingDefinition) d_actionSet).getCalledAsSubmappingAERSetIsImmutable();
		}
		//can't find a specific set, so there isn't one that is immutable.
		return false;
	}

	public TBean dgetTBeanInstance()
	{
		return d_tbeanInstance;
	}

	/**
	 * Clears everything that phase 1 and phase 2 resolve, so a later build starts without stale
	 * targets.
	 */
	protected void unbuildDesignTime()
	{
		super.unbuildDesignTime();
		d_sqlDef = null;
		d_mapperInfo = null;
		d_tbeanInstance = null;
		d_copyType = -1;
	}

	/**
	 * Phase 1 resolves the single non-null reference and builds the property set from the target's
	 * input/output definitions. Copy and CopyText use the built-in Input/Output definitions. A
	 * reference whose target did not resolve falls through to an empty property set.
	 */
	protected void buildDesignTime1PostChildren()
	{
		d_mapperInfo = null;
		d_sqlDef = null;
		super.buildDesignTime1PostChildren();

		//Every case ends up with some property set, empty if nothing else applies.
		boolean madePropertySet = false;
		if (_mapperReference != null)
		{
			d_mapperInfo = (ActionInfo) _mapperReference.getObject();
			if (d_mapperInfo != null)
			{
				d_mapperInfo.instantiateAllReferences();
			}
			makePropertySet(_mapperReference); //uses the above
			madePropertySet = true;
		}
		else if (_mappingDefinitionInvocationReference != null)
		{
			// Mapping definitions and enrichments both store their target in the inherited
			// d_actionSet, and its property set is made below in one place.
			d_actionSet = (UpdateDefinition) _mappingDefinitionInvocationReference.getObject();
			if (d_actionSet != null)
			{
				d_actionSet.instantiateAllReferences();
			}
		}
		else if (_enrichmentInvocationReference != null)
		{
			d_actionSet = (UpdateDefinition) _enrichmentInvocationReference.getObject();
		}
		else if (_sqlLookupReference != null)
		{
			d_sqlDef = (SqlQueryDefinition) _sqlLookupReference.getObject();
			if (d_sqlDef != null)
			{
				d_sqlDef.instantiateAllReferences();
				makePropertySet(d_sqlDef.getInputOutputPropertyDefinitionSet());
				madePropertySet = true;
			}
		}
		else
		{
			// This is just the CopyText or Copy case. Use default definition sets.
			makePropertySet(IO_PROPERTY_DEFINTIONS, null);
			madePropertySet = true;
		}
		// Covers both the mapping and enrichment branches whenever the target resolved.
		if (d_actionSet != null)
		{
			makePropertySet(d_actionSet.getInputOutputPropertyDefinitionSet());
			madePropertySet = true;
		}
		if(!madePropertySet)
		{
			makeEmptyPropertySet();
		}
	}

	/**
	 * Phase 2 runs in this order: reset derived state, mark references usable, check primitive
	 * problems, build the superclass, then attach the mapper's dynamic properties. Per-kind
	 * validation runs only when nothing is already in error.
	 */
	protected void buildDesignTime2PostChildren()
	{
		d_tbeanInstance = null;
		d_copyType = -1;
		if (_mapperReference != null)
		{
			_mapperReference.setUsable();
		}
		if (_mappingDefinitionInvocationReference != null)
		{
			_mappingDefinitionInvocationReference.setUsable();
		}
		if (_enrichmentInvocationReference != null)
		{
			_enrichmentInvocationReference.setUsable();
		}
		if (_sqlLookupReference != null)
		{
			_sqlLookupReference.setUsable();
		}
		checkPrimitiveProblems();
		super.buildDesignTime2PostChildren();
		TBeanConfiguration config = null;
		// The configuration is created before the error check, so a mapper's dynamic properties
		// are set even when the step is already in error.
		if ((_mapperReference != null) && (d_mapperInfo != null))
		{
			config = new TBeanConfiguration(getMapperReference(), this);
			config.setDynamicProperties();
		}
		if (isInError() || isChildInError())
		{
			return;
			//note we can only add exceptions to child nodes that have not
			//already been validated if we do the following check here.
		}
		boolean hasError = false;
		if (_mapperReference != null)
		{
			if (d_mapperInfo != null)
			{
				Class beanClass = d_mapperInfo.getJavaClassName().getJavaClass();
				if (beanClass != null)
				{
					// String and object mappers need one output that may be simple and whose path
					// is a single node or a repeat count. Every non-null input must meet the same
					// rules.
					if (StringMapperFunction.class.isAssignableFrom(beanClass)  
						|| ObjectMapperFunction.class.isAssignableFrom(beanClass))
					{
						// More than one output only prints an error and validation continues with
						// output 0; zero outputs marks the mapper reference unusable.
						if (d_outputCount != 1)
						{
							TransformerEnv.printError("Properties for SingleDestinationMapperFunction must include exactly one output");
						}
						if (d_outputCount <= 0)
						{
							hasError = true;
							_mapperReference.setUnusable(OUTPUT_COUNT_ERR_MSG);
						}
						else
						{
							if (!d_outputMNS[0].dMayBeSimple())
							{
								d_outputMNS[0].setUnusable(CANT_USE_COMPLEX);
								hasError = true;
							}
							
							PathNodeSpec outputPNS = d_outputMNS[0].getPathNodeSpec();
							if (null != outputPNS)
							{
								Path p = outputPNS.dgetPathInNAS();
								if ((p != null) && !p.isSingleNode() && !p.isRepeatCount())
								{
									d_outputMNS[0].setUnusable(CANT_USE_COMPLEX);
									hasError = true;
								}
							}
						}
						
						for (int i = 0; i < d_inputCount; i++)
						{
							if ((null != d_inputMNS[i]) && !d_inputMNS[i].dMayBeSimple())
							{
								d_inputMNS[i].setUnusable(CANT_USE_COMPLEX);
								hasError = true;
							}
							if (null != d_inputMNS[i])
							{
								PathNodeSpec inputPNS = d_inputMNS[i].getPathNodeSpec();
								if (null != inputPNS)
								{
									Path p = inputPNS.dgetPathInNAS();
									if ((p != null) && !p.isSingleNode() && !p.isRepeatCount())
									{
										d_inputMNS[i].setUnusable(CANT_USE_COMPLEX);
										hasError = true;
									}
								}
							
							}
						}
					}
					// A numeric mapper's output type must accept BigInteger or BigDecimal. Each
					// present input is then validated as a source for that simple output, and any
					// error on the input or its children sets hasError.
					if (!hasError && NumericMapper.class.isAssignableFrom(beanClass))
					{
						BusinessObjectType bot = d_outputMNS[0].getBOT();
						BOTValueAdapter adapter = 
							(bot == null) ? null : bot.getBOTValueAdapter();
						if (adapter != null
							&& (adapter.isOutputConsistent(BigInteger.class)
								|| adapter.isOutputConsistent(BigDecimal.class)))
						{
							d_outputMNS[0].setSimpleUseIsRequired();
							for (int i = 0; i < d_inputCount; i++)
							{
								//Only validate if the input node exists
								if (d_inputMNS[i] != null)
								{
									d_inputMNS[i].validateSourceVersusSimpleDestination(
										d_outputMNS[0], false);
									hasError =
										hasError
											|| d_inputMNS[i].isInError()
											|| d_inputMNS[i].isChildInError();
								}
							}
						}
						else
						{
							d_outputMNS[0].setUnusable(
								"Destination must be type Integer or Decimal");
							hasError = true;
						}
					}
					else if (NodeMapperFunction.class.isAssignableFrom(beanClass))
					{
						// Node mappers allow at most one output and at most one input, and each
						// may be absent. A path that is given must point to a single node.
						if (d_outputCount > 1)
						{
							hasError = true;
							_mapperReference.setUnusable(OUTPUT_COUNT_ERR_MSG);
						}
						else if (d_outputCount == 1)
						{
							PathNodeSpec outputPNS = d_outputMNS[0].getPathNodeSpec();
							if (null != outputPNS)
							{
								Path p = outputPNS.dgetPathInNAS();
								if ((p != null) && !p.isSingleNode())
								{
									hasError = true;
									d_outputMNS[0].setUnusable(SINGLE_NODE_ERR_MSG);
								}
							}
						}
						if (d_inputCount > 1)
						{
							hasError = true;
							_mapperReference.setUnusable("Properties for this mapper must include exactly one input.");
						}
						else if (d_inputCount == 1)
						{
							PathNodeSpec inputPNS = d_inputMNS[0].getPathNodeSpec();
							if (null != inputPNS)
							{
								Path p = inputPNS.dgetPathInNAS();
								if ((p != null) && !p.isSingleNode())
								{
									hasError = true;
									d_inputMNS[0].setUnusable(SINGLE_NODE_ERR_MSG);
								}
							}
						}
					}
					else if (ObjectNodeMapperFunction.class.isAssignableFrom(beanClass))
					{
						// Object-node mappers allow at most one output but need at least one
						// input. Only the first input's path is checked for being a single node.
						if (d_outputCount > 1)
						{
							hasError = true;
							_mapperReference.setUnusable(OUTPUT_COUNT_ERR_MSG);
						}
						else if (d_outputCount == 1)
						{
							PathNodeSpec outputPNS = d_outputMNS[0].getPathNodeSpec();
							if (null != outputPNS)
							{
								Path p = outputPNS.dgetPathInNAS();
								if ((p != null) && !p.isSingleNode())
								{
									hasError = true;
									d_outputMNS[0].setUnusable(SINGLE_NODE_ERR_MSG);
								}
							}
						}
						
						if (d_inputCount == 0)
						{
							hasError = true;
							_mapperReference.setUnusable("Properties for this mapper must include one input node.");
						}
						else if (d_inputCount > 0)
						{
							PathNodeSpec inputPNS = d_inputMNS[0].getPathNodeSpec();
							if (null != inputPNS)
							{
								Path p = inputPNS.dgetPathInNAS();
								if ((p != null) && !p.isSingleNode())
								{
									hasError = true;
									d_inputMNS[0].setUnusable("First property must be a path to a single input node");
								}
							}
						}
					}
				}

				// Skipped after any structural error, so d_tbeanInstance stays null. Otherwise the
				// configuration is validated, inputs and outputs are refreshed, and the
				// content-error flag reflects the configuration's validity.
				if (!hasError)
				{
					config.validate();
					updateInputAndOutputs();

					hasError = !config.isValid();
					setHasNonPrimitiveContentError(hasError);

					d_tbeanInstance = config.getTBean();
				}
			}
			else //(mapperInfo == null)
			{
				// An unresolved ActionInfo is expected only when the referee itself has an error;
				// any other state throws.
				if (_mapperReference.getState() == SmartReference.REFEREE_ERROR)
				{
					_mapperReference.setUnusable("ActionInfo file is malformed");
				}
				else
				{
					throw new IllegalStateException("Mapper Reference in unknown error state");
				}
			}
		}
		else if (_sqlLookupReference != null)
		{
			if (d_sqlDef == null)
			{
				if (_sqlLookupReference.getState() == SmartReference.REFEREE_ERROR)
				{
					_sqlLookupReference.setUnusable("SqlQueryDefinition file is malformed");
				}
				else
				{
					throw new IllegalStateException("SqlQueryDefinition in unknown error state");
				}
			}
		}
		else if (d_actionSet == null)
		{	// Copy or CopyText
			if (getCopy() != null)
			{
				assert d_inputMNS[0] != null && d_outputMNS[0] != null;
				// The copy kind is chosen here. A narrowing copy becomes
				// COPY_DEFINITION_AND_CONTENT. Otherwise, if both ends are simple after
				// validation, it becomes COPY_BOT and the output is forced to simple use. In all
				// remaining cases it becomes COPY_COMMON_COMPONENTS. For example, a
				// simple-to-simple copy becomes COPY_BOT.
				if (copyImpliesNarrow())
				{
					d_copyType = COPY_DEFINITION_AND_CONTENT;
				}
				else
				{
					d_outputMNS[0].validateAsCopyDestination(d_inputMNS[0]);
					if (d_inputMNS[0].dIsSimple() && d_outputMNS[0].dIsSimple())
					{
						d_copyType = COPY_BOT;
						d_outputMNS[0].setSimpleUseIsRequired();
					}
					else
					{
						d_copyType = COPY_COMMON_COMPONENTS;
					}
				}
			}
			else if (getCopyText() != null)
			{
				assert d_inputMNS[0] != null && d_outputMNS[0] != null;
				// CopyText needs simple data at both ends. A complex end marks its Property
				// unusable rather than its NodeSpec, and the output must fit the AnySimple type.
				if (!d_inputMNS[0].dMayBeSimple())
				{
					//Fails because source must be simple
					d_inputProp[0].setUnusable(CANT_USE_COMPLEX);
				}
				if (!d_outputMNS[0].dMayBeSimple())
				{
					//Fails because destination must be simple
					d_outputProp[0].setUnusable(CANT_USE_COMPLEX);
				}
				d_outputMNS[0].setSimpleUseIsRequired();
				d_outputMNS[0].validateBotReference(
					"AnySimple",
					true);
			}
			else if (_mappingDefinitionInvocationReference != null
				&& _mappingDefinitionInvocationReference.getState() == SmartReference.REFEREE_ERROR)
			{
				_mappingDefinitionInvocationReference.setUnusable("Referred-to file is malformed");
			}
			else if (_enrichmentInvocationReference != null
				&& _enrichmentInvocationReference.getState() == SmartReference.REFEREE_ERROR)
			{
				_enrichmentInvocationReference.setUnusable("Referred-to file is malformed");
			}
			else
			{	//Cannot be any other case
				throw new IllegalStateException("Enrichment Reference in Unknown Error State");
			}
		}

		// Problems are checked again after validation. Child error flags are then reset on each
		// property, from the last to the first, and finally on this object.
		checkPrimitiveProblems();
		for (int i = getPropertyCount() - 1; i >= 0; i--)
		{
			Property p = getProperty(i);
			p.resetChildErrorFlags();
		}
		resetChildErrorFlags();
	}

	/**
	 * Builds the runtime form. It copies the containing step's AER set into every nested NodeSpec,
	 * picks r_mapperInstance for the active choice, and installs the executable action on the
	 * containing step.
	 */
	protected void buildRunTime() throws ConfigFileContentException, ConfigFileStructureException
	{
		super.buildRunTime();
		
		//copy AER rules to all of the MNSes
		final ActionExceptionSet baseSet = ((ActionStep) getContainingObject()).getActionExceptionSet();
		// The callback returns true for every branch it visits and pushes the base set into each
		// NodeSpec it finds.
		ConfigObjectRecursion pushdownAER = new ConfigObjectRecursion()
		{
			public boolean preCallback(ConfigObject origin, ConfigObject branch)
			{
				if (branch instanceof NodeSpec)
				{
					NodeSpec spec = (NodeSpec) branch;
					spec.rsetAER(baseSet, false);
				}
				return true;
			}
		};
		
		pushdownAER.recurse(this);
		
		
		if (d_mapperInfo != null)
		{
			// A MAPPERFUNCTION bean is used directly as the ActionFunction. Value generators and
			// both kinds of converter are wrapped in inner adapters that read d_tbeanInstance.
			switch (d_mapperInfo.getJavaClassType().asInt())
			{
				case ActionFunctionJavaClassType.MAPPERFUNCTION :
					r_mapperInstance = (ActionFunction) d_tbeanInstance;
					break;
					
				case ActionFunctionJavaClassType.VALUEGENERATOR :
					r_mapperInstance = new ValueGeneratorWrapper();
					break;
					
				case ActionFunctionJavaClassType.CONVERTERTOTEXT :
					r_mapperInstance = new ConverterToTextWrapper();
					break;
					
				case ActionFunctionJavaClassType.CONVERTERFROMTEXT :
					r_mapperInstance = new ConverterFromTextWrapper();
					break;
					
				default :
					throw new IllegalStateException(
						"Unsupported java class type - " + d_mapperInfo.getJavaClassType());
			}
		}
		else if (getCopy() != null)
		{
			// The copy kind chosen in phase 2 selects the wrapper class; -1, meaning phase 2 did
			// not choose one, throws.
			switch (d_copyType)
			{
				case COPY_DEFINITION_AND_CONTENT :
					r_mapperInstance = new MyCopyDefinitionAndContent();
					break;
					
				case COPY_COMMON_COMPONENTS :
					r_mapperInstance = new MyCopyCommonComponents();
					break;
					
				case COPY_BOT :
					r_mapperInstance = new MyCopyBOT();
					break;
					
				default :
					throw new IllegalStateException("Unknown Copy Type: " + d_copyType);
			}
		}
		else if (getCopyText() != null)
		{
			r_mapperInstance = new MyCopyText();
		}
		else if (d_actionSet != null)
		{
			// Mapping definitions and enrichments get their function from the inherited
			// rgetActionFunction.
			r_mapperInstance = rgetActionFunction();			
		}
		else if (d_sqlDef != null)
		{
			r_mapperInstance = new MySqlLookupFunction();
		}
		
		if (r_mapperInstance instanceof AER_Aware_ActionFunction && d_actionSet == null)
		{
			//these are handled specially in buildRunTime() of the invoked actionset
			//SqlLookupFunction does not invoke an ActionSet
			AER_Aware_ActionFunction aaaf = (AER_Aware_ActionFunction) r_mapperInstance;
			aaaf.buildRunTime(this, dgetInputMNS(), dgetOutputMNS());
		}
		
		// The executable action captures the properties map when it is created, so it must be
		// installed after everything above has been built.
		ActionStep ma = (ActionStep) getContainingObject();
		ma.r_executableAction = new MyExecutableAction();
	}

	protected void unbuildRunTime()
	{
		super.unbuildRunTime();
		r_mapperInstance = null;
	}

	/**
	 * Returns false when the copy source is simple. For a loosely defined destination, it returns
	 * true if an implicit override exists, or if the source is also loose and could be a
	 * destination. Otherwise it returns true only when the destination is a wildcard and the
	 * source is a wildcard or any node.
	 */
	private boolean copyImpliesNarrow()
	{
		//NOTE: If this function is modified to use 'inputs' when #inputs is not equal to 1,
		//we'll have to move the logic to buildDesignTime stage.
		DadNode from = d_inputMNS[0].dgetDadNode();
		if (from == null)
		{	//copy source is simple
			return false;
		}
		DadNode to = d_outputMNS[0].dgetDadNode();
		if (DadNodeUtils.isLooselyDefined(to))
		{	//can't tell for sure if there is an implied override
			DadNode override = DadNodeUtils.considerImplicitOverride(from, to);
			return override != null
				|| (DadNodeUtils.isLooselyDefined(from) && DadNodeUtils.dadNodeCouldBeA(from, to, false));
		}
		else
		{	//safe to check for anyNode
			return to.getSchemaEquivalentAsInt() == SchemaEquivalent.WILDCARD
				&& (from.getSchemaEquivalentAsInt() == SchemaEquivalent.WILDCARD || DadNodeUtils.isAnyNode(from));
		}
	}

	/**
	 * A function call never ends the enclosing action set with a return.
	 */
	public boolean endsWithReturn()
	{
		return false;
	}

	public boolean shouldExecuteIfBreakpoint()
	{
		return true;
	}

	/**
	 * Same as isInError or isChildInError; the order of the two checks does not change the result.
	 */
	public boolean isThisOrSpecificChildInError()
	{
		return isChildInError() || isInError();
	}

	/**
	 * Prefers the bean's own renderer text. Otherwise it builds "inputs joiner outputs". With
	 * inputs A and B and output C, the default "to " becomes " to ", giving A,B to C. With outputs
	 * only, it gives "to C". An empty conjunction from the ActionInfo means no joiner is added.
	 */
	public Truncatable getDetailsTruncatable()
	{
		if ((d_tbeanInstance != null) && (d_tbeanInstance instanceof ActionFunction))
		{
			ActionFunction function = (ActionFunction) d_tbeanInstance;
			Truncatable t = function.getRendererText(dgetPropertySet());
			if (t != null)
			{
				return t;
			}
		}
		String joiner = "to ";
		if (d_mapperInfo != null)
		{
			String conj = d_mapperInfo.getInputOutputConjunction();
			if (conj != null && conj.length() > 0)
			{
				joiner = " " + conj + " ";
			}
			else if (conj != null)
			{
				joiner = null;
			}
		}
		ArrayList<Truncatable> al = new ArrayList<Truncatable>();
		int myOutputCount = 0;
		int myInputCount = 0;
		PropertySet ps = dgetPropertySet();
		int size = ps.size();
		for (int i = 0; i < size; i++)
		{
			PropertyDefinition pdef = ps.getPropertyDefinition(i);
			// Only properties that are shown in the GUI, not suppressed, and have a value are
			// counted. The destination flag decides whether a property counts as an output or an
			// input.
			if (pdef.showInGui() && !isRenderingSuppressed(pdef))
			{
				Property p = ps.getEffectiveProperty(i);
				if (p != null && p.getValue() != null)
				{
					if (MappingNodeSpecEditor.isDestination(pdef))
					{
						myOutputCount++;
					}
					else
					{
						myInputCount++;
					}
				}
			}
		}
		if (myInputCount != 0)
		{
			// A leading space is added only when inputs come before the joiner; a joiner with no
			// inputs keeps its bare form.
			if (joiner != null && !joiner.startsWith(" "))
			{
				joiner = " " + joiner;
			}
			al.add(getInputOutputTruncatables(true));
		}
		if (myOutputCount > 0 && joiner != null)
		{
			al.add(new NonTruncatableLiteralString(joiner));
		}
		if (myOutputCount > 0)
		{
			al.add(getInputOutputTruncatables(false));
		}
		return new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
	}

	// isInput decides whether to return Input or Output values
	public Truncatable getInputOutputTruncatables(boolean isInput)
	{
		// Picks visible, unsuppressed properties whose destination flag is the opposite of
		// isInput, separated by comma literals. NodeSpec values render through their own
		// truncatable, and any other value through toString.
		ArrayList<Truncatable> al = new ArrayList<Truncatable>();
		PropertySet ps = dgetPropertySet();
		for (int i = 0; i < ps.size(); i++)
		{
			PropertyDefinition pd = ps.getPropertyDefinition(i);
			if (pd.showInGui()
					&& isInput != MappingNodeSpecEditor.isDestination(pd)
					&& !isRenderingSuppressed(pd))
			{
				Property p = ps.getEffectiveProperty(i);
				if (p != null && p.getValue() != null)
				{
					if (!al.isEmpty())
					{
						al.add(new NonTruncatableLiteralString(","));
					}
					Truncatable t;
					Object o = p.getValue();
					if (o instanceof NodeSpec)
					{
						NodeSpec mns = (NodeSpec)o;
						t = mns.getTruncatable();
					}
					else
					{
						t = new TruncatableLiteralString(o.toString());
					}
					al.add(t);
				}
			}
		}
		return new TruncatableCollection(
			al.toArray(new Truncatable[al.size()]),
			TRUNCATABLES_TO_PRESERVE,
			TRUNCATABLES_PRUNE_FACTOR);
	}

	/**
	 * Collects the untruncated details text and one string for each non-empty lookup table under
	 * this object. It returns null rather than an empty list when nothing was found.
	 */
	public List<SearchableString> getSearchableStrings()
	{
		List<SearchableString> strings = new ArrayList<SearchableString>();

		String untrunked = TruncationUtils.getUntruncatedString(getDetailsTruncatable());

		if (untrunked != null && !untrunked.isEmpty())
		{
			strings.add(new SearchableString(this, untrunked));
		}

		ConfigObjectRecursion findLookups = new ConfigObjectRecursion()
		{
			@Override
			public void postCallback(ConfigObject origin, ConfigObject branch)
			{
				if (branch instanceof LookupTable)
				{
					LookupTable table = (LookupTable) branch;
					if (table.getTableEntryCount() > 0)
					{
						// Each entry adds "(in,out),", leaving a side blank when its property is
						// null. For example, two entries a→1 and b→2 give (a,1),(b,2) once the
						// trailing comma is removed.
						StringBuilder sb = new StringBuilder();
						for (int x = 0; x < table.getTableEntryCount(); x++)
						{
							TableEntry te = table.getTableEntry(x);
							Property in = te.getInProperty();
							Property out = te.getOutProperty();
							sb.append("(");
							if (in != null)
							{
								sb.append(in.getValue());
							}
							sb.append(",");
							if (out != null)
							{
								sb.append(out.getValue());
							}
							sb.append("),");
						}
						// Drops the final comma. The entry count is above zero here, so at least
						// one "()," is present.
						sb.replace(sb.length() - 1, sb.length(), "");
						SearchableString string = new SearchableString(FunctionCall.this, sb.toString())
								.withContextObject(table).withContextDescription("lookup table");
						strings.add(string);
					}
				}
			}
		};

		findLookups.recurse(this);

		if (strings.isEmpty())
		{
			return null;
		}
		else
		{
			return strings;
		}
	}

	//Copy Wrappers implementation:

	private static class MyCopyDefinitionAndContent extends NodeMapperFunction
	{	
		public final void mapNode(
			FunctionCall owner,
			Map properties,
			ActionRuntime runtime,
			MomNode input,
			MomNode output)
		{
			// A null input leaves the output node unchanged.
			if (input != null)
			{
				output.copyFrom(input);
			}
		}
	}

	private static class MyCopyCommonComponents extends NodeMapperFunction
	{	
		public final void mapNode(
			FunctionCall owner,
			Map properties,
			ActionRuntime runtime,
			MomNode input,
			MomNode output) 
		{
			if (input != null)
			{
				output.copyCommonComponents(input, false);
			}
		}
	}

	/**
	 * Copies a simple value. If the source value is invalid, the source's BotConstructionException
	 * is carried forward in place of the value and turned into an exception on the destination.
	 */
	private static class MyCopyBOT extends AER_Aware_ActionFunction
	{

		protected final Object getValidObject(NodeSpec mns, ActionRuntime runtime)
			throws ActionException, SkipAction
		{
			Object inputObject = runtime.getObjectFromNodeSpec(mns);
			
			if (inputObject == null && mns.getPathNodeSpec() != null)
			//pathNodeSpec is not null if the nodeSpec references an input. 
			//Since constants are simple enough to be serialized as objects, it is safe to avoid doing this if pathNodeSpec == null
			{
				// With no valid object, the source node's stored construction exception is
				// returned so that updateDestination can report it.
				SimpleNode inputNode = (SimpleNode) mns.rgetSource(runtime);
				if (inputNode != null)
				{
					inputObject = inputNode.getBotException();
				}
			}
			return inputObject;
		}
	
		/**
		 * Passes the input through unchanged, whether it is a value or a source exception.
		 */
		protected final Object doWork(Object input, Object destinationNode, ActionRuntime runtime)
		{
			return input;
		}
	
		/**
		 * An invalid source produces a message such as Copied from invalid value: 'abc' followed
		 * by the original message. The exception is thrown unless the mask covers it; if covered,
		 * the destination is set to null and the exception is attached to it.
		 */
		protected final void updateDestination(Object input, Object destinationNode, Object output, ActionRuntime runtime)
			throws MomNodeException
		{
			SimpleNode out = (SimpleNode) destinationNode;
			ExceptionMask mask = getExceptionMask();
			if (input instanceof BotConstructionException)
			{
				BotConstructionException inEx = (BotConstructionException) input;
				SimpleNode inNode = (SimpleNode) inEx.getOwnerNode();
				String inString = inNode.getStringValue();
				StringBuilder sb = new StringBuilder();
				sb.append("Copied from invalid value: ");
				if (inString != null)
				{
					sb.append('\'').append(inString).append("' ");
				}
				sb.append(inEx.getMessage());
				BotConstructionException outEx = new BotConstructionException(sb.toString());
				if (!mask.masks(outEx))
				{
					throw outEx;
				}
				out.setObjectValue(null, mask);
				out.addException(outEx);
			}
			else
			{
				out.setObjectValue(input, getExceptionMask());
			}
		}
	
		protected final boolean doWorkAffectsDestination()
		{
			return false;
		}
	}

	private static class MyCopyText extends StringMapperFunction
	{	
		/**
		 * The input is cast directly to String and returned as the destination text.
		 */
		public final String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
		{
			return (String) input;
		}
	}

	//Miscellaneous Adapters:

	private class ValueGeneratorWrapper extends ObjectMapperFunction 
	{
		/**
		 * The input is ignored, and each call asks the bean read from d_tbeanInstance for a fresh
		 * value.
		 */
		public final Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object ignore)
		{
			return ((ValueGenerator) d_tbeanInstance).generateValue(runtime);
		}
	}

	private class ConverterToTextWrapper extends ObjectMapperFunction 
	{
		/**
		 * Converts the input to text using the converter bean from d_tbeanInstance.
		 */
		public final Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
		{
			return ((Converter) d_tbeanInstance).stringFromObject(input);
		}
	}

	private class ConverterFromTextWrapper extends TextToObjectMapper 
	{
		/**
		 * Taken from d_tbeanInstance when the wrapper is created in buildRunTime, so a later
		 * change to that field does not reach this wrapper.
		 */
		private Converter _conv;

		{
			_conv = (Converter) d_tbeanInstance;
		}

		/**
		 * Properties are forwarded to the wrapped converter so it is configured the same way as
		 * the wrapper.
		 */
		public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
		{
			_conv.setProperties(owner, properties, configuration);
		}

		public Object makeObjectFromString(String input) throws BotConstructionException
		{
			return _conv.objectFromString(input);
		}
	}

	//Lookup Function Implementation
	private class MySqlLookupFunction extends AER_Aware_ActionFunction 
	{	
		/**
		 * One slot per input, so doWork receives every input value in a single Object[].
		 */
		protected final Object[] makeInputArray(int inputCount)
		{
			return new Object[inputCount];
		}

		protected final Object getValidObject(NodeSpec mns, ActionRuntime rt)
			throws ActionException, SkipAction
		{
			return rt.getObjectFromNodeSpec(mns);
		}

		/**
		 * The IsCaching property chooses between the cached lookup and the direct lookup. An array
		 * destination receives every result; a single destination receives results[0]. Data and
		 * BOT errors become DataStateException with a prefixed message, and SQL errors are
		 * wrapped.
		 */
		protected final Object doWork(
			Object input,
			Object destinationNode,
			ActionRuntime runtime)
			throws ActionException
		{
			try
			{
				Boolean caching = (Boolean) dgetPropertiesMap().get("IsCaching");
				Object[] results;
				if (caching != null && caching)
				{
					results = d_sqlDef.rcachedLookup((Object[]) input, runtime.getRuntimeForSql());
				}
				else
				{
					results = d_sqlDef.rexecuteAsLookup((Object[]) input, runtime.getRuntimeForSql());
				}
				if (destinationNode instanceof Object[])
				{
					return results;
				}
				else
				{
					return results[0];
				}
			}
			catch (DataException e)
			{
				String message = "Data Exception: " + e.getMessage();
				throw new DataStateException(message);
			}
			catch (SQLException e)
			{
				throw new CaughtSQLException(e);
			}
			catch (BotConstructionException e)
			{
				String message = "BOT Construction Exception: " + e.getMessage();
				throw new DataStateException(message);
			}
		}

		protected final void updateDestination(
			Object input,
			Object destinationNode,
			Object output,
			ActionRuntime runtime)
			throws MomNodeException
		{
			((SimpleNode) destinationNode).setObjectValue(output, getExceptionMask());
		}
		
		protected final boolean doWorkAffectsDestination()
		{
			return false;
		}
		
		protected final boolean isSingleSource()
		{
			//even if someone sets a single NodeSpec, we actually build all sources
			return false;
		}
	}

	/**
	 * Captures the properties map once, at construction time, and on each execution passes it to
	 * r_mapperInstance.doFunction.
	 */
	class MyExecutableAction implements ActionStep.ExecutableAction
	{
		private Map _beanProps;
		
		MyExecutableAction()
		{
			_beanProps = dgetPropertiesMap();
		}
		
		public void execute(ActionRuntime runtime)
			throws ActionException, RepeatException, ActionRuntime.BreakpointBreak, SkipAction
		{
			if (runtime.isDetailedTraceEnabled())
			{
				runtime.trace(getContainingObject().getReportingKey());
			}
			try
			{
				// A MomNodeException from the function is rethrown as a DataStateException with
				// the original exception as its cause.
				r_mapperInstance.doFunction(FunctionCall.this, _beanProps, runtime);
			}
			catch (MomNodeException mne)
			{
				throw new DataStateException(
					null, null, "Exception during Function execution", mne);
			}
		}
	}
	
	//
	// --- Property Definitions
	//
	private static final PropertyDefinitionSet[] IO_PROPERTY_DEFINTIONS =
	{
		new InputOutputPropertyDefinitions()
	};
	/**
	 * Names of the two default properties that Copy and CopyText use when no referenced definition
	 * supplies a property set.
	 */
	public static final String INPUT_PROPERTY_NAME = "Input";
	public static final String OUTPUT_PROPERTY_NAME = "Output";
	static final String CANT_USE_COMPLEX = "Cannot use a complex structure";
	/**
	 * The values stored in d_copyType, where -1 means no copy kind has been chosen.
	 */
	private static final short COPY_DEFINITION_AND_CONTENT = 1;
	private static final short COPY_COMMON_COMPONENTS = 2;
	private static final short COPY_BOT = 3;

	private static class InputOutputPropertyDefinitions extends PropertyDefinitionSet
	{
		/**
		 * Defines a non-repeating Input and a non-repeating Output; only the Output is flagged as
		 * a destination, which is how MappingNodeSpecEditor.isDestination tells the two apart.
		 */
		InputOutputPropertyDefinitions()
		{
			PropertyDefinition inputPdef =
				PropertyDefinition.createDefinition(
					INPUT_PROPERTY_NAME,
					"nodespec",
					"The source of the data for a Copy or CopyText Action");
			Property metaPIn = Property.createBooleanValue("isRepeating", false);
			inputPdef.addMetaProperty(metaPIn, null);
			
			PropertyDefinition outputPdef =
				PropertyDefinition.createDefinition(
					OUTPUT_PROPERTY_NAME,
					"nodespec",
					"The destination of the data for a Copy or CopyText Action");
			Property metaPOut = Property.createBooleanValue("isDestination", true);
			outputPdef.addMetaProperty(metaPOut, null);
			metaPOut = Property.createBooleanValue("isRepeating", false);
			outputPdef.addMetaProperty(metaPOut, null);

			addPropertyDefinition(inputPdef, null);
			addPropertyDefinition(outputPdef, null);
		}
	}
	
	//
	//-- Rendering Support
	//
	public static final String RENDERING_METAPROPERTY_NAME = "Rendering";
	public static final String RENDERING_METAPROPERTY_TYPE = "enum";
	/**
	 * The values allowed for the Rendering metaproperty; SUPPRESSED keeps a property out of the
	 * summary built by getDetailsTruncatable.
	 */
	public static enum RenderingBehaviour
	{
		NORMAL,
		SUPPRESSED;
	}
	
	/**
	 * A missing Rendering metaproperty means the property is rendered. A present one is read as an
	 * EnumPropertyValue and compared with SUPPRESSED.
	 */
	private static boolean isRenderingSuppressed(PropertyDefinition pdef)
	{
		Property meta = pdef.getMetaProperty(RENDERING_METAPROPERTY_NAME);
		return meta !=null && ((EnumPropertyValue)meta.getValue()).getEnumValue() == RenderingBehaviour.SUPPRESSED;
	}

	/**
	 * Builds the optional Rendering definition with RenderingBehaviour as its enum type and NORMAL
	 * as its default. applyDefaults runs after both metaproperties are added, so the default takes
	 * effect.
	 */
	public static PropertyDefinition getRenderingMetapropertyDefinition()
	{
		PropertyDefinition pd = PropertyDefinition.createOptionalDefinition(
				RENDERING_METAPROPERTY_NAME,
				RENDERING_METAPROPERTY_TYPE,
				"This metaproperty affects the way in which the property is combined into a summary of the action");

		Property p = Property.createJavaClassValue("EnumType", RenderingBehaviour.class);

		pd.addMetaProperty(p, null);
		Property rmDefault = Property.createEnumValue("DefaultValue", RenderingBehaviour.NORMAL);
		pd.addMetaProperty(rmDefault, null);
		pd.applyDefaults(); 
		return pd;
	}
}
