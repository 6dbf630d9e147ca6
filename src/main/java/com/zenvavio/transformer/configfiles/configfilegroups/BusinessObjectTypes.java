package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigFileListener;
import com.zenvavio.transformer.configfiles.ConfigFileVanishedException;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.FileChangingEvent;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ProjectListener;
import com.zenvavio.transformer.configfiles.RefereeChangedEvent;
import com.zenvavio.transformer.configfiles.ReferenceChangedEvent;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.BOTValueAdaptorUtils;
import com.zenvavio.transformer.mom.bots.StringLiteralConverter;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A configuration file group containing all the business object types of a project.
 */
public class BusinessObjectTypes extends ConfigFileGroup implements ConfigFileListener
{
    /**
     * Null until buildDesignTime or a scrap rebuilds it; every lookup below iterates it without a
     * null check, so they must not be called before design-time build.
     */
    private List<BusinessObjectType> _allBOTs = null;

    /**
     * Constructor that takes a ConfigFileGroupDefinition instance.
     * @param definition the ConfigFileGroupDefinition that describes this ConfigFileGroup
     */
    public BusinessObjectTypes(final ConfigFileGroupDefinition definition)
    {
        super(definition);
    }

    /**
     * Any change to one of the BOT files this group listens to rebuilds the whole list rather than
     * patching one entry.
     */
    @Override
    public void fileChanged(final FileChangedEvent event)       { scrapMap(); }
    @Override
    public void referenceChanged(final ReferenceChangedEvent event) { scrapMap(); }
    @Override
    public void refereeChanged(final RefereeChangedEvent event) { scrapMap(); }

    @Override
    public void buildDesignTime()
    {
        // The group's children must exist before registerBots walks them with size() and get(i).
        super.buildDesignTime();
        registerBots();
    }

    /**
     * @param project this ConfigFileGroup's owner
     * @return the ConfigFileGroup representing business object types in the project
     */
    public static BusinessObjectTypes getBusinessObjectTypes(final Project project)
    {
        final ProjectGroup projGroup = project.getProjectGroup();
        return (BusinessObjectTypes)projGroup.getBranch(GroupName.BUSINESS_OBJECT_TYPES);
    }

    /**
     * Returns the secondary BOTs for a given primary BOT.
     * @param primary the primary BOT (not itself a secondary BOT) to whom the caller wants his secondary BOTs
     * @return a possibly empty list of secondary BOTs to the given primary BOT
     */
    public List<BusinessObjectType> getSecondaryBOTs(final BusinessObjectType primary)
    {
        // A secondary BOT never has secondaries of its own, so it short-circuits to an immutable
        // empty list; callers must not add to the result.
        if (primary.getSecondaryBOT()) { return Collections.emptyList(); }

        final ArrayList<BusinessObjectType> result = new ArrayList<>();
        for (BusinessObjectType bot : _allBOTs)
        {
            // Secondaries are matched to a primary only by equal value class, so several
            // secondaries can share one primary.
            if (bot.getSecondaryBOT() && bot.getValueClass().equals(primary.getValueClass())) { result.add(bot); }
        }
        return result;
    }

    /**
     * Returns the DAD business object type for a name.
     * @param name the name
     * @return the business object type for the name--null if it doesnt exist
     */
    public BusinessObjectType getBOTForName(final String name)
    {
        // Searches from the end, so the built-in "AnySimple" and "Unknown" appended last win over
        // a user BOT of the same name; the match ignores case.
        for (int i = _allBOTs.size() - 1; i >= 0; i--)
        {
            final BusinessObjectType bot = _allBOTs.get(i);
            if (bot.getName().toString().equalsIgnoreCase(name)) { return bot; }
        }
        return null;
    }

    /**
     * Returns the DAD business object type for a sqlType.
     * @param sqlType the sqlType
     * @return the business object type for the sqlType--either the one with that sqlType or the Unknown business object type
     */
    public BusinessObjectType getBOTForSqlType(final int sqlType)
    {
        final BOTValueAdapter adapter = BOTValueAdaptorUtils.getBOTValueAdapterForSqlType(sqlType);
        return getBOTForValueAdapter(adapter);
    }

    /**
     * Returns the DAD business object type for a value class.
     *
     * @param clazz the value class
     * @return the business object type for the clazz requested (value adapter)--either the one with that class or the Unknown business object type
     */
    public BusinessObjectType getBOTForClass(final Class<?> clazz)
    {
        final BOTValueAdapter adapter = BOTValueAdaptorUtils.getBOTValueAdapterForClass(clazz);
        return getBOTForValueAdapter(adapter);
    }

