/*
 * Names the definition that an XML document conforms to, judged from its root element. mapObject
 * parses the document through GetRootElementDetails.getRootElementDetails. For message definitions
 * and components it then looks up the root element's name and namespace with
 * GetXMLDefinition.findDefinitionName. For component types it uses the root's type details when
 * they are present; otherwise it finds a message definition or component named after the element,
 * opens its config file under a lock on the project, and returns the component type that defines
 * it. setProperties fills the cached fields that every lookup reads, so it must run first.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.configfilegroups.TopLevelDadNodes;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.mappers.DefinitionMapperUtils;
import com.zenvavio.transformer.tbeans.mappers.MessageContentMapperUtils;

import java.util.Map;

public class IdentifyXMLDefinition extends ObjectMapperFunction {

    /**
     * Governs two things: whether a badly formed document raises a ParseException, and whether an
     * unknown name is raised or answered with null.
     */
    private boolean _throwIfUnrecognized;

    private Map<ConfigFileGroup, String> _mdgReferences;
    private DefinitionKind _definitionKind;
    private boolean _includePrefix;

    @SuppressWarnings("unchecked")
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);
        MessageContentMapperUtils.validatePropertyIsStringOrByte(configuration, "Input", true);
    }
    
    @SuppressWarnings("unchecked")
    public void setProperties(ConfigObject owner,
            Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        _throwIfUnrecognized = DefinitionMapperUtils.shouldThrow(properties, "ThrowUnrecognizedException");
        _definitionKind = DefinitionMapperUtils.getDefinitionKind(configuration);
        _includePrefix = DefinitionMapperUtils.getIncludePrefix(configuration);
        _mdgReferences = DefinitionMapperUtils.buildNsMap(owner, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, SkipAction, ActionException {
        String qualifiedName = null;
        try {
            // With the flag off, a badly formed document comes back as four nulls, and those nulls
            // are then used as the names to look up.
            String [] rootElementDetails = GetRootElementDetails.getRootElementDetails(input, _throwIfUnrecognized);
            if (_definitionKind == DefinitionKind.ComponentType) {
                // A type name at index 2 is looked up directly as a component type, with its URI
                // taken from index 3.
                if (rootElementDetails[2] != null) {
                    return findDefinitionName(rootElementDetails[3], rootElementDetails[2], _definitionKind);
                }
                else {
                    // Without a type name, the type is derived from the definition of the root
                    // element itself.
                    return getTypeNameFromElementName(rootElementDetails[1], rootElementDetails[0]);
                }
            }
            else {
                return findDefinitionName(rootElementDetails[1], rootElementDetails[0], _definitionKind);
            }
        } catch (ParseException e) {
            throw new MessageProcessingActionException(e);
        }
        catch (UnrecognizedMessageException e) {
            // Unless the flag is set, an unknown name is swallowed and the still-null
            // qualifiedName is returned.
            if (_throwIfUnrecognized) {
                throw new MessageProcessingActionException(e);
            }
        }
        return qualifiedName;
    }
    
    private String findDefinitionName(String nsURI, String localName, DefinitionKind definitionKind)
    throws UnrecognizedMessageException {
        return GetXMLDefinition.findDefinitionName(nsURI, localName, _mdgReferences, definitionKind, _includePrefix);
    }

    private String getTypeNameFromElementName(String nsURI, String localName)
    throws UnrecognizedMessageException {
        // Message definitions are tried before components, so when both hold the same name and
        // namespace the message definition is used.
        ConfigFile cf = getConfigFile(nsURI, localName, DefinitionKind.MessageDefinition);
        if (cf == null) {
            cf = getConfigFile(nsURI, localName, DefinitionKind.Component);
        }
        if (cf == null) {
            String error = "There is no " + DefinitionKind.MessageDefinition + " or " + DefinitionKind.Component + " named '" + localName + "'";
            if (nsURI != null && nsURI.length() > 0) {
                error += " with namespace '" + nsURI + "'";
            }
            else {
                error += " with no namespace";
            }
            throw new UnrecognizedMessageException(error, localName);
        }
        // From this point on, the outcome depends on the content of the ConfigFile.
        synchronized (getOwner().getProject()) {
            // Each open is paired with the close in the finally block, so the file is closed on
            // every return and every exception.
            cf.openWithoutListening(this);
            try {
                ConfigObject co = cf.getObject();
                if (co instanceof DadNode) {
                    // References are instantiated before the defining NamedComponentType is looked
                    // up from the definition.
                    co.instantiateAllReferences();
                    NamedComponentType nct = DadNodeUtils.getDefiningNamedComponentType((DadNode)co);
                    if (nct == null) {
                        String error = co.getXmlConfigName() + " " + co.getName() + " is not defined in terms of a ComponentType";
                        throw new UnrecognizedMessageException(error, localName);
                    }
                    // The type's defining group is turned back into a ConfigFileGroup so its
                    // prefix can be found in the same map used for the search; the include-prefix
                    // setting is not consulted on this path.
                    ConfigFileGroup cfgMdg = ConfigFileGroup.configFileGroupForPropertiesObject(nct.getDefiningGroup());
                    String prefix = _mdgReferences.get(cfgMdg);
                    // If the group has no prefix, for example because it is not among the
                    // references, the result is the bare type name; otherwise it is a prefixed
                    // name such as "p:Address".
                    if (prefix == null) {
                        return nct.getName().toString();
                    }
                    return prefix + ":" + nct.getName();
                }
                else {
                    // Then error case: print it and return null
                    TransformerEnv.printError("IdentifyXMLDefinition found unexpected error in " + cf.getName() + "\n" + cf.getErrorReport());
                    return null;
                }
            }
            finally {
                cf.closeWithoutListening(this);
            }
        }
    }
    
    /**
     * Runs the same search as GetXMLDefinition.findDefinitionName, taking the first match in map
     * order, but returns the ConfigFile itself, or null when no group has one.
     */
    private ConfigFile getConfigFile(String nsURI, String localName, DefinitionKind definitionKind) {
        for (Map.Entry<ConfigFileGroup, String> entry : _mdgReferences.entrySet()) {
            ConfigFileGroup mdgCfg = entry.getKey();
            TopLevelDadNodes cfg = (TopLevelDadNodes) mdgCfg.getBranch(definitionKind.getFolderName());
            if (cfg == null) {
                // This is legal, but there will be no definitions of this kind within this reference
                continue;
            }
            ConfigFile cf = cfg.getConfigFile(nsURI, localName);
            if (cf != null) {
                return cf;
            }
        }
        return null;
    }
}
