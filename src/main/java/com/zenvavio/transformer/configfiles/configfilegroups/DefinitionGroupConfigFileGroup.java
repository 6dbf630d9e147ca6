package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigFileVanishedException;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.FileChangingEvent;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ProjectListener;
import com.zenvavio.transformer.dad.ActionInfo;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.HasCategory;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.SqlQueryDefinition;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Used to serve as the base for ConfigFileGroups that listen and help identify project members that are used by action selectors.
 *
 * For design-time purposes, provides a map of categories to the mapping actions in each category, gathered from the actions,
 * mapping definitions, enrichment definitions and SQL queries.
 */
public abstract class DefinitionGroupConfigFileGroup extends ConfigFileGroup
{
    /** Compares mapping actions alphabetically by their relative names. */
    public static final MappingActionsComparator COMPARATOR = new MappingActionsComparator();

    /** Maps each category to the config files in that category */
    private Map<String, List<ConfigFile>> _map = null;

    /**
     * Constructor that takes my definition.
     * @param myDefinition information about the map
     */
    protected DefinitionGroupConfigFileGroup(final ConfigFileGroupDefinition myDefinition)
    {
        super(myDefinition);
    }

    /**
     * Returns the mapping actions map, building it on first request.
     * @return built mapping actions map
     */
    public Map<String, List<ConfigFile>> getMappingActionsMap()
    {
        // Built lazily; a scrap sets it back to null so the next call rebuilds it.
        if (_map == null) { _map = buildMappingMap(); }
        return _map;
    }

    /**
     * Builds the map of categories to mapping actions and starts listening for project changes.
     * @return built mapping actions map
     */
    protected Map<String, List<ConfigFile>> buildMappingMap()
    {
        final Map<String, List<ConfigFile>> userMap = new HashMap<>();
        // Slots are filled from fixed branches; a missing branch is skipped by the null check
        // below.
        final ConfigFileGroup[] mapCfg = new ConfigFileGroup[4];
        // Assumes the FUNCTIONS branch exists; only the nested ACTIONS lookup may be null.
        mapCfg[0] = (ConfigFileGroup)getBranch(GroupName.FUNCTIONS).getBranch(GroupName.ACTIONS);
        mapCfg[1] = (ConfigFileGroup)getBranch(GroupName.MAPPING_DEFINITIONS);
        mapCfg[2] = (ConfigFileGroup)getBranch(GroupName.ENRICHMENT_DEFINITIONS);
        mapCfg[3] = (ConfigFileGroup)getBranch(GroupName.SQL_QUERIES);

        for (ConfigFileGroup aMapCfg : mapCfg)
        {
            if (aMapCfg == null) { continue; }
            final TreeMap tm = aMapCfg.getTreeMap();
            final Collection c = tm.values();
            for (final Object aC : c)
            {
                if (!(aC instanceof ConfigFile)) { continue; }
                final ConfigFile cf = (ConfigFile) aC;
                try     { cf.openWithoutListening(this); }
                catch (final ConfigFileVanishedException e) { continue; }   // ignore; won't add

                // register by category
                final HasCategory hg = (HasCategory) cf.getObject();
                if (hg == null)
                {
                    // No object loaded for this file
                    cf.closeWithoutListening(this);
                    continue;
                }
                final Literal category = hg.getCategory();
                // Closed as soon as the category is read, so no file stays open after the build.
                cf.closeWithoutListening(this);
                // Files with an absent, invalid or empty category are left out of the map.
                if (category == null || !category.isValid()) { continue; }
                final String catStr = category.toString();
                if ("".equals(catStr)) { continue; }

                List<ConfigFile> oCat = userMap.get(catStr);
                if (oCat == null)
                {
                    oCat = new ArrayList<ConfigFile>();
                    userMap.put(catStr, oCat);
                }
                oCat.add(cf);
            }
        }

        // Registered on every build; scrapMap removes it, so there is one registration per live
        // map.
        getProject().addProjectListener(_mappingActionsProjectListener);
        return userMap;
    }

    /**
     * The listener that listens for map changes that necessitate a rebuild.
     */
    class MappingActionsProjectListener implements ProjectListener
    {
        private void handleFileEvent(final ConfigFile cf)
        {
            if (cf.getType() != null && isRelevantToActionSelector(cf.getType().getConfigClass())) { scrapMap(); }
        }

        @Override
        public void fileChanging(final FileChangingEvent event) { }

        @Override
        public void fileChanged(final FileChangedEvent event)
        {
            if ("ContentChanged".equals(event.getPropertyName()))   // only content changes matter
            {
                final ConfigFile cf = (ConfigFile)event.getSource();
                handleFileEvent(cf);
            }
        }

        @Override
        public void fileDiscardUnsaved(final ConfigFile source)
        {
            handleFileEvent(source);
        }

        @Override
        public void projectGroupInsertion(final List<NestedMap> path, final NestedMapElement element)
        {
            // Converted to an array so insertions and removals share the relevance check on the
            // innermost group.
            projectGroupChanged(path.toArray(new NestedMap[path.size()]));
        }

        @Override
        public void projectGroupRemoval(final List<NestedMap> path, final NestedMapElement element)
        {
            projectGroupChanged(path.toArray(new NestedMap[path.size()]));
        }

        @Override
        public void projectGroupChanged(final NestedMapElement[] path)
        {
            // Only the innermost group in the path is checked; an empty path would throw here.
            final ConfigFileGroup cfg = (ConfigFileGroup)path[path.length - 1];
            if (isRelevantToActionSelector(cfg)) { scrapMap(); }
        }

        private boolean isRelevantToActionSelector(final ConfigFileGroup cfg)
        {
            return isRelevantToActionSelector(cfg.getClassForUserFiles()) || isRelevantToActionSelector(cfg.getClassForPropertiesFile());
        }

        private boolean isRelevantToActionSelector(final Class<?> dadClass)
        {
            // Definition groups and action sets match by subclass, actions and SQL queries only by
            // exact class.
            return dadClass != null && (ActionInfo.class.equals(dadClass) || DefinitionGroup.class.isAssignableFrom(dadClass) ||
                    SqlQueryDefinition.class.equals(dadClass) || NamedActionSet.class.isAssignableFrom(dadClass));
        }
    }

    /** Gets invoked if there's been a change to the map and scraps it so it will be rebuilt upon next request. */
    private void scrapMap()
    {
        final Project p = getProject();
        // The project may be gone at scrap time, in which case only the map is cleared.
        if (p != null) { p.removeProjectListener(_mappingActionsProjectListener); }
        _map = null;
    }

    /** Listens for project changes that make the map stale. */
    private ProjectListener _mappingActionsProjectListener = new MappingActionsProjectListener();
}