    /**
     * Scraps the current map and causes a refresh of the map.
     */
    private void scrapMap()
    {
        // Detaches from every child file before the rebuild below re-attaches; without this the
        // listener would be added twice on each scrap.
        for (int i = size() - 1; i >= 0; i--)
        {
            Object child = get(i);
            if (child instanceof ConfigFile)
            {
                ConfigFile cf = (ConfigFile)child;
                // A file that has vanished has nothing left to close, so the failure is dropped.
                try     { cf.removeListenerAndClose(this); }
                catch (final ConfigFileVanishedException e) { /* ignore; we don't care */ }
            }
        }
        _allBOTs = null;
        registerBots();
    }

    /**
     * Returns the business object type for a value adapter.
     * @param adapter the value adapter
     * @return the business object type for that adapter
     */
    private BusinessObjectType getBOTForValueAdapter(final BOTValueAdapter adapter)
    {
        for (BusinessObjectType bot : _allBOTs)
        {
            if (bot.getBOTValueAdapter().equals(adapter)) { return bot; }
        }
        // Falls back to the built-in Unknown type; returns null only if the list somehow lacks it.
        return getBOTForName("Unknown");
    }

    /**
     * Forces registration of all known BusinessObjectTypeInstances (Design Time).
     */
    private void registerBots()
    {
        // Children are walked last to first, so user BOTs appear in the list in reverse child
        // order.
        _allBOTs = new ArrayList<>();
        for (int i = size() - 1; i >= 0; i--)
        {
            final Object child = get(i);
            if (! (child instanceof ConfigFile)) { continue; }
            ConfigFile cf = (ConfigFile)child;
            // A vanished file is skipped and contributes no BOT.
            try     { cf.addListenerAndOpen(this); }
            catch (final ConfigFileVanishedException e)
            {
                // IGNORE...
                continue;
            }

            // Resolve all references before registering
            final BusinessObjectType bot = (BusinessObjectType)cf.getObject();
            if (bot != null)
            {
                // References are resolved before the BOT becomes visible to lookups.
                bot.instantiateAllReferences();
                _allBOTs.add(bot);
            }
        }

        // Add built-in types
        _allBOTs.add(BusinessObjectType.makeSelfReferencingBOT(getProject(), "AnySimple",
                BOTValueAdaptorUtils.ANY_SIMPLE_ADAPTER, StringLiteralConverter.class.getName(), null));
        // Unknown must always be present, since getBOTForValueAdapter falls back to it by name.
        _allBOTs.add(BusinessObjectType.makeSelfReferencingBOT(getProject(), "Unknown",
                BOTValueAdaptorUtils.UNKNOWN_ADAPTER, null, null));

        // Called on every rebuild with the same listener instance; whether repeats are harmless
        // depends on Project.addProjectListener.
        getProject().addProjectListener(_projectListener);
    }

    /**
     * Used to listen for necessary project changes.
     */
    class BotsProjectListener implements ProjectListener
    {
        private void handleFileChangedEvent(final ConfigFile cf)
        {
            // Files with no type cannot be BOT files and are ignored.
            if (cf.getType() == null) { return; }
            final Class c = cf.getType().getConfigClass();
            if (c == BusinessObjectType.class) { scrapMap(); }
        }

        @Override
        public void fileChanging(final FileChangingEvent event) { }  // IGNORE...

        @Override
        public void fileChanged(final FileChangedEvent event)
        {
            if ("ContentChanged".equals(event.getPropertyName()))
            {
                final ConfigFile cf = (ConfigFile)event.getSource();
                handleFileChangedEvent(cf);
            }
        }

        @Override
        public void fileDiscardUnsaved(final ConfigFile source)
        {
            handleFileChangedEvent(source);
        }

        @Override
        public void projectGroupChanged(final NestedMapElement[] path)
        {
            // Only a change whose path is exactly this group triggers a rebuild; changes deeper in
            // or elsewhere are ignored.
            if (path.length == 1 && path[0] == BusinessObjectTypes.this) { scrapMap(); }
        }

        @Override
        public void projectGroupInsertion(final List<NestedMap> path, final NestedMapElement element)
        {
            projectGroupChanged(path.toArray(new NestedMapElement[path.size()]));
        }

        @Override
        public void projectGroupRemoval(final List<NestedMap> path, final NestedMapElement element)
        {
            projectGroupChanged(path.toArray(new NestedMapElement[path.size()]));
        }
    }

    private ProjectListener _projectListener = new BotsProjectListener();
}
