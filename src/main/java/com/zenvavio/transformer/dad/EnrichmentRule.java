/*
 * Holds one enrichment rule: an update definition with a rule set reference and a disable flag,
 * both stored as XML attributes through the descriptor container. At run time, a caller can first
 * ask canEnrich whether the rule's single output definition fits a target node. One of the enrich
 * overloads then wraps the target MomNode in an ActionRuntime, and callEnrichment runs the rule's
 * actions unless the rule is disabled. checkFieldsMatchFileNameAndLocation and
 * alignFieldsWithFileNameAndLocation read the folders above the rule's file. The file's parent
 * folder names the target, the next folder up names the target type, and two folders above that
 * name the rule set. The check method reports a mismatch, while the align method rewrites the
 * fields to match.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.smartreferences.EnrichmentRuleSetReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NestedMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Enrichment Rules are updates that are applied only when used, to a single target definition.  
 */

public class EnrichmentRule extends UpdateDefinition implements IRule<EnrichmentRuleSetReference>
{


	/**
	 * The rule set this rule belongs to, or null. The reference must report this rule as its
	 * containing object, and a reference that gets replaced is finished.
	 */
	private EnrichmentRuleSetReference _ruleSetReference;


	@Override
	public EnrichmentRuleSetReference getRuleSetReference()
	{
		return _ruleSetReference;
	}

	/**
	 * The steps run in order: finish the old reference, store the new one, register it through
	 * setReferenceState, then notify with both the old and new values. Passing null clears the
	 * field.
	 */
	public void setRuleSetReference(EnrichmentRuleSetReference aValue, ConfigUpdater originator)
	{
		assert(aValue == null || aValue.getContainingObject() == this);
		EnrichmentRuleSetReference existing = getRuleSetReference();
		// The reference that is dropped is finished before the field is overwritten.
		if (existing != null) { existing.finished(); }
		_ruleSetReference = aValue;
		setReferenceState(aValue);
		// The property name "ruleSet" matches the XML attribute declared in
		// makeEnrichmentRuleDescriptors.
		fireChangedNotification("ruleSet", -1,  existing , aValue, originator);

	}

	/**
	 * Builds a reference whose container is this rule, so the assertion in the other overload
	 * holds. A null name clears the reference.
	 */
	@Override
	public void setRuleSetReference(String aName, ConfigUpdater originator)
	{
		EnrichmentRuleSetReference ref = null;
		if (aName != null)
			ref = new EnrichmentRuleSetReference(this, aName);
		setRuleSetReference(ref, originator);
	}

	/**
	 * When true, callEnrichment refuses to run the rule and throws IllegalStateException.
	 */
	private boolean _disable;


	@Override
	public boolean getDisable()
	{
		return _disable;
	}

	@Override
	public void setDisable(boolean aValue, ConfigUpdater originator)
	{ 
	  boolean existing = getDisable(); 
		_disable = aValue;
    // Both values are boxed so the notification carries Objects; the property name "disable"
    // matches the XML attribute.
    fireChangedNotification("disable",  -1,  Boolean.valueOf(existing)  , Boolean.valueOf(aValue), originator);
  }


