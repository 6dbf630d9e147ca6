/*
 * A base bean that picks the message definition for content within a message definition group. The
 * lookups by readable content, string or bytes throw UnsupportedOperationException unless a
 * subclass overrides them. The lookup by message type is implemented here against the project's
 * configuration tree. setProperties must run before getCandidateGroupNames, because it fills the
 * candidate group names from the CandidateGroupNames list. When the owning group is not already in
 * that list, it is inserted first.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.configfilegroups.Messages;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;

import java.util.List;
import java.util.Map;

public abstract class MessageTypeIdentifier extends TBean {

    protected static final String CANDIDATES = "CandidateGroupNames";

    @Override
    public int instancePattern() {
        return CONTEXT_SPECIFIC;
    }
    
    protected String[] _candidateGroupNames;
    
    @Override
    public void setProperties(ConfigObject o, Map props, TBeanConfiguration config) {
        super.setProperties(o, props, config);
        
        // The property value is cast to ListPropertyValue, so the property must hold that type or
        // be absent.
        _candidateGroupNames = evaluateCandidateGroupNames(o, (ListPropertyValue) props.get(CANDIDATES));
    }
    
    public ConfigFile getMessageDef(MessageDefinitionGroup mdGroup, Map propValues, ReadableMessageContent rmc) throws UnrecognizedMessageException {
        throw new UnsupportedOperationException("Identification by ReadableMessageContent is not supported");
    }

    public ConfigFile getMessageDef(MessageDefinitionGroup mdGroup, Map propValues, String content) throws UnrecognizedMessageException {
        throw new UnsupportedOperationException("Identification by String is not supported");
    }

    public ConfigFile getMessageDef(MessageDefinitionGroup mdGroup, Map propValues, byte[] content) throws UnrecognizedMessageException {
        throw new UnsupportedOperationException("Identification by byte array is not supported");
    }

    public ConfigFile getMessageDef(MessageDefinitionGroup mdGroup, String msgType) throws UnrecognizedMessageException {
        // Walks down from the project group through these three branch names. A missing branch
        // returns null instead of throwing.
        String[] path = new String[] {GroupName.MESSAGE_DEFINITION_GROUPS.toString(), mdGroup.getName().toString(),
                GroupName.MESSAGE_DEFINITIONS.toString()};
        Project proj = mdGroup.getProject();
        ConfigFileGroup cfg = proj.getProjectGroup();
        for (String aPath : path) {
            cfg = (ConfigFileGroup) cfg.getBranch(aPath);
            if (cfg == null) return null;
        }
        Messages msgCfg = (Messages) cfg;

        // First tries the type as a message definition Id, then as a file name under the same
        // path. If both lookups miss, UnrecognizedMessageException is thrown.
        ConfigFile cf = msgCfg.getMsgDefForId(msgType);
        if (cf != null) {
            return cf;
        }

        cf = proj.getConfigFile(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), mdGroup.getName().toString(),
                GroupName.MESSAGE_DEFINITIONS.toString(), msgType);

        if (cf != null) {
            return cf;
        }

        throw new UnrecognizedMessageException("There is no MessageDefinition with Id or name of '" + msgType + "'",
                msgType);
    }
    
    protected String[] evaluateCandidateGroupNames(ConfigObject o, ListPropertyValue list) {
        ConfigObject co = o.getRootObject();
        // The bean's root object must be a message definition group, otherwise
        // IllegalStateException is thrown.
        if(!(co instanceof MessageDefinitionGroup)) {
            throw new IllegalStateException("MTI root is not a Message Definition Group");
        }
        String myName = co.getName().toString();
        if(list != null) {
            List<String> names = list.getListOfStrings();
            if(names != null) {
                // The owning group goes in front only when it is not already listed. Owned by A,
                // the list [B, C] becomes [A, B, C], while [B, A] stays as it is.
                if(!names.contains(myName)) {
                    names.add(0, myName);
                }
                String[] candidates = new String[names.size()];
                names.toArray(candidates);
                return candidates;
            }
        }
        // When there is no list, or its list of strings is null, the owning group is the only
        // candidate.
        String[] candidates = new String[1];
        candidates[0] = myName;
        return candidates;
    }
    
    public String[] getCandidateGroupNames() {
        return _candidateGroupNames;
    }
}
