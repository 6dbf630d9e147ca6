package com.zenvavio.transformer.configfiles.upgrade;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.util.XMLDecoder;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * We have to subclass the XMLDecoder here so that we can get a handle on the ConfigFile when we are creating Clients.
 */

public class UpgradeXMLDecoder
    extends XMLDecoder
{

    private ConfigFile _configFile;

    public UpgradeXMLDecoder(ConfigFile configFile)
        throws ParserConfigurationException, SAXException
    {
        // The meaning of the argument is set by XMLDecoder.
        super(NAMESPACE_AWARE);
        _configFile = configFile;
    }

    /**
     * Lets clients reach the file being decoded through the decoder passed to their callbacks.
     */
    public ConfigFile getConfigFile(){
        return _configFile;
    }

}// UpgradeXMLDecoder
