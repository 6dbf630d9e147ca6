package com.zenvavio.transformer.configfiles;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.dad.HasProject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Searchable;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.TruncationUtils;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;
import com.zenvavio.util.ClassName;
import com.zenvavio.validation.ValidatedValue;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A {@link ConfigObject} holds the structure and content of a configuration object, usually one
 * decoded from a {@link ConfigFile}.  ConfigObjects form a hierarchy: a root object may contain
 * nested ConfigObjects, {@link SmartReference}s to other config files and simple validated values.
 * <p>
 * <code>ConfigObject</code>s can be used inside a config file or in isolation.  When contained in a
 * config file the root ConfigObject holds a reference to the ConfigFile.  A ConfigObject may not be in
 * a config file context because:
 * <ol>
 * <li>it was constructed in isolation from a config file;</li>
 * <li>it is part of a tree of ConfigObjects and is not the root object of a config file.</li>
 * </ol>
 * <p>
 * <code>ConfigObjects</code> expose their data as fields via the ConfigDecodable interface, driven by
 * the field descriptors supplied by subclasses.
 */
public abstract class ConfigObject implements ConfigDecodable,
                                     HasProject,
                                     Finishable, DefinedInConfigFile
{
   protected static final SmartReference[] EMPTY_SMARTREF_ARRAY = new SmartReference[0];
   protected static final ConfigObject[] EMPTY_NESTEDOBJ_ARRAY = new ConfigObject[0];
   protected static final ValidatedValue[] EMPTY_SIMPLE_ARRAY = new ValidatedValue[0];
   private int _referenceState = SmartReference.NAME_ONLY;
   private boolean _snafu = false;
   private boolean _runtimeLoaded;
   private BuildDesignTimeState _bdtInProgress = null;
   private boolean _hasBeenValidated = false;
   private boolean _hasPrimitiveContentError = false;
   private boolean _hasNonPrimitiveContentError = false;
   private boolean _childHasPrimitiveContentError = false;
   private boolean _childHasNonPrimitiveContentError = false;
   private String _xmlConfigName = null;

   /** the ConfigObject containing this one; null if this is a root object */
   private ConfigObject _containingObject;
   protected ConfigObject _rootObject = this;
   
   private ConfigFile _configFile;
   private Project _project;

   private ConfigObject[] _nestedObjectCache;
   private SmartReference[] _smartReferenceCache;

   protected ConfigObject()
   {
      init();
   }

   protected static final short BDT_DO_LOCAL = 0;
   protected static final short BDT_DO_WHOLE_TREE = 1;
   protected static final short BDT_IGNORE = 2;

   private class BuildDesignTimeState
   {
      private Object _initiation;
      private List<EventObject> _pendingEvents = null;
      private boolean _clearingPendingEvents = false;
      private boolean _finished = false;
      private boolean _impliesReResolveReferences;
      private int _initiationHash;
      private short _bdtProcess;


      int getPendingEventCount()
      {
         return (_pendingEvents == null) ? 0 : _pendingEvents.size();
      }

      void addPendingEvent(EventObject event)
      {
         // Events may only be deferred while a build is still in progress.
         assert !isFinished();
         // Without a config file there is nothing to deliver the event to, so it is dropped rather
         // than queued.
         if (ConfigObject.this._configFile == null)
         {
            return;
         }
         if (_pendingEvents == null)
         {
            _pendingEvents = new ArrayList<EventObject>();
         }

         _pendingEvents.add(event);
      }

      void clearPendingEvents()
      {
         // While this flag is set, processEventFromSmartRef() drops events raised during delivery
         // instead of queuing them, so clearing cannot loop by refilling the queue.
         _clearingPendingEvents = true;
         ConfigFile cf = ConfigObject.this._rootObject._configFile;
         // Events are delivered in the order they were queued; the size is re-read each pass
         // because delivery may run code that adds more.
         while (_pendingEvents != null && !_pendingEvents.isEmpty())
         {
            Object o = _pendingEvents.remove(0);
            // With no config file on the root the events are still drained, just not delivered.
            if (cf != null)
            {
               if (o instanceof ReferenceChangedEvent)
               {
                  ReferenceChangedEvent event = (ReferenceChangedEvent) o;
                  cf.fireReferenceChangedEvent(event);
               }
               else if (o instanceof RefereeChangedEvent)
               {
                  RefereeChangedEvent event = (RefereeChangedEvent) o;
                  cf.fireRefereeChangedEvent(event);
               }
               else if (o instanceof FileChangedEvent)
               {
                  FileChangedEvent event = (FileChangedEvent) o;
                  cf.fireFileChangedEvent(event);
               }
               else
               {
                  // Only the three event types above are ever queued; any other type is a broken
                  // invariant.
                  throw new IllegalStateException();
               }
            }
         }
         _clearingPendingEvents = false;
      }

      boolean isFinished()
      {
         return _finished;
      }

      void setInitiatingObject(Object initiatingObject)
      {
         _initiation = initiatingObject;
         // The previous hash is captured before it is overwritten so that a repeat of the same
         // initiation can be detected below.
         int lastInitiationHash = _initiationHash;
         if (initiatingObject instanceof RefereeChangedEvent)
         {
            RefereeChangedEvent rce = (RefereeChangedEvent) initiatingObject;
            _initiationHash = rce.originalEvent.hashCode();
            _impliesReResolveReferences = rce.originalEvent.impliesReResolveReferences();
            // A second build for the same initiation escalates: a local build becomes a whole tree
            // build, and any further repeat is ignored, so a repeated notification cannot rebuild
            // endlessly.
            if (_initiationHash == lastInitiationHash)
            {
               if (_bdtProcess == BDT_DO_LOCAL)
               {
                  _bdtProcess = BDT_DO_WHOLE_TREE;
               }
               else
               {
                  _bdtProcess = BDT_IGNORE;
               }
            }
            else if (_impliesReResolveReferences || rce.originalEvent.notifyOnceOnly())
            {
               _bdtProcess = BDT_DO_WHOLE_TREE;
            }
            else
            {
               _bdtProcess = BDT_DO_LOCAL;
            }
         }
         else if (initiatingObject != null)
         {
            _initiationHash = initiatingObject.hashCode();
            _impliesReResolveReferences = false;
            if (_initiationHash == lastInitiationHash)
            {
               if (_bdtProcess == BDT_DO_LOCAL)
               {
                  _bdtProcess = BDT_DO_WHOLE_TREE;
               }
               else
               {
                  _bdtProcess = BDT_IGNORE;
               }
            }
            else
            {
               _bdtProcess = BDT_DO_LOCAL;
            }
         }
         else
         {
            // A null initiation resets the hash to 0 and always asks for a local build, so the
            // next non-null initiation is compared against 0.
            _initiationHash = 0;
            _impliesReResolveReferences = false;
            _bdtProcess = BDT_DO_LOCAL;
         }
         // Clearing the finished flag is what makes bdtIsInProgress() report true until finished()
         // is called.
         _finished = false;
      }

      boolean doLocal()
      {
         return (_bdtProcess == BDT_DO_LOCAL);
      }

      boolean doWholeTree()
      {
         return (_bdtProcess == BDT_DO_WHOLE_TREE);
      }

      void finished()
      {
         _finished = true;
         _initiation = null;
         _impliesReResolveReferences = false;
      }

   }

   public final boolean isRuntimeLoaded()
   {
      return _runtimeLoaded;
   }

   /**
    * Unloads the runtime of the root object, through its config file when it has one.
    */
   private void handleUnloadRuntime()
   {
      if (getRootObject().getConfigFile() != null)
      {
         getRootObject().getConfigFile().unloadRunTime();
      }
      else
      {
         getRootObject().unloadRunTime();
      }
   }

   public ConfigObject getContainingObject()
   {
      return _containingObject;
   }

   public String getXmlConfigName()
   {
      return _xmlConfigName;
   }

   /**
    * Sets the ConfigObject used to contain this one as part of the decoding process.
    *
    * @param anObject the object of which this object is part, or null to detach it
    * @param myName the XML name of this object within its container
    */
   public void setContainingObject(ConfigObject anObject, String myName)
   {
      // An object may be attached only once; it must be detached with null before it can be moved
      // to another container.
      if (_containingObject != null && anObject != null)
      {
         throw new IllegalStateException("Cannot set containing object for a ConfigObject which is already contained");
      }

      if (anObject != null)
      {
         Project newProject = anObject.getProject();
         // A project already set on this object must agree with the new container's project; a
         // null on either side is accepted.
         if (_project != null && newProject != null && _project != newProject)
         {
            throw new IllegalStateException("ConfigObject cannot be attached to a different Project");
         }
      }

      _containingObject = anObject;
      _xmlConfigName = myName;
      ConfigObject newRootObject;
      if (_containingObject == null)
      {
         newRootObject = this;
      }
      else
      {
         newRootObject = _containingObject.getRootObject();
      }
      // The new root is pushed down the whole subtree, so every descendant's _rootObject stays
      // equal to the top of the tree.
      setRootObject(newRootObject);
   }

   public ConfigObject getRootObject()
   {
      return _rootObject;
   }

   private void setRootObject(ConfigObject newRootObject)
   {
      _rootObject = newRootObject;
      // This walks the nested object cache, so the cache must already reflect the current fields
      // when the root changes.
      ConfigObject[] nested = getNestedObjects();
      for (ConfigObject co: nested)
      {
         co.setRootObject(newRootObject);
      }
   }

   /**
    * Find the config file associated with this ConfigObject if
    * it is associated at present.
    *
    * @return the associated configuration file or null if not associated
    */
   public ConfigFile getConfigFile()
   {
      return _configFile;
   }

   /** {@inheritDoc} */
   @Override
   public ConfigFile getDefiningConfigFile()
   {
      return _rootObject.getConfigFile();
   }

   /**
    * Sets the ConfigFile to be used with this ConfigObject.  Illegal states
    * lead to an {@link IllegalStateException} being thrown.
    *
    * @param aFile the ConfigFile to associate this ConfigObject with - null to remove association
    */
   void setConfigFile(ConfigFile aFile)
   {
      // Setting the same file again, including null when already null, is a no-op.
      if (aFile == _configFile)
      {
         return;
      }
      
      if (aFile == null)
      {
         // Only an object whose references are dormant (state 0) can be separated from its file.
         if (_referenceState != SmartReference.NAME_ONLY)
         {
            throw new IllegalStateException("Cannot separate ConfigObject from ConfigFile when active");
         }
         _configFile = null;
      }
      else
      {
         // A file can only be attached to an object that has none; detach with null first.
         if (_configFile != null)
         {
            throw new IllegalStateException("ConfigObject cannot be attached to a different ConfigFile");
         }
         Project p = aFile.getProject();
         if (_project != null && _project != p)
         {
            throw new IllegalStateException("ConfigObject cannot be attached to a different Project");
         }
         _configFile = aFile;

         // References are resolved by name as soon as the file is attached; instantiation follows
         // only when the project asks to maintain references.
         reveillezReferences();
         if (p != null && p.getMaintainReferences())
         {
            instantiateAllReferences();
         }
      }
   }

   /**
    * Sets the <code>Project</code> object on this ConfigObject when it is used without being attached to a config file.
    * This method can only be called on a ConfigObject which is itself the root of its hierarchy.
    *
    * @param aProject the Project to associate with the <code>ConfigObject</code>
    */
   public void setProject(Project aProject)
   {
      // With a file attached, the project can only be "set" to the file's own project.
      if (_configFile != null && aProject != _configFile.getProject())
      {
         throw new IllegalStateException("Cannot set the Project to another Project if previously set.");
      }
      // Nested objects always take their project from the root, so only a root may hold its own
      // project.
      if (_rootObject != this)
      {
         throw new IllegalStateException("Project cannot be explicitly set for an attached ConfigObject");
      }
      _project = aProject;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public Project getProject()
   {
      // The file's project always wins over the project field; a nested object then defers to its
      // root, and a root without a file uses the field.
      if (_configFile != null)
      {
         return _configFile.getProject();
      }

      // not in a file: a nested object takes the project of its root

      if (_rootObject != this)
      {
         return _rootObject.getProject();
      }
      
      return _project;
   }
   
   /**
    * Subclasses may override this method and return true to suppress repeated notifications.
    * @return  boolean indicating whether repeated notifications are suppressed
    */
   protected boolean suppressRepeatedRefereeChangedNotifications()
   {
      return false;
   }

   protected boolean affectsReferenceResolution()
   {
      return false;
   }

   /**
    * Provides an empty set of field descriptors.
    * 
    * @return the field descriptors for this {@link ConfigObject}
    */
   protected OrderedXMLFieldDescriptors getDescriptors() 
   {
      return OrderedXMLFieldDescriptors.EMPTY_DESCRIPTORS;
   }

   /**
    * Subclasses provide the initialisation of their own internal fields here.
    * It is called from the constructor and before decoding from XML.
    */
   public abstract void init();

   /**
    * Applies default values to fields.  Called at the end of construction, after
    * {@link #endConstructionImpl(ConfigDecodableDecoder, ConfigDecodable)}.  Subclasses override
    * this where fields have default values.
    */
   public void applyDefaults()
   {
   }

   protected boolean isDesignTimeSnafu()
   {
      // An object is snafu only when it is GroupRelated and its group reference is present but not
      // in state 2; with no group reference it is never snafu.
      if (this instanceof GroupRelated)
      {
         GroupRelated groupRelated = (GroupRelated)this;
         GroupReference ref = groupRelated.getGroupReference();
         if (ref != null)
         {
            return (ref.getState() != SmartReference.TICKETY_BOO);
         }
      }
      return false;
   }

   /**
    * Design time build hook called before the nested objects are built.
    */
   protected void buildDesignTime1PreChildren() {}

   protected void buildDesignTime1PostChildren() {}

   /**
    * Second design time build hook, run during problem checking, for data that depends on
    * data held elsewhere in the tree.
    */
   protected void buildDesignTime2PreChildren() {}

   protected void buildDesignTime2PostChildren() {}

   protected void unbuildDesignTime() {}

   protected void unbuildRunTime()
   {
   }

   final void unloadRunTime()
   {
      // Runtime can only be unloaded from the root, so a subtree can never be unloaded on its own.
      if (_containingObject != null)
      {
         throw new IllegalStateException("don't regress state of nested objects");
      }
      if (!isRuntimeLoaded())
      {
         return;
      }
      recursivelyUnloadRunTime();
   }

   private void recursivelyUnloadRunTime()
   {
      // Each object unbuilds its own runtime before its nested objects do.
      unbuildRunTime();
      _runtimeLoaded = false;
      for (ConfigObject nested : getNestedObjects())
      {
         nested.recursivelyUnloadRunTime();
      }
   }

   protected boolean isTopOfValidationHierarchy()
   {
      return false;
   }

   private void startBdtInProgress(Object initiatingObject)
   {
      // Any design time build first unloads the runtime of the whole tree, so runtime state never
      // outlives a design time change.
      handleUnloadRuntime();

      if (_bdtInProgress == null)
      {
         _bdtInProgress = new BuildDesignTimeState();
      }
      else if (!_bdtInProgress.isFinished())
      {
         // Builds do not nest; callers check bdtIsInProgress() first or defer their event.
         throw new IllegalStateException("startBdtInProgress called while still active");
      }
      _bdtInProgress.setInitiatingObject(initiatingObject);
   }

   private void clearBdtInProgress()
   {
      // deliver the events deferred while the build was in progress
      _bdtInProgress.clearPendingEvents();

      _bdtInProgress.finished();
   }

   /**
    * {@inheritDoc}
    * 
    * Returns a new instance for a nested element, this object for other fields
    * and null for an unknown field.
    */
   @Override
   public ConfigDecodable getHandler(String qName) throws InvocationTargetException, IllegalAccessException, InstantiationException, ConfigFileStructureException
   {
      // An unknown name returns null rather than throwing, so the decoder can treat it as not
      // handled here.
      XMLFieldDescriptor desc = getDescriptors().get(qName);
      if (desc == null)
      {
         return null;
      }
      // Descriptor type 1 is a nested element and gets a fresh instance from the descriptor's
      // no-argument constructor; every other field is decoded into this object.
      if (desc.xfdType == XMLFieldDescriptor.NESTED)
      {
         return (ConfigDecodable) desc.constructor.newInstance((Object[]) null);
      }
      return this;
   }

   /**
    * Sets the value of a nested element field.
    *
    * @param qName  the element description qualified name
    * @param value the object decoded for the field
    */
   @Override
   public void setObjectValue(String qName, Object value) throws ConfigFileStructureException, InvocationTargetException, IllegalAccessException
   {
      XMLFieldDescriptor desc = getDescriptors().get(qName);
      if (desc == null)
      {
         throw new ConfigDecodableDecoder.UnrecognisedFieldException(qName + " is not a recognised field");
      }
      // Types 1 and 9 take object values; all other types must arrive through setStringValue().
      if (desc.xfdType == XMLFieldDescriptor.NESTED ||
          desc.xfdType == XMLFieldDescriptor.PROPERTYVALUE)
      {
         // The occurrence count is raised before the field is set, so a value over the maximum is
         // rejected and never stored.
         checkMaxOccurrences(desc);
         desc.setField(this, value);   // add the object value to the field
      }
      else
      {
         throw new ConfigDecodableDecoder.UnrecognisedFieldException(qName + " object value should only be set for a nested element not a simple type ");
      }
   }

   /**
    * Set the String value of a simple type field.
    *
    * @param qName  the element description qualified name
    * @param value the element value in the file
    */
   @Override
   public void setStringValue(String qName, String value) throws ConfigFileStructureException,
                                                                 InvocationTargetException,
                                                                 IllegalAccessException,
                                                                 InstantiationException
   {
      XMLFieldDescriptor desc = getDescriptors().get(qName);
      if (desc == null)
      {
         throw new ConfigDecodableDecoder.UnrecognisedFieldException(qName + " is not a recognised field");
      }
      if (desc.xfdType == XMLFieldDescriptor.NESTED ||
          desc.xfdType == XMLFieldDescriptor.PROPERTYVALUE)
      {
         throw new ConfigDecodableDecoder.UnrecognisedFieldException(qName + " string value can only be set for a simple type not a nested element ");
      }
      checkMaxOccurrences(desc);

      Object valueObject = desc.objectFromString(this, value);
      desc.setField(this, valueObject);
   }

   /**
    * Starts decoding: sets up the occurrence counts for the fields.
    *
    * @param decoder the decoder that the obj is currently being decoded by
    * @param parent the parent of this object
    */
   @Override
   public void beginConstruction(ConfigDecodableDecoder decoder, ConfigDecodable parent)
   {
      // One counter per descriptor, by descriptor index; a non-null array also marks the object as
      // under construction.
      _occurrences = new int[getDescriptors().size()];
   }

   /**
    * Called when decoding of this object is complete.  Allows the object to do
    * final checks and apply defaults.
    *
    * @param decoder the decoder that the obj is currently being decoded by
    * @param parent the parent of this object
    */
   @Override
   public void endConstruction(ConfigDecodableDecoder decoder, ConfigDecodable parent)
         throws ConfigFileStructureException
   {
      // The order is subclass checks, then defaults, then the counters are dropped; defaults
      // therefore cannot see the occurrence counts.
      endConstructionImpl(decoder, parent);
      applyDefaults();
      clearOccurrenceArray();
   }

   /**
    * Subclasses should provide this method if they have specific work to do during construction.
    *
    * @param decoder the decoder that the obj is currently being decoded by
    * @param parent the parent of this object
    */
   protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
         throws ConfigFileStructureException
   {
   }

   /**
    * Do sanity checks for a complete parsed ConfigObject
    *
    * @param localDescriptors the field descriptors for the <code>ConfigObject</code> being checked
    * @param descriptorOffset offset of local field descriptors within the full set
    * @param isChoice whether we're expecting one of a set of potential sub elements to match
    * @param object the ConfigObject whose fields have been populated
    * @exception ConfigFileStructureException if structural problems
    */
   protected static void endConstruction(OrderedXMLFieldDescriptors localDescriptors,
                                         int descriptorOffset,
                                         boolean isChoice,
                                         ConfigObject object) throws ConfigFileStructureException
   {
      String seenElementName = null;
      int minimumOfChoiceMinima = Integer.MAX_VALUE;
      int descriptorCount = localDescriptors.size();
      
      for (int i = 0; i < descriptorCount; i++)
      {
         XMLFieldDescriptor xfd = localDescriptors.get(i);
         // descriptorOffset lets a subclass check only its own descriptors within the full
         // occurrence array of the object.
         int occurrenceCount = object._occurrences[descriptorOffset + i];

         int minOccursAllowed = xfd.minOccurs;
         
         // In a choice, only element fields (representation 1) take part; at most one of them may
         // appear.
         if (isChoice && xfd.xmlRepresentation == XMLFieldDescriptor.ELEMENT_REP)
         {
            if (occurrenceCount > 0)
            {
               if (seenElementName != null)
               {
                  throw new ConfigFileStructureException(ClassName.getUnqualifiedClassName(object) +
                                                         " must be a choice - cannot specify both " +
                                                         seenElementName + " and " + xfd.xmlName);
               }
               seenElementName = xfd.xmlName;
            }
            else
            {
               // An unchosen member of a choice is not held to its own minimum; the choice as a
               // whole is checked after the loop.
               minOccursAllowed = 0; // in a choice any currently zero need not be verified
            }

            // The smallest member minimum decides whether the choice may be empty: if any member
            // has minOccurs 0, no element is needed.
            if (xfd.minOccurs < minimumOfChoiceMinima)
            {
               minimumOfChoiceMinima = xfd.minOccurs;
            }
         }
         
         // A required single field (min 1, max 1) that is missing gets its own message rather than
         // the count message below.
         if (minOccursAllowed == 1 &&
             xfd.maxOccurs == 1 &&
             occurrenceCount == 0)
         {
            throw new ConfigFileStructureException("'" + ClassName.getUnqualifiedClassName(object) +
                                                   "' must include specification for '" + xfd.xmlName + "'");
         }
         
         if (minOccursAllowed > occurrenceCount)
         {
            throw new ConfigFileStructureException("'" + ClassName.getUnqualifiedClassName(object) +
                                                   "' must include at least " + xfd.minOccurs +
                                                   " occurrences of '" + xfd.xmlName +
                                                   "' - only found " + occurrenceCount);
         }
      }
      // For example, members with minimums 1 and 2 and no element present fail here, while a
      // member with minimum 0 would allow the empty choice.
      if (isChoice && seenElementName == null && minimumOfChoiceMinima > 0)
      {
         throw new ConfigFileStructureException(ClassName.getUnqualifiedClassName(object) + " must include at least one element");
      }
   }

   protected void clearOccurrenceArray()
   {
      _occurrences = null;  // done decoding
   }

   protected boolean isUnderConstruction()
   {
      return _occurrences != null;
   }

   /**
    * Returns the name of the {@link ConfigObject} if applicable.
    * Not every {@link ConfigObject} is named, so the default is null.
    * 
    * @return a {@link Name} representing the <code>ConfigObject</code> name or null if not set
    */
   @Override
   public Name getName()
   {
      return null;
   }
   
   /**
    * Generate the {@link Truncatable} of this ConfigObject for use in
    * truncated name reporting.  The default implementation generates
    * a Truncatable for the Name field of the ConfigObject.
    * 
    * @return the {@link Truncatable} representing the {@link ConfigObject}
    */
   public Truncatable getTruncatable()
   {
      Name n = getName();
      if (n == null)
      {
         return null;
      }
      return new TruncatableLiteralString(n.toString());
   }

   /**
    * Use this string as a key to identify this object to a user.
    * Do not store this string anywhere or use it in other logic;
    * it doesn't have to be unique.
    *
    * @return the string
    */
   public final String getReportingKey()
   {
      return TruncationUtils.getUntruncatedString(this);
   }

   public final String getMinimalStringRepresentation()
   {
      return TruncationUtils.getMinimalTruncatedString(this);
   }

   public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
   {
   }

   public boolean isInError()
   {
      // Asking any object for its error state validates the whole tree from the root the first
      // time, because the flags are only set by checkProblems().
      if (!_hasBeenValidated)
      {
         _rootObject.checkProblems();
      }
      return (_hasPrimitiveContentError || _hasNonPrimitiveContentError);
   }

   public boolean isChildInError()
   {
      if (!_hasBeenValidated)
      {
         _rootObject.checkProblems();
      }
      return (_childHasPrimitiveContentError || _childHasNonPrimitiveContentError);
   }

   public boolean isThisOrSpecificChildInError()
   {
      // By default this returns the same result as isInError()
      return isInError();
   }

   /**
    * Checks that the name (and, for group related objects, the group) held in a root object
    * match the name and location of its file.
    * 
    * @return null if everything is fine, a string describing the problem otherwise
    */
   public String checkFieldsMatchFileNameAndLocation()
   {
      if (this instanceof RootObject)
      {
         // This assumes every RootObject has a non-null name.
         String objectsName = getName().toString();
         String filesName = getFilesNameToCheck();
         // A root object not in a file has no file name to match, so it is always reported as
         // mismatched.
         if (filesName == null || !filesName.equals(objectsName))
         {
            return "Attribute: name=\"" + objectsName + "\" does not match filename.";
         }
         
         if (this instanceof GroupRelated)
         {
            GroupRelated groupRelated = (GroupRelated)this;
            GroupReference groupReference = groupRelated.getGroupReference();
            // This assumes a GroupRelated root always has a group reference.
            String objectsGroupName = groupReference.toString();
            ConfigFileGroup filesGroup = getFilesGroupToCheck();
            if (filesGroup == null)
            {
               return "Attribute: group=\"" + objectsGroupName + "\" in a file which is not within a group folder";
            }
            if (!checkFilesGroup(filesGroup))
            {
               String filesGroupName = groupReference.getGroupReferenceString(filesGroup);
               return "Attribute: group=\"" + objectsGroupName + "\" does not match definition group name: " + filesGroupName + ".";
            }
         }
      }
      
      return null;
   }

   
   /**
    * Adjusts the name (and, for group related objects, the group) held in a root object
    * so that they match the name and location of its file.
    * 
    * @param originator the ConfigUpdater responsible for the update
    * @return true if updated or false if nothing required
    */
   public boolean alignFieldsWithFileNameAndLocation(ConfigUpdater originator)
   {
      boolean changed = false;
      if (this instanceof RootObject)
      {
         // As in checkFieldsMatchFileNameAndLocation(), the name is assumed to be non-null.
         String objectsName = getName().toString();
         String filesName = getFilesNameToCheck();
         if (this instanceof GroupRelated)
         {
            GroupRelated groupRelated = (GroupRelated)this;
            GroupReference groupReference = groupRelated.getGroupReference();
            ConfigFileGroup filesGroup = getFilesGroupToCheck();

            // Outside a group folder the group reference is left as it is.
            if (filesGroup != null)  // if in group folder
            {
               if (!checkFilesGroup(filesGroup))
               {
                  String filesGroupName = groupReference.getGroupReferenceString(filesGroup);
                  groupRelated.setGroupReference(filesGroupName, originator);
                  changed = true;
               }
            }
         }
         
         // The group is aligned before the name; a null file name counts as a difference and sets
         // a Name built from null.
         if (!objectsName.equals(filesName))
         {
            ((RootObject)this).setName(new Name(filesName), originator);
            changed = true;
         }
      }
      return changed;
   }

   private String getFilesNameToCheck()
   {
      ConfigFile cf = getConfigFile();
      if (cf != null)
      {
         NestedMap parent = cf.getParent();
         // A properties file inside a group folder takes its name from the folder, not from the
         // file itself.
         if (parent instanceof ConfigFileGroup &&
             ((ConfigFileGroup)parent).isAPropertiesFile(cf.getRelativeName()))
         {
            return parent.getRelativeName();
         }
         return cf.getRelativeName();
      }
      return null;
   }

   private ConfigFileGroup getFilesGroupToCheck()
   {
      if (!(this instanceof GroupRelated))
      {
         throw new IllegalStateException("getFilesGroupNameToCheck() should only be called on GroupRelated");
      }
      GroupRelated groupRelated = (GroupRelated)this;
      GroupReference groupReference = groupRelated.getGroupReference();

      ConfigFile cf = getConfigFile();
      // The cast assumes the file's parent, and each further parent, is either a ConfigFileGroup
      // or null.
      ConfigFileGroup parent = (cf == null) ? null: (ConfigFileGroup)cf.getParent();
      while (parent != null)
      {
         ConfigFileGroupDefinition.Role parentRole = parent.getDefinition().getRole();
         // The nearest enclosing group folder whose definition class fits the reference's group
         // properties class is chosen.
         if (parentRole.getRoleType() == ConfigFileGroupDefinition.RoleType.DEFINITION_NAME)
         {
            Class<?> cfgClass = parentRole.getDefinitionClass();
            if (groupReference.getGroupPropertiesClass().isAssignableFrom(cfgClass))
            {
               return parent;
            }
         }
         
         parent = (ConfigFileGroup)parent.getParent();
      }
      
      return null;
   }

   /**
    * Compares the group folder with the group referred to, first by identity, then by name and
    * role, and finally by the reference string.
    * 
    * @param filesGroup the ConfigFileGroup folder which has a properties file in it 
    * @return true if the reference and its referenced object's name match.
    */
   private boolean checkFilesGroup(ConfigFileGroup filesGroup)
   {
      if (!(this instanceof GroupRelated))
      {
         throw new IllegalStateException("getFilesGroupNameToCheck() should only be called on GroupRelated");
      }
      GroupRelated groupRelated = (GroupRelated)this;
      GroupReference groupReference = groupRelated.getGroupReference();
      
      ConfigFileGroup refGroup = groupReference.configFileGroupForName();
      // Identity is tried first; folders with the same name, role type and definition class count
      // as equal next; the reference string is the last resort.
      if (filesGroup == refGroup)
      {
         return true;
      }
      if (refGroup != null)
      {
         ConfigFileGroupDefinition.Role filesGroupRole = filesGroup.getDefinition().getRole();
         ConfigFileGroupDefinition.Role refGroupRole = refGroup.getDefinition().getRole();
         if (filesGroup.getRelativeName().equals(refGroup.getRelativeName()) &&
             filesGroupRole.getRoleType() == refGroupRole.getRoleType() &&
             filesGroupRole.getDefinitionClass() == refGroupRole.getDefinitionClass())
         {
            return true;
         }
      }
      
      String filesGroupName = groupReference.getGroupReferenceString(filesGroup);
      return groupReference.strequals(filesGroupName);
   }

   /**
    * Can be overridden so that a disabled object is left out of error checking and reporting.
    *
    * @return whether this object is enabled
    */
   public boolean objectIsEnabled()
   {
      return true;
   }
   
   /**
    * Generates the report of errors caused in this {@link ConfigObject}
    * by contained {@link SmartReference}s to {@link ConfigFile}s
    * appending errors found where possible in the {@link ConfigObject}
    * pointed to.  Files already visited are recorded so each is reported once.
    *
    * @param errMsg starting string to which the error messages should be appended
    * @param checkedFiles files that have already been gone through in this trawl
    * @return Appended error message
    */
   public final String getReferenceErrorReport(String errMsg, Set<ConfigFile> checkedFiles)
   {
      StringBuilder locErr = new StringBuilder(errMsg);

      SmartReference[] references = getSmartReferences();
      for (SmartReference ref : references)
      {
         ConfigObject co = ref.getObject();
         ConfigFile refFile = ref.getConfigFile();
         // checkedFiles is shared by the whole trawl and marks files before they are followed, so
         // cycles between files end and each file is reported at most once.
         if (refFile != null && !checkedFiles.contains(refFile))
         {
            checkedFiles.add(refFile); // remember that we have trawled this identity
            if (co != null)
            {
               if (co.objectIsEnabled())
               {
                  if (co.isInError() || co.isChildInError())
                  {
                     String err = co.getErrorReport();
                     // An erroneous object with an empty report of its own has its errors deeper
                     // in its references, so the search follows them instead.
                     if (err.length() == 0)
                     {
                        // might be some errors at another level so report there
                        locErr = new StringBuilder(co.getReferenceErrorReport(locErr.toString(), checkedFiles));
                     }
                     else
                     {
                        locErr.append(err);
                     }
                  }
                  else
                  {
                     // might be some errors at another level so report there
                     if (!(co instanceof GroupPropertiesObject))
                     {
                        locErr = new StringBuilder(co.getReferenceErrorReport(locErr.toString(), checkedFiles));
                     }
                  }
               }
            }
            else if (!refFile.isValid())
            {
               locErr.append(refFile.getErrorReport());
            }
         }
      }

      ConfigObject[] coList = getNestedObjects();
      for (ConfigObject nested : coList)
      {
         if (nested.objectIsEnabled())
         {
            // Each nested object receives the report so far and returns it extended, so the text
            // accumulates across the nested objects.
            locErr = new StringBuilder(nested.getReferenceErrorReport(locErr.toString(), checkedFiles));
         }
      }

      return locErr.toString();
   }
   
   /**
    * Searches from this downwards through the referenced {@link ConfigFile}s
    * for errors, stopping at the first one found.
    * 
    * @param checkedFiles files that have already been gone through in this trawl
    * @return true if any errors found else false
    */
   final boolean refereeHasErrors(Set<ConfigFile> checkedFiles)
   {
      // A disabled object and all its references and descendants count as error free.
      if (!objectIsEnabled())
      {
         return false;
      }

      SmartReference[] references = getSmartReferences();
      for (SmartReference ref : references)
      {
         ConfigFile refFile = ref.getConfigFile();
         if (refFile != null && !checkedFiles.contains(refFile))
         {
            checkedFiles.add(refFile); // remember that we have trawled this identity
            if (refFile.hasErrors())
            {
               return true;
            }
            
            ConfigObject refObject = refFile.getObject();
            if (refObject != null && !(refObject instanceof GroupPropertiesObject))
            {
               boolean errors = refObject.refereeHasErrors(checkedFiles);
               if (errors)
               {
                  return true;
               }
            }
         }
      }

      ConfigObject[] coList = getNestedObjects();
      for (ConfigObject nested : coList)
      {
         boolean errors = nested.refereeHasErrors(checkedFiles);
         if (errors)
         {
            return true;
         }
      }

      return false;
   }
   

   /**
    * Generates the report of errors caused in this {@link ConfigObject}
    * by contained {@link SmartReference}s to {@link ConfigFile}s
    * appending errors found where possible in the {@link ConfigObject}
    * pointed to.
    *
    * @param errMsg starting string to which the error messages should be appended
    * @param checkedFiles files that have already been gone through in this trawl (prevents looping)
    * @return Appended error message
    */
   @Deprecated
   public final String getReferenceErrorReport(String errMsg, HashSet checkedFiles)
   {
      // The raw set is only cast, not copied, so it must contain only ConfigFile elements.
      return getReferenceErrorReport(errMsg, (Set<ConfigFile>)checkedFiles);
   }

   /* --------------- ERROR CHECKING  -------
      Each object records errors in its own primitive content (smart references and simple types)
      and non-primitive content, and separately whether any of its enabled nested objects, at any
      depth, has such errors.  checkProblems() validates this object and all its descendants;
      reCheckSpecificProblems() only recomputes the child flags and design time builds, and
      resetParentsErrorFlags() propagates changed child flags up to the containing objects. */

   /**
    * Checks the primitive content of this object and its descendants and sets
    * the child error flags from the results.
    */
   public final void checkProblems()
   {
      recursivelyCheckProblems(isSnafu());
   }

   private void recursivelyCheckProblems(boolean parentIsSnafu)
   {
      // Flags are marked validated before checking, so isInError() on a descendant during the walk
      // does not start a second full check.
      _hasBeenValidated = true;
      _childHasPrimitiveContentError = false;
      _childHasNonPrimitiveContentError = false;
      checkPrimitiveProblems();
      // Snafu passes downwards: once an ancestor is snafu, no descendant runs its phase 2 build
      // hooks.
      boolean thisIsSnafu = (_snafu || parentIsSnafu);
      // Phase 2 hooks run only when every reference is instantiated (state 2).
      if (_referenceState == SmartReference.TICKETY_BOO && !thisIsSnafu)
      {
         buildDesignTime2PreChildren();
      }
      for (ConfigObject nested : getNestedObjects())
      {
         nested.recursivelyCheckProblems(thisIsSnafu);
         // Child flags are combined after each nested object is fully checked, so they include all
         // deeper levels.
         setChildContentErrorFlagsFromNested(nested);
      }

      if (_referenceState == SmartReference.TICKETY_BOO && !thisIsSnafu)
      {
         buildDesignTime2PostChildren();
      }
   }

   private void reCheckSpecificProblems(boolean parentIsSnafu)
   {
      // the primitive problems of this object are not rechecked here

      boolean thisIsSnafu = (_snafu || parentIsSnafu);
      _childHasPrimitiveContentError = false;
      _childHasNonPrimitiveContentError = false;
      if (_referenceState == SmartReference.TICKETY_BOO && !thisIsSnafu)
      {
         buildDesignTime2PreChildren();
      }
      for (ConfigObject aNested : getNestedObjects())
      {
         aNested.reCheckSpecificProblems(thisIsSnafu);
         setChildContentErrorFlagsFromNested(aNested);
      }

      if (_referenceState == SmartReference.TICKETY_BOO && !thisIsSnafu)
      {
         buildDesignTime2PostChildren();
      }
   }

   private void setChildContentErrorFlagsFromNested(ConfigObject nested)
   {
      // A disabled parent or a disabled child contributes no child errors.
      if (objectIsEnabled() && nested.objectIsEnabled())
      {
         _childHasPrimitiveContentError |= nested._hasPrimitiveContentError;
         _childHasPrimitiveContentError |= nested._childHasPrimitiveContentError;
         _childHasNonPrimitiveContentError |= nested._hasNonPrimitiveContentError;
         _childHasNonPrimitiveContentError |= nested._childHasNonPrimitiveContentError;
      }
   }

   protected final void setHasNonPrimitiveContentError(boolean hasError)
   {
      // A disabled object can clear this flag but never set it.
      if (objectIsEnabled() || !hasError)
      {
         _hasNonPrimitiveContentError = hasError;
      }
   }

   /**
    * @return true if a non-primitive content error has been found in this object
    */
   protected final boolean hasNonPrimitiveContentError()
   {
      return _hasNonPrimitiveContentError;
   }

   protected final boolean hasBeenValidated()
   {
      return _hasBeenValidated;
   }

   public final void resetParentsErrorFlags()
   {
      if (_containingObject == null)
      {
         return;
      }

      // The walk upwards stops at the first parent whose child flags already agree, so an
      // unchanged flag costs only one comparison.
      if (_containingObject._childHasPrimitiveContentError != 
             (_hasPrimitiveContentError || _childHasPrimitiveContentError)
          || _containingObject._childHasNonPrimitiveContentError != 
             (_hasNonPrimitiveContentError || _childHasNonPrimitiveContentError) )
      {
         // the parent's child flags no longer agree with this object, so recompute them and go on upwards
         _containingObject.resetChildErrorFlags();
         _containingObject.resetParentsErrorFlags();
      }
   }

   public final void resetChildErrorFlags()
   {
      _childHasPrimitiveContentError = false;
      _childHasNonPrimitiveContentError = false;
      for (ConfigObject nested : getNestedObjects())
      {
         setChildContentErrorFlagsFromNested(nested);
      }
   }

   public void checkPrimitiveProblems()
   {
      _hasPrimitiveContentError = false;
      if (objectIsEnabled())
      {
         // A Property is checked through its own value only; its references and simple types are
         // not checked here.
         if (this instanceof Property)
         {
            _hasPrimitiveContentError |= ((Property)this).checkValueWithoutContext();
         }
         else
         {
            for (SmartReference reference : getSmartReferences())
            {
               if (!reference.isValid())
               {
                  _hasPrimitiveContentError = true;
               }
            }

            for (ValidatedValue simple : getSimpleTypes())
            {
               if (!simple.isValid())
               {
                  _hasPrimitiveContentError = true;
               }
            }
         }
      }
      // The snafu flag is only refreshed once references are instantiated, because a group
      // reference state is meaningless before then.
      if (_referenceState == SmartReference.TICKETY_BOO)
      {
         _snafu = isDesignTimeSnafu();
      }
   }

   /* --------------- End Error Checking ---------------------------------------*/

   public final String getErrorReport()
   {
      ErrorReportRecursion rec = new ErrorReportRecursion();
      rec.recurse(this);
      return rec.getErrorString();
   }

   public final List<ConfigObject> getErrorObjects()
   {
      List<ConfigObject> list = new ArrayList<ConfigObject>();
      new AllErrorObjectsRecursion(list).recurse(this);

      return list;
   }

   public final List<ConfigObject> getRelevantErrorObjects(ConfigObjectRelevanceAssessor relevanceAssessor)
   {
      Map<ConfigObject, Boolean> map = new LinkedHashMap<ConfigObject, Boolean>();
      new RelevantErrorObjectsRecursion(relevanceAssessor, map).recurse(this);
      List<ConfigObject> list = new ArrayList<ConfigObject>();
      for (Map.Entry<ConfigObject, Boolean> entry : map.entrySet())
      {
         if (entry.getValue())
         {
            list.add(entry.getKey());
         }
      }

      return list;
   }

   public final ConfigObject getNextRelevantErrorObject(ConfigObjectRelevanceAssessor relevanceAssessor, ConfigObject previous)
   {
      Map<ConfigObject, Boolean> map = new LinkedHashMap<ConfigObject, Boolean>();
      new RelevantErrorObjectsRecursion(relevanceAssessor, map).recurse(this);

      // return the first relevant error object after previous,
      // wrapping round to the first one if there is none after it

      boolean beforeStart = (previous != null && map.containsKey(previous));
      ConfigObject firstError = null;

      for (Map.Entry<ConfigObject, Boolean> entry : map.entrySet())
      {
         if (entry.getValue())
         {
            if (! beforeStart)
            {
               return entry.getKey();
            }

            if (firstError == null)
            {
               firstError = entry.getKey();
            }
         }
         
         // The key is compared after the value check, so previous itself is never returned unless
         // it is the only relevant error (through the wrap).
         if (beforeStart && entry.getKey().equals(previous))
         {
            beforeStart = false;
         }
      }

      return firstError;
   }

   /**
    * Does the same work as the equivalent internal method getSmartReferences() but returns
    * a copy of the array so that clients cannot alter the internal array.
    * @return an array of the SmartReferences in this node
    */
   public SmartReference[] getSmartReferencesPublic()
   {
      SmartReference [] refs = getSmartReferences();
      int len = refs.length;
      SmartReference [] copy = new SmartReference[len];
      System.arraycopy(refs, 0, copy, 0, len);
      return copy;
   }

   /**
    * @return an array of the SmartReferences in this node
    */
   protected SmartReference[] getSmartReferences()
   {
      // The cache is filled on first use and cleared by clearFieldCaches() and on every update
      // notification; callers must not modify the shared array.
      if (_smartReferenceCache == null)
      {
         _smartReferenceCache = getFieldValuesOfTypeSmartReference();
      }
      return _smartReferenceCache;
   }

   public int getComparisonOrder(ConfigObject nested1, ConfigObject nested2)
   {
      if (nested1.getContainingObject() != this)
      {
         throw new IllegalArgumentException("nested1 must be contained in this");
      }
      if (nested2.getContainingObject() != this)
      {
         throw new IllegalArgumentException("nested2 must be contained in this");
      }
      if (nested1 == nested2)
      {
         return 0;
      }

      // Called only to fill _nestedObjectCache, which the loop reads directly.
      getNestedObjects();
      for (ConfigObject co: _nestedObjectCache)
      {
         if (co == nested1)
         {
            return -1;
         }
         if (co == nested2)
         {
            return 1;
         }
      }

      // Whichever of the two comes first in the field order sorts first; -1 is also returned if
      // neither is found.
      return -1;
   }

   /**
    * For loading and unloading nested objects
    * @return an array of the configobjects in this node
    */
   protected ConfigObject[] getNestedObjects()
   {
      if (_nestedObjectCache == null)
      {
         _nestedObjectCache = getFieldValuesOfTypeNested();
      }
      return _nestedObjectCache;
   }

   /**
    * @return the simple type values of this ConfigObject
    */
   protected ValidatedValue[] getSimpleTypes()
   {
      return getFieldValuesOfTypeSimple();
   }

   protected void clearFieldCaches()
   {
      _nestedObjectCache = null;
      _smartReferenceCache = null;
   }

   /**
    * Called from {@link ConfigObject#getNestedObjects()}; overridden where applicable.
    * @return the field values that are instances of the class {@link ConfigObject}
    */
   protected ConfigObject[] getFieldValuesOfTypeNested()
   {
      return EMPTY_NESTEDOBJ_ARRAY;
   }

   /**
    * Called from {@link ConfigObject#getSmartReferences()}; overridden where applicable.
    * @return the field values that are instances of the class {@link SmartReference}
    */
   protected SmartReference[] getFieldValuesOfTypeSmartReference()
   {
      return EMPTY_SMARTREF_ARRAY;
   }

   /**
    * Called from {@link ConfigObject#getSimpleTypes()}; overridden where applicable.
    * @return the simple type values that must be validated
    */
   protected ValidatedValue[] getFieldValuesOfTypeSimple()
   {
      return EMPTY_SIMPLE_ARRAY;
   }

   private void setRuntimeReference(SmartReference ref) throws ConfigFileStructureException, ConfigFileContentException
   {
      ref.instantiate();
      int state = ref.getState();
      ConfigFile referredToFile = ref.getConfigFile();
      // State 2 leads to loading the runtime of the referred file, if it holds a config object.
      if (state == SmartReference.TICKETY_BOO)
      {
         if (referredToFile.relatesToConfigObject())
         {
            referredToFile.loadRunTime();
         }
      }
      else if (state != SmartReference.NULL_REFERENCE && state == SmartReference.REFEREE_ERROR)
      {
         ConfigFileStructureException se = referredToFile.getStructureException();
         if (se != null)
         {
            throw se;
         }
         throw new ConfigFileStructureException(referredToFile, "No content");
      }
   }

   /**
    * Loads the runtime of the config files referenced from here.
    * @throws ConfigFileStructureException if there's problems
    * @throws ConfigFileContentException if there's problems
    */
   protected void setRuntimeReferences() throws ConfigFileStructureException, ConfigFileContentException
   {
      if (this instanceof Property)
      {
         Object value = ((Property)this).getValue();
         if (value instanceof SmartReference)
         {
            setRuntimeReference((SmartReference)value);
         }
      }

      for (SmartReference ref : getSmartReferences())
      {
         setRuntimeReference(ref);
      }
   }

   /**
    * Detaches this ConfigObject, unloads its runtime and releases its references.
    */
   @Override
   public final void finished()
   {
      // Detaching first makes this a root, which unloadRunTime() requires.
      setContainingObject(null, null);
      if (_runtimeLoaded)
      {
         unloadRunTime();
      }
      if (bdtIsInProgress())
      {
         clearBdtInProgress();
      }
      // Reference release happens last, after runtime unloading and any pending events.
      dormezReferences();
   }

   /**
    * Resolves the names of all SmartReference fields of this object and
    * all its children, provided the root object is in a config file.
    */
   protected final void reveillezReferences()
   {
      // Only dormant objects (state 0) are woken, so calling this again does nothing.
      if (_referenceState != SmartReference.NAME_ONLY)
      {
         return;
      }

      // Names are resolved only once the root has a file; the state stays 0 until then, so a later
      // setConfigFile() can still wake the tree.
      if (getRootObject().getConfigFile() == null)
      {
         return; 
      }

      for (SmartReference reference : getSmartReferences())
      {
         reference.resolveName();
      }

      for (ConfigObject nested : getNestedObjects())
      {
         nested.reveillezReferences();
      }
      // The state moves to 1 only after all descendants have been woken.
      _referenceState = SmartReference.NOT_LOADED;
   }

   /**
    * Releases all the SmartReference fields of this object and
    * all its descendants, and unbuilds their design time.
    */
   protected void dormezReferences()
   {
      // Already dormant subtrees are skipped; otherwise children are put to sleep before this
      // object unbuilds and is reset to state 0.
      if (_referenceState == SmartReference.NAME_ONLY)
      {
         return; 
      }

      for (SmartReference reference : getSmartReferences())
      {
         reference.finished();
      }

      for (ConfigObject nested : getNestedObjects())
      {
         nested.dormezReferences();
      }

      for (ValidatedValue simple : getFieldValuesOfTypeSimple())
      {
         if (simple instanceof Finishable)
         {
            ((Finishable)simple).finished();
         }
      }
      unbuildDesignTime();
      // Clearing the validated flag makes the next error query run checkProblems() again.
      _hasBeenValidated = false;
      _referenceState = SmartReference.NAME_ONLY;
   }

   /**
    * Instantiates all referenced objects recursively, builds the design time and checks problems.
    * May only be called on a root object.
    */
   public final void instantiateAllReferences()
   {
      mustBeRoot();
      // A build already running will cover this request, and state 2 means everything is already
      // instantiated.
      if (bdtIsInProgress())
      {
         return;
      }
      if (_referenceState == SmartReference.TICKETY_BOO)
      {
         return;
      }

      startBdtInProgress(null);
      // Phase 1 builds for the whole tree complete before checkProblems() runs the phase 2 hooks.
      recursivelyInstantiateAllReferences(false);
      checkProblems();
      clearBdtInProgress();
   }

   private void recursivelyInstantiateAllReferences(boolean parentIsSnafu)
   {
      // The state is set before the children are visited, so setChildState() on this object
      // already passes on state 2.
      _referenceState = SmartReference.TICKETY_BOO;

      for (SmartReference reference : getSmartReferences())
      {
         reference.instantiate(true);
      }
      // Snafu is decided after this object's references are instantiated, because it reads a group
      // reference state.
      _snafu = isDesignTimeSnafu();
      boolean thisIsSnafu = (_snafu || parentIsSnafu);
      if (!thisIsSnafu)
      {
         buildDesignTime1PreChildren();
      }
      for (ConfigObject aNested : getNestedObjects())
      {
         aNested.recursivelyInstantiateAllReferences(thisIsSnafu);
      }
      if (!thisIsSnafu)
      {
         buildDesignTime1PostChildren();
      }
   }

   /**
    * Called from outside to indicate that references may now resolve to different files.
    *
    * @param reason an externally generated reason for the reference resolution
    */
   public void reResolveAllReferences(ReferenceResolutionRequest.Reason reason)
   {
      switch (reason)
      {
         // NEW_FILE and BULK_CHANGE are refused here; only other reasons may be requested from
         // outside.
         case NEW_FILE:
         case BULK_CHANGE:
            throw new IllegalArgumentException(reason + " is a reserved Reason");
         default:
            reResolveAllReferences(new ReferenceResolutionRequest(reason, this));
      }
   }

   /**
    * Called to indicate that references may now resolve to different files.
    *
    * @param request the reference resolution request
    */
   protected void reResolveAllReferences(ReferenceResolutionRequest request)
   {
      mustBeRoot();
      // A dormant tree has nothing resolved, and a running build will pick up the change itself.
      if (_referenceState == SmartReference.NAME_ONLY)
      {
         return;
      }
      if (bdtIsInProgress())
      {
         return;
      }

      startBdtInProgress(request);
      recursivelyReResolveAllReferences(false, false);

      // problems are only rechecked if events were generated

      if (_referenceState == SmartReference.TICKETY_BOO && _bdtInProgress.getPendingEventCount() > 0)
      {
         checkProblems();
      }

      clearBdtInProgress();
   }

   /**
    * Re-resolves the references of this object and its descendants, rebuilding the
    * design time where the resolution changed or the snafu state changed.
    *
    * @param parentIsSnafu whether an ancestor is now snafu
    * @param parentWasSnafu whether an ancestor was snafu before
    */
   private void recursivelyReResolveAllReferences(boolean parentIsSnafu, boolean parentWasSnafu)
   {
      // Counting the root's pending events before and after this object's resolution shows whether
      // any of its references changed.
      int countBefore = _rootObject._bdtInProgress.getPendingEventCount();

      for (SmartReference reference : getSmartReferences())
      {
         reference.resolveName();
      }

      boolean thisWasSnafu = (_snafu || parentWasSnafu);
      checkPrimitiveProblems();
      // The snafu flag is read here but not stored, so _snafu still holds its old value
      // afterwards.
      boolean thisIsSnafu = (parentIsSnafu || isDesignTimeSnafu());

      for (ConfigObject nested : getNestedObjects())
      {
         nested.recursivelyReResolveAllReferences(thisIsSnafu, thisWasSnafu);
         setChildContentErrorFlagsFromNested(nested);
      }

      if (_referenceState == SmartReference.TICKETY_BOO)
      {
         if (thisIsSnafu)
         {
            unbuildDesignTime();
         }
         else if (thisWasSnafu || _rootObject._bdtInProgress.getPendingEventCount() > countBefore)
         {
            buildDesignTime1PostChildren();
         }
      }
   }

   private void recursivelyBuildDesignTime1Post(boolean parentIsSnafu, boolean reResolveReferences)
   {
      _snafu = isDesignTimeSnafu();
      boolean thisIsSnafu = parentIsSnafu || _snafu;

      // if we should re-resolve the references do it now
      if (reResolveReferences)
      {
         for (SmartReference reference : getSmartReferences())
         {
            reference.resolveName();
         }
      }

      // Below state 2 nothing is built, so children are not visited either, although references
      // may still have been re-resolved.
      if (_referenceState == SmartReference.TICKETY_BOO)
      {
         for (ConfigObject aNested : getNestedObjects())
         {
            aNested.recursivelyBuildDesignTime1Post(thisIsSnafu, reResolveReferences);
         }
         // Children are rebuilt before their parent, so a parent's post-children hook sees built
         // children.
         if (thisIsSnafu)
         {
            unbuildDesignTime();
         }
         else
         {
            buildDesignTime1PostChildren();
         }
      }
   }

   /**
    * Brings the reference ref into the same reference state as this object.
    *
    * @param ref the reference; ignored if null
    */
   protected void setReferenceState(SmartReference ref)
   {
      if (ref == null)
      {
         return;
      }

      // Maps the object's state onto the reference: 0 releases it, 1 resolves its name, 2
      // instantiates it.
      switch (_referenceState)
      {
         case SmartReference.NAME_ONLY:
            ref.finished();
            break;

         case SmartReference.NOT_LOADED:
            ref.resolveName();
            break;

         case SmartReference.TICKETY_BOO:
            ref.instantiate(true);
            break;
      }
   }

   /**
    * Brings the child object into the same reference state as this object,
    * and validates it if this object has been validated.
    *
    * @param child the child object; ignored if null
    */
   protected void setChildState(ConfigObject child)
   {
      if (child == null)
      {
         return;
      }

      boolean thisIsSnafu = isSnafu();
      switch (_referenceState)
      {
         case SmartReference.NAME_ONLY:
            child.dormezReferences();
            break;
         case SmartReference.NOT_LOADED:
            child.reveillezReferences();
            break;
         case SmartReference.TICKETY_BOO:
            child.recursivelyInstantiateAllReferences(thisIsSnafu);
            break;
      }

      // propagate a validated state
      if (_hasBeenValidated && !child._hasBeenValidated)
      {
         child.recursivelyCheckProblems(thisIsSnafu);
      }
   }

   public int getReferenceState()
   {
      return _referenceState;
   }

   protected boolean bdtIsInProgress()
   {
      // Builds are tracked only on the root, so every object in the tree sees the same build.
      return _rootObject._bdtInProgress != null && !_rootObject._bdtInProgress.isFinished();
   }

   protected Object getBdtInitiationObject()
   {
      if (_rootObject._bdtInProgress != null)
      {
         return _rootObject._bdtInProgress._initiation;
      }
      return null;
   }

   protected final void loadRunTime() throws ConfigFileStructureException, ConfigFileContentException
   {
      // A disabled object and its whole subtree stay unloaded, and _runtimeLoaded stays false for
      // it.
      if (!objectIsEnabled())
      {
         return;
      }

      // Referenced files load first, then nested objects, then this object's own runtime build, so
      // buildRunTime() can rely on both.
      _runtimeLoaded = true;
      setRuntimeReferences();
      for (ConfigObject nested : getNestedObjects())
      {
         nested.loadRunTime();
      }
      buildRunTime();
   }

   protected void buildRunTime() throws ConfigFileStructureException, ConfigFileContentException
   {
   }

   //---------- Facilities for manipulating XML fragments ---------

   /**
    * Creates an XML string with this ConfigObject as the root element.
    * @param rootElementName local name for root element containing this
    * @return a String containing the XML representation of this ConfigObject 
    */
   public String writeXML(String rootElementName)
   {
      return ConfigDecodableDecoder.writeXMLFragment(rootElementName, this, XMLSerializer.SERIALIZE_AS_FRAGMENT);
   }

   /**
    * Populates this ConfigObject from an XML string.
    * init() is called first, so any data held in this is lost.
    * @param rootElementName identifies the root element of the XML fragment
    * @param xmlString the XML fragment
    * @throws ConfigFileStructureException which may occur during decoding
    */
   public void setFromXML(String rootElementName, String xmlString) throws ConfigFileStructureException
   {
      // Existing data is cleared first; on a decode error the object is left partly filled.
      init();  // clean up anything that exists
      TransformerEnv.getConfigDecodableDecoder().decode(rootElementName, this, xmlString);
   }


   /**
    * Writes this object as an XML element:
    * 
    * 1. attribute fields are written as attributes of the element;
    * 2. element fields are written as nested elements, one per occurrence for a sequence;
    *    nested ConfigObjects encode themselves, other values are written as character content;
    * 3. character fields are written as the character content of the element.
    */
   @Override
   public void encodeAsXML(String elementName, XMLSerializer serializer) throws Exception
   {
      OrderedXMLFieldDescriptors descriptors = getDescriptors();
      int descriptorCount = descriptors.size();

      AttributesImpl atts = new AttributesImpl();
      // All attributes are collected before the start tag is written, since attributes cannot
      // follow it.
      for (int i = 0; i < descriptorCount; i++)
      {
         XMLFieldDescriptor xfd = descriptors.get(i);
         if (xfd.xmlRepresentation == XMLFieldDescriptor.ATTRIBUTE_REP)
         {
            switch (xfd.xfdType)
            {
               case XMLFieldDescriptor.NESTED:
               case XMLFieldDescriptor.PROPERTYVALUE:
                  assert false: "Attribute " + xfd.xmlName + " cannot be NESTED or PROPERTYVALUE";
                  break;

               case XMLFieldDescriptor.BOOLEAN:
                  {
                     Boolean b  = (Boolean) xfd.getMethod.invoke(this, (Object[])null);
                     // A boolean attribute that is optional is written only when true; a required
                     // one is always written.
                     if (xfd.minOccurs > 0 || b)
                     {
                        atts.addAttribute(null, null, xfd.xmlName, xfd.xmlType, b.toString());
                     }
                     break;
                  }

               default:
                  {
                     String value = xfd.fromObject(this, null);
                     if (value != null)
                     {
                        atts.addAttribute(null, null, xfd.xmlName, xfd.xmlType, value);
                     }
                     break;
                  }
            }
         }
      }

      serializer.startElement(null, null, elementName, atts);

      for (int i = 0; i < descriptorCount; i++)
      {
         XMLFieldDescriptor xfd = descriptors.get(i);
         if (xfd.xmlRepresentation == XMLFieldDescriptor.ELEMENT_REP)
         {
            int occurrenceCount;
            Object[] indexArg;
            if (xfd.isSequence)
            {
               // A sequence writes one element per counted occurrence, passing the index to the
               // getter; a single field is read once with no argument.
               occurrenceCount = (Integer) xfd.countMethod.invoke(this, (Object[]) null);
               indexArg = new Object[1];
            }
            else
            {
               occurrenceCount = 1;
               indexArg = null;
            }

            for (int j = 0; j < occurrenceCount; j++)
            {
               if (xfd.isSequence && indexArg != null)
               {
                  indexArg[0] = j;
               }
               switch (xfd.xfdType)
               {
                  case XMLFieldDescriptor.NESTED:
                     {
                        ConfigObject child = (ConfigObject) xfd.getMethod.invoke(this, indexArg);
                        // Unnecessary children are left out of the output entirely.
                        if (child != null && ! child.isUnnecessary())
                        {
                           child.encodeAsXML(xfd.xmlName, serializer);
                        }
                        break;
                     }

                  case XMLFieldDescriptor.PROPERTYVALUE:
                     {
                        // property values must be encoded by the subclass
                        assert false : "Property value not being handled by subclass";
                        break;
                     }

                  default:
                     {
                        String value = xfd.fromObject(this, indexArg);
                        if (value != null)
                        {
                           Attributes attrs = xfd.makeAttributes();
                           serializer.startElement(null, null, xfd.xmlName, attrs);
                           // Preserving mode stops the serializer adding whitespace inside the
                           // value.
                           serializer.startPreserving();  // don't prettify
                           serializer.characters(value.toCharArray(), 0, value.length());
                           serializer.endPreserving();
                           serializer.endElement(null, null, xfd.xmlName);
                        }
                        break;
                     }
               }
            }
         }
         else if (xfd.xmlRepresentation == XMLFieldDescriptor.CONTENT_REP)
         {
            String value = xfd.fromObject(this, null);
            if (value != null)
            {
               serializer.characters(value.toCharArray(), 0, value.length());
            }
         }
      }

      serializer.endElement(null, null, elementName);
   }

   public boolean isUnnecessary()
   {
      return false;
   }

   /**
    * Makes a copy of this ConfigObject belonging to the same Project.
    * @return the cloned ConfigObject
    */
   public ConfigObject cloneSelf()
   {
      ConfigObject clone = (ConfigObject) ConfigDecodableDecoder.cloneDecodable(this);
      // The clone is a detached root, so it can take the original's project.
      clone.setProject(getProject());
      return clone;
   }

   public final ConfigObjectPath getConfigPath(ConfigObject limit)
   {
      return new ConfigObjectPath(limit, this);
   }

   public final ConfigObjectPath getConfigPathToRoot()
   {
      return getConfigPath(getRootObject());
   }

   public final ConfigObjectPath getConfigPathToParent()
   {
      if (_containingObject == null)
      {
         return getConfigPath(this);
      }
      return getConfigPath(_containingObject);
   }

   public ConfigObject[] getAncestorsAndSelf()
   {
      return getAncestorsAndSelf(null);
   }

   public ConfigObject[] getAncestorsAndSelf(ConfigObject limit)
   {
      // With a limit, the array runs from the limit down to this; without one, from the root. A
      // limit that is not an ancestor throws.
      if (this == limit)
      {
         return new ConfigObject[] { this };
      }
      
      ConfigObject ancestor = _containingObject;
      int depth = 1;
      while (ancestor != null && ancestor != limit)
      {
         depth ++;
         ancestor = ancestor._containingObject;
      }
      
      if (ancestor == null)
      {
         if (limit != null)
         {
            throw new IllegalArgumentException("ConfigObject " + limit + " is not an ancestor of " + this);
         }
      }
      else
      {
         // A limit that was found is counted in the array too; for example, with a limit two
         // levels up the array holds 3 objects.
         depth ++;
      }
      
      ConfigObject[] returnValue = new ConfigObject[depth];
      depth --;
      returnValue[depth] = this;
      ancestor = _containingObject;
      while (depth > 0)
      {
         depth --;
         returnValue[depth] = ancestor;
         ancestor = ancestor._containingObject;
      }

      return returnValue;
   }

   //---------- Events received which may generate more events ---------

   void fireRefereeChangedEvent(RefereeChangedEvent event)
   {
      ConfigObject root = _rootObject;
      // Events are handled only at the root; during a build they are deferred and later delivered
      // straight to the file.
      if (root.processEventFromSmartRef(event))
      {
         root.startBdtInProgress(event);

         // The whole tree is rebuilt when the state asks for it, or when a local build would act
         // on a snafu object; otherwise only the path from here to the root is rebuilt.
         if (root._bdtInProgress.doWholeTree() || (root._bdtInProgress.doLocal() && isSnafu()))
         {
            root.recursivelyBuildDesignTime1Post(false, root._bdtInProgress._impliesReResolveReferences);
            root.checkProblems();
         }
         else if (root._bdtInProgress.doLocal())
         {
            bdtFromEvent();
         }

         // The event is passed on to the file while the build is still marked in progress, so
         // events raised in response are deferred.
         if (root._configFile != null)
         {
            root._configFile.fireRefereeChangedEvent(event);
         }

         root.clearBdtInProgress();
      }
   }

   void fireRefereeRuntimeUnloadedEvent(RefereeChangedEvent event)
   {
      handleUnloadRuntime();
   }

   void fireReferenceChangedEvent(ReferenceChangedEvent event)
   {
      // The reference that changed belongs to this object, so its primitive errors are rechecked
      // before any build.
      checkPrimitiveProblems();

      ConfigObject root = _rootObject;
      if (root.processEventFromSmartRef(event))
      {
         root.startBdtInProgress(event);

         if (root._bdtInProgress.doWholeTree() ||  (root._bdtInProgress.doLocal() && isSnafu()))
         {
            root.recursivelyBuildDesignTime1Post(false, root._bdtInProgress._impliesReResolveReferences);
            root.checkProblems();
         }
         else if (root._bdtInProgress.doLocal())
         {
            bdtFromEvent();
         }

         if (root._configFile != null)
         {
            root._configFile.fireReferenceChangedEvent(event);
         }

         root.clearBdtInProgress();
      }
   }


   private void mustBeRoot()
   {
      if (_containingObject != null)
      {
         throw new IllegalStateException("don't mess with state of nested objects");
      }
   }

   /**
    * Handles an event from a smart reference.  While a design time build is in progress
    * the event is deferred instead.
    *
    * @param event The event resulting from a change to the state of a reference.
    *
    * @return whether the design time should be built as a result of this event
    */
   private boolean processEventFromSmartRef(EventObject event)
   {
      mustBeRoot();
      if (bdtIsInProgress())
      {
         if (! _bdtInProgress._clearingPendingEvents)
         {
            _bdtInProgress.addPendingEvent(event);
         } // else don't add anything to the pending list if we're clearing pending events

         return false;
      }

      // Builds follow events only when the tree is fully instantiated.
      return (_referenceState == SmartReference.TICKETY_BOO);
   }

   /**
    * Do local bdt and unbdt for the whole hierarchy from here upwards, setting error flags along the way.
    */
   private void bdtFromEvent()
   {
      ConfigObject topOfValidationHierarchy = null;

      // Each object from here to the root is rebuilt, or unbuilt when snafu, in that order.
      for (ConfigObject co = this; co != null; co = co._containingObject)
      {
         if (! co.isSnafu())
         {
            co.buildDesignTime1PostChildren();
         }
         else
         {
            co.unbuildDesignTime();
         }

         if (topOfValidationHierarchy == null && co.isTopOfValidationHierarchy())
         {
            topOfValidationHierarchy = co;
         }
      }

      // The nearest ancestor marked as the top of validation is rechecked and its change passed
      // upwards; without one the whole tree is rechecked from the root.
      if (topOfValidationHierarchy == null)
      {
         getRootObject().reCheckSpecificProblems(false);
      }
      else
      {
         boolean parentIsSnafu = topOfValidationHierarchy.parentIsSnafu();
         topOfValidationHierarchy.reCheckSpecificProblems(parentIsSnafu);
         topOfValidationHierarchy.resetParentsErrorFlags();
      }
   }

   /**
    * @return whether this object or one of its ancestors is snafu
    */
   private boolean isSnafu()
   {
      return (_snafu || parentIsSnafu());
   }

   /**
    * @return whether an ancestor of this object is snafu
    */
   private boolean parentIsSnafu()
   {
      for (ConfigObject parent = _containingObject; parent != null; parent = parent._containingObject)
      {
         if (parent._snafu)
         {
            return true;
         }
      }
      return false;
   }

   /** occurrence counts of the fields while decoding; null otherwise */
   private int[] _occurrences = null;
   
   private void checkMaxOccurrences(XMLFieldDescriptor desc) throws ConfigFileStructureException
   {
      int mapIndex = getDescriptors().getIndexOf(desc);
      // Indexes match those of beginConstruction(), so this must only run while decoding.
      int occurrenceCount = ++_occurrences[mapIndex];
      // A maximum of -1 means unbounded.
      if (desc.maxOccurs != -1)
      {
         if (desc.maxOccurs < occurrenceCount)
         {
            throw new ConfigFileStructureException(ClassName.getUnqualifiedClassName(this) + " must include at most " +
                                                   desc.maxOccurs+ " occurrences of " +
                                                   desc.xmlName + " - found " + occurrenceCount);
         }
      }
   }

   protected void fireChangedNotification(String fieldName, int index, Object oldValue, Object newValue, ConfigUpdater originator)
   {
      fireChangedNotification(fieldName, index, oldValue, newValue, originator, true);
   }

   protected void fireChangedNotification(String fieldName, int index, Object oldValue, Object newValue, ConfigUpdater originator, boolean notifyAll)
   {
      fireUpdateNotification(fieldName, fieldName, index, index, oldValue, newValue, ConfigObjectUpdate.Type.CHANGED, originator, notifyAll);
   }

   protected void fireInsertedNotification(String fieldName, int index, Object newValue, ConfigUpdater originator)
   {
      fireInsertedNotification(fieldName, index, newValue, originator, true);
   }

   protected void fireInsertedNotification(String fieldName, int index, Object newValue, ConfigUpdater originator, boolean notifyAll)
   {
      // An insert has no old index (-1) and a delete no new index.
      fireUpdateNotification(fieldName, fieldName, -1, index, null, newValue, ConfigObjectUpdate.Type.INSERTED, originator, notifyAll);
   }

   protected void fireDeletedNotification(String fieldName, int index, Object oldValue, ConfigUpdater originator)
   {
      fireDeletedNotification(fieldName, index, oldValue, originator, true);
   }

   protected void fireDeletedNotification(String fieldName, int index, Object oldValue, ConfigUpdater originator, boolean notifyAll)
   {
      fireUpdateNotification(fieldName, fieldName, index, -1, oldValue, null, ConfigObjectUpdate.Type.DELETED, originator, notifyAll);
   }

   protected void fireResequencedNotification(String fieldName, int indexFrom, Object oldValue, int indexTo, Object newValue, ConfigUpdater originator)
   {
      fireUpdateNotification(fieldName, fieldName, indexFrom, indexTo, oldValue, newValue, ConfigObjectUpdate.Type.RESEQUENCED, originator);
   }

   protected void fireChoiceReplacedNotification(String oldFieldName, String newFieldName, Object oldValue, Object newValue, ConfigUpdater originator)
   {
      fireUpdateNotification(oldFieldName, newFieldName, -1, -1, oldValue, newValue, ConfigObjectUpdate.Type.REPLACED_CHOICE, originator);
   }

   private void fireUpdateNotification(String oldFieldName, String newFieldName,
                                       int oldIndex, int newIndex, Object oldValue, Object newValue,
                                       ConfigObjectUpdate.Type updateType, ConfigUpdater originator)
   {
      fireUpdateNotification(oldFieldName, newFieldName, oldIndex, newIndex, oldValue, newValue, updateType, originator, true);
   }

   private void fireUpdateNotification(String oldFieldName, String newFieldName,
                                       int oldIndex, int newIndex, Object oldValue, Object newValue,
                                       ConfigObjectUpdate.Type updateType, ConfigUpdater originator, boolean notifyAll)
   {
      // Changing an object while its tree is building is refused, since the build would see a half
      // changed tree.
      if (_rootObject._bdtInProgress != null && !_rootObject._bdtInProgress.isFinished())
      {
         throw new IllegalStateException("Config Object " + _rootObject.getName().toString() + " is still building its design time.");
      }
      // Field caches are dropped first, so the checks and builds below see the changed fields.
      _nestedObjectCache = null;
      _smartReferenceCache = null;
      
      if (_hasBeenValidated)
      {
         checkPrimitiveProblems();
      }
      
      ConfigFile cf = _rootObject._configFile;
      ConfigObjectUpdate update;
      // An update record is built only when a file or an instantiated tree can use it.
      if (cf == null && _referenceState != SmartReference.TICKETY_BOO)
      {
         update = null;
      }
      else
      {
         update = new ConfigObjectUpdate(originator, this,
                                         oldFieldName, newFieldName,
                                         oldIndex, newIndex,
                                         oldValue, newValue,
                                         updateType, notifyAll);
         if (cf != null)
         {
            cf.fireFileChangingEvent(originator, update);
         }
      }

      // The build is started here but finished only after the file has been told, so events raised
      // by the file update are deferred.
      if (notifyAll && _referenceState == SmartReference.TICKETY_BOO)
      {
         // the build is finished by clearBdtInProgress below

         _rootObject.startBdtInProgress(update);

         buildDesignTime1PreChildren();

         if (_rootObject._bdtInProgress.doWholeTree() ||  (_rootObject._bdtInProgress.doLocal() && isSnafu()))
         {
            _rootObject.recursivelyBuildDesignTime1Post(false, _rootObject._bdtInProgress._impliesReResolveReferences);
            _rootObject.checkProblems();
         }
         else if (_rootObject._bdtInProgress.doLocal())
         {
            bdtFromEvent();
         }

      }

      if (cf != null)
      {
         cf.objectUpdated(update, notifyAll);
      }

      // The build is closed only if one was started, and that only happened in state 2; with
      // notifyAll false none was started.
      if (notifyAll && _referenceState == SmartReference.TICKETY_BOO)
      {
         _rootObject.clearBdtInProgress();
      }
   }

   protected void fireVirtualContentUpdateEvent(ConfigObjectUpdate update, Object originator, boolean notifyOnceOnly)
   {
      FileChangedEvent event = makeVirtualEvent(update, originator, notifyOnceOnly);
      // During a build the event is queued and delivered by clearPendingEvents(); it is dropped if
      // the root has no file.
      if (_rootObject.bdtIsInProgress())
      {
         _rootObject._bdtInProgress.addPendingEvent(event);
      }
      else if (_rootObject._configFile != null)
      {
         _rootObject._configFile.fireFileChangedEvent(event);
      }
   }

   protected void requireRuntimeIsLoaded()
   {
      if (! isRuntimeLoaded())
      {
         throw new IllegalStateException("Runtime has not been loaded");
      }
   }


   /**
    * The default implementation searches through the simple type and
    * reference fields for matches, and recursively through the nested objects.
    * The recorder is told where each match was found.
    *
    * @param search what to search for
    * @param recorder records the matches found
    */
   public void searchConfigObject(Searcher search, SearchResultsRecorder recorder)
   {
      for (SmartReference reference : getSmartReferences())
      {
         searchObject(this, reference, search, recorder);
      }

      for (ValidatedValue simple : getSimpleTypes())
      {
         if (simple instanceof Searchable)
         {
            searchObject(this, simple, search, recorder);
         }
      }

      for (ConfigObject nested : getNestedObjects())
      {
         // For a property, a nested object value is searched itself; any other value is recorded
         // with the property as its parent.
         if (nested instanceof Property)
         {
            Object o = ((Property) nested).getValue();
            if (o instanceof ConfigObject)
            {
               ConfigObject co = (ConfigObject) o;
               co.searchConfigObject(search, recorder);
            }
            else
            {
               searchObject(nested, o, search, recorder);   // for a property value the property is the parent
            }
         }
         else
         {
            nested.searchConfigObject(search, recorder);
         }
      }
   }

   private void searchObject(ConfigObject parent, Object searchable, Searcher searcher, SearchResultsRecorder recorder)
   {
      // Matching is done on toString(), so null values never match.
      if (searchable != null && searcher.found(searchable.toString()))
      {
         recorder.recordSearchResults(parent, searchable);
      }
   }

   private FileChangedEvent makeVirtualEvent(ConfigObjectUpdate update, Object originator, boolean notifyOnceOnly)
   {
      return new VirtualContentChangedEvent(_rootObject._configFile, _rootObject, _rootObject, originator, update, notifyOnceOnly);
   }
}
