/*
 * Holds a set of property values together with optional explicit parser and converter references,
 * and derives from them the parser and converter beans for a node while the design-time tree is
 * built. makePropertySet records default references, taken either from a base specification or
 * from default parser and converter objects, and caches the info objects resolved from the
 * explicit reference or else from the default. The dgetEffective methods prefer an explicit
 * reference over its default. buildDesignTime2PostChildren marks the references in effect usable,
 * checks them against the node's business object type or complex content, builds and validates
 * bean configurations, and sets the flags that reportNonPrimitiveProblems later turns into
 * messages. unbuildDesignTime clears all of this derived state.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.smartreferences.ConverterInfoReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.ParserInfoReference;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Object representing a collection of PropertyValues, bundled with a parser name and converter name.
 *
 */
public class FormatSpecifications extends PropertyValueSet
{ 
  private ParserInfoReference _parserReference;

  public ParserInfoReference getParserReference()
  {
    return _parserReference;
  }

  public void setParserReference(ParserInfoReference aValue, ConfigUpdater originator)
  {
    // A reference must be owned by this object; null is allowed and clears the field.
    assert (aValue==null) || (aValue.getContainingObject()==this);
    ParserInfoReference existing = getParserReference();
    // The replaced reference is finished before the new one is stored, and the change notification
    // carries both the old and the new value.
    if (existing!=null) existing.finished();
    _parserReference = aValue;
    setReferenceState(aValue);
    fireChangedNotification("parserReference",-1,existing,aValue,originator);
  }

  /**
   * A null name clears the reference; any other name is wrapped in a new reference owned by this
   * object, which satisfies the ownership assertion in the other setter.
   */
  public void setParserReference(String aName, ConfigUpdater originator)
  {
    ParserInfoReference ref = null;
    if (aName!=null) ref = new ParserInfoReference(this,aName);
    setParserReference(ref,originator);
  }

  private ConverterInfoReference _converterReference;

  public ConverterInfoReference getConverterReference()
  {
    return _converterReference;
  }

  public void setConverterReference(ConverterInfoReference aValue, ConfigUpdater originator)
  {
    assert (aValue==null) || (aValue.getContainingObject()==this);
    ConverterInfoReference existing = getConverterReference();
    if (existing!=null) existing.finished();
    _converterReference = aValue;
    setReferenceState(aValue);
    fireChangedNotification("converterReference",-1,existing,aValue,originator);
  }

  public void setConverterReference(String aName, ConfigUpdater originator)
  {
    ConverterInfoReference ref = null;
    if (aName!=null) ref = new ConverterInfoReference(this,aName);
    setConverterReference(ref,originator);
  }

  /**
   * Runs the superclass reset first, then drops both explicit references.
   */
  public void init()
  {
    super.init();
    _parserReference = null;
    _converterReference = null;
  }


