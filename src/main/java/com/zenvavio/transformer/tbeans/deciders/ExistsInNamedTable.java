/*
 * Decides whether a node's string value is a key in a named lookup table. When the Table property
 * is a valid reference and not fixed, getDynamicPropertyDefinitions builds a two-entry property
 * set. That set holds a copy of the Table definition with the table's own description, and a copy
 * of the table's Input definition marked to render before the bean name. setProperties reads the
 * chosen table and the Input path from the resulting properties. decide then looks up the resolved
 * value with containsKey.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.DeciderCall;
import com.zenvavio.transformer.dad.DeciderInfo;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.smartreferences.LookupTableReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;

import java.util.Map;

public class ExistsInNamedTable extends Decider {
  private NodeSpec _valueSpec;
  private NamedLookupTable _lookup;

  private static final String NAME_TABLE = "Table";

  public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner,
    TBeanConfiguration configuration) {
    // These are the bean's static definitions. They serve only as the source of the Table
    // definition that is cloned below.
    PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) (configuration.getReference().getObject());

    Object o = configuration.getPropertyValue(NAME_TABLE);
    if (!(o instanceof LookupTableReference)) // shouldn't happen
      return null;
    else
    {
      LookupTableReference ref = (LookupTableReference) o;

      // When Table is fixed, null is returned, so no dynamic set replaces the static definitions.
      if (configuration.getPropertyDefinition(NAME_TABLE).getFixed())
        return null;

      if (ref.isValid()) {
        NamedLookupTable nlt = (NamedLookupTable) (ref.getObject());
        // assure all subreferences instantiated
        nlt.instantiateAllReferences();

        // The Input definition comes from the table's own key-and-value set, so its definition
        // follows the chosen table.
        PropertyDefinitionSet newPDS = nlt.getKeyAndValuePropertyDefinitionSet();

        PropertyDefinition nameDef = (PropertyDefinition)
          baseDefinitionSet.getPropertyDefinition(NAME_TABLE).cloneSelf();
        // The cloned Table entry takes its description from the selected table.
        nameDef.setDescription(nlt.getDescription(), null);
        PropertyDefinition pd = newPDS.getPropertyDefinition("Input");
        PropertyDefinition inputDef = (PropertyDefinition) pd.cloneSelf();
        // This meta property asks for the Input to be rendered before the bean's name.
        Property meta =  DeciderCall.makeRenderingMetaProp(DeciderCall.RenderingBehaviour.BEFORE_TBEAN_NAME);
        inputDef.addMetaProperty(meta, null);
        // This anonymous subclass adds the rendering meta-property definition to the new set,
        // which matches the meta property attached to inputDef above.
        PropertyDefinitionSet newPDS2 = new
          PropertyDefinitionSet()
          {
            protected PropertyDefinition[] getAdditionalMetaPropertyDefinitions()
            {
              return new PropertyDefinition[] {DeciderInfo.RENDERING_METAPROPERTY_DEFINITION};
            }
          };

        // Table is placed at index 0 and Input at index 1, which fixes their order in the set.
        newPDS2.addPropertyDefinition(0, nameDef,  null);
       newPDS2.addPropertyDefinition(1, inputDef, null);
        return newPDS2;

      } else {
        return null; // don't care, not valid
      }
    }
  }

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    LookupTableReference id = (LookupTableReference) (properties.get(NAME_TABLE));
    _lookup = (NamedLookupTable) (id.getObject());
    // "Input" is the same property name that the dynamic set takes from the table's definitions.
    _valueSpec = (NodeSpec) (properties.get("Input"));
  }

  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction {
    // The lookup uses the resolved string as the key, and its result is the decision.
    return _lookup.containsKey(runtime.getStringFromNodeSpec(_valueSpec));
  }
}
