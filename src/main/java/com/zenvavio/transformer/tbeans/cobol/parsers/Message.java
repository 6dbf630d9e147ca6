package com.zenvavio.transformer.tbeans.cobol.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Parser for the root group item of a COBOL record.
 * 
 * When parsing, trailing null characters after the children are skipped.
 * When formatting a fixed length record, the output is padded with nulls up to the maximum width.
 */
public class Message extends GroupItem
{//---------------------------------------------------------------------------------------------------
	
    private static final String NAME_FIXED_LENGTH = "FixedLengthRecord";
	
    boolean _fixedLengthRecord = true;
	
	/** Check that the DadNode does not have any parent, so this dad node cannot be embedded. */
    public void validateConfiguration(ConfigObject tbdt, TBeanConfiguration confirmation)
    {
    	super.validateConfiguration(tbdt, confirmation);
		DadNode dad = ComponentDefinition.getDadNode(tbdt);
		// Only nodes with a parent are refused, and only when the dad node can be found.
		if (dad != null && dad.getParentDadNode() != null)
			confirmation.setReferenceUnusable("Parser can only be used on the root of a definition.");
    }
    
    /** Set the fixedLengthRecord property. */
    public void setProperties(ConfigObject tbdt, Map properties, TBeanConfiguration confirmation) 
    {
    	super.setProperties(tbdt, properties, confirmation);
    	Boolean value = (Boolean)properties.get(NAME_FIXED_LENGTH);
    	// A missing property means fixed length, which matches the field's default of true.
    	_fixedLengthRecord = (value == null)  ||  value.booleanValue(); 
    }

    /** Skip any null padding after the children. */
    public void parseAfterChildren(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
                                   boolean isOnlyValidPossibility)
    throws MomNodeException, CharacterCodingException
    {
        super.parseAfterChildren(owner, properties, newNode, messageContent, isOnlyValidPossibility);
        
        // Padding is skipped only when the children parsed without exceptions, so failed content
        // is not consumed further.
        if (!newNode.hasExceptions())
        	for (;;)
        	{
                // Stop at the end of the content so a record made entirely of trailing nulls does
                // not read past its limit.
                if (messageContent.readExhausted())  break;
        		char c = messageContent.readChar();
        		if (c != 0)
        		{
        			// Step back over the first non-null character so it is left for whatever reads
        			// next.
        			messageContent.skipChars(-1);
        			break;
        		}
        	}
    }
    
    /** Pad the output with nulls up to the maximum width. */
    public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node,
                                    WritableMessageContent messageContent)
    throws WriteMessageContentException
    {
    	super.formatAfterChildren(owner, properties, node, messageContent);
        if (_fixedLengthRecord)
        {
        	// Measured from the start of the whole content, so this assumes the record begins at
        	// position zero; a negative shortfall means the children already filled or exceeded
        	// the width.
        	int shortfall = _maxWidth - messageContent.getSize();
			CobolUtils.padWithNulls(messageContent, shortfall);
        }
    }

}
