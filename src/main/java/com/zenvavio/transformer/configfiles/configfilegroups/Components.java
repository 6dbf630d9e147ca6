package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.util.CompositeKey;

/**
 * A configuration file group containing the named components, which can be looked up by qualified root element name.
 */
public class Components extends ComponentDefinitions
{
    /**
     * Constructor that takes creation information (type of map, immediate owner's name, and name of this map)
     * @param myDefinition information about the map (which type of map, immediate owner's name, and my location in the tree)
     */
    public Components(ConfigFileGroupDefinition myDefinition)
    {
        super(myDefinition);
    }

    /**
     * Returns the MessageDefinition (ConfigFile) that has the given qualified name.
     *
     * @param nsURI      the namespace URI of the root element
     * @param rootElementName   the root element name of the MessageDefinition
     * @return the ConfigFile that has the given qualified root element name--null if no such definition
     */
    @Override
    public ConfigFile getConfigFile(final String nsURI, final String rootElementName)
    {
        // Keyed by namespace URI and effective root element name rather than component name.
        return getConfigFile(ROOT_ELEMENT_CACHER, QNameCacheKeyProducer.getCacheKeyForQName(nsURI, rootElementName));
    }

    public static final QNameCacheKeyProducer ROOT_ELEMENT_CACHER = new QNameCacheKeyProducer()
    {
        @Override
        public CompositeKey getCacheKey(final ConfigFile cf)
        {
            final NamedComponent nd = (NamedComponent)cf.getObject();
            if (nd != null) { nd.instantiateAllReferences(); }
            // Files with no loaded object yield a null key.
            return nd == null ? null : getCacheKeyForQName(nd.getNamespaceURI(), nd.getEffectiveRootElementName());
        }
    };
}
