/*
 * Identifies the SWIFT message type of incoming content and finds the matching message definition
 * in the project. A lookup map picked by the Version property links definition names such as
 * "MT202COV" to IDs such as "202.COV". Versions 0 and 1 use fixed maps, and version 2 loads the
 * map from the "TraceToSwiftMessageId" lookup table in the first candidate group that has one.
 * getCacheKey turns a definition file into such an ID, and getIDFromContent builds the same form
 * by parsing blocks 1 to 3 of the message header. setProperties must run before any lookup,
 * because it is what fills _look.
 */
package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.configfilegroups.ComponentTypes;
import com.zenvavio.transformer.configfiles.configfilegroups.TopLevelDadNodes;
import com.zenvavio.transformer.dad.ComplexTypeRestriction;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;

import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Also acts as a TopLevelDadNodes cache key producer, so definitions can be found by the IDs
 * computed here.
 */
public class Swift extends DefaultMessageTypeIdentifier implements TopLevelDadNodes.CacheKeyProducer {
    private static final String MT_PREFIX = "MT";
    public static final String NAME_VERSION = "Version";
    private static final String NAME_LOOKUP_TABLE = "TraceToSwiftMessageId";
    private static final String LT_CONFIG_ERROR = "Lookup Table " + NAME_LOOKUP_TABLE + " not configured";

    /**
     * Maps a definition name to its ID; it is set only in setProperties and read by getCacheKey
     * and getIDFromContent.
     */
    private HashMap<String, String> _look;

    public Swift() {
    }

