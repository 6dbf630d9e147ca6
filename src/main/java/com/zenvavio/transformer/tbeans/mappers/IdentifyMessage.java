package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.NamespaceRelatedReference;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DGRelated;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.smartreferences.DGRelatedReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;
import java.util.TreeSet;

/**
 * This mapper is configured with an MDG (see {@link MessageDefinitionGroup}).  Separately this mapper is configured with 
 * an input specification pointing to input that can contain a message definition
 * that is found in the MDG.   The mapper adds additional property Group of type Option that has options for all MDGs
 * in the project that have a message type identifier.
 * Chose the MDG that houses the desired message definition. When given input, the 
 * matching definition in the MDG is turned into its owning group 
 * and local name (for example App1#m1 or App1#App2#m2 where the prefix says 
 * the MDG in which the definition is defined).
 * <p>
 * If there is no given message, then a null message name is given to the MapperCall.
 * <p>
 * If an unidentified message is given, then a null message name is given to the MapperCall.
 * <p>
 * An empty body of  bytes and
 * a string with a length of 0 are equivalent to missing body.
 * <p>
 * The message type identification to use comes from the Group property and not directly from the
 * message body (content).
 * <p>
 * When messages are missing or unrecognized, the result is a null 
 * message name unless the property ThrowUnrecognizedException says to throw.
 * <p>
 * Note that when the MDG for identification is also the input and output MDG of the owning definition group,
 * the qualifying MDG is removed from the name.
 */
public class IdentifyMessage extends ObjectMapperFunction {

    /**
     * The property name (Group) used to house the name of the  {@link MessageDefinitionGroup} used to parse and identify the message body.
     */
    public static final String NAME_GROUP = "Group";

