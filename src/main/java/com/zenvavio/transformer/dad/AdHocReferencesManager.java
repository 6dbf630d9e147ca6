package com.zenvavio.transformer.dad;

/**
 * Resolves names as seen by a user into the definitions they denote; failure is reported as
 * ReferenceResolutionException.
 */
public abstract interface AdHocReferencesManager
{
        /* resolve a percieved NamedComponent name. */
        public NamedComponent resolveComponentName(String componentName) throws ReferenceResolutionException;

        /* resolve a percieved NamedComponentType name. */
        public NamedComponentType resolveComponentTypeName(String typeName) throws ReferenceResolutionException;

        /* resolve a percieved MessageDefinition name. */
        public MessageDefinition resolveMessageDefinitionName(String messageName) throws ReferenceResolutionException;
}
