/*
 * Models a named component type in a message definition group as a configuration object with four
 * simple fields, each changed through a setter that fires a notification carrying the old and new
 * values. A lazily built descriptor container lists these fields as XML attributes after the
 * parent's descriptors, and endConstructionImpl uses the local ones to finish decoding.
 * Design-time building checks the namespace override against the defining group and applies the
 * inheritance rules, recording an error flag and message that reportNonPrimitiveProblems appends
 * and unbuildDesignTime clears. buildConcreteModel scans the concrete choices to set
 * d_discoveredRestrictions, and that flag steers what the inner MyConcreteChoice returns for
 * content, format specifications and BOT data. The class also resolves the effective final value
 * and namespace URI, and defers or performs instantiation when other types refer to it.
 */
package com.zenvavio.transformer.dad;

import com.ellaria.translator.dad.TNSIndividuallyDefined;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.NamespaceRelatedReference;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RefereeChangedEvent;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponents;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

 /**
  * A component definition that is also a schema-components DAD node; near the end of the class the
  * declaration and attribute-use lookups return null, while structure queries are passed to
  * getDomStructures().
  */
 public class NamedComponentType extends NamedComponentDefinition
     implements
         SchemaComponentsDadNode
 {

   //---------------------------------------------------------------------------------------------

     private boolean      _requiresRestriction;
     /**
      * Final setting given directly on this type; null makes getEffectiveXmlFinal fall back to the
      * defining group's final default.
      */
     private XmlBlock     _explicitXmlFinal;
     /**
      * Namespace override; when non-null, getNamespaceURI returns its interpolated string before
      * trying any other source, and buildDesignTime1PostChildren marks it unusable unless the
      * group's namespace is defined by message.
      */
     private Literal      _namespace;
     /**
      * When true, the inheritance checks require both the effective final and the effective block
      * to allow restriction or extension, and forbid combining it with requiresRestriction or with
      * a restricted variant.
      */
     private boolean      _discoverTypeOverrides;

     /**
      * Set during buildDesignTime2PreChildren when any inheritance rule fails; cleared at the
      * start of that method and in unbuildDesignTime.
      */
     private boolean      d_inheritanceError;
     /**
      * Holds the message of the last failing rule, because each check overwrites it; it is empty
      * after a pass with no failures and null after unbuild.
      */
     private String       d_inheritanceErrorMessage;


 //
 // Field: RequiresRestriction (Boolean)
 // If it is set, the type must also be abstract (for XML groups) and its final property must allow restriction.
 //

     public boolean getRequiresRestriction() { return _requiresRestriction; }
     /**
      * Reads the old value before assigning it so the notification can carry both the previous and
      * the new value, boxed as Boolean.
      */
     public void setRequiresRestriction(boolean aValue, ConfigUpdater originator)
     {
         boolean existing = getRequiresRestriction();
         _requiresRestriction = aValue;
         fireChangedNotification("requiresRestriction", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
     }

     /**
      * Returns only the explicit value, which may be null; callers that need a usable value go
      * through getEffectiveXmlFinal.
      */
     public XmlBlock getExplicitXmlFinal() { return _explicitXmlFinal; }
     /**
      * The notification gets the previous block, which may be null, and the new one under the
      * field name used by the descriptor.
      */
     public void setExplicitXmlFinal(XmlBlock aValue, ConfigUpdater originator)
     {
         XmlBlock existing = getExplicitXmlFinal();
         _explicitXmlFinal = aValue;
         fireChangedNotification("explicitXmlFinal", -1, existing, aValue, originator);
     }


 //
 // Field: Namespace (Literal)
 // If it is set, it overrides the namespace of the type.
 //


     public Literal getNamespace() { return _namespace; }
     /**
      * The originator is passed to the notification unchanged; the String overload at the end of
      * the class wraps its text in a Literal and comes through here.
      */
     public void setNamespace(Literal aValue, ConfigUpdater originator)
     {
         Literal existing = getNamespace();
         _namespace = aValue;
         fireChangedNotification("namespace", -1, existing, aValue, originator);
     }


     public boolean getDiscoverTypeOverrides() { return _discoverTypeOverrides; }
     /**
      * Same pattern as setRequiresRestriction: capture, assign, then notify with boxed values.
      */
     public void setDiscoverTypeOverrides(boolean aValue, ConfigUpdater originator)
     {
         boolean existing = getDiscoverTypeOverrides();
         _discoverTypeOverrides = aValue;
         fireChangedNotification("discoverTypeOverrides", -1, Boolean.valueOf(existing), Boolean.valueOf(aValue), originator);
     }


     /**
      * Runs the parent's init first, then resets all four fields, so a fresh type has no overrides
      * and both flags are false.
      */
     public void init()
     {
         super.init();
         _requiresRestriction=    false;
         _explicitXmlFinal=       null;
         _namespace=              null;
         _discoverTypeOverrides=  false;
     }

     //---------------------------------------------------------------------------------------------

     protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
             throws ConfigFileStructureException
     {
         // Parent construction finishes first; then only this class's own descriptors, starting at
         // their offset in the combined list, are completed for this object.
         super.endConstructionImpl(decoder, parent);
         endConstruction(NamedComponentTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                         NamedComponentTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                             /*fromResettingPrimitives*/false,
                         this);
     }

     //---------------------------------------------------------------------------------------------
      //         Descriptor Legacy Code
   //---------------------------------------------------------------------------------------------

     private static class NamedComponentTypeDescriptorsHolder
     {
         /**
          * The holder class is initialised on first use, so this container, which joins the
          * parent's descriptors with this class's four, is built only when descriptors are first
          * requested.
          */
         private static final DescriptorsContainer DESCRIPTORS_CONTAINER=
             new DescriptorsContainer(NamedComponentType.class,
                                      getNamedComponentDefinitionDescriptors(),
                                      makeNamedComponentTypeDescriptors(),
                                      null);
     }


     /**
      * The order of this list sets the order of the local descriptors; each one is an attribute
      * representation with the bounds 0 and 1.
      */
     private static Collection<XMLFieldDescriptor> makeNamedComponentTypeDescriptors()
     {
         List<XMLFieldDescriptor> l= new ArrayList<XMLFieldDescriptor>();
         l.add(new XMLFieldDescriptor("requiresRestriction", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
         l.add(new XMLFieldDescriptor("explicitXmlFinal", "tmd:XmlBlock", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
         l.add(new XMLFieldDescriptor("namespace", "tmd:Literal", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
         l.add(new XMLFieldDescriptor("discoverTypeOverrides", "xs:boolean", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
         return l;
     }


     protected static OrderedXMLFieldDescriptors getNamedComponentTypeDescriptors()
     {
         return NamedComponentTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
     }


     protected OrderedXMLFieldDescriptors getDescriptors()
     {
         return getNamedComponentTypeDescriptors();
     }

     //---------------------------------------------------------------------------------------------

     protected ValidatedValue[] getFieldValuesOfTypeSimple()
     {
         // Starts from the parent's simple-typed values and appends only the non-null XmlBlock and
         // Literal fields; the two boolean fields are primitives and are not included.
         Object list/*Lazy*/= super.getFieldValuesOfTypeSimple();
         if(_explicitXmlFinal != null)
             list= LazyList.add(list, _explicitXmlFinal);
         if(_namespace != null)
             list= LazyList.add(list, _namespace);
         int size= LazyList.size(list);
         // No values at all gives back the shared empty array instead of allocating a zero-length
         // one.
         if(size == 0)
             return EMPTY_SIMPLE_ARRAY;
         // A lazy list that is already a ValidatedValue array is returned as it is; otherwise
         // elements are copied one by one, e.g. no parent values with both fields set gives a
         // two-element array.
         if(list instanceof ValidatedValue[])
             return (ValidatedValue[]) list;
         ValidatedValue[] array= new ValidatedValue[size];
         for(int i= 0; i<size; ++i)
             array[i]= (ValidatedValue) LazyList.get(list, i);
         return array;
     }

     //---------------------------------------------------------------------------------------------
   //         Descriptor Legacy Code
 //---------------------------------------------------------------------------------------------


  // Returns the Name as the String, if it has one.
  public String toString()
  {
      Name name= getName();
      if(name != null)
          return name.toString();
      return super.toString();
  }





  //---------------------------------------------------------------------------------------------

  protected void buildDesignTime1PostChildren()
  {
      super.buildDesignTime1PostChildren();

      // If a component type has an overridden namespace then the root group namespace
      // must be the individually defined one

      if (_namespace != null)
      {
          // A defining group is required here whenever a namespace override is set, since its
          // result is used without a null check.
          MessageDefinitionGroup dg = getDefiningGroup() ;
          if (!dg.dHasNamespaceDefinedByMessage())
          {
              // Tagging the state with the OVERRIDDEN reason lets the else branch clear exactly
              // that reason when a later build finds the group namespace is defined by message.
              _namespace.setUnusable("Overridden namespace is allowed only if the group namespace is '" +
                                     TNSIndividuallyDefined.TRANSLATOR_TNS_INDIVIDUALLY_DEFINED.toString() + "'",
                                     ComponentDefinition.UnusableReason.OVERRIDDEN);
          }
          else
          {
              _namespace.setUsable(ComponentDefinition.UnusableReason.OVERRIDDEN);
          }
      }

      // Primitive problems are checked only after the namespace flag has been set or cleared for
      // this build.
      checkPrimitiveProblems() ;
  }

    //---------------------------------------------------------------------------------------------

    //
    // buildDesignTime2PreChildren()
    //
    // Inheritance Rules
    // requiresRestriction: the type must be abstract (for XML groups) and final must allow restriction.
    // It is not allowed together with discoverTypeOverrides or on a restricted variant.
    //
    // abstract: final cannot be all. Not allowed on a restricted variant.
    //
    // discoverTypeOverrides: final and block cannot be all. Not allowed on a restricted variant.
    //

   protected void buildDesignTime2PreChildren()
   {
     // Both fields are reset at the start of every pass, so an error found in an earlier build
     // does not persist once the type is fixed.
     super.buildDesignTime2PreChildren();
     d_inheritanceError = false ;
     d_inheritanceErrorMessage = "" ;
     // Effective values are used, so an unset explicit final falls back to the group default, and
     // the block likewise comes from getEffectiveXmlBlock.
     XmlBlock xmlFinal = getEffectiveXmlFinal() ;
     XmlBlock xmlBlock = getEffectiveXmlBlock() ;
     // check RequiresRestriction
     // RequiresRestriction implies it must be abstract and final must allow restrict
     if(_requiresRestriction)
     {
       // The abstract requirement applies only to XML groups; a non-abstract type that requires
       // restriction in any other group passes this check.
       if((!getAbstract()) && getDefiningGroup().isXML())
       {
         d_inheritanceError = true ;
         d_inheritanceErrorMessage = "If the type requires restriction it must also be abstract" ;
       }
       // canRestrict false means the final setting forbids restriction, which conflicts with
       // requiring it.
       if(!xmlFinal.canRestrict())
       {
         d_inheritanceErrorMessage = "If the type requires restriction then the final property must allow restriction" ;
         d_inheritanceError = true ;
       }
     }

     // IF THE TYPE IS ABSTRACT THEN FINAL MUST NOT BE ALL
     if(getAbstract() && !xmlFinal.canRestrictOrExtend())
     {
       // canRestrictOrExtend false is the case the message calls final being all.
       d_inheritanceErrorMessage = "If the type is abstract then the final property cannot be all" ;
       d_inheritanceError = true ;
     }

     // The variant checks apply only when the type specification names a type whose complex-type
     // restriction is marked as a variant.
     NamedType nt = getTypeSpecification().getNamedType() ;
     if(nt != null)
     {
       ComplexTypeRestriction ctr = nt.getComplexTypeRestriction() ;
       if(ctr != null)
       {
         // Case of Variant type
         if(ctr.getVariant())
         {
           if(_discoverTypeOverrides)
           {
             d_inheritanceErrorMessage = "If the type is is a Restricted Variant, it cannot discover allowable type overrides" ;
             d_inheritanceError = true ;
           }
           if(_requiresRestriction)
           {
             d_inheritanceErrorMessage = "If the type is is a Restricted Variant, it cannot require restriction" ;
             d_inheritanceError = true ;
           }
           if(getAbstract())
           {
             d_inheritanceErrorMessage = "If the type is is a Restricted Variant, it cannot be abstract" ;
             d_inheritanceError = true ;
           }
         }
       }
     }
     // A type that discovers overrides needs both final and block to allow restriction or
     // extension, and must not also require restriction.
     if(_discoverTypeOverrides)
     {
       // final: if anything other than all
       if(!xmlFinal.canRestrictOrExtend())
       {
         d_inheritanceErrorMessage = "If the type allows overrides then the final property cannot be all" ;
         d_inheritanceError = true ;
       }

       // block: if anything other than ALL
       if(!xmlBlock.canRestrictOrExtend())
       {
         d_inheritanceErrorMessage = "If the type allows overrides then the block property cannot be all" ;
         d_inheritanceError = true ;
       }

       // cannot require restriction
       if(_requiresRestriction)
       {
         d_inheritanceErrorMessage = "The type cannot both allow type overrides and require restrictions" ;
         d_inheritanceError = true ;
       }
     }
     // The content error combines the inheritance result with d_invalidNsError, e.g. an abstract
     // type whose final is all sets it even when the namespace is valid.
     setHasNonPrimitiveContentError((d_inheritanceError || d_invalidNsError != null)) ;
   }

    //---------------------------------------------------------------------------------------------

    protected void unbuildDesignTime()
    {
        // Clearing d_discoveredRestrictions as well means the next buildConcreteModel starts from
        // false.
        super.unbuildDesignTime() ;
        d_inheritanceError = false ;
        d_inheritanceErrorMessage = null ;
        d_discoveredRestrictions = false ;
    }


//---------------------------------------------------------------------------------------------

    public static final String   ANY_NODE_NAME = "anyNode" ;
    /**
     * Bare names matched by isAnyNode and isUntyped against types in the global group; the
     * reference constants below prefix them with 'sys:'.
     */
    public static final String UNTYPED_NAME = "untyped" ;
    /**
     * Matched by isInBuiltJsonValue, and only when the defining group is the inbuilt JSON group.
     */
    public static final String JSONVALUE_NAME = "JsonValue" ;
    public static final String JSONVALUE_OBJECT_NAME = "Object" ;
    public static final String JSONVALUE_ARRAY_NAME = "Array" ;

    //---------------------------------------------------------------------------------------------

    public static final String   ANY_NODE_REFERENCE = "sys:" + ANY_NODE_NAME ;
    /**
     * References are the prefix plus the bare name, e.g. UNTYPED_REFERENCE is 'sys:untyped'.
     */
    public static final String UNTYPED_REFERENCE = "sys:" + UNTYPED_NAME ;

    //---------------------------------------------------------------------------------------------

    public boolean isAnyNode()  { return getName().strequals(ANY_NODE_NAME) && DadNodeUtils.isGlobal(getDefiningGroup()) ; }

    /**
     * Name and group must both match; a type named 'untyped' in a group that is not global returns
     * false.
     */
    public boolean isUntyped()  { return getName().strequals(UNTYPED_NAME)  && DadNodeUtils.isGlobal(getDefiningGroup()) ; }

    public boolean isInBuiltJsonValue()  { return getName().strequals(JSONVALUE_NAME)  && getDefiningGroup().isInbuiltJsonGroup() ; }

    /**
     * Checks in order: the parent's answer, then types named anyType or anySimpleType in the
     * schema-for-schemas group, then anyNode in the global group; with no defining group only the
     * parent's answer counts.
     */
    public boolean isLooselyDefined()
    {
        if (super.isLooselyDefined())
            return true;
        MessageDefinitionGroup mdg = getDefiningGroup () ;
        if (mdg != null)
        {
            String nameString = getName().toString() ;
            if (mdg.isSchemaForSchemas())
            {
                return nameString.equals("anyType") || nameString.equals("anySimpleType") ;
            }
            if (mdg.isGlobal())
                return isAnyNode() ;
        }
        return false ;
    }

    /**
     * Explicit final wins, then the group's final default, then NONE when there is no group; e.g.
     * a null explicit value in a group returns that group's default.
     */
    public XmlBlock getEffectiveXmlFinal()
    {
        XmlBlock xmlFinal = getExplicitXmlFinal() ;
        if (xmlFinal != null)
            return xmlFinal ;

        MessageDefinitionGroup mdg = getDefiningGroup() ;
        if (mdg != null)
            return mdg.getFinalDefault() ;

        return XmlBlock.NONE ;
    }

    //---------------------------------------------------------------------------------------------

    public String getNamespaceURI()
    {
        // Resolution order: explicit override, then, for a restricted variant in a group whose
        // namespace is defined by message, the base type's namespace, which recurses down a chain
        // of variants, and finally the parent's rule.
        if(_namespace != null)
            return _namespace.getInterpolatedString() ;

        if(getDefiningGroup().dHasNamespaceDefinedByMessage())
        {
            NamedType namedType = getTypeSpecification().getNamedType() ;
            if((namedType != null) && (namedType.getComplexTypeRestriction() != null)
                    && (namedType.getComplexTypeRestriction().getVariant()))
            {

                // restrictions are applied to the base namespace. Find the recursive base
                // component type referenced and get the namespace of the base type

                NamedComponentType baseType = (NamedComponentType)namedType.getTypeReference().getObject();
                // An unresolved base reference falls through to the parent's namespace.
                if(baseType!=null)
                {
                    return baseType.getNamespaceURI();
                }
            }
        }
        return super.getNamespaceURI() ;
    }


    public TypeSpecification getEffectiveTypeSpecification()
    {
        return getTypeSpecification();
    }

    /**
     * A named component type is its own defining named component type.
     */
    public NamedComponentType dgetDefiningNamedComponentType()
    {
        return this ;
    }


    //---------------------------------------------------------------------------------------------

    /*package*/ short instantiateAsReferredToType(NamedType requestor, List<ConfigObject> dependents)
    {
        // Only the TICKETY_BOO state allows instantiation now; otherwise the dependents are
        // stored, all references are instantiated, and the stored status is returned.
        if(getReferenceState() == SmartReference.TICKETY_BOO)
        {
            if(d_typeIsInstantiated == TYPE_INSTANTIATION_DONE)
            {
                // Instantiation already done, so only the dependents need setting up.
                _typeDependentsStatus = instantiateReferredToType(dependents);
            }
            else if(bdtIsInProgress() || d_typeIsInstantiated != TYPE_INSTANTIATION_TODO)
            {
                ConfigObject co = dependents.get(0);
                NamedType.DeferredResolutionCallback waiter;
                if(co instanceof ComponentDefinition)
                {
                    waiter = ((ComponentDefinition)co).getDeferredResolutionCallback();
                }
                else if(co instanceof SimpleContentRestriction)
                {
                    waiter = ((SimpleContentRestriction)co).getDeferredResolutionCallback();
                }
                else
                {
                    throw new IllegalArgumentException("Unexpected depedent " + co);
                }
                addWaiter(waiter);
                return NamedType.REFERENCE_DEFERRED;
            }
            else
            {
                _typeDependentsStatus = instantiateReferredToType(dependents);
                checkProblems();
            }
        }
        else
        {
            _typeDependents = dependents;
            instantiateAllReferences();
        }
        return _typeDependentsStatus;
    }

    //-----------------------------------------------------------------------------------------

    public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
    {
        // The inheritance message is appended after the parent's messages, and only when the flag
        // is set.
        super.reportNonPrimitiveProblems(recursion) ;
        if(d_inheritanceError)
            recursion.appendErrorMessage(d_inheritanceErrorMessage);
    }

    //---------------------------------------------------------------------------------------------

    public static NamedComponentType getNamedComponentTypeRunTime(Project project, String  groupName,  String compomentTypeName)
            throws ConfigFileStructureException, ConfigFileContentException
    {
        // Looks the object up by path: message definition groups folder, group name, component
        // types folder, type name; the cast throws ClassCastException if a non-null object of
        // another class is found.
        ConfigObject md = project.getRunTimeObject(GroupName.MESSAGE_DEFINITION_GROUPS.toString(),
                                                    groupName,
                                                    GroupName.COMPONENT_TYPES.toString(),
                                                    compomentTypeName)  ;
        return (NamedComponentType)md ;
    }



    boolean dIsIncompleteDadNode()
    {
        // A type counts as incomplete while it still requires restriction or its format
        // specifications are incomplete.
        return getRequiresRestriction()
                || getFormatSpecifications().dIsIncomplete();
    }

    public boolean discoverOverrides()
    {
        return _discoverTypeOverrides;
    }

 //---------------------------------------------------------------------------------------------

 //
 // Field: DiscoveredRestrictions (boolean)
 // Set when a concrete choice is not an XSD extension, or when it refers to a type that has itself
 // discovered restrictions.

 private boolean d_discoveredRestrictions;

 //---------------------------------------------------------------------------------------------

 void buildConcreteModel()
 {
   // The parent's model build runs before d_concreteChoices is scanned.
   super.buildConcreteModel();

   // 1. Discover any restrictions reachable from this model

   int count = d_concreteChoices._list.size();

   // Reset before scanning so a rebuild reflects only the current choices; the loop stops at the
   // first choice that is not an XSD extension or whose type already has the flag, e.g. choices
   // [an extension of A, then B with discovered restrictions] set it at B, reading B's value as it
   // stands at that moment.
   d_discoveredRestrictions = false;
   for (int i = 0; i < count; i++)
       {
       MyConcreteChoice mcc = (MyConcreteChoice)d_concreteChoices._list.get(i);
       if (mcc.d_choiceIsNotXsdExtension)
           {
           d_discoveredRestrictions = true;
           break;
           }

       NamedComponentType nct = (NamedComponentType)mcc.getReferenceObject();
       if (nct != null)
           if (nct.d_discoveredRestrictions)
               {
               d_discoveredRestrictions = true;
               break;
               }
       }

   // 2. Set our base content pseudo-field to point to this model if there are any restrictions

   BaseContentVirtualChild bcvc = dgetBaseContentVirtualChild();
   // With restrictions, the base content pseudo-child delegates to this type itself, gets zero
   // minimum occurrences and is described as an unnamed model group; otherwise it delegates to a
   // new BaseContent for this type.
   if (bcvc != null)
       if (d_discoveredRestrictions)
           {
           bcvc.setDelegate(this);
           bcvc._minOccurs= Occurrence.OCCURS_ZERO;
           bcvc._schemaEquivalent= new SchemaEquivalent(SchemaEquivalent.UNNAMED_MODELGROUP);
           bcvc._descriptionString= "Information defined in " + getName() + " itself";
           }
       else
           {
           BaseContent bc= new BaseContent(this);
           bc.setNamedComponentType(this);
           bcvc.setDelegate(bc);
           }
 }

 //---------------------------------------------------------------------------------------------

 NamedComponentDefinition.ConcreteChoiceImpl makeConcreteChoice(Object detailsForSuperModel)
 {
   // Each concrete choice receives the value produced by getDetailsForSuperModel.
   return new MyConcreteChoice(detailsForSuperModel);
 }

 /**
  * The super model node is the type referenced by the named base type, or null when the
  * specification names none.
  */
 public NamedComponentDefinition getNodeForSuperModel()
 {
   NamedType nt = getTypeSpecification().getNamedType();
   if (nt != null)
     return (NamedComponentType)nt.getTypeReference().getObject();
   return null;
 }

 // TRUE when the type is not an XSD extension of its base
 public Object getDetailsForSuperModel()
 {
   // Returns TRUE when a named base type exists and is not an XSD extension, otherwise null, never
   // FALSE; the MyConcreteChoice constructor reads this value.
   NamedType nt = getTypeSpecification().getNamedType();
   if (nt != null && nt.getComplexTypeXsdExtension() == null)
     return Boolean.TRUE;
   return null;
 }

 String getFolderName()
 {
   return GroupName.COMPONENT_TYPES.toString();
 }

   //---------------------------------------------------------------------------------------------

  private class MyConcreteChoice extends NamedComponentDefinition.ConcreteChoiceImpl
  {
   /**
    * Format specifications owned by the choice itself, returned when no restrictions were
    * discovered.
    */
   private FormatSpecifications d_formatSpec;

   private boolean d_choiceIsNotXsdExtension;  // Info about the reference that in some contexts only make sense for the choice

   /**
    * Content for the extension path, created on first request and then reused.
    */
   private ComplexContentInterface d_complexForExtensions;

   /**
    * Accepts only the values getDetailsForSuperModel yields: a Boolean sets the flag, null leaves
    * it false, anything else throws IllegalArgumentException.
    */
   MyConcreteChoice(Object detailsForSuperModel)
   {
     super();

     if (detailsForSuperModel instanceof Boolean)
         d_choiceIsNotXsdExtension = ((Boolean)detailsForSuperModel).booleanValue(); // See value of getDetailsForSuperModel
     else
         if (detailsForSuperModel != null)
            throw new IllegalArgumentException(detailsForSuperModel.toString());
   }

     public void init()
         {
         // Creates specifications with a parser reference of '- NONE -' and registers this choice
         // as their container under the name 'FormatSpecifications'.
         d_formatSpec = new FormatSpecifications();
         d_formatSpec.setParserReference("- NONE -", null);
         d_formatSpec.setContainingObject(this, "FormatSpecifications");
         }

    /**
     * Two choices match when both are MyConcreteChoice instances with equal reference strings and
     * the same extension flag.
     */
    boolean isSameAs(ConcreteChoice other)
     {
     return
       other instanceof MyConcreteChoice
       && other.getReference().strequals(getReference())
       && ((MyConcreteChoice)other).d_choiceIsNotXsdExtension == d_choiceIsNotXsdExtension;
     }

   /**
    * Synchronized, so the one-time fill of d_complexForExtensions happens under this choice's
    * lock; an unresolved reference yields null.
    */
   synchronized /*override*/ ComplexContentInterface dgetComplexContent()
     {
     NamedComponentType type = (NamedComponentType)getReferenceObject();
     if(type == null)
       return null;

     ComplexContentInterface cci;
     // With restrictions, a referee that discovers overrides gives its concrete model and any
     // other gives its component-view complex content.
     if (d_discoveredRestrictions)
       if (type.discoverOverrides())
         cci = type.dgetConcreteModel();
       else
         cci = type.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
     else
       {
       if (d_complexForExtensions == null)
         {
         // Requires the referee's type specification to name a type; the XSD extension is wrapped
         // with the referee's concrete choices only when that type discovers overrides.
         ComplexTypeXsdExtension xsdEx = type.getTypeSpecification().getNamedType().getComplexTypeXsdExtension();
         if (type.getDiscoverTypeOverrides())  //if xstypes in this node...
           d_complexForExtensions = new ConcreteChoiceComplexContent(xsdEx, type.dgetConcreteChoices());
         else
           d_complexForExtensions = xsdEx;
         }

        cci = d_complexForExtensions;
       }

     return cci;
     }

    SmartReference makeReference(ConfigObject owner, ConfigFile referee)
   {
     return new ConcreteChoiceReference(owner, referee);
   }

    public DadNode getRuntimeParentOverride(DadNode base)
     {
     // Wraps the base node so that at runtime it appears overridden by the referenced type.
     return new TypeOverriddenDadNode(base, (NamedComponentType)getReferenceObject());
     }

    /**
     * A runtime equivalent exists only without restrictions: the referee's XSD extension, or null
     * when there is no referee or named type.
     */
    public DadNode getEquivalentRuntimeNode()
     {
     if (d_discoveredRestrictions)
       return null;

     if (getReferenceObject() != null)
       {
       NamedType nt = getReferenceObject().getTypeSpecification().getNamedType();
       if (nt != null)
         return nt.getComplexTypeXsdExtension();
       else
         return null;
       }
     else
       return null;
     }

    /**
     * True only when there are no restrictions and the referee discovers overrides.
     */
    public boolean equivalentRuntimeNodeExistsInMappingTree()
     {
     if (d_discoveredRestrictions)
       return false;

     if (getReferenceObject() != null)
       if (getReferenceObject().discoverOverrides())
         return true;
     return false;
     }

   /**
    * With restrictions, delegates to a referee that does not discover overrides and otherwise
    * returns null; without restrictions, the choice's own specifications are used.
    */
   public FormatSpecifications dgetFormatSpecifications()
     {
     if (d_discoveredRestrictions)
         {
         NamedComponentDefinition referee = getReferenceObject();
         if (referee != null)
            if(!referee.discoverOverrides())
                return referee.dgetFormatSpecifications();
         return null;
         }
     else
         return d_formatSpec;
     }

   /**
    * BOT data is only available on the restriction path, through a referee that does not discover
    * overrides; every other case gives null.
    */
   public BusinessObjectType dgetBOT()
     {
     if (d_discoveredRestrictions)
         {
         NamedComponentDefinition referee = getReferenceObject();
         if (referee != null)
            if(!referee.discoverOverrides())
                return referee.dgetBOT();
         return null;
         }
     else
         return null;
     }

   /**
    * Same delegation rule as dgetBOT, applied to the defined BOT name.
    */
   public String dgetDefinedBOTName()
     {
     if (d_discoveredRestrictions)
         {
         NamedComponentDefinition referee = getReferenceObject();
         if (referee != null)
            if(!referee.discoverOverrides())
                return referee.dgetDefinedBOTName();
         return null;
         }
     else
         return null;
     }

   /**
    * Same delegation rule as dgetBOT, applied to the effective BOT name.
    */
   public String dgetEffectiveBOTName()
     {
     if (d_discoveredRestrictions)
         {
         NamedComponentDefinition referee = getReferenceObject();
         if (referee != null)
           if (! referee.discoverOverrides())
              return referee.dgetEffectiveBOTName();

         return null;
         }
     else
         return null;
     }

   /**
    * Whenever no suitable referee answers, falls back to whether this choice can be empty.
    */
   public boolean isNillable()
     {
       if (d_discoveredRestrictions)
         {
         NamedComponentDefinition referee = getReferenceObject();
         if (referee != null)
           if (! referee.discoverOverrides())
             return referee.isNillable();

         return DadNodeUtils.isEmptiable(this);
         }
       else
         return DadNodeUtils.isEmptiable(this);
     }


/**
 * Sequence model built from the XSD extension as base plus the referenced type's concrete choices;
 * getModelDescription depends on the first child being a ComplexTypeXsdExtension.
 */
class ConcreteChoiceComplexContent extends BasePlusChoicesConcreteModel
 {
 ConcreteChoiceComplexContent(DadNode base, ViewOnlyDadNode choices)
  {
  super(base, choices);
  }

 /**
  * This model has no node that stands for the case with no override.
  */
 public ViewOnlyDadNode getNodeForNoOverride() { return null; }

 /**
  * The defining object is the outer NamedComponentType, not the referenced type.
  */
 public ConfigObject getDefiningConfigObject() { return NamedComponentType.this; }

 public Compositor dgetCompositor() { return Compositor.SEQUENCE_COMPOSITOR; }

 public int rgetCompositorType() { return Compositor.SEQUENCE; }

 public String getModelDescription()
  { ComplexTypeXsdExtension xsde = (ComplexTypeXsdExtension)_firstChild;
    // Names the type at the root of the extension, e.g. a root type named Foo gives 'xsi:types for
    // Foo'.
    NamedComponentType type = (NamedComponentType)xsde.getRootObject();
    return "xsi:types for " + type.getName();
  }
 }

  // end of class MyConcreteChoice
}

    //---------------------------------------------------------------------------------------------

    private class ConcreteChoiceReference extends NamedComponentTypeReference
     {
     ConcreteChoiceReference(ConfigObject owner, ConfigFile referee)
       {
       // The reference name is computed for the referee file relative to this type.
       super(owner, NamespaceRelatedReference.getNameStringForFile(NamedComponentType.this, referee));
       }

     public void fileChanged(FileChangedEvent e)
       { super.fileChanged(e);
       }

     public void refereeChanged(RefereeChangedEvent e)
       {
       // Ignore changes that come from the file containing this type
       ConfigFile cf = NamedComponentType.this.getConfigFile();
       // Changes are dropped when this type has no config file or when they came from its own
       // file; only others reach the parent handler.
       if (cf == null) return;
       if (e.hasComeFrom(cf))
         return;
       super.refereeChanged(e);
       }

      // END OF CLASS ConcreteChoiceReference
     }

       //---------------------------------------------------------------------------------------------

     public AttributeDeclarationComponent getAttributeDeclarationComponent() { return null; }

     public ElementDeclarationComponent getElementDeclarationComponent() { return null; }

     public AttributeUseComponent getAttributeUseComponent (boolean returnIfProhibited) { return null; }

     /**
      * Attribute, wildcard, text and child-element queries are all answered by getDomStructures().
      */
     public Object getAttributeNodes() { return getDomStructures().getAttributeNodes() ; }

   public boolean hasAttributeWildcard() { return getDomStructures().hasAttributeWildcard() ; }

    public boolean hasText() { return getDomStructures().hasText() ; }

    public boolean hasChildElements() { return getDomStructures().hasChildElements() ; }

  /**
   * The schema type definition is computed from this node by SchemaComponents.
   */
  public TypeDefinitionComponent getTypeDefinitionComponent() { return SchemaComponents.getTypeDefinitionComponent(this) ; }

  @Override
  public String getCanonicalConfigFileName()
  {
    // The file name is derived from this type within its group's component types folder.
    return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.COMPONENT_TYPES);
  }

    /**
     * Sets the namespace of the named component type from a plain string.
     *
     * @param aValue the namespace string.
     * @param originator source of the change.
     */
    public void setNamespace(String aValue, ConfigUpdater originator)
    {
      // Wraps the string in a new Literal and goes through the Literal setter, so the same change
      // notification fires.
      setNamespace(new Literal(aValue), originator) ;
    }
}
