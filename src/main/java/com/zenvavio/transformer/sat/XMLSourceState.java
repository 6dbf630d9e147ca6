/*
 * Extends the record state with the SAX locator captured when the current record's element
 * started.
 */
package com.zenvavio.transformer.sat;

import org.xml.sax.Locator;

public class XMLSourceState extends SimpleSourceState
{
    private Locator _locator;
    
    public XMLSourceState(SATSource source)
    {
        super(source);
    }
    
    public void setDocumentLocator(Locator loc)
    {
        _locator=loc;
    }
    
    public Locator getDocumentLocator()
    {
       return _locator;
    }
}
