/*
 * Adds a condition to SubfieldParser: when InvestorType is configured, the subfield is parsed only
 * if the value just before its enclosing choice equals that type. parse finds the nearest CHOICE
 * ancestor, looks at that choice's preceding sibling, and returns ABSENT on a mismatch. Otherwise
 * it defers to the inherited parse, including whenever part of the structure needed for the check
 * is missing.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class InvestorSubfieldParser extends SubfieldParser
{
    private static final String NAME_INVESTOR  = "InvestorType";

    private String         _investorType   = null;

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);
        _investorType = (String) properties.get(NAME_INVESTOR);
    }

    @Override
    public short parse(DadNode owner,
                       Map properties,
                       MomNode newNode,
                       ReadableMessageContent messageContent,
                       boolean isOnlyValidPossibility)
        throws MomNodeException, CharacterCodingException
    {
        if (_investorType != null)
        {
            MomNode choice = newNode.getParent();
            // Walks up from the parent until it finds a node whose DAD node has a CHOICE
            // compositor; choice ends as null if there is none.
            for (boolean searching = (choice != null); searching;)
            {
                if (DadNodeUtils.rgetCompositorType(choice.getDadNode()) == Compositor.CHOICE)
                    searching = false;
                else
                {
                    choice = choice.getParent();
                    searching = (choice != null);
                }
            }
            if (choice != null)
            {
                ComplexNode parent = choice.getParent();
                if (parent != null)
                {
                    int index = parent.getChildIndexForName(choice.getName());
                    // An index of 0 means the choice has no preceding sibling, so no check is
                    // made.
                    if (index > 0)
                    {
                        // Reads the latest repeat of the previous child, using the repeat count at
                        // the choice's position. For a choice at index 2 with 1 repeat, this reads
                        // getChild(1, 0).
                        int repeat = parent.getCurrentRepeats(index);
                        MomNode previous = parent.getChild(index - 1, repeat - 1);
                        // Only a simple node has a string value to compare; any other node lets
                        // parsing go ahead.
                        if (previous instanceof SimpleNode)
                        {
                            String value = ((SimpleNode) previous).getStringValue();
                            if (!_investorType.equals(value))
                                return ABSENT;
                        }
                    }
                }
            }
        }
        return super.parse(owner, properties, newNode, messageContent, isOnlyValidPossibility);
    }

}
