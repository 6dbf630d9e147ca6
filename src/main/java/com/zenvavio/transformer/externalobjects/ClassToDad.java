/*
 * Builds component-type files and message definition groups in a project from a loaded Java class,
 * guided by an external object manager definition. create() resets the per-run caches and starts
 * createNamedComponentType. That method maps the class's package to a group name and ensures the
 * group exists once per run through ensureMDGExists. It then writes a sequence component type and
 * passes the class to the manager, which may call back into createNamedComponentType or
 * createReferredToType for related classes. Each config file is opened for write with this object
 * as owner, saved and closed within the call that opened it. main reads -p, -c and -e options,
 * loads the named definition file and runs one import.
 */
package com.zenvavio.transformer.externalobjects;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigFileWriter;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.ForeseenLinkageException;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.DefaultParser;
import com.zenvavio.transformer.dad.ExternalObjectManagerDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.MessageTypeIdentification;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.NamespaceReference;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.factories.DadFactory;
import com.zenvavio.transformer.util.NestedMap;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a DAD for a class.
 */
public class ClassToDad implements ConfigUpdater, ConfigFileWriter
{
    private static final Logger LOG = LoggerFactory.getLogger(ClassToDad.class);
    private String _className;
    private Project _project;
    private ExternalObjectManager _eom;
    private ExternalObjectManagerDefinition _eomd;
    /**
     * Maps each class name handled in this run to its component-type file, or to null when its
     * package has no group; this stops repeated work and endless recursion between classes that
     * refer to each other.
     */
    private HashMap<String, ConfigFile> _addedTypes;
    /**
     * Group names already ensured in this run, so each group file is opened and saved at most once
     * per create call.
     */
    private Set<String> _processedMdgs;

    public ClassToDad( ExternalObjectManagerDefinition eomd, String className )
    {
        _eomd = eomd;
        _project = eomd.getProject();
        _className = className;
        _eomd.instantiateAllReferences();
        _eom = _eomd.dgetEternalObjectManager();
    }

    @Override
    public String getUpdateDescription()
    {
        return "External Object Import";
    }

    @Override
    public ConfigFileWriter getWriter()
    {
        return this;
    }

    /**
     * Must run before createNamedComponentType, which reads both caches; calling it again starts a
     * new run with empty caches.
     */
    public void create()
            throws ConfigFileStructureException
    {
        _addedTypes = new HashMap<String, ConfigFile>();
        _processedMdgs = new HashSet<String>();
        createNamedComponentType( _className );
    }

    public ConfigFile createNamedComponentType( String className )
            throws ConfigFileStructureException
    {
        // containsKey is used instead of get so that a cached null, for a class outside any mapped
        // package, is returned without loading the class again.
        if( _addedTypes.containsKey( className ) )
            return _addedTypes.get( className );

        Class clazz;
        try
        {
            clazz = _project.loadClass( className );
        }
        catch( ClassNotFoundException | ForeseenLinkageException e )
        {
            // Load failures are rethrown unchecked, so they escape the declared
            // ConfigFileStructureException.
            throw new RuntimeException( "Unable to load class " + className + " " + e.getMessage() );
        }

        if( clazz.getPackage() == null )
        {
            throw new IllegalArgumentException( "Class " + className + " must be in a package." );
        }
        String mdgName = _eom.mdgNameFromPackage( clazz.getPackage().getName() );
        // A package with no group mapping is cached as null and returns null, so callers must
        // accept a null file.
        if( mdgName == null )
        {
            _addedTypes.put( className, null );
            return null;
        }
        // The group is ensured first because the type file's key lies under that group.
        ensureMDGExists( mdgName );

        String typeName = _eom.componentTypeNameFromClassName( clazz.getName() );
        ConfigFileGroup group = _project.getProjectGroup();
        String fileName = group.fullKey( GroupName.MESSAGE_DEFINITION_GROUPS, mdgName, GroupName.COMPONENT_TYPES,
                                         typeName );

        ConfigFile cf = _project.getConfigFile( fileName );
        if( cf == null )
        {
            cf = _project.makeNewConfigFile( fileName, this );
        }
        else
        {
            // An existing type file is reopened for write, and its object is then replaced whole
            // by setObject below, so the earlier contents of that type are not merged.
            cf.openWithoutListening( this );
            cf.openForWrite( this );
        }
        // Cached before the manager processes the class, so a class that refers back to one still
        // being built gets this file instead of recursing again.
        _addedTypes.put( className, cf );

        NamedComponentType def = DadFactory.makeNamedComponentTypeForSequence( typeName, mdgName );
        cf.setObject( def, this, false );
        // The manager fills in the definition and may call back into this object for related
        // classes while this file is still open.
        _eom.processNewComponentType( clazz, def, this );

        cf.save();
        cf.closeWithoutListening( this );
        return cf;
    }

