package com.zenvavio.transformer.tbeans.cobol.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.mom.AbsentMomNodePlaceholder;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.parsers.PositionalGroupParser;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.Map;

/**
 * Parser for a COBOL REDEFINES group, whose children are alternative layouts of the same data.
 * 
 * The width of the group is the width of its widest child.
 */
public class Redefines extends PositionalGroupParser implements KnowsMaxWidth
{//---------------------------------------------------------------------------------------------------

    /** See {@link com.zenvavio.transformer.tbeans.Instances#instancePattern}. */
    public int instancePattern() {return CONTEXT_SPECIFIC;}
    
    private int _maxWidth;

    /**
     * Children must know their width, and a non-root node must not repeat.
     */
    public void validateConfiguration(ConfigObject tbdt, TBeanConfiguration confirmation)
    {
        DadNode dn = ComponentDefinition.getDadNode(tbdt);
    	if (dn != null)
    	{
        	CobolUtils.validateCompositor(tbdt, confirmation, Compositor.CHOICE);
            CobolUtils.validateChildrenKnowWidth(tbdt, confirmation);
        	// A root node may repeat; any other node with more than one occurrence is refused.
        	if (dn.getParentDadNode() != null)
	            if (dn.getMaxOccurs().getValue() > 1)
				    confirmation.setReferenceUnusable("Cannot be used with repeating node");
    	}
    }
    
    /**
     * The width of the redefines is the width of the largest child.
     */
    public void setProperties(ConfigObject tbdt, Map properties, TBeanConfiguration confirmation) 
    {
    	super.setProperties(tbdt, properties, confirmation);
    	DadNode me = ComponentDefinition.getDadNode(tbdt);
        if (me != null) 
        {
            ComplexContentInterface cci = me.dgetComplexContent(DadNode.RUNTIME_TREE);
        	_maxWidth = 0;
            for (int x = 0;  x < cci.dgetChildCount();  x++)
    		{
    			DadNode d = cci.dgetChild(x);
    			Parser p = d.dgetParser();
    			if (p instanceof KnowsMaxWidth)
                {
    				int w = ((KnowsMaxWidth)p).getMaxWidth();
    				if (w > _maxWidth)  _maxWidth = w;
                } 
    		}
        }
    } 

    /**
     * End where the widest possible child would end, limited by the end of the content.
     */
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
                       boolean isOnlyValidPossibility)
	throws MomNodeException, CharacterCodingException
    {
        // Clamp to the content limit so a short final record still parses; for example a position
        // of 10, a width of 20 and a limit of 25 give an end of 25.
        int end = messageContent.getPosition() + _maxWidth;
        if (end > messageContent.getLimit())  end = messageContent.getLimit();
        newNode.foundByParser(end, messageContent.getPosition(), -1);
        // Returns 4 unless this is the only valid possibility, leaving the caller to try other
        // alternatives.
        return isOnlyValidPossibility ? PRESENT : ATTEMPT;
    }

    /** Pad with nulls from the width of the chosen child up to the maximum width. */
    public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node,
                                    WritableMessageContent messageContent)
    throws WriteMessageContentException
    {
    	super.formatAfterChildren(owner, properties, node, messageContent);
        // Only the chosen child is written, so the gap between its maximum width and the widest
        // child is filled with nulls; widths 8 and 12 give 4 nulls.
        int shortfall = _maxWidth - childOutputWidth(node);
        CobolUtils.padWithNulls(messageContent, shortfall);
    }
    
    /** Format the first child as absent, then pad with nulls up to the maximum width. */
	public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent wmc) throws WriteMessageContentException
	{
        // Recorded so the padding below is measured from where this group began rather than from
        // the start of the content.
        int startPos = wmc.getSize();
		ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
		if (cci != null)
		{
			// Only the first alternative is written for an absent group; every repetition up to
			// its maximum is written as absent.
			DadNode child = cci.dgetChild(0);
			int childMaxRepeats = child.getMaxOccurs().getValue();
			if (childMaxRepeats > 0)
			{
				AbsentMomNodePlaceholder place = new AbsentMomNodePlaceholder(absentee, child, 0);
				Parser parser = child.dgetParser();
				if (parser != null)
				{
					FormatSpecifications fs = child.dgetFormatSpecifications();
					// A child without format specifications gets an empty property map rather than
					// null.
					Map prop = (fs == null)  ?  Collections.emptyMap()  :  fs.dgetPropertiesMap();
					for (int j = 0;  j < childMaxRepeats;  j++)
					{
						place.setRepeatCount(j);
						parser.formatAbsent(place, j, childMaxRepeats, child, prop, wmc);
					}
				}
			}
		}
        // Pads whatever the absent child did not fill, so the group always occupies its full
        // maximum width.
        int shortfall = startPos + _maxWidth - wmc.getSize();
        CobolUtils.padWithNulls(wmc, shortfall);
	}
    
    public int getMaxWidth() {return _maxWidth;}
    
    /** The maximum width of the parser of the chosen child. */
    private int childOutputWidth(ComplexNode parent)
    {
    	MomNode child = parent.getChosenChild(0);
    	if (child != null)
        {
    		DadNode dad = child.getDadNode();
    		Parser p = dad.dgetParser();
			if (p instanceof KnowsMaxWidth)
				return ((KnowsMaxWidth)p).getMaxWidth();
        }
    	// Reached when there is no chosen child or its parser cannot report a width, which
    	// validation is meant to prevent.
    	throw new IllegalStateException("Unexpected parser on child node "
    		+ (child == null  ?  "unknown"  :  child.getName()));
    }

}
