/*
 * Resolves references given as a folder (group) and a file name to config objects, and caches each
 * successful resolution in a map keyed by that folder and file pair. A call to resolve checks this
 * list's own state and locks the project and then this object. It returns a cached referee if one
 * exists; otherwise it builds an AdHocReference, validates it and stores it. Validation sets the
 * reference state, prepares the referee and may load the file's runtime form; a failure finishes
 * the reference and throws. A cached reference removes itself and finishes when a file, referee or
 * reference change event reaches it.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigFileVanishedException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.RefereeChangedEvent;
import com.zenvavio.transformer.configfiles.ReferenceChangedEvent;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.smartreferences.MDGRelatedReference;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Tracks "adhoc" references, by folder and file name, to a MessageDefinition, NamedComponent or NamedComponentType.
 * A resolved reference is kept until its referee, its file or the reference itself changes.
 */
class AdHocReferencesList extends ConfigObject
{
    /* resolve a percieved NamedComponent name. */
    public NamedComponent resolveComponentName(String componentName) throws ReferenceResolutionException
    {
        // Typed wrappers over resolve: the group decides which folder is searched, and the cast
        // assumes the object found there has the matching type.
        return (NamedComponent)resolve(GroupName.COMPONENTS, componentName);
    }

    /* resolve a percieved NamedComponentType name. */
    public NamedComponentType resolveComponentTypeName(String typeName) throws ReferenceResolutionException
    {
        return (NamedComponentType)resolve(GroupName.COMPONENT_TYPES, typeName);
    }

    /* resolve a percieved MessageDefinition name. */
    public MessageDefinition resolveMessageDefinitionName(String messageName) throws ReferenceResolutionException
    {
        return (MessageDefinition)resolve(GroupName.MESSAGE_DEFINITIONS, messageName);
    }

    /* resolves an adhoc reference. */
    ConfigObject resolve(GroupName folderName, String fileName) throws ReferenceResolutionException
    {
        // Resolving is allowed only while this list is itself in the TICKETY_BOO state; otherwise
        // it fails before any lock is taken or any reference is built.
        if (getReferenceState() != SmartReference.TICKETY_BOO)
        {
            throw new IllegalStateException();
        }

        // Locks the project first (or this object if there is no project) and then this object,
        // respecting the locking order.
        MapKey key = new MapKey(folderName.toString(), fileName);

        Object projLock = getProject();
        if (projLock == null)
        {
                projLock = this;
        }

        synchronized (projLock) {
            synchronized (this)
            {
                // The map is created lazily, so null just means nothing has been resolved yet.
                if (null != _knownReferences)
                {
                    SmartReference ref = (SmartReference) _knownReferences.get(key);
                    if (ref != null)
                    {
                        // A cache hit is returned without being validated again, because
                        // processEvent evicts any entry whose file, referee or reference changes.
                        assert ref.getState() == SmartReference.TICKETY_BOO : "SmartReference not TICKETY_BOO but still in map";
                        return ref.getObject();
                    }

                }
                // The new reference starts with _initialising true, so change events raised during
                // validation are ignored by processEvent instead of removing a key that is not yet
                // in the map.
                AdHocReference ref = new AdHocReference(folderName, fileName);
                validateReference(ref);
                // Reached only if validation did not throw, so a failed reference is never cached
                // and the next call for the same name tries again.
                ref._initialising = false;

                if (null == _knownReferences)
                {
                    _knownReferences = new HashMap<MapKey, AdHocReference>();
                }
                _knownReferences.put(key, ref);
                return ref.getObject();
            }
        }
    }
    
    public void init() {
    }

//---private implementation--------------------------------------------------------

    private Map<MapKey, AdHocReference> _knownReferences = null;

    /**
     * Synchronized so the size is read consistently with the map; it returns 0 before the map
     * exists.
     */
    private synchronized int getReferenceCount()
    {
        return (null == _knownReferences) ? 0 : _knownReferences.size();
    }

