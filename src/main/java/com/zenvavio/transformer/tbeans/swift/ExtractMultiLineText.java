/*
 * Splits one delimited text input into repeating simple nodes on the destination. At configuration
 * time, getDynamicPropertyDefinitions adds a required MultiLineDelimiter property, and its default
 * comes from the Message Definition Group of the Input node. setProperties then turns that
 * property into _multiLineDelimiter, interpreting escape sequences. At run time getValidObject
 * resolves each input to a string, and doWork does nothing. updateDestination replaces the
 * destination's repetitions with one node per delimited piece.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.util.StringUtils;

import java.util.Map;

/**
 * FN to take a multi-line text and create repeating nodes from each delimited
 * string (delimited by the MultiLineDelimiter property, which defaults to the
 * delimiter on the MDG).  This FN assumes that the input field is a text node,
 * and it will only be targeted on a repeating simple alphanumeric node.
 */
public class ExtractMultiLineText extends AER_Aware_ActionFunction
{
	private static final String MULTI_LINE_DELIMITER_PROPERTY="MultiLineDelimiter";
	private static final String INPUT_PROPERTY="Input";
	
	/**
	 * Null until setProperties finds a usable value. It is passed to StringUtils.split in
	 * updateDestination.
	 */
	private String _multiLineDelimiter;
	
	@Override
	protected boolean doWorkAffectsDestination()
	{
		return true;
	}
	
	@Override
	protected Object[] makeInputArray(int inputCount)
	{
		return new String[inputCount];
	}
	
	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
		throws ActionException, StructureException,
		   ParseException, SkipAction
	{
		return runtime.getStringFromNodeSpec(mns);
	}
	
	@Override
	protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException
	{
		return null;
	}
	
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		Property multiLineProp = configuration.getProperty(MULTI_LINE_DELIMITER_PROPERTY);
		_multiLineDelimiter = null;
		// A NodeSpec value contributes only its literal, and the "- Please Specify -" placeholder
		// counts as no value. A NodeSpec with no literal leaves the delimiter null without marking
		// the property unusable.
		Object o = multiLineProp.getValue();
		if(o instanceof NodeSpec)
		{
			NodeSpec ns = (NodeSpec)o;
			Literal l = ns.getLiteral(); 
			if(l != null && !"- Please Specify -".equals(l.toString()))
			{
				_multiLineDelimiter = StringUtils.interpEscapes(l.toString());
			}
		}
		else if(o instanceof String)
		{
			_multiLineDelimiter = StringUtils.interpEscapes((String)o);
		}
		else
		{
			// Any other value, including null, marks the property unusable.
			multiLineProp.setUnusable(MULTI_LINE_DELIMITER_PROPERTY + " must be specified if the input string does not have a multi-line delimiter set on by its Message Definition Group Properties");
		}
	}
	
	@Override
	public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration)
	{
		//get the existing DynamicPropertyDefinitionSet (well, static from an owner, but certainly dynamic from the reference perspective:-))
		PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) configuration.getReference().getObject();
		// The new definition is added to the clone, so each configuration gets its own set with a
		// default taken from its own Input.
		PropertyDefinitionSet newPDS = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
		// may not already be set
		newPDS.setProject(baseDefinitionSet.getProject());
		
		// May be null. createMultiLineDefaultProperty then adds no DefaultValue.
		String delimiter = multiLineDelimiterFromMDG(configuration);
		PropertyDefinition defaultMultiLineProperty = createMultiLineDefaultProperty(delimiter);

		newPDS.addPropertyDefinition(defaultMultiLineProperty, null);
		
		// must fully instantiate in order to survive save and close!
		newPDS.instantiateAllReferences();
		return newPDS;
	}
	
	
	@Override
	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException
	{
		// A null input or an empty first string returns before removeAllRepetitions, so existing
		// repetitions are kept.
		if (input == null) {
			return;
		}

		String[] inputArray = (String[]) input;
		String inputString = inputArray[0];
		if (inputString == null || inputString.length() <= 0) {
			return;
		}

		IChildNodeSet cns = (IChildNodeSet)destination;
		// Clearing first means a repeated run replaces the earlier pieces instead of adding to
		// them.
		cns.removeAllRepetitions();

		// Each element returned by the split becomes one repetition, in the same order.
		String[] splitInputValues = StringUtils.split(inputString, _multiLineDelimiter);
		for (String s : splitInputValues) {
			// Each node is built from the repeating element's DadNode, so it shares that
			// definition, and it is appended under the action's exception mask.
			SimpleNode sn = new SimpleNode(cns.getDadNode());
			sn.setStringValue(s);
			cns.appendChild(sn, getExceptionMask());
		}
	}
	
	private PropertyDefinition createMultiLineDefaultProperty(String delimiter)
	{
	 	// The property is typed "nodespec" and made required, with a display label attached as a
	 	// meta property.
	 	PropertyDefinition pdef = PropertyDefinition.createDefinition(MULTI_LINE_DELIMITER_PROPERTY, "nodespec", "The delimiter the input uses to split up each line.");
		pdef.setOptional(false, null);
	 	Property metaP = Property.createLabel("Multi-line Delimiter");
	 	pdef.addMetaProperty(metaP, null);
	 	if(delimiter != null){
	 		metaP = Property.createPropertyValue("DefaultValue", "nodespec", delimiter);
		 	pdef.addMetaProperty(metaP, null);
	 	}
	 	pdef.applyDefaults();			
		
		return pdef;
	}
	
	/**
	 * Returns null unless Input is a NodeSpec whose DadNode has a defining group. Otherwise it
	 * returns that group's multi-line delimiter as a string.
	 */
	private static String multiLineDelimiterFromMDG(TBeanConfiguration configuration){		
		Property inputProperty = configuration.getProperty(INPUT_PROPERTY);
		Object input = inputProperty.getValue();
		if(input instanceof NodeSpec){
			NodeSpec inputNs = (NodeSpec)input;
			DadNode dn = inputNs.dgetDadNode();
			if(dn == null){
				return null;
			}
			MessageDefinitionGroup mdg = dn.getDefiningGroup();
			if(mdg == null){
				return null;
			}
			return mdg.getStringRepresentationOfMultiLineTextDelimiter();
		}
		return null;
	}

}