    /**
     * Returns a type whose reference points from referringType to the type in referredToCF, first
     * adding a namespace reference from the referring group to the target group when the two
     * differ.
     */
    public NamedType createReferredToType( NamedComponentType referringType, ConfigFile referredToCF )
    {
        MessageDefinitionGroup referringMDG = (MessageDefinitionGroup)referringType.getGroupReference().getObject();
        MessageDefinitionGroup referredToMDG = getMDGForFile( referredToCF );
        ensureGroupReferenceExists( referringMDG, referredToMDG );

        String superTypeRef = NamedComponentTypeReference.getNameStringForFile( referringType, referredToCF );
        NamedType nt = new NamedType();
        nt.setTypeReference( superTypeRef, null );
        return nt;
    }

    public static MessageDefinitionGroup getMDGForFile( ConfigFile cf )
    {
        ConfigFileGroup cfg = ConfigFileGroup.getAncestorWithPropertiesClass( cf, MessageDefinitionGroup.class );
        // Null when no ancestor group carries MessageDefinitionGroup properties;
        // ensureGroupReferenceExists then adds nothing.
        return cfg == null ? null : (MessageDefinitionGroup)cfg.getPropertiesObject();
    }

    private void ensureMDGExists( String mdgName )
            throws ConfigFileStructureException
    {
        if( _processedMdgs.contains( mdgName ) )
        {
            return;
        }
        ProjectGroup pg = _project.getProjectGroup();
        MessageDefinitionGroup mdg = null;
        ConfigFileGroup cfg = MessageDefinitionGroupReference.configFileGroupForName( pg, mdgName );
        ConfigFile cf = cfg == null ? null : cfg.getPropertiesFile();
        // cf is null when no group folder exists or the folder has no properties file; in both
        // cases a new group is built below.
        if( cf != null )
        {
            cf.openWithoutListening( this );
            cf.openForWrite( this );
            mdg = (MessageDefinitionGroup)cf.getObject();
        }

        if( mdg != null )
        {
            // Use existing MDG
            if( mdg.getExternalObjectDefinitionReference() == null ||
                    !mdg.getExternalObjectDefinitionReference().strequals( _eomd.getName() ) )
            {
                // The definition reference is rewritten only when it is missing or names a
                // different definition.
                mdg.setExternalObjectDefinitionReference( _eomd.getName().toString(), this );
            }
            _eom.processExistingMessageDefinitionGroup( mdg, this );
            if( cf.isSaveable() )
                TransformerEnv.print( "Updating MDG: " + mdg.getName().toString() );
        }
        else
        {
            // Build a new MDG
            mdg = new MessageDefinitionGroup();
            mdg.applyDefaults();
            mdg.setName( new Name( mdgName ), this );
            // Prefix example: "a.b.orders" gives "orders", and a name without dots is used whole.
            int index = mdgName.lastIndexOf( "." );
            String prefix;
            if( index == -1 ) prefix = mdgName;
            else prefix = mdgName.substring( index + 1 );
            mdg.setNamespacePrefix( new Name( prefix ), this );
            mdg.setTemplateReference( "XML", this );
            mdg.setDefaultParser( new DefaultParser(), this );
            mdg.setMessageTypeIdentification( new MessageTypeIdentification(), this );
            mdg.setExternalObjectDefinitionReference( _eomd.getName().toString(), this );
            mdg.setProject( _project );
            String mdgCfName = mdg.getCanonicalConfigFileName();
            // An existing properties file that held no group object is reused instead of being
            // created again.
            if( cf == null ) cf = _project.makeNewConfigFile( mdgCfName, this );

            TransformerEnv.print( "Creating MDG: " + mdg.getName().toString() );
            cf.setObject( mdg, this, true );
            _eom.processNewMessageDefinitionGroup( mdg, this );
        }

        // Only saveable files are saved and have their parent group rebuilt; the file is closed in
        // either case.
        if( cf.isSaveable() )
        {
            cf.save();

            // Rebuild the design-time state of the saved group
            cfg = (ConfigFileGroup)cf.getParent();
            cfg.buildDesignTime();
        }
        cf.closeWithoutListening( this );

        // The name is marked only at the end, so a failure part-way lets a later call try this
        // group again.
        _processedMdgs.add( mdgName );
    }