    /**
     * Resolves the reference, then prepares the referee by instantiating its own references, and
     * loads the file's runtime data when this list is runtime-loaded. A file that vanished during
     * loading becomes a ReferenceResolutionException, while an invalid file is rethrown unchecked
     * without finishing the reference.
     */
    private void validateReference(AdHocReference aValue) throws ReferenceResolutionException
    {
        String errorMessage = null;

        setReferenceState(aValue);
        ConfigFile ch = aValue.getConfigFile();
        if (aValue.getState() == SmartReference.TICKETY_BOO)
        {
            ConfigObject referee = aValue.getObject();
            referee.instantiateAllReferences();
            if (isRuntimeLoaded())
                try
                {
                    ch.loadRunTime();
                }
                catch (ConfigFileVanishedException ex)
                {
                // if config file vanished, we will get a refereeChanged even,
                //  so just leave now.
                    errorMessage = ex.getMessage();
                }
                catch (InvalidConfigFileException ex)
                {
                    throw new InvalidConfigFileRuntimeException(ex);
                }
        }
        else
        {
            // For an unresolved reference, a structure error in its file takes precedence over the
            // reference's own validation message.
            if (null != ch)
            {
                ConfigFileStructureException ex = ch.getStructureException();
                if (null != ex)
                {
                    throw new InvalidConfigFileRuntimeException(ex);
                }
            }
            errorMessage = aValue.getValidationMessage();
        }
        // The reference is finished before the exception is thrown, so a failed resolution does
        // not leave a live reference behind.
        if (null != errorMessage)
        {
            aValue.finished();
            throw new ReferenceResolutionException(errorMessage);
        }
    }


    /**
     * Reference owned by this list that also keeps the folder as a GroupName; the file name is
     * passed to the superclass.
     */
    class AdHocReference extends MDGRelatedReference
    {
        AdHocReference(  GroupName folderName, String fileName) {
            super(AdHocReferencesList.this,fileName);
            _folderName = folderName;
        }

        public String getFolderName()
        {
            return _folderName.toString();
        }

        private boolean _initialising = true;

        private GroupName _folderName;

        /**
         * Evicts this reference from the cache and finishes it. The key is rebuilt from the folder
         * name and this reference's toString(), and it must equal the key used in resolve for the
         * removal to hit.
         */
        private void processEvent()
        {
            if ( _initialising ) {
                return;
            }

            MapKey key = new MapKey(_folderName.toString(), this.toString());
            Object o = AdHocReferencesList.this.getKnownReferences().remove(key);
            assert o == this;
            finished();
        }

        public void fileChanged(FileChangedEvent e)
        {
            processEvent();
        }

        public void refereeChanged(RefereeChangedEvent e)
        {
            processEvent();
        }

        public void referenceChanged(ReferenceChangedEvent e)
        {
            processEvent();
        }


    }

    /**
     * Copies the cached references into a new array in the map's iteration order, which a HashMap
     * leaves unspecified, or returns the shared empty array when none are cached.
     */
    protected synchronized SmartReference[] getSmartReferences()
    {
        int count = getReferenceCount();
        if (count == 0)
        {
            return EMPTY_SMARTREF_ARRAY;
        }
        SmartReference[] rtn = new SmartReference[count];
        Iterator it = _knownReferences.values().iterator();
        int i = 0;
        while (it.hasNext())
        {
            rtn[i] = (SmartReference)it.next();
            i++;
        }
        return rtn;
    }

    private synchronized Map getKnownReferences()
    {
        return _knownReferences;
    }


    /**
     * Cache key: the hash uses only the file name while equals compares both parts, so keys that
     * are equal always hash alike. Null parts are rejected when the key is built.
     */
    private static class MapKey {
        private String _folderName;
        private String _fileName;
        MapKey(String folderName, String fileName) {
            if ((fileName == null) || (folderName == null))
            {
                throw new IllegalArgumentException();
            }

            _folderName = folderName;
            _fileName = fileName;
        }
        public int hashCode()
        {
           return _fileName.hashCode();
        }
        public boolean equals(Object other) {
            if (other instanceof MapKey) {
                MapKey otherKey = (MapKey)other;
                return (_fileName.equals(otherKey._fileName) &&
                        _folderName.equals(otherKey._folderName));
            }

            return false;
        }
    }
}