  /**
   * After the superclass has finished, runs the shared end-of-construction step over the local
   * descriptors only, which begin at the local offset after the inherited PropertyValueSet
   * descriptors.
   */
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
    throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    ConfigObject.endConstruction( FormatSpecificationsDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                     FormatSpecificationsDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                     false, this);
  }

  /**
   * The container is built when this holder class is first used, combining the inherited
   * PropertyValueSet descriptors with the two local reference descriptors.
   */
  private static class FormatSpecificationsDescriptorsHolder {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(FormatSpecifications.class,
        PropertyValueSet.getPropertyValueSetDescriptors(),
        makeFormatSpecificationsDescriptors(), null);
  }

  private static Collection<XMLFieldDescriptor> makeFormatSpecificationsDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    l.add(new XMLFieldDescriptor("parserReference","tmd:ParserInfoReference",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));
    l.add(new XMLFieldDescriptor("converterReference","tmd:ConverterInfoReference",XMLFieldDescriptor.ATTRIBUTE_REP,0,1));
    return l;
  }

  protected static OrderedXMLFieldDescriptors getFormatSpecificationsDescriptors()
  {
    return FormatSpecificationsDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getFormatSpecificationsDescriptors();
  }

  /**
   * Starts from the superclass's references and appends the parser reference, then the converter
   * reference, when each is set. An empty result returns the shared empty array; a value that is
   * still an array is returned as it is; anything else is copied in order into a new array.
   */
  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    Object list = super.getFieldValuesOfTypeSmartReference();
    if (_parserReference!=null) list = LazyList.add(list,_parserReference);
    if (_converterReference!=null) list = LazyList.add(list,_converterReference);
    int size = LazyList.size(list);
    if (size==0) return EMPTY_SMARTREF_ARRAY;
    if (list instanceof SmartReference[]) return (SmartReference[]) list;
    SmartReference[] array = new SmartReference[size];
    for (int i=0;i<size;i++) array[i] = (SmartReference)LazyList.get(list,i);
    return array;
  }


  /**
   * Empty only when neither reference is set and the set holds no properties.
   */
  public boolean isEmpty()
  {
      return ((this._parserReference == null) &&
              (this._converterReference == null) &&

              (this.getPropertyCount() == 0));
  }

  /**
   * Decides whether a missing parser or converter counts as an error. Inside a NamedComponentType
   * the answer depends only on the non-XML check; otherwise a root type that requires a
   * restriction, a prohibiting ChildRestriction or a component whose type comes from a
   * substitution group head all turn validation off, and every other case turns it on.
   */
  protected boolean autoValidateIncompleteness()
  {
    ConfigObject co = getContainingObject();
    if (co instanceof NamedComponentType) {
      NamedComponentType nct = (NamedComponentType) co;
      return(!DadNodeUtils.isNonXML(nct));  // could be incomplete for non-XML stuff (component set in mdg)
    }
    if (getRootObject() instanceof NamedComponentType && ((NamedComponentType) getRootObject()).getRequiresRestriction()) {
      return false; // not validated when type requires a restriction
    }
    if (co instanceof ChildRestriction) {
      ChildRestriction cr = (ChildRestriction) co;
      if (cr.isProhibition()) return false; // prohibited fields don't need SRs
    }
    if (co instanceof NamedComponent) {
      NamedComponent nc = (NamedComponent) co;
      if (nc.typeIsFromSubstitutionGroupHead()) {
        return false;
      }
    }

    return true;
  }

  
  /**
   * Set only in bdt2ValidationForSimpleDad, read by reportNonPrimitiveProblems, and cleared at the
   * start of build phase 2 and on unbuild.
   */
  private boolean d_isParserMissing = false;
  private boolean d_isConverterMissing = false;

  public boolean dIsParserMissing() { return d_isParserMissing;}
  public boolean dIsConverterMissing() { return d_isConverterMissing;}

  /**
   * Assigned only by setDefaultReferences; cleared in build phase 1 and on unbuild.
   */
  private DefaultSmartReference d_defaultParserReference; // ParserInfo, from inherited DADs
  public DefaultSmartReference dgetDefaultParserReference()
  {
    return d_defaultParserReference;
  }

  /** Returns the effective parser ref, which may be the reference explicitly in the FormatSpecs, or it may be the default one */
  public ParserInfoReference dgetEffectiveParserReference()
  {
    // An explicit reference always wins. With no explicit reference and a default built from
    // reference X, the result is X itself, taken back out of its DefaultSmartReference wrapper.
    ParserInfoReference effective = _parserReference;
    if (effective==null && d_defaultParserReference!=null) {
      effective = (ParserInfoReference) d_defaultParserReference.getSmartReference();
    }
    return effective;
  }

  private DefaultSmartReference d_defaultConverterReference; // ConverterInfo, from inherited DADs
  public DefaultSmartReference dgetDefaultConverterReference()
  {
    return d_defaultConverterReference;
  }
  /** Returns the effective converter ref, which may be the reference explicitly in the FormatSpecs, or it may be the default one */
  public ConverterInfoReference dgetEffectiveConverterReference()
  {
    ConverterInfoReference effective = _converterReference;
    if (effective==null && d_defaultConverterReference!=null) {
      effective = (ConverterInfoReference) d_defaultConverterReference.getSmartReference();
    }
    return effective;
  }


  /**
   * Resolved in setDefaultReferences from the explicit reference, or from the default when there
   * is none.
   */
  private ParserInfo d_parserInfo;
  public final ParserInfo dgetParserInfo() { return d_parserInfo;}
  /**
   * Set only in bdt2CreateTBeans, when the validated parser configuration is valid.
   */
  private Parser d_parser;
  public final Parser dgetParser() { return d_parser;}

  private ConverterInfo d_converterInfo;
  public final ConverterInfo dgetConverterInfo() { return d_converterInfo;}
  private Converter d_converter;
  public final Converter dgetConverter() { return d_converter;}


    /**
     * The missing-parser and missing-converter messages apply only when there is no dad node or it
     * has no runtime complex content. A default reference's problem is reported only when no
     * explicit reference replaces it.
     */
    public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
    {
      DadNode dn = ComponentDefinition.getDadNode(this);
      ComplexContentInterface cci = (dn==null) ? null : dn.dgetComplexContent(DadNode.RUNTIME_TREE);
      if (cci==null) {   //either a dad or simple child of complex dad
        if (d_isParserMissing) recursion.appendErrorMessage("Simple types must have a parser");   // checks format specs for missing parser
        if (d_isConverterMissing) recursion.appendErrorMessage("Simple types must have a converter");   // checks format specs for missing converter
      }
        
      if (getParserReference()==null && d_defaultParserReference!=null && !d_defaultParserReference.isValid()) {
        recursion.appendErrorMessage("Default parser cannot be used: "+d_defaultParserReference.getValidationMessage());
      }
      if (getConverterReference()==null && d_defaultConverterReference!=null && !d_defaultConverterReference.isValid()) {
        recursion.appendErrorMessage("Default converter cannot be used: "+d_defaultConverterReference.getValidationMessage());
      }
      super.reportNonPrimitiveProblems(recursion);
    }

  /**
   * True when a simple dad has no converter at all, or when the effective converter's properties
   * are incomplete; exposed through dIsIncomplete.
   */
  private boolean d_incompleteConverter = false;

  protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
    d_defaultParserReference = null;
    d_defaultConverterReference = null;
    d_parser = null;
    d_parserInfo = null;
    d_converter = null;
    d_converterInfo = null;
    d_isConverterMissing = false;
    d_isParserMissing = false;
    d_incompleteConverter = false;
  }

  /**
   * Defaults are dropped here so that none from an earlier build survive unless makePropertySet
   * sets them again.
   */
  protected void buildDesignTime1PostChildren()
  {
    super.buildDesignTime1PostChildren();
    d_defaultParserReference = null;
    d_defaultConverterReference = null;
  }
  /**
   * Flags are reset and the references in effect are marked usable before any check can mark them
   * unusable, and the error state is cleared before the superclass runs its phase 2.
   */
  protected void buildDesignTime2PostChildren()
  {
    d_parser = null;
    d_converter = null;
    d_isParserMissing = false;
    d_isConverterMissing = false;
    d_incompleteConverter = false;
    // Only the reference in effect is made usable; a default is left untouched while an explicit
    // reference exists.
    if (_converterReference!=null) {
      _converterReference.setUsable();
    } else if (d_defaultConverterReference!=null) {
      d_defaultConverterReference.setUsable();
    }
    if (_parserReference!=null) {
      _parserReference.setUsable();
    } else if (d_defaultParserReference!=null) {
      d_defaultParserReference.setUsable();
    }
    checkPrimitiveProblems();
    setHasNonPrimitiveContentError(false);

    super.buildDesignTime2PostChildren();
    DadNode dadNode = ComponentDefinition.getDadNode(this);

    if (dadNode!=null) {
      String definedBotName = dadNode.dgetDefinedBOTName();
      ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
      // A defined business object type name marks a simple dad; without one, runtime complex
      // content marks a complex type.
      if (definedBotName!=null) {
        bdt2ValidationForSimpleDad(dadNode, definedBotName);

      } else if (cci!=null) {      // definedBotName==null signals (possible dad for) complex type
        // A complex type may carry only the literal "- NONE -" converter. The error goes on the
        // explicit reference if there is one, and otherwise on the default, which must exist
        // because the effective reference is non-null.
        if (dgetEffectiveConverterReference()!=null && !dgetEffectiveConverterReference().strequals("- NONE -")) {
          String errorString = "Complex types must not have a converter";
          if (_converterReference!=null) {
            _converterReference.setUnusable(errorString);
          } else {
            d_defaultConverterReference.setUnusable(errorString);
          }
        }
      }
    }
    // Beans are built only once the property set has been made.
    if (isPropertySetMade()) {
      bdt2CreateTBeans();
    }
    // The content error is raised after all checks, so that flags and invalid defaults found
    // during validation are all counted.
    if (d_isParserMissing || (d_defaultParserReference!=null && !d_defaultParserReference.isValid())
        || d_isConverterMissing || (d_defaultConverterReference!=null && !d_defaultConverterReference.isValid())) {
      setHasNonPrimitiveContentError(true);
    }
    checkPrimitiveProblems();

    // reset error flags of properties in this PropertySet to prevent propagating these errors to the parent node
    for (int i = this.getPropertyCount() - 1; i >= 0; i--) {
        Property p = this.getProperty(i);
        p.resetChildErrorFlags();
    }
    resetChildErrorFlags();    
  }

  /**
   * Builds a configuration from the explicit reference if it is valid, or, when there is no
   * explicit reference, from a valid default. A parser configuration also needs an info object and
   * a complete property set. A bean is stored only when neither this object nor a child is in
   * error and validation succeeds.
   */
  private void bdt2CreateTBeans()
  {
    TBeanConfiguration parserConfig = null;
    TBeanConfiguration converterConfig = null;
    if (d_parserInfo!=null && !propertySetHasMissingProperties(dgetEffectiveParserReference())) {
      // An explicit but invalid reference yields no configuration, and the default is not tried in
      // its place.
      if (_parserReference != null) {
        if (_parserReference.isValid()) {
          parserConfig = new TBeanConfiguration(_parserReference, this);
          parserConfig.setDynamicProperties(); // all parser properties (and format specs) are dynamic
        }
      } else {
        if (d_defaultParserReference!=null && d_defaultParserReference.isValid()) {
          parserConfig = new TBeanConfiguration(d_defaultParserReference, this);
          parserConfig.setDynamicProperties(); // all parser properties (and format specs) are dynamic
        }
      }
    }

    if (d_converterInfo!=null) {
      if (_converterReference != null) {
        if (_converterReference.isValid()) {
          converterConfig = new TBeanConfiguration(_converterReference, this);
          converterConfig.setDynamicProperties(); // all converter properties (and format specs) are dynamic
        }
      } else {
        if (d_defaultConverterReference!=null && d_defaultConverterReference.isValid()) {
          converterConfig = new TBeanConfiguration(d_defaultConverterReference,this);
          converterConfig.setDynamicProperties(); // all converter properties (and format specs) are dynamic
        }
      }
    }

    // check child issues
    boolean anyIssues = this.isInError() || this.isChildInError();
    if (!anyIssues) {
      if (parserConfig!=null && !propertySetHasMissingProperties(dgetEffectiveParserReference())) {
        parserConfig.validate();
        if (parserConfig.isValid()) {
          d_parser = (Parser) parserConfig.getTBean();
        }
      }
      if (converterConfig!=null) {
        // Missing converter properties mark the converter incomplete instead of being validated.
        if (propertySetHasMissingProperties(dgetEffectiveConverterReference())) {
          d_incompleteConverter = true;
        } else {
          converterConfig.validate();
          if (converterConfig.isValid()) {
            d_converter = (Converter) converterConfig.getTBean();
          }
        }
      }
    }

  }

  /**
   * Checks the parser only for components of a non-XML, non-global group that are not message
   * definitions, and only while validation of incompleteness is on. Then checks the converter
   * against the business object type named definedBotName.
   */
  private void bdt2ValidationForSimpleDad(final DadNode dadNode, final String definedBotName)
  {
    final boolean autoValidateIncompleteness = autoValidateIncompleteness();
    MessageDefinitionGroup mdg = null;
    // The group comes from the root's group reference; a root that is not MDGRelated leaves mdg
    // null and skips the parser check.
    if (getRootObject() instanceof MDGRelated) {
      MessageDefinitionGroupReference mdgRef = ((MDGRelated) getRootObject()).getGroupReference();
      mdg = (MessageDefinitionGroup) mdgRef.getObject();
    }

    // check parser for non-XML message definition groups and namedComponentTypes within a NON-XML group.

    ParserInfoReference pr = dgetEffectiveParserReference();
    if  (mdg!=null &&
        !mdg.isXML() &&
        !DadNodeUtils.isGlobal(mdg) &&  // exclude commands (are global MDGs)
        !(dadNode instanceof MessageDefinition) &&  // exclude Message Defs
        autoValidateIncompleteness
      ) {
      if (pr==null) {
        d_isParserMissing = true;
      } else if (pr.strequals("- NONE -")) {
        pr.setUnusable("Simple types must have a parser");
      }
    }

    // check converter
    ConverterInfoReference cr = dgetEffectiveConverterReference();
    if (cr==null) {
      // Having no converter always marks the converter incomplete, but it is reported as missing
      // only while validation of incompleteness is on.
      d_isConverterMissing = autoValidateIncompleteness;
      d_incompleteConverter = true;
    } else if (cr.strequals("- NONE -")) {
      // explicit setting of NONE always gets the literal converter
      BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(getProject());
      BusinessObjectType bot = types.getBOTForName(definedBotName);
      // An unknown business object type name leaves d_converter null.
      if (bot!=null) d_converter = bot.getConverterForLiteral();
    } else { // converterReference exists
      BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(getProject());
      BusinessObjectType bot = types.getBOTForName(definedBotName);
      ConverterInfo ci = (ConverterInfo) cr.getObject();

          if (bot!=null && ci!=null) {  // Verify that if referenced converter can be used here for the dad's botname
            Converter con = (Converter) ci.dgetInstance();
            // A converter info with no instance makes whichever reference is in effect unusable.
            if (con==null) {
              String errorString = "This converter is invalid: '"+ci.getName()+"'";
              if (_converterReference!=null) {
                _converterReference.setUnusable(errorString);
              } else {
                d_defaultConverterReference.setUnusable(errorString);
              }
            } else if(_converterReference!=null) { // an explicit reference!!!
              String convBotName = con.getBOTName();
              // Rejected when the names differ and either the type is a secondary one or none of
              // its secondaries matches. For example, with type A and a converter for B, where A
              // is not secondary and hasMatchingSecondary("B") is true, the converter is accepted.
              if (!definedBotName.equals(convBotName) && (bot.getSecondaryBOT() || !bot.hasMatchingSecondary(convBotName))) {
                String errorString = "This converter is incompatible with Business Object Type "+definedBotName;
                _converterReference.setUnusable(errorString);
              }
            }
          }
    }
  }



  /** Builds the property set, using the effective references of the given base (may be null) as defaults */
  void makePropertySet(FormatSpecifications base)
  {
    // With no base both defaults are cleared, so only explicit references can be in effect.
    if (base==null) {
      setDefaultReferences(null,null);
    } else {
      setDefaultReferences(base.dgetEffectiveParserReference(),base.dgetEffectiveConverterReference());
    }
    // The effective references are read only after the defaults are set, so this call must come
    // after setDefaultReferences.
    super.makePropertySet(new SmartReference[]{dgetEffectiveParserReference(),dgetEffectiveConverterReference()},base);
  }

  /** Builds the property set with DefaultParser and DefaultConverter as the base objects */
  void makePropertySet(DefaultParser defaultParser, DefaultConverter defaultConverter)
  { ParserInfoReference parserRef = (defaultParser==null) ? null : defaultParser.dgetEffectiveParserReference();
    // A missing default object gives a null reference, which clears that default.
    ConverterInfoReference converterRef = (defaultConverter==null) ? null : defaultConverter.dgetEffectiveConverterReference();
    setDefaultReferences(parserRef,converterRef);
    super.makePropertySet(new SmartReference[]{dgetEffectiveParserReference(),dgetEffectiveConverterReference()},new PropertyValueSet[]{defaultParser,defaultConverter});
  }

  boolean dIsIncomplete()
  {
    return d_incompleteConverter;
  }


  /**
   * Wraps each non-null reference as a default, then resolves each info object from the explicit
   * reference first, from the given reference second, and otherwise sets it to null.
   */
  private void setDefaultReferences(final ParserInfoReference pref, final ConverterInfoReference cref)
  {
    if (pref==null) {
      d_defaultParserReference = null;
    } else{
      d_defaultParserReference = new DefaultSmartReference(pref);
    }

    if (cref==null) {
      d_defaultConverterReference = null;
    } else{
      d_defaultConverterReference = new DefaultSmartReference(cref);
    }

    if (_parserReference!=null) {
      d_parserInfo = (ParserInfo) _parserReference.getObject();
    } else if (pref!=null) {
      d_parserInfo = (ParserInfo) pref.getObject();
    } else {
      d_parserInfo = null;
    }

    if (_converterReference!=null) {
      d_converterInfo = (ConverterInfo) _converterReference.getObject();
    } else if (cref!=null){
      d_converterInfo = (ConverterInfo) cref.getObject();
    } else {
      d_converterInfo = null;
    }
  }
}
