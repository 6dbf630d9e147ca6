/*
 * Adapts the generic parse/format contract to HTML output. Parsing always throws. Each public
 * format callback first requires the writable content to be an HTMLSerializerWMC and then hands
 * off to a package-private abstract hook that subclasses implement, rewrapping any SAXException as
 * WriteMessageContentException. Subclasses call setCommonProperties to record the TextEscape
 * option, which then decides whether formatChars writes text raw or escaped and what
 * getTextEscapeDescription reports.
 */
package com.zenvavio.transformer.tbeans.html;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConfigurationRelatedRuntimeException;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.util.HTMLSerializer;

import java.util.Map;

import org.xml.sax.SAXException;

/**
 * HTML does not implement parse() - just format()
 **/
public abstract class HTMLParser extends Parser
{
    
    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
            boolean isOnlyValidPossibility)
    {
        // Parsing is not supported; the exception carries the owner's root config file when one
        // can be found, so the error can point at the configuration.
        throw new HTMLIncorrectlyUsedException(owner);
    }

    @Override
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException
    {
        // Any other content type raises IllegalStateException before the hook runs, so hooks
        // always receive the serializer wrapper.
        HTMLSerializerWMC wmc = getHTMLWMC(messageContent);
        
        try
        {
            format(wmc, node);
        }
        catch (SAXException ex)
        {
            // Serializer SAX errors are rewrapped so that callers only see the formatter's
            // declared exception type.
            throw new WriteMessageContentException(ex);
        }
    }

    @Override
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException
    {
        HTMLSerializerWMC wmc = getHTMLWMC(messageContent);
        
        try
        {
            formatBeforeChildren(wmc, node);
        }
        catch (SAXException ex)
        {
            throw new WriteMessageContentException(ex);
        }
    }

    @Override
    public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException
    {
        HTMLSerializerWMC wmc = getHTMLWMC(messageContent);
        
        try
        {
            // Only the content is passed on; the node is not given to end-of-element hooks.
            formatAfterChildren(wmc);
        }
        catch (SAXException ex)
        {
            throw new WriteMessageContentException(ex);
        }
    }

    @Override
    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode,
        Map properties, WritableMessageContent messageContent) throws WriteMessageContentException
    {
        HTMLSerializerWMC wmc = getHTMLWMC(messageContent);
        
        try
        {
            // The repetition counts and absentee node are not forwarded; the hook receives only
            // the output content.
            formatAbsent(wmc);
        }
        catch (SAXException ex)
        {
            throw new WriteMessageContentException(ex);
        }
    }

    abstract void format(HTMLSerializerWMC wmc, SimpleNode node) throws SAXException;

    abstract void formatAbsent(HTMLSerializerWMC wmc) throws SAXException;

    abstract void formatBeforeChildren(HTMLSerializerWMC wmc, ComplexNode node) throws SAXException;

    abstract void formatAfterChildren(HTMLSerializerWMC wmc) throws SAXException;

    // used from subclasses
    
    void setCommonProperties(Map properties)
    {
        // The value is cast to OptionPropertyValue; when the property is absent, _textEscape keeps
        // its prior value (null at first), which formatChars treats as normal escaping.
        OptionPropertyValue opv = (OptionPropertyValue) properties.get(TEXT_ESCAPE_NAME);
        
        if (opv != null)
        {
            _textEscape = opv.value;
        }
    }

    void formatChars(HTMLSerializer sz, SimpleNode momNode) throws SAXException
    {
        // A null value writes nothing, while an empty string passes zero characters to the
        // serializer.
        String value = momNode.getStringValue();
        
        if (value == null)
        {
            return;
        }
        
        // Only an exact match with TEXT_ESCAPE_UNESCAPED selects raw output; null,
        // TEXT_ESCAPE_NORMAL or any other string falls through to the escaped branch.
        if (TEXT_ESCAPE_UNESCAPED.equals(_textEscape))
        {
            // write as unescaped
            
            sz.startNonEscaping();
            sz.characters(value.toCharArray(), 0, value.length());
            // Ending the non-escaping span after the value keeps later text escaped.
            sz.endNonEscaping();
        }
        else
        {
            sz.characters(value.toCharArray(), 0, value.length());
        }
    }

    String getTextEscapeDescription()
    {
        // Gives a display prefix only in raw mode, so TextParser shows "Raw Text" versus plain
        // "Text"; null means no prefix.
        if (TEXT_ESCAPE_UNESCAPED.equals(_textEscape))
        {
            return "Raw";
        }
        
        return null;
    }
    
    boolean isKnownProperty(String propertyName)
    {
        // XHTML is accepted as known here even though setCommonProperties does not read it.
        return propertyName.equals(TEXT_ESCAPE_NAME) || propertyName.equals(XHTML);
    }

    // privates
    
    private HTMLSerializerWMC getHTMLWMC(WritableMessageContent wmc)
    {
        // The cast is checked first so that a wrong content type gives a clear message rather than
        // a ClassCastException.
        if (wmc instanceof HTMLSerializerWMC)
        {
            return (HTMLSerializerWMC) wmc;
        }
        
        throw new IllegalStateException("HTMLParser can only output to HTMLSerializerWMC");
    }

    // inner types
    
    public static final String XHTML = "XHTML";
    
    /**
     * The option strings are compared with equals, so configured values must match them exactly.
     */
    public static final String TEXT_ESCAPE_NAME = "TextEscape";
    
    public static final String TEXT_ESCAPE_NORMAL = "Normal - replace with &;";
    
    public static final String TEXT_ESCAPE_UNESCAPED = "Raw - leave as is";
    
    public static class HTMLIncorrectlyUsedException extends ConfigurationRelatedRuntimeException
    {
        
        public HTMLIncorrectlyUsedException(DadNode owner)
        {
            super("HTML has been incorrectly used: HTML is for output use only");
            
            // A null owner or a missing defining config object leaves the config file unset;
            // otherwise the root object's file is attached.
            if (owner != null && owner.getDefiningConfigObject() != null)
            {
                ConfigObject co = owner.getDefiningConfigObject().getRootObject();
                
                setConfigFile(co.getConfigFile());
            }
        }
        
    }
    
    // ivars

    private String _textEscape;

}
