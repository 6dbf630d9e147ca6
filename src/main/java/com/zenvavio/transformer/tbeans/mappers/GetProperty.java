package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;
import com.zenvavio.transformer.tbeans.propertyeditors.StringBasedPropertyEditor;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Function used to map the selected property definition
 * to formatting information for the selected field/bot.
 */

public class GetProperty extends AER_Aware_ActionFunction
{

	/**
	 * Fixed property names used in the .cfg file and the dynamic property set.
	 */
	private static final String PROPS 		=	"Properties";
	private static final String OUTPUT		= 	"Output";
	private static final String DEF		= 	"Definition";
	
	/**
	 * Property value resolved once at configuration time and returned unchanged on every run.
	 */
	private Object _propValue;


	protected Object[] makeInputArray(int inputCount)
	{
		return new Object[inputCount];
	}
	
	protected boolean doWorkAffectsDestination()
	{
		return false;
	}
	
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
		throws ActionException, StructureException, ParseException, SkipAction
	{
		// The real input is never used; the value comes from _propValue, so any non-null
		// placeholder is enough.
		return "";
	}

	/**
	 * <p/>
	 * Looks up the value of the selected property in the definition field,
	 * stores it for later use in the doWork() method and checks that the
	 * output destination can hold it.
	 * <p/>
	 * @param owner The object wrapped by the ConfigObject being loaded.
	 * @param properties A map of the properties as read from the .cfg file.
	 * @param configuration The configuration that holds the definition of this configurable.
	 */
	
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		DadNode dad = null;
		NodeSpec nodeSpec = (NodeSpec) properties.get(DEF);
		PathNodeSpec mpns = nodeSpec.getPathNodeSpec();
		if(mpns != null)
		{
			// Get the node from the definition
			dad = nodeSpec.dgetDadNode();
		}

		// Get the selected property name
		OptionPropertyValue opv = (OptionPropertyValue) properties.get(PROPS);
		String prop = null;
		if (opv != null)
		{
			prop = opv.value;
		}

		// Get the property value
		if (dad != null && prop != null)
		{
			FormatSpecifications fs = dad.dgetFormatSpecifications();
			Map map = fs.dgetPropertiesMap();
			// If the definition or selection is missing, _propValue keeps any value set earlier.
			_propValue = map.get(prop);
		}
		
		// Map property value to a String if bound to a FormatMatch object
		if (_propValue instanceof FormatMatch)
		{
			// A FormatMatch is turned into a String here so the type check below tests the type
			// that is written.
			_propValue = _propValue.toString();
		}

		
		NodeSpec outNS = (NodeSpec) properties.get(OUTPUT);
		
