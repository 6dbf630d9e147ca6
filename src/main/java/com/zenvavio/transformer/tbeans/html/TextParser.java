/*
 * Writes a simple node's string value as HTML text, either raw or escaped depending on the
 * TextEscape property. Configuration validation rejects use without a DadNode and use on a node
 * with complex content, which is why the complex-node hooks do nothing. Each formatted simple node
 * increments the content's write count.
 */
package com.zenvavio.transformer.tbeans.html;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.SimpleNode;

import java.util.Map;

import org.xml.sax.SAXException;

public class TextParser extends ElementParser
{
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        DadNode dn = ComponentDefinition.getDadNode(owner);
        
        // Having no DadNode means this parser is being chosen as a default, which is not allowed.
        if (dn == null)
        {
            configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
        }
        else if (dn.dgetComplexContent(DadNode.RUNTIME_TREE) != null)
        {
            configuration.setReferenceUnusable("TextParser cannot be used with a complex node");
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration config)
    {
        // Only the common TextEscape option is read; other properties are ignored.
        super.setCommonProperties(properties);
    }

    @Override
    public String getTagForDisplay(FormatSpecifications fs)
    {
        StringBuilder sb = new StringBuilder();
        
        String s = super.getTextEscapeDescription();
        
        if (s != null)
        {
            // In raw mode this yields "Raw Text"; otherwise the prefix is skipped and the result
            // is "Text".
            sb.append(s).append(' ');
        }
        
        sb.append("Text");
        
        return sb.toString();
    }

    void format(HTMLSerializerWMC wmc, SimpleNode momNode) throws SAXException
    {
        formatChars(wmc.getSerializer(), momNode);
        
        // The count rises even when the value was null and nothing was written.
        wmc.incrementWriteCount();
    }

    void formatAbsent(HTMLSerializerWMC wmc) throws SAXException
    {
        // wall of processed elements - do nothing
    }

    void formatBeforeChildren(HTMLSerializerWMC wmc, ComplexNode node) throws SAXException
    {
        // not invoked
    }

    void formatAfterChildren(HTMLSerializerWMC wmc) throws SAXException
    {
        // not invoked
    }

}
