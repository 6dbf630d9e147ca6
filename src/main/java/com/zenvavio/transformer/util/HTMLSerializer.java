package com.zenvavio.transformer.util;

import org.apache.xml.serialize.OutputFormat;

/**
* Serializes a DOM tree to HTML or XHTML format, using the platform
* line separator as the end-of-line character sequence.
*/
public class HTMLSerializer extends org.apache.xml.serialize.HTMLSerializer
{
    public
    HTMLSerializer()
    {
        super();

        OutputFormat htmlFormat = new OutputFormat("html", null, true);
        String newLine = System.getProperty("line.separator");
        htmlFormat.setLineSeparator(newLine);
        this.setOutputFormat(htmlFormat);
    }


    public
    HTMLSerializer(boolean xhtml)
    {
        // The method name follows the flag: true selects "xhtml" and false selects
        // "html". The platform line separator is set afterwards on the inherited format.
        super(xhtml, new OutputFormat(xhtml ? "xhtml" : "html", null, true)); //$NON-NLS-1$

        String newLine = System.getProperty("line.separator");
        _format.setLineSeparator(newLine);
        return;
    }


    /**
    * Set the DOCTYPE for the serializer.
    *
    * @param publicId
    * @param systemId
    */
    public void
    setDocType(String publicId, String systemId)
    {
        // Writes the inherited DOCTYPE fields directly; a null value leaves that identifier out.
        _docTypePublicId = publicId;
        _docTypeSystemId = systemId;
        return;
    }

    /**
    * Set the DOCTYPE for the serializer.
    *
    * @param publicId
    */
    public void
    setPublicId(String publicId)
    {
        _docTypePublicId = publicId;
        return;
    }

    /**
    * Set the DOCTYPE for the serializer.
    *
    * @param systemId
    *
    */
    public void
    setSystemId(String systemId)
    {
        _docTypeSystemId = systemId;
        return;
    }
}
