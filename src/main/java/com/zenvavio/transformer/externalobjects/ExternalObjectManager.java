/*
 * Maps external Java classes to transformer component types, message definition groups and
 * packages, and supplies value converters and field accessors for those classes. The constructor
 * checks its plugins and parses a space-separated list of packages in scope. It collects one
 * converter factory per converter bean and records the beans that also describe primitive BOTs,
 * then checks each such class has a converter with the same BOT class. Most lookups go through
 * lazily loaded concurrent caches whose providers ask the correspondence, package or
 * field-discovery plugin, passing this manager back in. Object creation and import processing are
 * handed to the root object factory and class importer.
 */
package com.zenvavio.transformer.externalobjects;

import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ForeseenLinkageException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.HasProject;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.externalobjects.plugins.ClassImporter;
import com.zenvavio.transformer.externalobjects.plugins.ClassnameComponentTypeCorrespondence;
import com.zenvavio.transformer.externalobjects.plugins.FieldDetails;
import com.zenvavio.transformer.externalobjects.plugins.FieldDiscoverer;
import com.zenvavio.transformer.externalobjects.plugins.Getter;
import com.zenvavio.transformer.externalobjects.plugins.MdgPackageCorrespondence;
import com.zenvavio.transformer.externalobjects.plugins.PrimitiveBOTDetails;
import com.zenvavio.transformer.externalobjects.plugins.RootObjectFactory;
import com.zenvavio.transformer.externalobjects.plugins.Setter;
import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverter;
import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverterFactory;
import com.zenvavio.transformer.externalobjects.tbeans.SimpleObjectConverterTBean;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.util.LazilyLoadedConcurrentCache;
import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ExternalObjectManager implements HasProject
{
   
   private final ClassnameComponentTypeCorrespondence _cctc;
   private final MdgPackageCorrespondence _mpc;
   private final FieldDiscoverer _fd;
   private final RootObjectFactory _rof;
   private final ClassImporter _ci;
   private final Collection<SimpleObjectConverterFactory> _socFactories;
   /**
    * Keyed by external class and read-only after construction; a class is a primitive BOT exactly
    * when it is a key here.
    */
   private final Map<Class, PrimitiveBOTDetails> _primitiveBotMap;
   /**
    * Null means every package is in scope; otherwise only the listed package names can map to an
    * MDG.
    */
   private final Set<String> _packagesInScope;
   private final Project _project;
   
   /**
    * Each cache computes a value through its provider the first time a key is requested.
    */
   private LazilyLoadedConcurrentCache<Class, SimpleObjectConverter> _socCache 
       = new LazilyLoadedConcurrentCache<Class, SimpleObjectConverter>(new SOCProvider());
   
   private LazilyLoadedConcurrentCache<NamedComponentType, String> _classNameCache 
       = new LazilyLoadedConcurrentCache<NamedComponentType, String>(new ClassNameProvider());
   
   private LazilyLoadedConcurrentCache<NamedComponentType, Class> _classCache 
       = new LazilyLoadedConcurrentCache<NamedComponentType, Class>(new ClassProvider());
   
   private LazilyLoadedConcurrentCache<String, NamedComponentType> _typeCache 
       = new LazilyLoadedConcurrentCache<String, NamedComponentType>(new NamedComponentTypeProvider());
   
   private LazilyLoadedConcurrentCache<String, String> _typeNameCache 
       = new LazilyLoadedConcurrentCache<String, String>(new NamedComponentTypeNameProvider());
   
   private LazilyLoadedConcurrentCache<String, String> _mdgNameCache 
       = new LazilyLoadedConcurrentCache<String, String>(new MdgProvider());
   
   private LazilyLoadedConcurrentCache<String, String> _packageCache 
       = new LazilyLoadedConcurrentCache<String, String>(new PackageProvider());
   
   private LazilyLoadedConcurrentCache<Class, Map<String, FieldDetails>> _fieldCache 
       = new LazilyLoadedConcurrentCache<Class, Map<String, FieldDetails>>(new FieldProvider());

    public ExternalObjectManager(Project project,
                                 ClassnameComponentTypeCorrespondence cctc,
                                 FieldDiscoverer fd,
                                 MdgPackageCorrespondence mpc,
                                 RootObjectFactory rof,
                                 ClassImporter ci, 
                                 String packagesInScope,
                                 SimpleObjectConverterTBean[] socs)
    {
      super();
      if (cctc == null)
      {
         throw new IllegalArgumentException("No ClassnameComponentTypeCorrespondence specified");
      }
      if (mpc == null)
      {
         throw new IllegalArgumentException("No MdgPackageCorrespondence specified");
      }
      if (fd == null)
      {
         throw new IllegalArgumentException("No FieldDiscoverer specified");
      }
      if (rof == null)
      {
         throw new IllegalArgumentException("No RootObjectFactory specified");
      }
      if (ci == null)
      {
         throw new IllegalArgumentException("No ClassImporter specified");
      }
      if (socs == null)
      {
         throw new IllegalArgumentException("No SOC Factories specified");
      }
      _project = project;
      _cctc = cctc;
      _fd = fd;
      _mpc = mpc;
      _rof = rof;
      _ci = ci;
      // Package names are separated by single spaces, so "com.a com.b" gives two entries; a null
      // argument gives an empty list.
      String[] packageList = (packagesInScope == null)? new String[0] : StringUtils.split(packagesInScope, ' ');
      // An empty list leaves the set null, which MdgProvider treats as no restriction.
      if (packageList.length > 0)
      {
         _packagesInScope = new HashSet<String>();
         Collections.addAll(_packagesInScope, packageList);
      }
      else
      {
         _packagesInScope = null;
      }
      
      List<SimpleObjectConverterFactory> factories = new ArrayList<SimpleObjectConverterFactory>();
      Map<Class, PrimitiveBOTDetails> primitives = new HashMap<Class, PrimitiveBOTDetails>();
      // Factories keep the array order, which matters because SOCProvider uses the first factory
      // that accepts a class. If two primitive beans name the same external class, the later one
      // replaces the earlier one in the map.
      for (SimpleObjectConverterTBean soctb : socs)
      {
         factories.add(soctb.getSimpleObjectConverterFactory());
         if (soctb instanceof PrimitiveBOTDetails)
         {
            PrimitiveBOTDetails pbr = (PrimitiveBOTDetails)soctb;
            primitives.put(pbr.getExternalObjectClass(), pbr);
         }
      }
      _primitiveBotMap = Collections.unmodifiableMap(primitives);
      _socFactories = factories;
      // Must run after _socFactories is assigned, since getSimpleObjectConverter reaches
      // SOCProvider, which iterates that list. The check also fills the converter cache for every
      // primitive class, and it compares the two BOT classes by reference.
      for (Map.Entry<Class, PrimitiveBOTDetails> entry : _primitiveBotMap.entrySet())
      {
         SimpleObjectConverter<?, ?> soc = getSimpleObjectConverter(entry.getKey());
         if (soc == null)
         {
            throw new IllegalStateException("No SOC registered for PrimitiveBOT " + entry.getKey().getName());
         }
         if (soc.getBotClass() != entry.getValue().getBotClass())
         {
            throw new IllegalStateException("SOC and PrimitiveBOT have incompatible BOT classes for " + entry.getKey().getName());
         }
      }
    }

    @Override
    public Project getProject() // from HasProject
    {
       return _project;
    }

    public boolean treatAsPrimitiveBOT(Class clazz)
    {
      return _primitiveBotMap.containsKey(clazz);
    }
    
    // ***************************
    //  SimpleObjectConverters **
    // ***************************

    public SimpleObjectConverter getSimpleObjectConverter(Class clazz)
    {
      return _socCache.get(clazz);
    }

    /**
     * Returns null for any class not registered as a primitive BOT.
     */
    public String getConverterName(Class clazz)
    {
      PrimitiveBOTDetails primitiveBOTDetails = _primitiveBotMap.get(clazz);
      return (primitiveBOTDetails == null)? null : primitiveBOTDetails.getConverterName();
    }
    
    // *****************
    //  Mapping from **
    //  ClassName to **
    //  CTN, Mdg,   **
    //  ComponentTyp**
    // *****************

    public String classNameFromComponentType(NamedComponentType ct)
    {
       return _classNameCache.get(ct);
    }

    /**
     * Return a concrete external Class corresponding to the given NamedComponentType 
     */
    public Class classFromComponentType(NamedComponentType ct) throws UnloadableClassException
    {
       return _classCache.get(ct);
    }
    
   /**
    * If no class is mapped and the node overrides a type, the lookup is repeated on its base node,
    * and this can recurse through several overrides. Any other unmapped node throws.
    * classFromComponentType may itself throw UnloadableClassException.
    */
   public Class getClassFromDadNode(DadNode dadNode)
   {
      NamedComponentType nct = DadNodeUtils.getDefiningNamedComponentType(dadNode);
      if (nct == null)
      {
         throw new IllegalArgumentException("Only ComplexNodes based on NamedComponentTypes are supported - not "
               + dadNode.getClass().getName() + " : " + dadNode.getName());
      }
      Class clazz = classFromComponentType(nct);
      if (clazz == null)
      {
         if (dadNode instanceof TypeOverriddenDadNode)
         {
            clazz = getClassFromDadNode(((TypeOverriddenDadNode)dadNode).getBaseNode());
         }
         else
         {
            throw new IllegalArgumentException("No equivalent Class for " + dadNode.getClass().getName() + " : " + dadNode.getName());
         }
      }
      return clazz;
   }
   
    public NamedComponentType componentTypeFromClassName(String className)
    {
       return _typeCache.get(className);
    }

    public String componentTypeNameFromClassName(String className)
    {
       return _typeNameCache.get(className);
    }

    public String mdgNameFromPackage(String packageName)
    {
       String mdgName = _mdgNameCache.get(packageName);
       // MdgProvider returns the empty-string marker for out-of-scope packages, and it is turned
       // back into null here. As a result, an out-of-scope package looks the same to callers as a
       // package with no MDG.
       return "".equals(mdgName)? null : mdgName; // see MdgProvider below for special case.
    }

    /**
     * Arrays are judged by their element class. Primitive types have no Package, so int[] or int
     * gives true, while String[] depends on whether java.lang maps to an MDG.
     */
    public boolean classHasNoDadEquivalent(Class clazz)
    {
      if (clazz == null) { return true; }
      Class baseClass;
      if (clazz.isArray())
      {
        baseClass = clazz.getComponentType();
      }
      else
      {
        baseClass = clazz;
      }
      if (baseClass.getPackage() == null)
      {
         return true;
      }
      return mdgNameFromPackage(baseClass.getPackage().getName()) == null;
    }

    // If this returns true, then we will not map this field
    public boolean ignoreFieldOfClass(Class clazz)
    {
      // A primitive BOT class is always mapped, even when its package has no MDG; any other class
      // is mapped only if its package has an MDG.
      return !treatAsPrimitiveBOT(clazz) && classHasNoDadEquivalent(clazz);
    }

    // *************************
    //  Mapping MDG to Package**
    // *************************

    public String packageNameFromMdg(String mdg)
    {
       return _packageCache.get(mdg);
    }


    // ************************
    //  Field Discoverer      **
    // ************************

    // Return a list of FieldDetails objects
    public List<FieldDetails> discoverFields(Class clazz)
    {
       // Not cached here; FieldProvider calls this once per class and caches the resulting map.
       return _fd.discoverFields(clazz, this);
    }

    /**
     * Returns null when no converter exists for the class, or when the converter's BOT class is
     * not registered in the project's BusinessObjectTypes.
     */
    public String getBotForExternalClass(Class clazz)
    {
      SimpleObjectConverter soc = getSimpleObjectConverter(clazz);
      if (soc != null)
      {
        Class botClass = soc.getBotClass();
        BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(_project);
        BusinessObjectType bot = types.getBOTForClass(botClass);
        if (bot != null) { return bot.getName().toString(); }
      }
      return null;
    }

    // *****************
    //  Field Accessors
    // *****************
    
    public FieldDetails getFieldDetails(final Class clazz, final String fieldName)
    {
      // The cached map is never null; a class without fields gets the shared empty map, so an
      // unknown field name yields null.
      Map<String, FieldDetails> mapForClass = getFieldMap(clazz);
      return mapForClass.get(fieldName);
    }

    public Getter getGetter(Class clazz, String fieldName)
    {
      FieldDetails details = getFieldDetails(clazz, fieldName); 
      return (details == null)? null : details.getGetter();
    }

    public Setter getSetter(Class clazz, String fieldName)
    {
      FieldDetails details = getFieldDetails(clazz, fieldName); 
      return (details == null)? null : details.getSetter();
    }

    // delegate to RootObjectFactory
    public Object createObjectToPopulate(MomNode momNode)
    {
      return _rof.createObjectToPopulate(momNode, this);
    }

    public Object getExternalFromPopulated(Object populatedObject, MomNode momNode)
    {
      return _rof.getExternalFromPopulated(populatedObject, momNode, this);
    }

    public Object getObjectToPopulate(Object existingObject, MomNode momNode)
    {
      return _rof.getObjectToPopulate(existingObject, momNode, this);
    }
    
    /**
     * Update this MDG to reflect the existence of a new NamedComponentType
     */
    public void processNewComponentType(Class clazz, NamedComponentType nct, ClassToDad classToDad)
     throws ConfigFileStructureException
    {
       _ci.processNewComponentType(clazz, nct, this, classToDad);
    }
    
    /**
     * Process a newly created MessageDefinitionGroup
     */
    public void processNewMessageDefinitionGroup(MessageDefinitionGroup mdg, ClassToDad classToDad)
     throws ConfigFileStructureException
    {
       _ci.processNewMessageDefinitionGroup(mdg, this, classToDad);
    }
    
    /**
     * Process an already existing MessageDefinitionGroup
     */
    public void processExistingMessageDefinitionGroup(MessageDefinitionGroup mdg, ClassToDad classToDad)
     throws ConfigFileStructureException
    {
       _ci.processExistingMessageDefinitionGroup(mdg, this, classToDad);
    }
    
    private Map<String, FieldDetails> getFieldMap(Class clazz)
    {
       return _fieldCache.get(clazz);
    }
    
    /**
     * A single immutable empty map is shared by every class that has no fields.
     */
    private static final Map<String, FieldDetails> NO_FIELDS_MAP = Collections.emptyMap();
    /**
     * Marker cached for packages outside the scope list; mdgNameFromPackage converts it to null.
     */
    private static final String OUT_OF_SCOPE_PACKAGE = "";
    
    private class SOCProvider implements LazilyLoadedConcurrentCache.ValueProvider<Class, SimpleObjectConverter>
    {
      @Override
      public SimpleObjectConverter provideValue(Class key)
      {
         // The first factory in bean order that claims the class supplies the converter; null when
         // none claims it.
         for (SimpleObjectConverterFactory socf : _socFactories)
         {
            if (socf.canProvideSOCForClass(key))
            {
               return socf.getSOCForClass(key);
            }
         }
         return null;
      }
    }

    private class ClassNameProvider implements LazilyLoadedConcurrentCache.ValueProvider<NamedComponentType, String>
    {
      @Override
      public String provideValue(NamedComponentType key)
      {
         return _cctc.classNameFromComponentType(key, ExternalObjectManager.this);
      }
    }

    /**
     * Wraps both checked lookup failures in the unchecked UnloadableClassException so they can
     * leave provideValue and classFromComponentType.
     */
    private class ClassProvider implements LazilyLoadedConcurrentCache.ValueProvider<NamedComponentType, Class>
    {
      @Override
      public Class provideValue(NamedComponentType key) throws UnloadableClassException
      {
         try
         {
           return _cctc.classFromComponentType(key, ExternalObjectManager.this);
         }
         catch (ForeseenLinkageException e)
         {
            throw new UnloadableClassException(e);
         }
         catch (ClassNotFoundException e)
         {
            throw new UnloadableClassException(e);
         }
      }
    }

    private class NamedComponentTypeProvider implements LazilyLoadedConcurrentCache.ValueProvider<String, NamedComponentType>
    {
      @Override
      public NamedComponentType provideValue(String className)
      {
         return _cctc.componentTypeFromClassName(className, ExternalObjectManager.this);
      }
    }

    private class NamedComponentTypeNameProvider implements LazilyLoadedConcurrentCache.ValueProvider<String, String>
    {
      @Override
      public String provideValue(String className)
      {
         return _cctc.componentTypeNameFromClassName(className, ExternalObjectManager.this);
      }
    }

    private class MdgProvider implements LazilyLoadedConcurrentCache.ValueProvider<String, String>
    {
      @Override
      public String provideValue(String packageName)
      {
         // With scope {"com.a"}, a request for "com.b" returns the marker without consulting _mpc;
         // with no scope list every package is passed to _mpc.
         if (_packagesInScope != null)
         {
           if (_packagesInScope.contains(packageName) == false)
           {
              return OUT_OF_SCOPE_PACKAGE; // Do not write; this is not in the package list.
           }
         }
         return _mpc.mdgNameFromPackage(packageName);
      }
    }

    private class PackageProvider implements LazilyLoadedConcurrentCache.ValueProvider<String, String>
    {
      @Override
      public String provideValue(String mdgName)
      {
         return _mpc.packageNameFromMdg(mdgName);
      }
    }

    /**
     * Builds the field map for a class from its superclass's map plus the fields it declares. The
     * superclass map is itself built through the cache, so the chain is walked recursively. It
     * stops at a superclass with no DAD equivalent, such as one whose package has no MDG.
     */
    private class FieldProvider implements LazilyLoadedConcurrentCache.ValueProvider<Class, Map<String, FieldDetails>>
    {
      @Override
      public Map<String, FieldDetails> provideValue(Class clazz)
      {
         Map<String, FieldDetails> fmap = null;

         Class superClass = clazz.getSuperclass();
         if (superClass != null)
         {
           if (!classHasNoDadEquivalent(superClass))
           {
             // Superclass entries go in first so that same-named fields of the class overwrite
             // them: with super fields id and name and own fields name and age, the result holds
             // super id, own name and age.
             Map<String, FieldDetails> superClassMap = getFieldMap(superClass);
             if (superClassMap.size() > 0)
             { // we will only build this map if the object has fields!
               fmap = new HashMap<String, FieldDetails>();
               fmap.putAll(superClassMap);
             }
           }
         }
         List<FieldDetails> fields = discoverFields(clazz);
         if (!fields.isEmpty())
         {
            if (fmap == null)
            {
              fmap = new HashMap<String, FieldDetails>();
            }
            for (FieldDetails fd : fields)
            {
               fmap.put(fd.getFieldName(), fd);
            }
         }
         // Callers get a read-only view, so the cached map cannot be altered through
         // getFieldDetails users.
         return (fmap == null)? NO_FIELDS_MAP : Collections.unmodifiableMap(fmap);
      }
    }

    /**
     * The constructors are private, so only this manager creates it, and only to wrap the two
     * lookup failures.
     */
    public static class UnloadableClassException extends RuntimeException
    {
      private UnloadableClassException(ForeseenLinkageException cause)
      {
         super(cause);
      }

      private UnloadableClassException(ClassNotFoundException cause)
      {
         super(cause);
      }
    }    
    
}
