package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseContext;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Chooses between alternative components by checking an identifying field's value against a
 * configured value once the children have been parsed.
 */
public class FieldIdentifiedComponent extends Parser {
    /***********************
     * Constants
     **********************/

    public static final String NAME_FIELD_NAME = "IdentifyingFieldName";
    public static final String 	NAME_FIELD_VALUE = "IdentifyingFieldValue";

    /***********************
     * instance variables
     **********************/
    // what is found relative to this component
    //  For example (MQ header)
    // MQHRF2
    //	  MQHCFO
    //		SubQName ['SYSTEM.ADMIN.COMMAND.QUEUE']
    //	  MQHPCF
    //		MQCFH
    //		  MessageType ['0 (MQCFT_NONE [0/0])']
    //		  Command ['6 (MQCMD_INQUIRE_Q_MGR [6/0x00000006])']
    //		  ParameterCount ['412']
    // Here IdentifyingFieldValue
    //  - is set to INQUIRE_Q_MGR (6)
    // and IdentifyingFieldName is set to ../Command
    private TargetNodeProvider _identifyingValueProvider;
    /**
     * Compared with the identifying node's string value, so the target must resolve to a simple
     * node.
     */
    private String _value;    // string is only appropriate if the field we are looking for is a simpleDadNode.

    public int instancePattern() {
        return CONTEXT_SPECIFIC;
    }

    /***********************
     * configuration methods
     **********************/
    public boolean isContentDelimited(DadNode owner) {
        // the parser itself does not do any parsing, i.e. find delimiters
        // but we know that we have found something that is delimited on one side.
        // results in a mom node that is delimited on one side (the beginning)
        // but not delimited on the other (end), in other words it consumes all remaining data.
        // The validation step should subsequently  search for its corresponding sibling
        // any remaining data belongs to the sentinal.
        return false;
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _identifyingValueProvider = new TargetNodeProvider(configuration.getPropertyDefinition(NAME_FIELD_NAME),
                (Path) properties.get(NAME_FIELD_NAME), owner);

        _value = (String) properties.get(NAME_FIELD_VALUE);
    }


    /***********************
     * Parsing methods
     **********************/

    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
        throws MomNodeException {

        // we cannot fully parse this until after all of our dad children have been parsed.
        try {
            // -1 ends are placeholders because the extent is known only after the children are
            // parsed; an illegal parse state here means the identifying field was not fully
            // parsed.
            newNode.foundByParser(-1, messageContent.getPosition(), -1);
        } catch(ParseContext.IllegalParseStateException e) {
            throw new ParseException("Identifying Field has not been fully parsed. The definition of the Identifying Field should be checked.",
                                      e);
        }

        // Returns 4 so that the decision is made later in getResultOfAttempt.
        return ATTEMPT;
    }


    public short getResultOfAttempt(DadNode owner, Map properties, ComplexNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException, CharacterCodingException {
        // The cast fails if the identifying path resolves to a node that is not simple.
        SimpleNode sn = (SimpleNode) _identifyingValueProvider.getTargetNode(newNode);
        String identifierValue;
        boolean identifierAbsent;

        // A missing node, or a node with no value, counts as an absent identifier.
        if(sn == null) {
            identifierValue = "";
            identifierAbsent = true;
        } else {
            identifierValue = sn.getStringValue();
            if(identifierValue == null)
                identifierAbsent = true;
            else
                identifierAbsent = false;
        }

        if(identifierAbsent) {
            // Absent identifier: 5 if the node took up data but got no content, otherwise 2.
            if(newNode.nodeIsEmpty() && (newNode.getPayloadStart() < newNode.getPayloadEnd()))
                return SKIP_EMPTY_PARCEL;
            else
                return ABSENT;
        } else if(identifierValue.equals(_value))
            return PRESENT;
        else
            newNode.setGlassSlipper(identifierValue);
        return TYPE_PRESENT;
    }

    public boolean cinderella(DadNode owner, Map properties, Object glassSlipper) {
        // Matches only a string equal to the configured value; a null _value throws here.
        return (glassSlipper instanceof String && _value.equals(glassSlipper));
    }


    /***********************
     * Formatting methods
     **********************/

    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent) throws WriteMessageContentException {
        // Only the children of an absent node are formatted; this parser writes no separator of
        // its own.
        ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
        if (cci != null) {
            ComplexNode.formatChildrenOfAbsentNode(absentee, dadNode, messageContent);
        }
    }

}
