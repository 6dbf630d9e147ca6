package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.HasTimeZone;
import com.zenvavio.transformer.tbeans.ValueGenerator;

import java.util.Map;

/**
 * Base class for comparison deciders involving date & times.
 * <p />
 * Most of the code is about the verification of the BOTS supplied.
 * The question under test here is whether they are valid candidates
 * for comparison, i.e. have time zones. They do not have to have
 * the same BOT, each input is checked on its own.
 */

public abstract class TimeZonedComparisonDecider extends ComparisonDecider {

	public static final String INPUT1 = "Input1";
	public static final String INPUT2 = "Input2";

	/**
	 * Set by setProperties; subclasses read them when comparing.
	 */
	protected NodeSpec _term1;
	protected NodeSpec _term2;

	protected abstract boolean isValidBOT (BOTValueAdapter bvadapter);
	protected abstract String msgInvalidTerm();
	
	@Override
	public void validateConfiguration(ConfigObject container,
			TBeanConfiguration configuration) {
		// Both inputs are checked before the superclass validation.
		validateBOT(configuration, INPUT1);
		validateBOT(configuration, INPUT2);
		super.validateConfiguration(container, configuration);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void setProperties(	ConfigObject container, Map properties,	TBeanConfiguration configuration) {
		super.setProperties(container, properties, configuration);
		_term1 = (NodeSpec) properties.get(INPUT1);
		_term2 = (NodeSpec) properties.get(INPUT2);
	}

	/**
	 * Accepts the input if its path addresses a node whose BOT passes isValidBOT, or if its value
	 * generator yields a HasTimeZone type; otherwise the property is marked unusable.
	 */
	private void validateBOT(TBeanConfiguration configuration, String name)
	{
		NodeSpec spec = (NodeSpec)configuration.getPropertyValue(name);
		if (spec == null) {
			// A missing input is reported as an unusable reference and no further checks run.
			configuration.setReferenceUnusable(name+" Must be specified");
			return;
		}
		PathNodeSpec pns = spec.getPathNodeSpec();
		if (pns != null) {
			Path path = pns.dgetPathInNAS();
			if (path != null) {
				DadNode d = path.getAddressee();
				if (d != null) {
					BOTValueAdapter adapter = d.dgetBOT().getBOTValueAdapter();
					if (isValidBOT(adapter)) {
						return;
					}
				}
			}
		}
		ValueGenerator vg = spec.dgetValueGenerator();
		if (vg != null  
				&& vg.getObjectClass() != null
				&& HasTimeZone.class.isAssignableFrom(vg.getObjectClass()))
			return;
		configuration.setPropertyUnusable(name, msgInvalidTerm());
	}

}