		if(outNS != null && _propValue != null)
		{
			// Get the DadNode from the NodeSpec
			DadNode dn = outNS.dgetDadNode();

			if(dn != null)
			{
				BusinessObjectType bot =  dn.dgetBOT();
				
				if (bot != null)
				{
					BOTValueAdapter adapter = bot.getBOTValueAdapter();

					// Check if the output destination type is consistent with the property value
					if( _propValue instanceof ConstrainingFacet)
					{
						// For a facet, the facet value's class is tested, because doWork writes
						// the facet value and not the facet.
						Object o = (((ConstrainingFacet)_propValue).getFacetValue());
						if(!adapter.isInputConsistent(o.getClass()))
						{
							configuration.setPropertyUnusable(OUTPUT,bot.getName().toString()+" Output is inconsistent with a Property Value of type "+o.getClass().getSimpleName());
						}
					}
					else if(!adapter.isInputConsistent(_propValue.getClass()))
					{
						configuration.setPropertyUnusable(OUTPUT,bot.getName().toString()+" Output is inconsistent with a Property Value of type "+_propValue.getClass().getSimpleName());
					}
				}
			}
		}
	}
	
	
	/**
	 * Builds the editable property set: only Definition until a field is chosen, then Properties
	 * as a required option list of the field's string-edited properties, plus an Output
	 * destination if absent.
	 */
	public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration)
	{
		// Start with the default set
		PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) configuration.getReference().getObject();
		PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
		DadNode dad =null;
		Property nodeP = configuration.getProperty(DEF);
		Object nodeSpecObj = nodeP.getValue();
		if (nodeSpecObj instanceof NodeSpec)
		{
			NodeSpec nodeSpec = (NodeSpec) nodeSpecObj;
			if(nodeSpec.getPathNodeSpec() != null)
			{
				// Get DADNode from the configuration definition
				dad = nodeSpec.dgetDadNode();
			}
		}
					
		if (dad == null)
		{
			// Remove all properties except the definition selection
			for (int x = baseDefinitionSet.getPropertyDefinitionCount() - 1; x >= 0; x--)
			{
				PropertyDefinition def = baseDefinitionSet.getPropertyDefinition(x);
				if (!DEF.equals(def.getName().toString()))
				{
					newDefinitionSet.removePropertyDefinition(x, null);
				}
			}
		}
		else 
		{	
			// Add the property list as options...
			PropertyDefinition newPdef = newDefinitionSet.getPropertyDefinition(PROPS);
			
			// Get the defined properties of the field
			List<String> typesList = new ArrayList<String>();

			FormatSpecifications fs = dad.dgetFormatSpecifications();
			if (fs != null)
			{
				Map<String,Object> map = fs.dgetPropertiesMap();
				PropertySet ps = fs.dgetPropertySet();
				Set<String> keySet = map.keySet();
				for(String key  : keySet)
				{
					// Assumes every key in the properties map has a definition in the property
					// set.
					int index = ps.indexForName(key);
					PropertyDefinition pd = ps.getPropertyDefinition(index);	
					// Ensure that only BOTs with string based values are added to the Properties list
					if(pd.getEditor()instanceof StringBasedPropertyEditor)
					{
						typesList.add(key);
					}
				}
				
				ListPropertyValue newLpv = new ListPropertyValue();
				newLpv.setListValues(typesList);
				Property metap = newPdef.getMetaProperty("Options");
				metap.setValue(newLpv, null);
				// Once a field is chosen, a property must be selected.
				newPdef.setOptional(false, null);
				
				PropertyDefinition newOutput = newDefinitionSet.getPropertyDefinition(OUTPUT);
				// Add an Output destination property if the set lacks one
				if (newOutput == null)
				{
					newOutput = PropertyDefinition.createDefinition(OUTPUT, "nodespec", "Where to store the property value");
					Property destP = Property.createBooleanValue("isDestination", true);
					newOutput.addMetaProperty(destP, null);
					newDefinitionSet.addPropertyDefinition(newOutput, null);
				}	
			}
		}
		return newDefinitionSet;
	}

	/**
	 * Validate that the Property value exists in the selected Definition
	 */
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration config)
	{
		// A selected property must be one of the same string-edited keys offered in the option
		// list.
		Object propValue = config.getPropertyValue(PROPS);
		OptionPropertyValue opv = null;
		if (propValue instanceof OptionPropertyValue)
		{
		  opv = (OptionPropertyValue) propValue;
		}	
		
		DadNode dad = null;
		Property nodeP = config.getProperty(DEF);
		NodeSpec nodeSpec = (NodeSpec) nodeP.getValue();
		PathNodeSpec mpns = nodeSpec.getPathNodeSpec();
		if(mpns != null)
		{
			dad =  nodeSpec.dgetDadNode();
		}

		if (dad == null)
		{
			nodeP.setUnusable("A field must be specified as the input");
		}
		else
		{
			FormatSpecifications fs = dad.dgetFormatSpecifications();
			if (fs == null)
			{
				config.setPropertyUnusable(DEF, "Input must be a field and must contain properties");
			}
			else
			{
				List<String> typesList = new ArrayList<String>();
				Map<String,Object> map = fs.dgetPropertiesMap();
				PropertySet ps = fs.dgetPropertySet();
				Set<String> keySet = map.keySet();
				for(String key : keySet)
				{
					int index = ps.indexForName(key);
					PropertyDefinition pd = ps.getPropertyDefinition(index);	
					// Ensure that only BOTs with string based values are added to the Properties list
					if(pd.getEditor() instanceof StringBasedPropertyEditor)
					{
						typesList.add(key);
					}
				}
				// No selection is not flagged here; only a selection that the field lacks.
				if (opv != null && !typesList.contains(opv.value))
				{
					config.setPropertyUnusable(PROPS, "Property "+opv.value+" does not exist in specified field");
				}
			}	
		}
	}
	
	protected Object doWork(Object input, Object destination, ActionRuntime  runtime) 
			throws MomNodeException, SkipAction, ActionException
	{
		if(_propValue instanceof ConstrainingFacet)
		{
			return ((ConstrainingFacet)_propValue).getFacetValue();
		}
		// Map property value to a String
		else if (_propValue instanceof FormatMatch)
		{
			return _propValue.toString();
		}
		return _propValue;
	}

	
	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) 
		throws MomNodeException
	{
	    SimpleNode out = (SimpleNode) destination;
		// No exception mask is passed, unlike the other mappers here.
		out.setObjectValue(output);
	}
}