    /**
     * Only version 2 or higher needs the lookup table, so only then does a missing table mark the
     * reference unusable. The candidate list is worked out here from the configuration itself
     * rather than taken from the inherited _candidateGroupNames.
     */
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        int version = getVersionNumber(configuration.getPropertyValue(NAME_VERSION));
        if (version >= 2) {
            ListPropertyValue lpv = (ListPropertyValue) configuration.getPropertyValue("CandidateGroupNames");
            String[] candidates = evaluateCandidateGroupNames(owner, lpv);
            ConfigFile cf = getLookupTable(owner.getProject(), candidates);
            if (cf == null) {
                configuration.setReferenceUnusable( LT_CONFIG_ERROR );
            }
        }
    }

    public void setProperties(ConfigObject owner, Map properties,
                                 TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        // A missing or non-Integer Version is read as 0, and any value other than 0 or 1,
        // negatives included, falls through to the table-backed V2Lookup.
        int version = getVersionNumber(properties.get(NAME_VERSION));
        switch (version) {
            case 0:
                _look = new V0Lookup();
                break;
            case 1:
                _look = new V1Lookup();
                break;
            case 2:
            default:
                // V2Lookup throws IllegalStateException if no candidate group holds the lookup
                // table.
                _look = new V2Lookup( getLookupTable(owner.getProject(), _candidateGroupNames) );
                break;
        }
    }

    /**
     * Derives the ID for a message definition file. If a component type with the same relative
     * name is a variant restriction, its base type's local name is used instead. The name is then
     * mapped through _look, or otherwise loses a leading "MT". For example, "MT202COV" becomes
     * "202.COV" under V0Lookup, and "MT540", which is not in that map, becomes "540".
     */
    public Object getCacheKey(ConfigFile cf) {
        String targetName = cf.getRelativeName();
        // Component types sit in a branch of the grandparent group of the definition file.
        ComponentTypes cts= (ComponentTypes)cf.getParent().getParent().getBranch(GroupName.COMPONENT_TYPES.toString());
        ConfigFile ct = (ConfigFile)cts.get(targetName);
        if(ct!=null){
            // The component file is opened only long enough to read its type, and it is closed
            // again below whether or not a variant was found.
            ct.openWithoutListening(this);
            NamedComponentType nct = (NamedComponentType)ct.getObject();
            if(nct!=null){
                NamedType nt = nct.getTypeSpecification().getNamedType();
                if(nt!=null){
                    ComplexTypeRestriction ctr=nt.getComplexTypeRestriction();
                    if(ctr!=null&&ctr.getVariant()) {
                        targetName=nt.getTypeReference().getLocalName();
                    }
                }
            }
            ct.closeWithoutListening(this);
        }
        String key=_look.get(targetName);
        if(key!=null) return key;
        if(!targetName.startsWith(MT_PREFIX)) return targetName;
        return targetName.substring(MT_PREFIX.length());
    }

    protected final ConfigFile doGetMessage(MessageDefinitionGroup owner, ReadableMessageContent content)
           throws UnrecognizedMessageException {
        return getMessageCfForID(owner.getProject(), getIDFromContent(content, _look));
    }

    /**
     * Searches the message definition groups in _candidateGroupNames order and returns the first
     * definition registered under id. Groups that are absent are skipped, and if none matches,
     * UnrecognizedMessageException is thrown carrying the id.
     */
    public ConfigFile getMessageCfForID(Project p, String id) throws UnrecognizedMessageException {
        ConfigFileGroup mdgs = (ConfigFileGroup) p.getProjectGroup().get(GroupName.MESSAGE_DEFINITION_GROUPS.toString());
        for (String mdgName : _candidateGroupNames) {
            ConfigFileGroup mdg = (ConfigFileGroup) mdgs.get(mdgName);
            if (mdg != null) {
                TopLevelDadNodes dadNodeFolder = (TopLevelDadNodes) mdg.get(GroupName.MESSAGE_DEFINITIONS);
                ConfigFile md = dadNodeFolder.getConfigFile(this, id);
                if (md != null) {
                    return md;
                }
            }
        }
        throw new UnrecognizedMessageException("There is no MessageDefinition for message type: " + id, id);
    }

    public String getSwiftID(ReadableMessageContent content) throws UnrecognizedMessageException {
        return getIDFromContent(content, _look);
    }

    /**
     * Any value that is not an Integer, null included, counts as version 0.
     */
    private static int getVersionNumber(Object o) {
        if (o instanceof Integer) {
            return ((Integer) o).intValue();
        }
        return 0;
    }

    /**
     * Builds a content ID in the same form as the lookup values. A type and block 119 flag are
     * joined as TYPE.FLAG only when that exact string is a lookup value. For example, "202" with
     * "COV" gives "202.COV", while "202" with an unknown flag gives just "202".
     */
    private static String getIDFromContent(ReadableMessageContent content,
                                            HashMap<String, String> lookup) throws UnrecognizedMessageException {
        MTIParts parts = new MTIParts(content);
              /*
                For FIN MTs which have extensions (MT202COV, for example),
                return TYPE.FLAG if the lookup contains it as a value,
                else return just the numeric MT.
             */

        if (parts._flag.length() > 0) {
            String seek = parts._type + "." + parts._flag;
            if (lookup.containsValue(seek)) {
                return seek;
            }
        }
        return parts._type;

    }

    /**
     * Fixed version 0 map, where only the extended variants are listed.
     */
    private class V0Lookup extends HashMap<String, String> {
        V0Lookup() {
            put("MT102Plus", "102.STP");
            put("MT103Plus", "103.STP");
            put("MT202COV", "202.COV");
            put("MT205COV", "205.COV");
            put("MT574-IRSLST", "574.IRSLST");
            put("MT574-W8BENO", "574.W8BENO");
        }
    }

    /**
     * Version 1 map, which also maps the CORE names to the plain numeric type.
     */
    private class V1Lookup extends HashMap<String, String> {
        V1Lookup() {

            put("MT102CORE", "102");
            put("MT102STP", "102.STP");

            put("MT103CORE", "103");
            put("MT103STP", "103.STP");
            put("MT103REMIT", "103.REMIT");

            put("MT202COV", "202.COV");
            put("MT205COV", "205.COV");

            put("MT574-IRSLST", "574.IRSLST");
            put("MT574-W8BENO", "574.W8BENO");
        }
    }

    /**
     * Copies the entries of the configured lookup table into this map. The table file is opened
     * without a listener, and all its references are instantiated before its map is read.
     */
    private class V2Lookup extends HashMap<String, String> {
        V2Lookup(ConfigFile cf) {
            if(cf==null) throw new IllegalStateException( LT_CONFIG_ERROR );
            cf.openWithoutListening(Swift.this);
            NamedLookupTable lt = (NamedLookupTable) cf.getObject();
            if (lt != null) {
                lt.instantiateAllReferences();
                HashMap<String,String> map = (HashMap<String,String>)lt.getMap();
                if(map!=null){
                    putAll(map);
                }
            }
            cf.closeWithoutListening(Swift.this);
        }
    }

    /**
     * Returns the first candidate group's lookup table named NAME_LOOKUP_TABLE, or null if none
     * has one or candidates is empty.
     */
    private static ConfigFile getLookupTable(Project p, String[] candidates) {
        for (String grp : candidates) {
            ConfigFile cf = p.getConfigFile(GroupName.MESSAGE_DEFINITION_GROUPS.toString(),
                    grp,
                    GroupName.LOOKUP_TABLES.toString(),
                    NAME_LOOKUP_TABLE);
            if (cf != null) return cf;
        }
        return null;
    }


    /**
     * Reads the message type and block 119 flag from a SWIFT header, starting at the current
     * position of the content.
     */
    static private class MTIParts {
        private final static char[] START_BLOCK_1 = "{1:".toCharArray();
        private final static char[] START_BLOCK_2 = "{2:".toCharArray();
        private final static char[] START_BLOCK_3 = "{3:".toCharArray();
        private final static char[] START_FIELD_119 = "{119:".toCharArray();

        private final static char FIN_APP = 'F';
        private final static String ACK_NAK = "AckNakMessage";

        /**
         * Three-character message type from block 2, or ACK_NAK for an acknowledgement.
         */
        private String _type;
        /**
         * Text between "{119:" and the next '}', or an empty string when there is none.
         */
        private String _flag;

        MTIParts(ReadableMessageContent content) throws UnrecognizedMessageException {
            try {
                if (movePastPosition(content, START_BLOCK_1) != -1) {
                    // A FIN application ID followed by service ID 21 is treated as an ACK/NAK, and
                    // parsing stops there. A service ID that is not numeric is ignored, and
                    // parsing goes on to block 2.
                    if (content.readChar() == FIN_APP) { // it is a FIN
                        String service = content.readString(2);
                        try {
                            int serviceID = Integer.parseInt(service);
                            if (serviceID == 21) {
                                _type = ACK_NAK;
                                _flag = "";
                                return;
                            }
                        } catch (NumberFormatException e) { }
                    }
                }
                // The return value is not checked, so the direction character is read from
                // wherever this call leaves the position.
                movePastPosition(content, START_BLOCK_2);
                char direction = content.readChar();
                if (direction != 'I' && direction != 'O') {
                    throw new UnrecognizedMessageException("Message type is neither 'I' or 'O'");
                }
                _type = content.readString(3);
                _flag = "";
                // The flag is kept only when both "{119:" and a later '}' are found. An MT574 with
                // no block 3 is rejected, because its variants are told apart by that flag.
                if (movePastPosition(content, START_BLOCK_3) > -1) {
                    int start = movePastPosition(content, START_FIELD_119);
                    int end = content.indexOf('}');
                    if (end != -1 && start != -1 && end > start) {
                        _flag = content.peekString( start, end );
                    }
                } else if("574".equals(_type)) {
                    throw new UnrecognizedMessageException("MT574 failed to find Block 3");
                }
            } catch (CharacterCodingException e) {
                throw new UnrecognizedMessageException("Character Coding", e.getCause());
            }
        }

    }
}