    /**
     * Chosen in setProperties: when the identifying definition's group is this same group (input
     * and output groups equal), the name is given unqualified.
     */
    private boolean _throwIfUnrecognized;
    protected MessageDefinitionGroup _mdg;
    private MessageDefinitionGroup _unqualMDG;

    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
         TBeanInfo baseDefinitionSet = (TBeanInfo)configuration.getReference().getObject();
        PropertyDefinition pd = baseDefinitionSet.getPropertyDefinition(NAME_GROUP);
        if (pd==null) {
            return null;
        }
        // The base definition set is cloned so the Options list can be filled in per owner without
        // altering the shared definitions.
        PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet)baseDefinitionSet.cloneSelf();
        newDefinitionSet.setProject(baseDefinitionSet.getProject());

        // Only groups whose message type identification has an identifier are offered as options
        // for the Group property.
        DefinitionMapperUtils.MDGFilter groupsWithMTIFilter = mdg -> mdg.getMessageTypeIdentification().dgetMessageTypeIdentifier() != null;
        Map<ConfigFileGroup, String> groups = DefinitionMapperUtils.buildNsMap (owner, groupsWithMTIFilter);
        // A TreeSet keeps the option names sorted and without duplicates.
        TreeSet<String>  groupNames = new TreeSet<>();
        for (ConfigFileGroup cfg : groups.keySet()) {
            groupNames.add(cfg.getRelativeName());
        }

        pd = newDefinitionSet.getPropertyDefinition(NAME_GROUP);
        Property optionsMP = pd.getMetaProperty("Options");
        ListPropertyValue lpv = new ListPropertyValue();
        lpv.setListValues(groupNames);
        optionsMP.setValue(lpv,null);

        return newDefinitionSet;
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);
        MessageContentMapperUtils.validatePropertyIsStringOrByte(configuration, "Input", false);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        _throwIfUnrecognized =
                DefinitionMapperUtils.shouldThrow(properties,"ThrowUnrecognizedException");
         _mdg = getMessageDefinitionGroup(owner,configuration);

        DGRelated rootObject = (DGRelated) owner.getRootObject();
        DefinitionGroup ownerGroup = (DefinitionGroup)rootObject.getGroupReference().getObject();
        // The unqualified form is used only when input and output share one group; otherwise
        // _unqualMDG is null and every name gets a group qualifier.
        if (ownerGroup.getInputMDG() == ownerGroup.getOutputMDG()) {
            _unqualMDG = ownerGroup.getInputMDG();
        } else {
            _unqualMDG = null;
        }
    }

    /**
     * Returns the name of the message definition that identifies the content, or null when the
     * content is null, empty or unrecognized and ThrowUnrecognizedException is not set.
     */
    @Override
    public  Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object msgContent) throws MomNodeException, SkipAction, ActionException{
        String msgName = null;
        if (isAcceptableContent(msgContent)) {
            try {
                MessageDefinition md;
                if (msgContent instanceof String) {
                    md =  _mdg.getMessageDefinitionRunTimeFromContent((String)msgContent);
                } else  {
                    byte[] bytes = (byte[]) msgContent;
                    md = _mdg.getMessageDefinitionRunTimeFromContent(bytes);
                }

                // Compared by identity: a definition housed in _unqualMDG yields its bare name,
                // for example m1 rather than App1#m1.
                if (md.getDefiningGroup() ==  _unqualMDG) {
                    msgName = md.getName().toString();
                    
                } else {
                    try {
                        msgName = DGRelatedReference.getNameStringForFile(runtime.getNamedActionSet(), md.getConfigFile());
                    } catch (NamespaceRelatedReference.UnreferenceableConfigFileException ignored) {
                        String targetGroupName = md.getGroupReference().getLocalName();;
                        maybeThrow( md.getName() +" is in group "+ targetGroupName + " which is not referred to by this mapping's group");
                    }
                }
            } catch (InvalidConfigFileException e) {
                throw new InvalidConfigFileRuntimeException(e);
            } catch (UnrecognizedMessageException e) {
                maybeThrow(e);
            }

        }
        return msgName;
    }


    /**
     * Returns true only for a non-empty String or byte array. Null and empty input return false,
     * or throw when ThrowUnrecognizedException is set; any other type always throws
     * DataStateException.
     */
    public boolean isAcceptableContent(Object msgContent) throws MessageProcessingActionException, DataStateException {
        boolean found = false;
        if (msgContent == null) {
            maybeThrow("Null input");
        }
       else if (msgContent instanceof String) {
            String inputString = (String) msgContent;

            if (inputString.isEmpty()) {
                maybeThrow("Empty input");
            } else {
                found = true;
            }
        } else if (msgContent instanceof byte[]) {
            byte[] inputBytes = (byte[]) msgContent;

            if (inputBytes.length == 0) {
                maybeThrow("Empty input");
            } else {
                found = true;
            }
        } else {
            throw new DataStateException(null, "String or bytes input required but was "+msgContent.getClass().getName());
        }
        return found;
    }

    protected MessageDefinitionGroup getMessageDefinitionGroup(ConfigObject owner, TBeanConfiguration configuration) {
        // The Group option's text is looked up as a message definition group name; when no such
        // group exists the result is null.
        OptionPropertyValue opv = (OptionPropertyValue) configuration.getPropertyValue(NAME_GROUP);
        MessageDefinitionGroup mdg = null;
        ConfigFileGroup cfg = owner.getProject().getConfigFileGroup(GroupName.MESSAGE_DEFINITION_GROUPS.toString(),opv.toString());
        if (cfg != null) {
            mdg = (MessageDefinitionGroup)cfg.getPropertiesObject();
        }
        return mdg;
    }


    /**
     * Both overloads throw only when ThrowUnrecognizedException is set; otherwise they return and
     * the caller carries on with a null result.
     */
    final protected void maybeThrow(String exceptionMessage) throws MessageProcessingActionException {
        if (_throwIfUnrecognized) {
            throw new MessageProcessingActionException(new UnrecognizedMessageException(exceptionMessage));
        }
    }
    final protected void maybeThrow(UnrecognizedMessageException e) throws MessageProcessingActionException {
        if (_throwIfUnrecognized) {
            throw new MessageProcessingActionException(e);
        }
    }
}
