package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.util.CompositeKey;

/**
 * A configuration file group containing the named component types, which can be looked up by qualified name.
 */
public class ComponentTypes extends ComponentDefinitions
{
    public ComponentTypes(final ConfigFileGroupDefinition myDefinition)
    {
        super(myDefinition);
    }

    /**
     * Returns the config file that has the given qualified name.
     *
     * @param nsURI         the namespace URI of the type
     * @param name          the name of the NamedType
     * @return the user's NamedType definition from me that is valid for the given qualified NamedType name--null if no such type
     */
    @Override
    public ConfigFile getConfigFile(final String nsURI, final String name)
    {
        // Lookup uses the qualified type name as the cache key.
        return getConfigFile(TYPE_CACHER, QNameCacheKeyProducer.getCacheKeyForQName(nsURI, name));
    }
    public static final QNameCacheKeyProducer TYPE_CACHER = new QNameCacheKeyProducer()
    {
        @Override
        public CompositeKey getCacheKey(final ConfigFile cf)
        {
            final NamedComponentType nct = (NamedComponentType)cf.getObject();
            // References are resolved before the name is read; a file with no object yields a null
            // key.
            if (nct != null) { nct.instantiateAllReferences(); }
            return nct == null ? null : getCacheKeyForQName(nct.getNamespaceURI(), nct.getName().toString());
        }
    };
}