    public void ensureGroupReferenceExists( MessageDefinitionGroup referringGroup, MessageDefinitionGroup targetGroup )
    {
        // The same group or a missing target needs no namespace reference; a target without a
        // namespace prefix falls back to "base".
        if( targetGroup == referringGroup || targetGroup == null ) return;
        String newPrefix =
                targetGroup.getNamespacePrefix() == null ? "base" : targetGroup.getNamespacePrefix().toString();
        Set<String> prefixes = new HashSet<String>();
        for( int i = 0; i < referringGroup.getNamespaceReferenceCount(); i++ )
        {
            NamespaceReference nsRef = referringGroup.getNamespaceReference( i );
            String prefix = nsRef.getNamespacePrefix().toString();
            ConfigObject referee = nsRef.getGroupReference().getObject();
            // Groups are compared by identity, and an existing reference to the same group object
            // ends the method with nothing written.
            if( referee == targetGroup )
            {
                return;
            }
            prefixes.add( prefix );
        }
        // A clashing prefix gets the lowest number appended that no existing prefix has, e.g.
        // existing "base" and "base1" prefixes turn a new "base" into "base2".
        if( prefixes.contains( newPrefix ) )
        {
            int suffix = 1;
            while( prefixes.contains( newPrefix + suffix ) )
            {
                suffix++;
            }
            newPrefix = newPrefix + suffix;
        }
        // The referring group's file is opened, extended with the new reference and saved here,
        // independently of any file the caller holds open.
        ConfigFile cf = referringGroup.getConfigFile();
        cf.openWithoutListening( this );
        cf.openForWrite( this );
        NamespaceReference ref = new NamespaceReference();
        ref.setNamespacePrefix( new Name( newPrefix ), null );
        ref.setGroupReference( targetGroup.getName().toString(), null );
        referringGroup.addNamespaceReference( ref, this );
        cf.save();
        cf.closeWithoutListening( this );
    }

    /**
     * Prints the command-line usage to the given stream.
     */
    private static void printUsage( PrintStream stream )
    {
        stream.println( "Usage: ClassToDad -p proj -c ClassName -e ExternalObjectManagerDefinition" );
    }

    public static void main( String[] args )
    {
        Project project = null;
        String className = null;
        String eomdName = null;

        int i = 0;
        String arg;

        if( args.length == 0 )
        {
            printUsage( System.out );
            System.exit( 0 );
        }

        // Decode command line.
        while( i < args.length )
        {
            arg = args[i++];

            // Process options
            if( arg.startsWith( "-" ) )
            {
                // Arguments not starting with "-" are skipped without notice, and only the second
                // character picks the option, so "-proj" acts as "-p".
                char flag = arg.charAt( 1 );
                switch( flag )
                {
                    case 'p':
                        // An option given as the last argument has no value and is ignored.
                        if( i < args.length )
                        {
                            String projectName = args[i++];
                            try
                            {
                                // A project that fails to load is only logged, leaving project
                                // null so the check below prints usage and exits with status 64.
                                project = new Project( projectName );
                            }
                            catch( Exception e )
                            {
                                LOG.error( "Exception raised!", e );
                            }
                        }
                        break;

                    case 'c':
                        if( i < args.length )
                        {
                            className = args[i++];
                        }
                        break;

                    case 'e':
                        if( i < args.length )
                        {
                            eomdName = args[i++];
                        }
                        break;

                    default:
                        printUsage( System.err );
                        System.exit( 64 );
                        break;
                }
            }
        }
        if( project == null || className == null )
        {
            printUsage( System.err );
            System.exit( 64 );
        }
        if( eomdName == null )
        {
            eomdName = "BasicExternalObjectManager";
        }

        ProjectGroup pg = project.getProjectGroup();
        String path = NestedMap.joinKeys( GroupName.EXTERNAL_OBJECT_MANAGER_DEFINITIONS.toString() );
        String key = pg.fullKey( path, eomdName );
        // Looks up the definition file under the external object manager definitions path of the
        // project group; a missing one prints usage and exits with status 64.
        ConfigFile cf = (ConfigFile)pg.get( key );
        if( cf == null )
        {
            printUsage( System.err );
            System.exit( 64 );
        }
        cf.openWithoutListening( eomdName );
        ExternalObjectManagerDefinition eomd = (ExternalObjectManagerDefinition)cf.getObject();
        eomd.instantiateAllReferences();
        try
        {
            ClassToDad ctd = new ClassToDad( eomd, className );
            ctd.create();
        }
        catch( Exception e )
        {
            // Any failure during the import is logged, and the definition file is still closed in
            // the finally block.
            LOG.error( "Exception raised!", e );
        }
        finally
        {
            cf.closeWithoutListening( eomd );
        }
    }
}
