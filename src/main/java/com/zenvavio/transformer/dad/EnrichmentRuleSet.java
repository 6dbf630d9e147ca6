/*
 * Holds an enrichment rule set, which adds no stored fields of its own to those of RuleSet. The
 * instance enrich overloads pass this set to the static ones. The static overloads build an
 * Enricher and hand it, with the target, to applyRules from RuleApplier. A ToplevelEnricher is
 * built for a RuntimeContext, which may be null, and a SubruntimeEnricher for a calling
 * ActionRuntime. For each rule, applyRule runs the rule on the target only when canEnrich accepts
 * the target's DAD node. The RuntimeContext overloads return the enricher's _result flag, while
 * the ActionRuntime overload returns nothing.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Root folder for enrichment rules.
 */

public class EnrichmentRuleSet extends RuleSet implements HasDescription 
{


	public EnrichmentRuleSet() { super(); }


	@Override
	public void init()
	{
		super.init();
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
		throws ConfigFileStructureException
	{
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(EnrichmentRuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), EnrichmentRuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}


	/**
	 * The container is built on first use and chains the RuleSet descriptors with an empty local
	 * list.
	 */
	private static class EnrichmentRuleSetDescriptorsHolder
	{
	  private static final DescriptorsContainer DESCRIPTORS_CONTAINER =  new DescriptorsContainer(EnrichmentRuleSet.class, RuleSet.getRuleSetDescriptors(), makeEnrichmentRuleSetDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makeEnrichmentRuleSetDescriptors()
	{
	  List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
	  return descriptors;
	}

	protected static OrderedXMLFieldDescriptors getEnrichmentRuleSetDescriptors()
	{
	  return EnrichmentRuleSetDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
	  return getEnrichmentRuleSetDescriptors();
	}

	@Override
	public String getRuleSetGroupName()
	{
		return GroupName.ENRICHMENT_RULE_SETS.toString();
	}
	
	/**
	 * Applies this rule set to the target without a runtime context.
	 * @param target
	 */
	
	public void enrich(MomNode target) throws ActionException
	{
		// The cast selects the RuntimeContext overload; a bare null would be ambiguous.
		enrich(target, (RuntimeContext)null);
	}
	
	public void enrich(MomNode target, RuntimeContext context) throws ActionException
	{
		// Passes this set as the one element of the varargs array.
		enrich(target, context, this);
	}
	
	/**
	 * Applies this rule set to the target within the calling runtime. 
	 * @param target
	 * @param callingRuntime
	 * @throws ActionException
	 */
	
	public void enrich(MomNode target, ActionRuntime callingRuntime) throws ActionException
	{
		enrich(target, callingRuntime, this);
	}

	
	/**
	 * Applies the given rule sets to the target without a runtime context.
	 * @param target
	 * @param ruleSets
	 * @return the enricher's result
	 * @throws ActionException
	 */
	
	public static boolean enrich(MomNode target, EnrichmentRuleSet... ruleSets) throws ActionException
	{
		// The cast picks the RuntimeContext overload instead of the ActionRuntime one.
		return enrich(target, (RuntimeContext)null, ruleSets);
	}
	
	public static boolean enrich(MomNode target, RuntimeContext context, EnrichmentRuleSet... ruleSets) throws ActionException
	{
		Enricher enricher = new ToplevelEnricher(context, ruleSets);
		applyRules(enricher, target);
		// Returns the enricher's _result flag, which starts as true.
		return enricher._result;
	}
	
	public static void enrich(MomNode target, ActionRuntime callingRuntime, EnrichmentRuleSet... ruleSets) throws ActionException
	{
		// Rules run inside runtimes derived from the caller's runtime, and no result is returned.
		Enricher enricher = new SubruntimeEnricher(callingRuntime, ruleSets);
		applyRules(enricher, target);
	}

	
	/**
	 * T is the type of the context object handed to RuleApplier and then passed on to
	 * EnrichmentRule.enrich.
	 */
	static abstract class Enricher<T> extends RuleApplier<T, EnrichmentRuleSet>
	{
		boolean _result = true;
		
		Enricher(T contextObject, EnrichmentRuleSet... ruleSets)
		{
			super(contextObject, ruleSets);
		}

		abstract void enrich(EnrichmentRule erule, MomNode target) throws ActionException;
		
		@Override
		protected void applyRule(IRule rule, MomNode target) throws ActionException
		{
			// The cast assumes every rule in an enrichment rule set is an EnrichmentRule.
			// canEnrich throws IllegalStateException for a rule that does not have exactly one
			// output and no inputs.
			EnrichmentRule erule = (EnrichmentRule)rule;
		  if (erule.canEnrich(target.getDadNode()))
		  {
		    enrich(erule, target);
		  }
		}
	}
	
	static class SubruntimeEnricher extends Enricher<ActionRuntime>
	{
		SubruntimeEnricher(ActionRuntime callingRuntime, EnrichmentRuleSet... ruleSets)
		{
			super(callingRuntime, ruleSets);
		}
				
		@Override
		void enrich(EnrichmentRule erule, MomNode target) throws ActionException
		{
			// contextObject is an ActionRuntime here, so the rule builds a sub-runtime from it.
			erule.enrich(target, contextObject);
		}
		
		@Override
		protected int getRuntimeState() { return contextObject.getRuntimeState(); }

	}
	
	static class ToplevelEnricher extends Enricher<RuntimeContext>
	{
		ToplevelEnricher(RuntimeContext context, EnrichmentRuleSet... ruleSets)
		{
			super(context, ruleSets);
		}
				
		@Override
		void enrich(EnrichmentRule erule, MomNode target) throws ActionException
		{
			// contextObject is a RuntimeContext here, possibly null, so the rule's RuntimeContext
			// overload is used.
			erule.enrich(target, contextObject);
		}
		
		@Override
		protected int getRuntimeState() { return contextObject == null ? ActionRuntime.NORMAL_STATE : contextObject.getRuntimeState(); }

	}
	
	public static EnrichmentRuleSet getEnrichmentRuleSetRunTime(Project project, String ruleSetName) throws ConfigFileStructureException, ConfigFileContentException
	{
		// The lookup path is rule sets, then enrichment rule sets, then the set's name; the cast
		// fails for any other type.
		ConfigObject ers = project.getRunTimeObject(GroupName.RULE_SETS.toString(),
				GroupName.ENRICHMENT_RULE_SETS.toString(), ruleSetName);
	  return (EnrichmentRuleSet)ers;
	}

	@Override
	public String getCanonicalConfigFileName()
	{
		return ConfigFileNamerUtils.getConfigFileNameForGroupPropertiesObject(this, GroupName.RULE_SETS, GroupName.ENRICHMENT_RULE_SETS);
	}

}
