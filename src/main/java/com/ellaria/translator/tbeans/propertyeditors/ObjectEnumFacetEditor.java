/*
 * List editor for ObjectEnumerationFacetImpl values, which need a BusinessObjectType before they
 * can be completed and validated. addContextToValue takes the BOT from the definition's optional
 * "BOT" meta property, or else from the BOT of the DadNode the property is set on; when both
 * sources exist they must be the same object. With a BOT known, it calls fleshOut and copies any
 * validation message into the property's context error. With no BOT, the value is left as it is.
 * The single meta property definition is built once in a static block, and the same array is
 * returned on every call.
 */
package com.ellaria.translator.tbeans.propertyeditors;

import com.ellaria.translator.tbeans.facets.ObjectEnumerationFacetImpl;
import com.zenvavio.logging.DefaultApplicationLogEntry;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.tbeans.propertyeditors.ListEditor;

public class ObjectEnumFacetEditor extends ListEditor
{
    public static final String BOT_META_PROPERTY = "BOT";

    public ConfigDecodable getConfigDecodable()
    {
        return new ObjectEnumerationFacetImpl();
    }

    public boolean isInstance(Object obj)
    {
        return obj instanceof ObjectEnumerationFacetImpl;
    }

    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex)
    {
        ObjectEnumerationFacetImpl value = (ObjectEnumerationFacetImpl) property.getValue();
        BusinessObjectType bot = getBOTFromMetaProperty(property, pDef, invocation);
        // getBOTFromMetaProperty sets a context error for an unknown BOT name, and processing
        // stops here in that case.
        if (property.hasContextError()) return;
        String name;
        // A PropertyDefinition invocation uses its own name and skips the DadNode lookup entirely.
        if (invocation instanceof PropertyDefinition)
        {
            name = invocation.getName().toString();
        }
        else
        {
            name = pDef.getName().toString();
            DadNode dn = ComponentDefinition.getDadNode(invocation);
            if (dn != null && dn.dgetBOT() != null)
            {
                BusinessObjectType dnBot = dn.dgetBOT();
                if (bot == null)
                {
                    bot = dnBot;
                }
                else if (bot != dnBot)
                {
                    property.setContextError("Incompatible BusinessObjectType");
                    return;
                }
            }
        }
        // With no BOT from either source, fleshOut is not called and no error is set.
        if (bot != null)
        {
            value.fleshOut(name, bot);
            if (!value.isValid())
            {
                property.setContextError(value.getValidationMessage());
            }
        }
    }

    /**
     * Returns null in three cases: when there is no meta property, when the BOT name is unknown (a
     * context error is set), and when reading the configuration fails.
     */
    private BusinessObjectType getBOTFromMetaProperty(Property property, PropertyDefinition pDef, ConfigObject invocation)
    {
        Property metaBotP = pDef.getMetaProperty(BOT_META_PROPERTY);
        if (metaBotP != null)
        {
            String botName = (String) metaBotP.getValue();
            try
            {
                BusinessObjectType bot = BusinessObjectType.getBusinessObjectTypeRunTime(invocation.getProject(), botName);
                if (bot == null)
                {
                    property.setContextError("Invalid BOT name in meta property : " + botName);
                    return null;
                }
                else
                {
                    return bot;
                }
            }
            catch(InvalidConfigFileException e)
            {
                // The failure is only logged and not set on the property, so addContextToValue may
                // still take the BOT from the node.
                TransformerEnv.logError(new DefaultApplicationLogEntry(e));
                return null;
            }
        }
        return null;
    }

    private static final PropertyDefinition[] METAPROPS = new PropertyDefinition[1];

    static
    {
        String description = "This metaproperty is allowed for so that it is possible to set default/fixed values for ComparableFacets, " +
                             "when the BOT of the relevant DadNodes is not otherwise known at the point the default is defined, i.e., in Converter Info file";
        // The meta property is optional and holds a BOT name as a string.
        PropertyDefinition pd = PropertyDefinition.createOptionalDefinition(BOT_META_PROPERTY, "string", description);
        METAPROPS[0] = pd;
    }

    public PropertyDefinition[] getMetaPropertyDefinitions()
    {
        return METAPROPS;
    }
}
