/*
 * Writable message content backed by an HTMLSerializer that writes into an in-memory StringWriter.
 * The constructor starts the document, parsers write through getSerializer and call
 * incrementWriteCount, and toString ends the document and returns the collected text. Raw appends
 * and byte output throw UnsupportedOperationException, and the supports flags report this so that
 * callers go through the serializer instead.
 */
package com.zenvavio.transformer.tbeans.html;

import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.util.HTMLSerializer;

import java.io.StringWriter;

import org.xml.sax.SAXException;

public class HTMLSerializerWMC implements WritableMessageContent
{
    
    @Override
    public void append(byte[] bytes)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void append(char[] chars)
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void append(String s)
    {
        throw new UnsupportedOperationException();
    }

    @Override
     public void append(ReadableMessageContent rmc, int start, int end)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSize()
    {
        // Size counts incrementWriteCount calls rather than characters; for example, two formatted
        // text nodes give 2 whatever their length.
        return _writeCount;
    }

    @Override
    public boolean prefersBinary()
    {
        return false;
    }

    @Override
    public boolean supportsAppendString()
    {
        return false;
    }

    @Override
    public boolean supportsAppendBytes()
    {
        return false;
    }

    @Override
    public boolean supportsToString()
    {
        return true;
    }

    @Override
    public boolean supportsToBytes()
    {
        return false;
    }

    @Override
    public boolean supportsAppendFromRmc(ReadableMessageContent rmc)
    {
        return false;
    }

    @Override
    public byte[] toBytes()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString()
    {
        try
        {
            // endDocument runs on every toString call, so toString is meant as the final step
            // after all formatting.
            _serializer.endDocument();
        }
        catch (SAXException ex)
        {
            throw new RuntimeException(ex);
        }
        
        return _writer.toString();
    }

    // package calls
    
    HTMLSerializerWMC(boolean xhtml)
    {
        // The xhtml flag is passed straight to the serializer to choose its output mode.
        _serializer = new HTMLSerializer(xhtml);
        
        _writer = new StringWriter();
        
        // The serializer's output goes to _writer, which toString returns.
        _serializer.setOutputCharStream(_writer);
        
        try
        {
            _serializer.startDocument();
        }
        catch (SAXException ex)
        {
            // The checked SAXException is turned unchecked because the constructor declares none.
            throw new RuntimeException(ex);
        }
    }
    
    HTMLSerializer getSerializer()
    {
        return _serializer;
    }
    
    void incrementWriteCount()
    {
        _writeCount++;
    }
    
    private HTMLSerializer _serializer;

    private StringWriter _writer;
    
    private int _writeCount;
    
}
