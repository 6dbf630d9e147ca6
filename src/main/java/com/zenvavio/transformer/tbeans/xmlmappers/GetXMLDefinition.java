/*
 * Maps an element's local name and namespace URI to the name of the matching definition among the
 * referenced groups. setProperties caches the throw flag, the definition kind, the include-prefix
 * flag and a map from each referenced group to its prefix, so it must run before mapString. The
 * static findDefinitionName, shared with IdentifyXMLDefinition, searches each group's folder for
 * that kind and returns the first match, prefixed if asked. If nothing matches it throws, and
 * mapString turns that into null unless the throw flag is set.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.configfilegroups.TopLevelDadNodes;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.transformer.tbeans.mappers.DefinitionMapperUtils;

import java.util.Map;

public class GetXMLDefinition extends StringMapperFunction {
    private boolean _throwIfUnrecognized;

    /**
     * Keys are the referenced groups and values are their prefixes; a null or empty prefix means
     * no prefix is added.
     */
    private Map<ConfigFileGroup, String> _mdgReferences;
    private DefinitionKind _definitionKind;
    private boolean _includePrefix;

    @SuppressWarnings("unchecked")
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        _throwIfUnrecognized = DefinitionMapperUtils.shouldThrow(properties, "ThrowUnrecognizedException");
        _definitionKind = DefinitionMapperUtils.getDefinitionKind(configuration);
        _includePrefix = DefinitionMapperUtils.getIncludePrefix(configuration);
        _mdgReferences = DefinitionMapperUtils.buildNsMap(owner, null);
    }
    
    @SuppressWarnings("unchecked")
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, SkipAction, ActionException {
        String qualifiedName = null;
        try {
            // The input is positional: index 0 is the local name and index 1 the namespace URI,
            // which is the reverse of findDefinitionName's parameter order.
            String [] inputString = (String[]) input;
            String localName = inputString[0];
            String nsURI = inputString[1];
            qualifiedName = findDefinitionName(nsURI, localName, _mdgReferences, _definitionKind, _includePrefix);
        }
        catch (UnrecognizedMessageException e) {
            if (_throwIfUnrecognized) {
                throw new MessageProcessingActionException(e);
            }
        }
        return qualifiedName;
    }
    
    public static String findDefinitionName(String nsURI, String localName,
            Map<ConfigFileGroup, String> mdgReferences,
            DefinitionKind definitionKind,
            boolean includePrefix)
    throws UnrecognizedMessageException {
        // Need to find the definition based on nsURI and local name, from refs.
        for (Map.Entry<ConfigFileGroup, String> entry : mdgReferences.entrySet()) {
            ConfigFileGroup mdgCfg = entry.getKey();
            TopLevelDadNodes cfg = (TopLevelDadNodes) mdgCfg.getBranch(definitionKind.getFolderName());
            if (cfg == null) {
                // This is legal, but there will be no definitions of this kind within this reference
                continue;
            }
            ConfigFile cf = cfg.getConfigFile(nsURI, localName);
            if (cf != null) {
                StringBuilder sb = new StringBuilder();
                // For example, prefix "p" and relative name "Order" give "p:Order"; with
                // includePrefix false, or with a null or empty prefix, the result is just "Order".
                if (includePrefix && entry.getValue() != null && entry.getValue().length() > 0) {
                    sb.append(entry.getValue()).append(':');
                }
                sb.append(cf.getRelativeName());
                return sb.toString();
            }
        }
        // If we didn't return out of the above, then the definition was not found via namespaces
        String error = "There is no " + definitionKind + " named '" + localName + "'";
        if (nsURI != null && nsURI.length() > 0) {
            error += " with namespace '" + nsURI + "'";
        }
        else {
            error += " with no namespace";
        }
        throw new UnrecognizedMessageException(error, localName);
    }

}
