package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigFileVanishedException;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.FileChangingEvent;
import com.zenvavio.transformer.configfiles.ProjectListener;
import com.zenvavio.transformer.dad.NamedComponentDefinition;
import com.zenvavio.transformer.dad.NamespaceReference;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The base class for Components and ComponentTypes.
 */
public abstract class ComponentDefinitions extends TopLevelDadNodes
{
    /**
     * Keys are base type files in this group that discover overrides; values alternate override
     * files and any optional details. Null means the map must be rebuilt.
     */
    private HashMap<ConfigFile, List<Object>> _overridesMap = null;
    private ProjectListener _myProjectListener = new MyProjectListener();

    /**
     * The empty list returned by getChoices when no overrides are known for a base type file.
     */
    public static final List<Object> UNKNOWN_BASE_TYPE_FILE = Collections.unmodifiableList(new ArrayList<>());

    /**
     * Constructor that takes the map creation information.
     *
     * @param myDefinition information about the map (which type of map, immediate owner's name, and my location in the tree)
     */
    protected ComponentDefinitions(final ConfigFileGroupDefinition myDefinition)
    {
        super(myDefinition);
    }

    @Override
    public void finished()
    {
        // Drops the map and its project listener so a finished group holds no listener
        // registration.
        scrapDiscoveredChoicesMap();
        super.finished();
    }

    /**
     * Returns the list of cfs that overrides one of my children.
     * @param baseTypeFile the configuration file in me of which cfs in the same hierarchy are overrides
     * @return the overrides of the given child--UNKNOWN_BASE_TYPE_FILE if none are known
     */
    public List<Object> getChoices(final ConfigFile baseTypeFile)
    {
        // Built lazily on first request and again after any scrap.
        if (_overridesMap == null) { buildDiscoveredChoicesMap(); }

        // Normal case; get overrides
        final List<Object> extensions = _overridesMap.get(baseTypeFile);

        // See if any in base group
        final ComponentDefinitions baseGroup = (ComponentDefinitions)getBaseGroup();
        if (baseGroup != null)
            {
                // Recurses up the base group chain; base-group overrides come first in the
                // combined list.
                final List<Object> overridesInBaseGroup = baseGroup.getChoices(baseTypeFile);
                if (overridesInBaseGroup != null)
                    {
                        // Found base stuff; add implicit
                        if (extensions != null)
                            {
                                final List<Object> combined = new ArrayList<>(overridesInBaseGroup);
                                combined.addAll(extensions);
                                return combined;
                            }
                        // Returned as is, so the caller may receive the base group's own list.
                        return overridesInBaseGroup;
                    }
            }

        // no base stuff found
        return extensions == null ? UNKNOWN_BASE_TYPE_FILE : extensions;
    }

    /**
     * Builds the discovered choices map (all possible mappings) by assuming it is the first request (normal).
     */
    private void buildDiscoveredChoicesMap()
    {
        _overridesMap = new HashMap<>();
        // A fresh listener is created per build, so the one removed by scrapDiscoveredChoicesMap
        // must be the current instance.
        _myProjectListener = new MyProjectListener();
        final String myFolder = getRelativeName();

        // See which of my cfs extends some other type
        int cdsCount = size();
        for (int i = 0; i < cdsCount; i++)
        {
            final NestedMapElement nme = get(i);
            if (! (nme instanceof ConfigFile)) { continue; }
            ConfigFile cf = (ConfigFile)nme;
            try     { cf.openWithoutListening(this); }
            catch (final ConfigFileVanishedException e) { continue; }   // ignore; we won't add it

            // Add definitions that discover overrides to the map
            final NamedComponentDefinition dadType = (NamedComponentDefinition)cf.getObject();
            // Only definitions that discover overrides get an entry; others never show up as keys.
            if (dadType != null && dadType.discoverOverrides()) { _overridesMap.put(cf, new ArrayList<>()); }
        }

        /*
         * Collect the overrides from my own message definition group and from the groups it references.
         */
        MessageDefinitionGroup mdg = (MessageDefinitionGroup)getParent();
        NestedMap mdgs = mdg.getParent();
        // Own group is scanned before referenced groups, so own overrides precede theirs in each
        // list.
        buildDiscoveredChoicesMap(mdg);     // MY mdg first

        com.zenvavio.transformer.dad.MessageDefinitionGroup dadMDG = mdg.getDadMDG();
        if (dadMDG != null)
        {
            int nrCount = dadMDG.getNamespaceReferenceCount();
            for (int i = 0; i < nrCount; i++)
            {
                final NamespaceReference nr = dadMDG.getNamespaceReference(i);
                final MessageDefinitionGroup mdg2 = (MessageDefinitionGroup)mdgs.get(nr.getGroupReference().toString());
                if (mdg2 != null)
                {
                    ComponentDefinitions cds2 = (ComponentDefinitions)mdg2.get(myFolder);
                    // The referenced group's own map is built first so it registers its listener
                    // too.
                    if (cds2 != null && cds2._overridesMap == null) { cds2.buildDiscoveredChoicesMap(); }
                    buildDiscoveredChoicesMap(mdg2);
                }
            }
        }
        // Non-file children are skipped here as in the first loop.
        for (int i = 0; i < cdsCount; i++)
        {
            final NestedMapElement nme = get(i);
            if (! (nme instanceof ConfigFile)) { continue; }
            final ConfigFile cf = (ConfigFile)nme;
            cf.closeWithoutListening(this);
        }
        getProject().addProjectListener(_myProjectListener);
    }

