/*
 * Parses a COBOL group whose repeat count is read from an earlier field, reusing GroupItem's width
 * calculation and checks. Validation checks the owner node before running the inherited checks,
 * and setProperties builds the repeat assistant that parse later relies on. parse delegates the
 * repeat decision to that assistant and reports the node found at the current read position.
 * Nothing is written for an absent group.
 */
package com.zenvavio.transformer.tbeans.cobol.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.parsers.RepeatingGroup;

import java.util.Map;

/**
 * Parser for a COBOL group with an OCCURS ... DEPENDING ON clause, where the field
 * holding the repeat count is identified by the repeatCountField property.
 */
public class GroupOccursDependingOn extends GroupItem
{
	RepeatingGroup.ParseAssistant _assistant;

	public void validateConfiguration(ConfigObject tbdt, TBeanConfiguration confirmation)
    {
        DadNode ownerNode = RepeatingGroup.validateOwnerNode(tbdt, confirmation);
        if (ownerNode != null)
        {
        	// The inherited checks run only when the owner is complex and the repeat-count field
        	// comes before this group, so the first failed check skips the rest.
        	if (RepeatingGroup.assertComplexNode(ownerNode, confirmation))
        		if (RepeatingGroup.assertIdentifiedFieldIsPrior(ownerNode, confirmation, "repeatCountField"))
        			super.validateConfiguration(tbdt, confirmation);
        }
    }

    public void setProperties(ConfigObject tbdt, Map properties, TBeanConfiguration confirmation)
    {
        // parse dereferences this assistant, so setProperties must run before any parse.
        _assistant = new RepeatingGroup.ParseAssistant(tbdt, properties, confirmation);
        super.setProperties(tbdt, properties, confirmation);
    }

    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
                       boolean isOnlyValidPossibility)
    throws MomNodeException
    {
        short result = _assistant.setRepeatsRange(newNode);
        // Only a PRESENT result marks the node as found, starting at the current read position;
        // any other result is returned unchanged.
        if (result == PRESENT)
            newNode.foundByParser(-1, messageContent.getPosition(), -1);
        return result;
    }
    
    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent wmc) throws WriteMessageContentException
    {
    	// Nothing is written for an absent group.
    }

}