	@Override
	public void init()
	{
		// Inherited state is reset first; then both local fields go back to their defaults of no
		// rule set and enabled.
		super.init();
		_ruleSetReference = null;
		_disable = false;
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
	{
		// Inherited fields are finished first, then the local descriptors starting at their
		// offset, so the two sets are processed in their declared order.
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(EnrichmentRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), EnrichmentRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}


	/**
	 * A nested holder class is initialised on its first use, so the descriptor container is built
	 * the first time any descriptor getter runs. It chains the UpdateDefinition descriptors with
	 * the local ones.
	 */
	private static class EnrichmentRuleDescriptorsHolder
	{
	  private static final DescriptorsContainer DESCRIPTORS_CONTAINER =  new DescriptorsContainer(EnrichmentRule.class, UpdateDefinition.getUpdateDefinitionDescriptors(), makeEnrichmentRuleDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makeEnrichmentRuleDescriptors()
	{
	  List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
	  // Both fields are written as XML attributes, under the same names that the setters use in
	  // their notifications.
	  descriptors.add(new XMLFieldDescriptor("ruleSet", "tmd:EnrichmentRuleSetReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1 ));
	  descriptors.add(new XMLFieldDescriptor("disable", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1 ));
	  return descriptors;
	}

	protected static OrderedXMLFieldDescriptors getEnrichmentRuleDescriptors()
	{
	  return EnrichmentRuleDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
	  return getEnrichmentRuleDescriptors();
	}

	/**
	 * Overriding to add all contained SmartReferences.
	 */

	@Override
	protected SmartReference[]  getFieldValuesOfTypeSmartReference()
	{

		// must call superclass version first
		Object list = super.getFieldValuesOfTypeSmartReference();
    // The LazyList value may already hold the superclass's references; a null rule set reference
    // adds nothing.
    if (_ruleSetReference != null)
    {
      list = LazyList.add(list, _ruleSetReference);
    }

		// If nothing was collected, the shared empty array is returned. For example, if the
		// superclass gives nothing and _ruleSetReference is set, the size is 1 and a one-element
		// array is built below.
		int size = LazyList.size(list);
		if (size == 0) {
      return EMPTY_SMARTREF_ARRAY;
    }
		// A value that is already an array is returned as is; anything else is copied into a new
		// array entry by entry.
		if (list instanceof SmartReference[]) {
      return (SmartReference[]) list;
    }
		SmartReference[] refs = new SmartReference[size];
		for (int i = 0; i < size; i++) {
      refs[i] = (SmartReference) LazyList.get(list, i);
    }
		return refs;
	}


	/**
	 * Overriding to check the target definition reference is in the same group
	 */
	@Override
	protected void buildDesignTime1PostChildren()
	{
	  super.buildDesignTime1PostChildren();
		// This is null when the rule has no output definitions, and in that case the group check
		// is skipped.
		InputOutputDefinition targetDefinition = getTargetDefinition();
		if (targetDefinition != null) {
			ValidationRule.ensureSameGroup(targetDefinition.getRef());
		}
	}

	/**
	 * Enrichment rules never have an input 
	 */

	@Override
	public String getFromDataMoniker()
	{
		return null;
	}

	@Override
	public String getToDataMoniker()
	{
		// Enrichment rules only write, so only the output side has a label.
		return "Target Data";
	}

	/**
	 * Checks that the target name and rule set match the folders containing the rule file  
	 */

	@Override
	public String checkFieldsMatchFileNameAndLocation()
	{
		// A failure from the superclass is reported before any of the folder checks here.
		String s = super.checkFieldsMatchFileNameAndLocation();
		if (s != null) {
      return s;
    }


		ConfigFile cf = getConfigFile();

		// The name of the folder directly holding the rule file is the expected target name. The
		// folder above it names the target type.
		String correctTargetName = cf.getParent().getRelativeName();
		NestedMap typeFolder = cf.getParent().getParent();
		String targetType= typeFolder.getRelativeName();
		// Only the first output definition is examined.
		InputOutputDefinition outputDef = getOutputDefinition(0);
		SmartReference ref;
		// The folder name picks which reference to compare: the components folder means the
		// component reference, the component types folder means the type reference, and any other
		// folder means the message reference.
		if (targetType.equals(GroupName.COMPONENTS.toString()))
			ref = outputDef.getComponentReference(); 
		else if (targetType.equals(GroupName.COMPONENT_TYPES.toString()))
			ref = outputDef.getTypeReference();
		else
			ref = outputDef.getMessageReference();

		// With no reference of the chosen kind there is nothing to compare, so the rule set check
		// below is also skipped.
		if (ref == null) { return null; }

		if (!ref.getLocalName().equals(correctTargetName))
		{
			// The target name is checked first, so a rule with a wrong target and a wrong rule set
			// only reports the target.
			return  "Name of target definition - " + ref.toString() + " does not match name of containing folder for rule file - " + correctTargetName;
		}


		// Two folders above the type folder is the rule set folder; the folder in between is
		// called ruleSetMDG.
		NestedMap ruleSetMDG = typeFolder.getParent();
		NestedMap ruleSet = ruleSetMDG.getParent();
		String correctRuleSet= ruleSet.getRelativeName();

		// The reference's string form must equal the rule set folder name exactly.
		String objectsRuleSet = getRuleSetReference().toString();
    if (!correctRuleSet.equals(objectsRuleSet))
    {
      return  "Attribute: ruleSet=\"" + objectsRuleSet + "\" does not match name of containing rule set folder for rule file - " + correctRuleSet;
    }

		return null;
	}

	@Override
	public boolean alignFieldsWithFileNameAndLocation(ConfigUpdater originator)
	{
		// changed starts from the superclass's result and becomes true if either step below
		// rewrites a field.
		boolean changed = super.alignFieldsWithFileNameAndLocation(originator);

		ConfigFile cf = getConfigFile();

		String correctTargetName = cf.getParent().getRelativeName();
		NestedMap typeFolder = cf.getParent().getParent();
		String targetType= typeFolder.getRelativeName();
		InputOutputDefinition outputDef = getOutputDefinition(0);
	  SmartReference ref;
	  if (targetType.equals(GroupName.COMPONENTS.toString()))
			ref = outputDef.getComponentReference(); 
		else if (targetType.equals(GroupName.COMPONENT_TYPES.toString())) 
			ref = outputDef.getTypeReference();
		else
		  ref = outputDef.getMessageReference();

		// On a mismatch, the name is written back into the same kind of reference that was chosen
		// above.
		if (!ref.getLocalName().equals(correctTargetName))
		{
			if (targetType.equals(GroupName.COMPONENTS.toString())) { outputDef.setComponentReference(correctTargetName, originator); }
			else if (targetType.equals(GroupName.COMPONENT_TYPES.toString())) { outputDef.setTypeReference( correctTargetName, originator); }
			else { outputDef.setMessageReference(correctTargetName, originator); }
			changed = true;
		}

		NestedMap ruleSetMDG = typeFolder.getParent();

		NestedMap ruleSet = ruleSetMDG.getParent();
		String correctRuleSet= ruleSet.getRelativeName();

		// Unlike the check method, the rule set is compared even when the target name was just
		// rewritten; a missing rule set reference is set from the folder name.
		String objectsRuleSet = getRuleSetReference() == null ? null : getRuleSetReference().toString();
    // A null objectsRuleSet never equals the folder name, so a missing reference is always filled
    // in.
    if (!correctRuleSet.equals(objectsRuleSet))
    {
    	setRuleSetReference(correctRuleSet, originator);
    	changed = true;
    }

		return changed;
	}
	
	/**
	 * Returns the first output definition, or null if there is none.
	 */

	@Override
	public InputOutputDefinition getTargetDefinition()
	{
		return getOutputDefinitionCount() == 0 ? (InputOutputDefinition) null : getOutputDefinition(0);
	}

	/**
	 * The rule must have no input definitions and exactly one output, or IllegalStateException is
	 * thrown. Compatibility is then decided by DadNodeUtils, using the output definition's DAD
	 * node and the given node.
	 */
	public boolean canEnrich(DadNode def)
	{
		if (getInputDefinitionCount() != 0 || getOutputDefinitionCount() != 1) { throw new IllegalStateException("Can only use this method when there is exactly one output definition"); }
		DadNode myDad = getOutputDefinition(0).getDadReferee();
		return DadNodeUtils.isCompatibleContext(myDad, def, true);
	}

	/**
	 * Performs the enrichment rule on the target node.
	 * 
	 * The node must have the expected structure as per {@link #canEnrich(DadNode)}  
	 * @param target Region of MOM previously constructed to hold target definition
	 * @param context runtime context, may be null
	 * @throws ActionException 
	 */
	
	public void enrich(MomNode target, RuntimeContext context) throws ActionException
	{
		// The target is passed as a one-element argument array, together with the optional runtime
		// context.
		ActionRuntime runtime = makeRuntime(null, new Object[] { target }, context);
		callEnrichment(runtime);
	}
	
	/**
	 * Performs the enrichment rule on the target node.
	 * 
	 * The node must have the expected structure as per {@link #canEnrich(DadNode)}  
	 * @param target Region of MOM previously constructed to hold target definition
	 * @throws ActionException 
	 */
	
	public void enrich(MomNode target) throws ActionException
	{
		// The cast selects the RuntimeContext overload; a bare null would match both the
		// RuntimeContext and the ActionRuntime overloads and would not compile.
		enrich(target, (RuntimeContext)null);
	}
	
	/**
	 * Performs the enrichment rule on the target node.
	 * 
	 * The node must have the expected structure as per {@link #canEnrich(DadNode)}  
	 * @param target Region of MOM previously constructed to hold target definition
	 * @param callingRuntime ActionRuntime from which the rule is called
	 * @throws ActionException 
	 */
	
	public void enrich(MomNode target, ActionRuntime callingRuntime) throws ActionException
	{
		// The new runtime is built from the caller's runtime rather than from a RuntimeContext.
		ActionRuntime subRuntime = makeRuntime(null, new Object[] { target }, callingRuntime);
		callEnrichment(subRuntime);
	}
	
	private void callEnrichment(ActionRuntime runtime) throws ActionException
	{
		// The disable check runs after the caller has built the runtime. A disabled rule fails
		// with IllegalStateException rather than ActionException.
		if (getDisable()) {
			throw new IllegalStateException("Rule " + getName().toString() + " is disabled"); 
		}
		rExecuteActions(runtime);
	}
	
	public static EnrichmentRule getEnrichmentRuleRunTime(Project project, String ruleSetName, String targetGroupName, String targetType, String targetName, String ruleName) throws ConfigFileStructureException, ConfigFileContentException
	{
		// The lookup path is rule sets, then enrichment rule sets, rule set name, target group,
		// target type, target name and rule name. The cast fails if the object found is of another
		// type.
		ConfigObject er = project.getRunTimeObject(	GroupName.RULE_SETS.toString(),
				GroupName.ENRICHMENT_RULE_SETS.toString(), ruleSetName,
				targetGroupName, targetType,
				targetName, ruleName);
		return (EnrichmentRule)er;
	}

	@Override
	public String getCanonicalConfigFileName()
	{
		// Unlike getTargetDefinition, this needs exactly one output definition and throws
		// otherwise.
		if (getOutputDefinitionCount() != 1) { throw new IllegalStateException("Rule has no target"); }
		return ConfigFileNamerUtils.getConfigFileNameForRule(GroupName.ENRICHMENT_RULE_SETS, getRuleSetReference(), this, getOutputDefinition(0));
	}

	@Override
	public int getContextPathCount()
	{
		// Enrichment rules have no context paths, so getContextPath has no valid index.
		return 0;
	}
	@Override
	public Path getContextPath(int i)
	{
		return null;
	}
	@Override
	public DadNode getTargetDadNode()
	{
		// Returns null when the rule has no output definition; otherwise returns the DAD node that
		// the first output refers to.
		InputOutputDefinition targetDefinition = getTargetDefinition();
		if (targetDefinition == null) { return null; }
		return targetDefinition.getDadReferee();
	}
	
}