    private void buildDiscoveredChoicesMap(final MessageDefinitionGroup mdg)
    {
        final String myFolder = getRelativeName();
        final ComponentDefinitions cds = (ComponentDefinitions)mdg.get(myFolder);
        if (cds == null) { return; }

        final int cdsCount = cds.size();
        for (int i = 0; i < cdsCount; i++)
        {
            final NestedMapElement nme = cds.get(i);
            if (! (nme instanceof ConfigFile)) { continue; }
            ConfigFile cf = (ConfigFile)nme;
            try     { cf.openWithoutListening(this); }
            catch (final ConfigFileVanishedException e) { continue; }   // ignore; we won't register it

            final NamedComponentDefinition dadType = (NamedComponentDefinition)cf.getObject();
            if (dadType != null)
            {
                NamedComponentDefinition baseNCD = dadType.getNodeForSuperModel();

                if (baseNCD != null)
                {
                    ConfigFile cf2 = baseNCD.getConfigFile();
                    // Overrides are recorded only against base files in this group's map; others
                    // are dropped.
                    final List<Object> choices = _overridesMap.get(cf2);
                    if (choices != null)
                    {
                        choices.add(cf);

                        // See if there are object-specific details
                        final Object discoveredChoiceDetails = dadType.getDetailsForSuperModel();
                        // Details follow the overriding file directly in the list, so consumers
                        // read entries in pairs where present.
                        if (discoveredChoiceDetails != null) { choices.add(discoveredChoiceDetails); }
                    }
                }
                // Only files with a loaded object are closed here.
                cf.closeWithoutListening(this);
            }
        }
    }

    /**
     * Scraps the "discovered choices map" (the map of what items in this MessageDefinitionGroup have overrides downstream)
     */
    private void scrapDiscoveredChoicesMap()
    {
        _overridesMap = null;
        getProject().removeProjectListener(_myProjectListener);
    }

    /**
     * Scraps the discovered choices map whenever relevant files or groups change.
     */
    private class MyProjectListener implements ProjectListener
    {
        private void handleFileEvent(final ConfigFile cf)
        {
            if (cf.getType() == null) { return; }
            final Class classFromEvent = cf.getType().getConfigClass();
            // Rebuild on change to any file of this group's user type or to any message definition
            // group, since either can alter override links.
            final Class myClass = getDefinition().getConfigTypeForUserFiles().getConfigClass();
            if (classFromEvent == myClass  || classFromEvent == com.zenvavio.transformer.dad.MessageDefinitionGroup.class)
            {
                scrapDiscoveredChoicesMap();
            }
        }

        @Override
        public void fileChanging(final FileChangingEvent event)     { handleFileEvent((ConfigFile)event.getSource()); }

        @Override
        public void fileChanged(final FileChangedEvent e)           { }   // no need for it here

        @Override
        public void fileDiscardUnsaved(final ConfigFile source)     { handleFileEvent(source); }

        @Override
        public void projectGroupChanged(final NestedMapElement[] path)
        {
            scrapDiscoveredChoicesMap();
        }

        @Override
        public void projectGroupInsertion(final List<NestedMap> path, final NestedMapElement element)
        {
            scrapDiscoveredChoicesMap();
        }

        @Override
        public void projectGroupRemoval(final List<NestedMap> path, final NestedMapElement element)
        {
            scrapDiscoveredChoicesMap();
        }
    }
}
