/*
 * Identifies a SWIFT message in one of two ways: through the inherited message identification, or,
 * when the IDRepresentation option is "MT Identifier", by asking the group's Swift type identifier
 * for the message's SWIFT ID. Validation checks that the referenced definition group is a message
 * definition group whose type identifier is Swift, and marks the reference unusable otherwise.
 * setProperties fixes the mode, and mapObject branches on it for every call.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DGRelated;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.MessageTypeIdentifier;
import com.zenvavio.transformer.tbeans.mappers.IdentifyMessage;
import com.zenvavio.transformer.tbeans.messagetypeidentifiers.Swift;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;

public class IdentifyMT extends IdentifyMessage
{
    public static final String NAME_REPRESENTATION = "IDRepresentation";

    /**
     * Option value that selects returning the SWIFT ID instead of the inherited result.
     */
    private static final String MTI = "MT Identifier";

    /**
     * False unless the option is present and equal to MTI; when true, mapObject bypasses the
     * inherited mapping.
     */
    boolean _returnMTI = false;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner, configuration);
        boolean goodGroup = false;
        DefinitionGroup dg = getDefinitionGroup(configuration);
        if (dg instanceof MessageDefinitionGroup)
        {
            MessageDefinitionGroup mdg = (MessageDefinitionGroup) dg;
            MessageTypeIdentifier mti = mdg.getMessageTypeIdentification().dgetMessageTypeIdentifier();
            if (mti instanceof Swift)
            {
                goodGroup = true;
            }
        }
        if (!goodGroup)
        {
            configuration.setReferenceUnusable("This Mapping is in a group which has no references to SWIFT groups");
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);
        OptionPropertyValue tmp = (OptionPropertyValue) properties.get(NAME_REPRESENTATION);
        _returnMTI = tmp != null && MTI.equals(tmp.getValue());
    }
    
    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime ri, Object msgContent)
            throws MomNodeException, SkipAction, ActionException
    {
        if (_returnMTI)
        {
            // Only String content that the inherited isAcceptableContent accepts is wrapped in a
            // readable message content for the Swift identifier; anything else yields null.
            if (isAcceptableContent(msgContent) && msgContent instanceof String)
            {
                try
                {
                    Swift mti = ((Swift)_mdg.getMessageTypeIdentification().dgetMessageTypeIdentifier());
                    // The cast relies on the group having a Swift identifier, which
                    // validateConfiguration checks.
                    return mti.getSwiftID(MessageContentFactory.getDefaultRMC(_mdg, (String) msgContent));
                } catch (UnrecognizedMessageException e)
                {
                    // An unrecognized message is handed to the inherited maybeThrow; if that
                    // returns, null is returned below.
                    maybeThrow(e);
                }
            }
            return null;
        }
        else
        {
            return super.mapObject(owner, properties, ri, msgContent);
        }
            
    }
    
    private DefinitionGroup getDefinitionGroup(TBeanConfiguration configuration)
    {
        // The configuration's reference must hold a DGRelated whose group reference holds a
        // DefinitionGroup; otherwise these casts throw ClassCastException.
        DGRelated dgRelated = (DGRelated) configuration.getReference().getObject();
        return (DefinitionGroup) dgRelated.getGroupReference().getObject();
    }

    @Override
    protected MessageDefinitionGroup getMessageDefinitionGroup(ConfigObject owner, TBeanConfiguration configuration)
    {
        // The cast assumes a message definition group, which is the case validateConfiguration
        // accepts.
        return (MessageDefinitionGroup) getDefinitionGroup(configuration);
    }

}
