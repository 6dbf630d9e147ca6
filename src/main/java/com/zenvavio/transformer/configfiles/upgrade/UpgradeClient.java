/*
 * Re-serializes an XML document element by element through a shared XMLSerializer, picking a
 * handler class for each element from its local name. startElement goes through getCorrectClient,
 * which either builds the class name that the UpgradeScope maps to that name or makes a plain
 * UpgradeClient, and gives the new client the same scope and serializer. newChild writes the start
 * tag, and endElement writes any collected text and then the end tag. Text mixed between child
 * elements is warned about and dropped, and subclasses override these callbacks to change what is
 * written.
 */
package com.zenvavio.transformer.configfiles.upgrade;

import com.ellaria.translator.decoder.DecoderClient;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.util.XMLDecoder;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.util.Factory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * <code>UpgradeClient</code> is a normal Client for the XMLDecoder
 * which passes through all the nodes in the DOM tree and updates
 * them according to an UpgradeScope map it is given.
 */

public class UpgradeClient
	implements DecoderClient
{
    /**
     * Passed to Factory.createInstance with the looked-up class name; the cast on the result means
     * a mapped class that does not extend UpgradeClient fails with ClassCastException.
     */
    private static final Class CLASS_NAME = UpgradeClient.class;


    /**
     * The serializer and scope are shared by every client in one decode, because getCorrectClient
     * hands the same two instances to each client it creates.
     */
    protected XMLSerializer sz;
    protected UpgradeScope scope;

    /**
     * Leaves both fields null; startElement then throws NullPointerException on scope until
     * setScope has been called.
     */
    public UpgradeClient(){}

    public UpgradeClient(XMLSerializer serializer, UpgradeScope scope){
        this.sz = serializer;
        this.scope = scope;
    }

    public void setSerializer(XMLSerializer sz){
        this.sz = sz;
    }

    public void setScope(UpgradeScope scope){
        this.scope = scope;
    }

    /**
     * Only the local name drives the choice; namespace, qName and attributes are ignored here.
     */
    public DecoderClient startElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException{
        return getCorrectClient(decoder, localName);
    }


    /**
     * If the scope maps "foo" to a class name, an element foo gets a new instance of that class
     * wired to this scope and serializer; if the name is unmapped, it gets a plain UpgradeClient.
     * Each call creates a fresh client.
     */
    public DecoderClient getCorrectClient(XMLDecoder decoder, String key)
        throws SAXParseException
    {
        String className = scope.getClass(key);
        if (className != null){
            UpgradeClient rtn = null;
            try{
                rtn = (UpgradeClient) Factory.createInstance(className, CLASS_NAME);
                rtn.setScope(scope);
                rtn.setSerializer(sz);
                return rtn;
            }
            catch (Factory.FactoryFailureException ffe){
                // The factory failure is rethrown with the decoder's locator, so the error reports
                // the position in the input document.
                throw new SAXParseException(
                    "Could not create client: " + className,
                    decoder.getDocumentLocator(),
                    ffe);
            }
        }
        return new UpgradeClient(sz, scope);
    }


    public void newChild(XMLDecoder decoder, DecoderClient parent, String namespaceURI, String localName, String qName, Attributes atts) throws SAXException{
        // The local name is passed as the qualified name too, so any namespace prefix is not
        // written.
        sz.startElement(namespaceURI, localName, localName, atts);
    }
    public void endElement(XMLDecoder decoder, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXException{
        // Empty or null text writes nothing; otherwise the text is written between startPreserving
        // and endPreserving, before the end tag, so it lands inside the element.
        if (chars != null && chars.length() > 0){
            String sss = chars.toString();
            sz.startPreserving();
            sz.characters(sss.toCharArray(), 0, sss.length());
            sz.endPreserving();
        }
        sz.endElement(localName);
    }

    /**
     * Nothing to do here, since all output comes from newChild and endElement.
     */
    public void endChild(XMLDecoder decoder, DecoderClient child, String namespaceURI, String localName, String qName, CharSequence chars) throws SAXParseException{
    }

    public void mixedContent(XMLDecoder decoder, CharSequence chars) throws SAXException{
        TransformerEnv.printWarning("Unexpected mixed content - ignored");
    }

    public String getValidName(String name){
        return name;
    }
}
