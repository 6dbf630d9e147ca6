package com.zenvavio.transformer.tbeans.cobol.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.parsers.PositionalGroupParser;

import java.util.Map;

/**
 * Parser for a COBOL group item written as a fixed width string.
 * Its maximum width is the sum of the maximum widths of its children,
 *  multiplied by the maximum number of occurrences when that is bounded.
 */
public class GroupItem extends PositionalGroupParser implements KnowsMaxWidth 
{//---------------------------------------------------------------------------------------------------

    /** See {@link com.zenvavio.transformer.tbeans.Instances#instancePattern}. */
    public int instancePattern() {return CONTEXT_SPECIFIC;}
    
    /** Set in setProperties from the widths of the children. */
    protected int _maxWidth;

    /** Must not be unbounded, must not be a choice, and all children must know their width. */
    public void validateConfiguration(ConfigObject tbdt, TBeanConfiguration confirmation)
    {
    	// Each check reports through the confirmation rather than stopping, so all three run even
    	// when an earlier one fails.
    	CobolUtils.validateNotUnbounded(tbdt, confirmation);
        CobolUtils.validateCompositor(tbdt, confirmation, Compositor.SEQUENCE);
        CobolUtils.validateChildrenKnowWidth(tbdt, confirmation);
    }
    
    /** Work out the maximum width from the children and the maximum number of occurrences. */
    public void setProperties(ConfigObject tbdt, Map properties, TBeanConfiguration confirmation) 
    {
    	// The superclass is configured first so the group is set up before its width is worked
    	// out.
    	super.setProperties(tbdt, properties, confirmation);
    	DadNode me = ComponentDefinition.getDadNode(tbdt);
        if (me != null) 
        {
            ComplexContentInterface cci = me.dgetComplexContent(DadNode.RUNTIME_TREE);
        	// Reset before summing so that calling setProperties again does not add to an earlier
        	// total.
        	_maxWidth = 0;
            for (int x = 0;  x < cci.dgetChildCount();  x++)
    		{
    			DadNode d = cci.dgetChild(x);
                Parser p = d.dgetParser();
                // Children whose parser does not report a width add nothing to the total, so the
                // result is a lower bound if validation was skipped.
                if (p instanceof KnowsMaxWidth)
    				_maxWidth += ((KnowsMaxWidth)p).getMaxWidth();
    		}
        	int bound = me.getMaxOccurs().getValue();
            // A bound of zero or less leaves the sum of one occurrence unmultiplied; for example
            // children of widths 5 and 3 with a bound of 4 give 32.
            if (bound > 0) _maxWidth *= bound;
        }
    } 
    public int getMaxWidth() {return _maxWidth;}

}
