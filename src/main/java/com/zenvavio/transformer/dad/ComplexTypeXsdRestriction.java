/*
 * Models an XSD complexContent restriction of a named type. It stores one optional
 * SimpleContentRestriction as a config field and, at design time, derives a tree of XsdShadow
 * nodes that pairs each base-type child with the restriction child that restricts it.
 * buildRestriction resolves the referenced base type and merges base and restriction children
 * through createCombinedContent and addNode, which recurse into nested content. Unpaired
 * restriction attributes and wildcards are then matched to base shadows by RedeclarationMatcher,
 * and consolidateComplexContent prunes the result and computes structural compatibility. Nodes
 * whose definitions are still unresolved register callbacks that rerun buildRestriction later, and
 * unbuildDesignTime discards all derived state.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only _simpleContentRestriction is read from and written to the config file; the d_ fields are
 * derived by buildRestriction and cleared by unbuildDesignTime.
 */
public class ComplexTypeXsdRestriction extends ComplexContentType {
  private SimpleContentRestriction _simpleContentRestriction;
  /**
   * Merged content, including shadows whose maxOccurs is zero; it is kept across rebuilds so
   * createCombinedContent can recycle its shadows by name.
   */
  ComplexContentRestriction d_complex;
  /**
   * Holds the shadows of d_complex whose maxOccurs is not zero, in the same order; it is filled by
   * consolidateComplexContent.
   */
  ComplexContentRestriction d_complexHideProhibited;
  /**
   * True only when the compositors match, every kept child shadow is structurally compatible and
   * no shadow is declared only by the restriction.
   */
  private boolean d_isStructurallyCompatible;

  /**
   * Results of getXsdExtensionCorrespondence when the base content is a two-child sequence of base
   * part and extension part: B_AND_X means both parts have particles, B_ONLY and X_ONLY mean only
   * one part does, and NA means no special pairing applies.
   */
  private static final short XSD_CORRESPONDS_NA = 0;
  private static final short XSD_CORRESPONDS_B_AND_X = 1;
  private static final short XSD_CORRESPONDS_B_ONLY = 2;
  private static final short XSD_CORRESPONDS_X_ONLY = 3;

  public SimpleContentRestriction getSimpleContentRestriction() {
    return _simpleContentRestriction;
  }

  /**
   * The replaced value gets finished before the swap. The new value is attached under the field
   * name, and the change notification carries both the old and the new value.
   */
  public void setSimpleContentRestriction( SimpleContentRestriction aValue, ConfigUpdater originator ) {
    SimpleContentRestriction existing = getSimpleContentRestriction();
    if( existing != null ) {
      existing.finished();
    }
    _simpleContentRestriction = aValue;
    if( aValue != null ) {
      aValue.setContainingObject( this, "SimpleContentRestriction" );
      setChildState( aValue );
    }
    fireChangedNotification( "SimpleContentRestriction", -1, existing, aValue, originator );
  }

  /**
   * Runs after the inherited reset, so the simple-content field starts empty.
   */
  public void init() {
    super.init();
    _simpleContentRestriction = null;
  }

  protected void endConstructionImpl( ConfigDecodableDecoder decoder, ConfigDecodable parent ) throws ConfigFileStructureException {
    super.endConstructionImpl( decoder, parent );
    // Completes decoding with only this class's own descriptors, at their offset after the
    // inherited ones.
    endConstruction( ComplexTypeXsdRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                     ComplexTypeXsdRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this );
  }

  /**
   * The container is built when the holder class is first used, which joins the inherited
   * ComplexContentType descriptors with the one local descriptor.
   */
  private static class ComplexTypeXsdRestrictionDescriptorsHolder {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
        new DescriptorsContainer( ComplexTypeXsdRestriction.class, getComplexContentTypeDescriptors(), makeComplexTypeXsdRestrictionDescriptors(), null );
  }

  private static Collection<XMLFieldDescriptor> makeComplexTypeXsdRestrictionDescriptors() {
    List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
    // The only descriptor local to this class, for the nested SimpleContentRestriction element.
    descriptors.add( new XMLFieldDescriptor( "SimpleContentRestriction", "tmd:SimpleContentRestriction", XMLFieldDescriptor.ELEMENT_REP, 0,
                                             1 ) );
    return descriptors;
  }

  protected static OrderedXMLFieldDescriptors getComplexTypeXsdRestrictionDescriptors() {
    return ComplexTypeXsdRestrictionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getComplexTypeXsdRestrictionDescriptors();
  }

  /**
   * Adds the nested simple-content restriction to the inherited nested values. The LazyList may be
   * empty, a single object or an array, so the method returns the shared empty constant, the list
   * itself when it is already a ConfigObject array, or a newly filled array.
   */
  protected ConfigObject[] getFieldValuesOfTypeNested() {
    Object list = super.getFieldValuesOfTypeNested();
    if( _simpleContentRestriction != null ) {
      list = LazyList.add( list, _simpleContentRestriction );
    }
    int size = LazyList.size( list );
    if( size == 0 ) {
      return ConfigObject.EMPTY_NESTEDOBJ_ARRAY;
    }
    else if( list instanceof ConfigObject[] ) {
      return ( ConfigObject[] )list;
    }
    ConfigObject[] array = new ConfigObject[ size ];
    for( int i = 0; i < size; ++i ) {
      array[i] = ( ( ConfigObject )LazyList.get( list, i ) );
    }
    return array;
  }

  @Override
  protected void unbuildDesignTime() {
    d_complex = null;
    d_complexHideProhibited = null;
    d_isStructurallyCompatible = false;
  }

  /**
   * With hideProhibited set, the pruned view is returned, or the full view if no pruned view
   * exists; otherwise the full view is returned.
   */
  ComplexContentInterface dgetComplexContent( boolean hideProhibited ) {
    if( hideProhibited ) {
      if( d_complexHideProhibited == null ) {
        return d_complex;
      }
      return d_complexHideProhibited;
    }
    return d_complex; //includes Prohibited nodes
  }

  boolean dIsStructurallyCompatible() {
    return d_isStructurallyCompatible;
  }

  /**
   * Does nothing until buildRestriction has produced merged content.
   */
  public void convergeToBase( ConfigUpdater originator ) {
    if( d_complex != null ) {
      d_complex.convergeToBase( originator );
    }
  }

  /**
   * Requires the containing object to be a NamedType. The referee is read from its type reference,
   * or loaded from the referenced config file when not already available, and a null result ends
   * in a NullPointerException.
   */
  void buildRestriction() {
    NamedType nt = ( NamedType )getContainingObject();
    NamedComponentType referee = ( NamedComponentType )nt.getTypeReference().getObject();
    if( referee == null ) {
      //need to get the other file
      ConfigFile cfr = nt.getTypeReference().configFileForName();
      if( cfr != null ) {
        // The file is opened only for the duration of the getObject call, with this object as the
        // holder.
        cfr.openWithoutListening( this );
        referee = ( NamedComponentType )cfr.getObject();
        cfr.closeWithoutListening( this );
      }
    }
    // Runs before the null check below, so the simple-content restriction is built even when the
    // referee could not be found.
    if( _simpleContentRestriction != null ) {
      _simpleContentRestriction.buildRestriction( referee );
    }

    if( referee == null ) {
      throw new NullPointerException( "Unable to determine type reference object" );
    }
    // A base without complex content leaves nothing to merge, and the else branch clears all
    // derived state.
    ComplexContentInterface baseContent = referee.dgetComplexContent( DadNode.RUNTIME_TREE );
    if( baseContent != null ) {
      // For example, a sequence base restricted by a choice starts as incompatible, whatever the
      // children turn out to be.
      d_isStructurallyCompatible = ( baseContent.dgetCompositor().asInt() ==
                                     getCompositor().asInt() );
      // Reusing d_complex lets createCombinedContent find the previous shadows by name.
      if( d_complex == null ) {
        d_complex = new ComplexContentRestriction( nt );
      }
      d_complex.setCCTForXsd( this );
      if( d_complexHideProhibited == null ) {
        d_complexHideProhibited = new ComplexContentRestriction( nt );
      }
      else {
        // Emptied because consolidateComplexContent throws when given a non-empty pruned
        // container.
        d_complexHideProhibited.removeAll();
      }
      d_complexHideProhibited.setCompositor( getCompositor() );
      List possibleRedeclarations = new ArrayList();
      short xsdExtensionCorrespondence = getXsdExtensionCorrespondence( baseContent, this );
      boolean doNonParticles = true;
      // When only the base part or only the extension part has particles, restriction particles
      // are left out of the top-level list; createCombinedContent instead hands the whole
      // restriction content to that part's unmatched node.
      boolean doParticles = ( xsdExtensionCorrespondence != XSD_CORRESPONDS_B_ONLY ) && ( xsdExtensionCorrespondence != XSD_CORRESPONDS_X_ONLY
          );
      createCombinedContent( nt, _simpleContentRestriction, this, baseContent,
                             xsdExtensionCorrespondence, doNonParticles, doParticles, d_complex, possibleRedeclarations );
      // The matcher walks each merged child's subtree in turn; the walk stops once every candidate
      // in the shared list has found its base shadow.
      for( int i = 0; possibleRedeclarations.size() > 0 && i < d_complex.dgetChildCount(); ++i ) {
        XsdShadow child = ( XsdShadow )d_complex.dgetChild( i );
        RedeclarationMatcher matcher = new RedeclarationMatcher( possibleRedeclarations );
        com.zenvavio.transformer.dad.nodewalker.NodeWalker.walk( child, matcher, DadNode.COMPONENT_VIEW_TREE );
      }
      // Fills d_complexHideProhibited from d_complex. Its result is combined with the compositor
      // comparison above.
      d_isStructurallyCompatible &= consolidateComplexContent( d_complex, d_complexHideProhibited );
    }
    else {
      // Resets every derived field, so dgetComplexContent returns null and the restriction reports
      // as incompatible.
      d_isStructurallyCompatible = false;
      d_complex = null;
      d_complexHideProhibited = null;
    }
  }

  /**
   * Performs an order-preserving merge. For each base child, it scans forward from the last
   * restriction node already emitted; skipped restriction nodes are emitted unpaired just before
   * the match, unmatched base children are emitted without a restriction node, and leftovers
   * follow at the end. For example, with base [a,b,c] and restriction [b,x,c], if only same-named
   * nodes match, the output is a, b+b, x, c+c.
   */
  private void createCombinedContent( NamedType nt, SimpleContentRestriction scr, ComplexContentType restrictionContent,
                                      ComplexContentInterface baseContent,
                                      short xsdExtensionCorrespondence, boolean includeNonParticles,
                                      boolean includeParticles, ComplexContentRestriction combinedContent,
                                      List possibleRedeclarations
                                    ) {
    // Keyed by name string. Because the loop counts down, the lowest-index shadow wins when two
    // shadows share a name.
    Map existingShadows = new HashMap();
    for( int i = combinedContent.dgetChildCount() - 1; i >= 0; --i ) { //remember existing shadows by name and clear the content
      ChildRestrictionShadow crs = combinedContent.getChild( i );
      Name n = crs.getName();
      if( n != null ) {
        existingShadows.put( n.toString(), crs );
      }
      else {
        System.out.println( "no name" );
      }
      // Every shadow is detached, named or not, and removing from the end keeps the remaining
      // indices valid.
      combinedContent.removeShadow( i );
    }

    List <DadNode> rNodes;
    int rCount;
    // Without restriction content, every base child is emitted unpaired.
    if( restrictionContent == null ) {
      rNodes = null;
      rCount = 0;
    }
    else {
      rNodes = getNodes( restrictionContent, includeNonParticles, includeParticles );
      rCount = rNodes.size();
    }
    int bCount = ( baseContent == null ) ? 0 : baseContent.dgetChildCount();
    // Restriction nodes are consumed strictly in order: once one is emitted, no later base child
    // can match a node at or before it.
    int lastWrittenR = -1;
    for( int bIndex = 0; bIndex < bCount; ++bIndex ) {
      DadNode bNode = baseContent.dgetChild( bIndex );
      boolean matched = false;
      for( int r = lastWrittenR + 1; r < rCount; ++r ) {
        DadNode rNode = rNodes.get( r );
        boolean matches;
        // In this mode, only restriction particles can match, and only against base children whose
        // underlying node is base or extension content. They match by the base child's name or by
        // "_sequence" plus the one-based index, so the second base child matches a node named
        // "_sequence2".
        if( xsdExtensionCorrespondence == XSD_CORRESPONDS_B_AND_X ) {
          int rTse = rNode.getSchemaEquivalentAsInt();
          int bTse = RestrictionUtils.getUnderlyingBase( bNode ).getSchemaEquivalentAsInt();
          if( tseMeansParticle( rTse ) && ( bTse == SchemaEquivalent.BASE_CONTENT ||
                                            bTse == SchemaEquivalent.EXTENSION_CONTENT ) ) {
            matches = ( rNode.getName().strequals( bNode.getName() ) ||
                        rNode.getName().strequals( "_sequence" + ( bIndex + 1 ) ) );
          }
          else {
            matches = false;
          }
        }
        else {
          matches = RestrictionUtils.matches( rNode, bNode );
        }
        if( matches ) {
          // Restriction nodes passed over by this match are emitted first, unpaired, to keep the
          // restriction's order.
          for( int i = lastWrittenR + 1; i < r; ++i ) {
            addNode( nt, combinedContent, rNodes.get( i ), null, null, possibleRedeclarations, existingShadows );
          }
          addNode( nt, combinedContent, rNode, null, bNode, possibleRedeclarations, existingShadows );
          lastWrittenR = r;
          matched = true;
          break;
        }
      }
      if( !matched ) {
        ComplexContentType rContentForParticles = null;
        DadNode underlyingBase = RestrictionUtils.getUnderlyingBase( bNode );
        // For B_ONLY, the restriction content goes to the BaseContent child; for X_ONLY, it goes
        // to the ComplexTypeXsdExtension child. The particles omitted above are then merged inside
        // that child.
        if( ( ( xsdExtensionCorrespondence == XSD_CORRESPONDS_B_ONLY ) && underlyingBase instanceof BaseContent ) ||
            ( ( xsdExtensionCorrespondence == XSD_CORRESPONDS_X_ONLY ) && underlyingBase instanceof ComplexTypeXsdExtension ) ) {
          rContentForParticles = restrictionContent;
        }
        addNode( nt, combinedContent, null, rContentForParticles, bNode, possibleRedeclarations, existingShadows );
      }
    }
    // Restriction nodes after the last match are appended unpaired.
    for( int i = lastWrittenR + 1; i < rCount; ++i ) {
      addNode( nt, combinedContent, rNodes.get( i ), null, null, possibleRedeclarations, existingShadows );
    }
    // The simple-content restriction always comes last and has no base partner.
    if( scr != null ) {
      addNode( nt, combinedContent, scr, null, null, possibleRedeclarations, existingShadows );
    }
  }

  /**
   * Base and extension content nodes are kept whatever the flags say. Every other node is kept
   * according to whether it counts as a particle, and a list item or union member then raises
   * IllegalArgumentException from tseMeansParticle.
   */
  private static List <DadNode> getNodes( ComplexContentInterface cci, boolean includeNonParticles, boolean includeParticles ) {
    int count = cci.dgetChildCount();
    List <DadNode> l = new ArrayList <DadNode> ( count );
    for( int i = 0; i < count; ++i ) {
      DadNode dn = cci.dgetChild( i );
      int tse = dn.getSchemaEquivalentAsInt();
      if( ( tse == SchemaEquivalent.BASE_CONTENT ) || ( tse == SchemaEquivalent.EXTENSION_CONTENT ) ||
          ( includeParticles && tseMeansParticle( tse ) ) || ( includeNonParticles && ! tseMeansParticle( tse )
          ) ) {
        l.add( dn );
      }
    }
    return l;
  }

  /**
   * Any schema equivalent not listed here counts as a particle.
   */
  private static boolean tseMeansParticle( int tse ) {
    switch( tse ) {
      case SchemaEquivalent.ATTRIBUTE:
      case SchemaEquivalent.SIMPLE_CONTENT:
      case SchemaEquivalent.ATTRIBUTE_GROUP:
      case SchemaEquivalent.ATTRIBUTE_WILDCARD:
      case SchemaEquivalent.TYPE:
      case SchemaEquivalent.BASE_CONTENT:
      case SchemaEquivalent.EXTENSION_CONTENT:
        return false;

      case SchemaEquivalent.LIST_ITEM:
      case SchemaEquivalent.UNION_MEMBER:
        throw new IllegalArgumentException( "" + tse + " Not supported yet" );

      default: return true;
    }
  }

  /**
   * Returns NA unless the base content is a two-child sequence. It then climbs the chain of base
   * types, starting at ts, until it reaches a type specification whose named type has an xsd
   * extension, and classifies the particles found on each side. If the chain ends first, the
   * result is NA.
   */
  private static short getXsdExtensionCorrespondence( TypeSpecification ts, //part of some sort of restriction
                                                      ComplexContentInterface baseComplex, // corresponds to the xsd-based part of the restriction
                                                      ComplexContentInterface restrictionComplex
      ) { //part of some sort of restriction

    //Either the base is a complexContent of the extension ([0]=base,[1]=extension) OR
    //..the extension itself is xsd:sequence (or xsd:all)

    if( restrictionComplex == null || baseComplex == null ||
        baseComplex.dgetCompositor().asInt() != Compositor.SEQUENCE || baseComplex.dgetChildCount() != 2 ) {
      return XSD_CORRESPONDS_NA;
    }

    while( true ) { //just repeats till the expected type found
      NamedComponentType baseType = ts.dgetBaseNamedComponentType();
      if( baseType == null ) {
        return XSD_CORRESPONDS_NA;
      }
      boolean bcHasParticles;
      if( ts.getNamedType().getComplexTypeXsdExtension() != null ) {
        NamedComponentType baseOfExtension = baseType;
        bcHasParticles = baseOfExtension.hasChildElements();

        // The extension part is checked by scanning its runtime content, while the base part
        // relies on hasChildElements of the base type.
        DadNode extension = baseComplex.dgetChild( 1 );
        ComplexContentInterface extensionCci = extension.dgetComplexContent( DadNode.RUNTIME_TREE );
        if( extensionCci != null ) {
          boolean ctxeHasParticles = false;
          // Stops at the first particle found.
          for( int i = extensionCci.dgetChildCount() - 1; i >= 0; --i ) {
            DadNode dn = extensionCci.dgetChild( i );
            if( tseMeansParticle( dn.getSchemaEquivalentAsInt() ) ) {
              ctxeHasParticles = true;
              break;
            }
          }
          // Both sides with particles give B_AND_X only under a sequence restriction, otherwise
          // NA; a base side alone gives B_ONLY, an extension side alone gives X_ONLY, and neither
          // gives NA.
          if( bcHasParticles ) {
            if( ctxeHasParticles ) {
              if( restrictionComplex.dgetCompositor().asInt() == Compositor.SEQUENCE ) {
                return XSD_CORRESPONDS_B_AND_X;
              }
              else {
                return XSD_CORRESPONDS_NA; //to be handled (though obviously a stupid restriction)
              }
            }
            else {
              return XSD_CORRESPONDS_B_ONLY;
            }
          }
          else if( ctxeHasParticles ) {
            return XSD_CORRESPONDS_X_ONLY;
          }
          else {
            return XSD_CORRESPONDS_NA; //to be handled (though obviously a stupid case)
          }
        }
        else {
          return XSD_CORRESPONDS_NA;
        }
      }
      // Moves one level up the base chain before the next iteration.
      ts = baseType.getTypeSpecification(); //go 'up' the tree
    }
  }

  /**
   * Only a node that unwraps to BaseContent supplies a starting type specification; any other node
   * yields NA.
   */
  private static short getXsdExtensionCorrespondence( DadNode bNode, //part of some sort of restriction
                                                      ComplexContentInterface baseComplex, // corresponds to the xsd-based part of the restriction
                                                      ComplexContentInterface restrictionComplex
      ) { //part of some sort of restriction
    bNode = RestrictionUtils.getUnderlyingBase( bNode );
    if( bNode instanceof BaseContent ) {
      NamedComponentType nct = ( ( BaseContent )bNode ).getNamedComponentType();
      return getXsdExtensionCorrespondence( nct.getTypeSpecification(), baseComplex, restrictionComplex );
    }
    return XSD_CORRESPONDS_NA;
  }

  /**
   * Starts from the type specification two containers above this object, which must be a
   * TypeSpecification.
   */
  private short getXsdExtensionCorrespondence( //part of some sort of restriction
                                               ComplexContentInterface baseComplex, // corresponds to the xsd-based part of the restriction
                                               ComplexContentInterface restrictionComplex
      ) { //part of some sort of restriction

    //Either the base is a complexContent of the extension ([0]=base,[1]=extension) OR
    //..the extension itself is xsd:sequence (or xsd:all)

    TypeSpecification ts = ( ( TypeSpecification )getContainingObject().getContainingObject() );
    return getXsdExtensionCorrespondence( ts, baseComplex, restrictionComplex );
  }

  /**
   * Recycles or creates the shadow for the pair, attaches it and, if the pair has nested content
   * to merge, builds both nested containers and recurses through createCombinedContent. Otherwise
   * the shadow shares the node's own content trees. Finally, it registers rebuild callbacks for
   * either node that is not yet resolved.
   */
  private XsdShadow addNode( NamedType nt, ComplexContentRestriction parentCc, DadNode rNode,
                             ComplexContentType rContentForParticles, DadNode bNode,
                             List possibleRedeclarations, Map existingShadows ) {
    // Restriction content for particles is only passed for an unmatched base node, never together
    // with a restriction node.
    assert( rNode == null || rContentForParticles == null ); //only one defined
    XsdShadow shadow =
        XsdShadow.getCleanShadow( existingShadows, nt, rNode, bNode );
    parentCc.addShadow( shadow );
    shadow.setDadParent( parentCc.getParentDadNode() );
    // Only restriction-only shadows of attribute-like kinds become candidates for
    // RedeclarationMatcher.
    if( bNode == null && canBeRedeclared( shadow ) ) {
      possibleRedeclarations.add( shadow );
    }
    ComplexContentInterface bCci = ( bNode != null ) ? bNode.dgetComplexContent( DadNode.RUNTIME_TREE ) : null;
    boolean doRecurse = false;
    ComplexContentType rContent = null;
    boolean doNonParticles = false;
    ComplexContentRestriction cc = null;
    ComplexContentRestriction cchp = null;
    if( rNode != null ) {
      //there may not be a bNode
      ComplexContentInterface rCci = ( ( rNode instanceof ChildType ) ? rNode.dgetComplexContent( DadNode.RUNTIME_TREE ) :
                                       null ); //No ComplexContent unless at ChildType.ContentType level
      if( rCci instanceof ComplexContentType ) {
        rContent = ( ComplexContentType )rCci;
      }
      // Recursion requires restriction content and either a base partner that RestrictionUtils
      // accepts for recursive comparison, or an unpaired attribute group.
      if( rContent != null && ( ( bNode != null && RestrictionUtils.considerContentRecursively( rNode, bNode ) ) || ( bNode == null && rNode.getSchemaEquivalentAsInt() == SchemaEquivalent.ATTRIBUTE_GROUP ) ) ) {
        doRecurse = true;
        cc = getOrMakeComplex( shadow );
        cc.setCCTForXsd( rContent ); //must do before creating cchp(as cchp is set up from them)
        // Unlike cc, the pruned container is always new and starts empty, so it is not recycled.
        cchp = new ComplexContentRestriction( nt, shadow );
        cchp.setCompositor( rContent.dgetCompositor() ); //should match orig, anyway
        doNonParticles = true;
      }
      if( !doRecurse ) {
        // Without recursion, the shadow points straight at the restriction node's component-view
        // and mapping-view content.
        shadow.setComplex( rNode.dgetComplexContent( DadNode.COMPONENT_VIEW_TREE ), false );
        shadow.setComplex( rNode.dgetComplexContent( DadNode.MAPPING_VIEW_TREE ), true );
        // added prohibited node in rNode to cc and ccHP of a shadow
      }
    }
    else if( rContentForParticles != null ) {
      // Only particles and base or extension content are merged from this content, because
      // doNonParticles stays false.
      doRecurse = true;
      rContent = rContentForParticles;
      cc = getOrMakeComplex( shadow );
      cc.setCCTForXsd( rContent ); //must do before creating cchp(as cchp is set up from them)
      cchp = new ComplexContentRestriction( nt, shadow );
      cchp.setCompositor( rContent.dgetCompositor() ); //should match orig, anyway
      doNonParticles = false;
    }
    else if( bCci != null ) {
      int baseTse = bNode.getSchemaEquivalentAsInt();
      // A base-only node is merged recursively only when it is an attribute group or base or
      // extension content. Its containers wrap the base node's own views instead of restriction
      // content.
      if( ( baseTse == SchemaEquivalent.ATTRIBUTE_GROUP ) || ( baseTse == SchemaEquivalent.BASE_CONTENT )
          ||
          ( baseTse == SchemaEquivalent.EXTENSION_CONTENT ) ) {
        doRecurse = true;
        cc = getOrMakeComplex( shadow );
        cc.setUnderlying( bNode.dgetComplexContent( DadNode.COMPONENT_VIEW_TREE ) ); // must do before creating cchp(as cchp is set up from them)
        cchp = new ComplexContentRestriction( nt, shadow );
        cchp.setUnderlying( bNode.dgetComplexContent( DadNode.MAPPING_VIEW_TREE ) );
      }
      else {
        shadow.setComplex( bNode.dgetComplexContent( DadNode.COMPONENT_VIEW_TREE ), false );
        shadow.setComplex( bNode.dgetComplexContent( DadNode.MAPPING_VIEW_TREE ), true );
      }
    }

    if( doRecurse ) {
      // The nested correspondence is computed from the base node, so nested base and extension
      // parts are paired the same way as at the top level.
      short xsdExtensionCorrespondence = getXsdExtensionCorrespondence( bNode, bCci, rContent );
      boolean doParticles = ( xsdExtensionCorrespondence != XSD_CORRESPONDS_B_ONLY ) && ( xsdExtensionCorrespondence !=
          XSD_CORRESPONDS_X_ONLY );
      shadow.setComplex( cc, false );
      shadow.setComplex( cchp, true );
      // No simple-content restriction is passed, because it belongs only to the top level.
      createCombinedContent( nt, null, rContent, bCci, xsdExtensionCorrespondence, doNonParticles, doParticles, cc,
                             possibleRedeclarations );
    }
    // Both nodes are checked, since either one may be waiting for its type to be resolved.
    checkCallback( rNode );
    checkCallback( bNode );
    return shadow;
  }

  /**
   * An existing complex is reused only if it is a ComplexContentRestriction owned by the same
   * named type; otherwise a new one is created for the shadow.
   */
  private static ComplexContentRestriction getOrMakeComplex( XsdShadow shadow ) {
    NamedType nt = shadow._owningNamedType;
    ComplexContentInterface existingCci = shadow.getComplex( false );
    if( existingCci instanceof ComplexContentRestriction &&
        ( ( ComplexContentRestriction )existingCci )._ultimateOwner == nt ) {
      return ( ComplexContentRestriction )existingCci;
    }
    return new ComplexContentRestriction( nt, shadow );
  }

  /**
   * The loop runs backwards so removals are safe, and inserting at index 0 keeps ccHP in cc's
   * order. For example, cc [a, b with maxOccurs 0, c] gives ccHP [a, c]. Shadows relevant to
   * neither side are dropped from cc, and the result is false if any kept child is incompatible or
   * declared only by the restriction.
   */
  static boolean consolidateComplexContent( ComplexContentRestriction cc, ComplexContentRestriction ccHP ) {
    if( ccHP.dgetChildCount() != 0 ) {
      throw new IllegalStateException( "populate should be given an empty ccHP" );
    }
    boolean childrenAreStructurallyCompatible = true;
    boolean seenROnly = false;
    for( int i = cc.dgetChildCount() - 1; i >= 0; --i ) {
      XsdShadow shadow = ( XsdShadow )cc.dgetChild( i );
      if( shadow.getRelevance() == ChildRestrictionShadow.Relevance.NEITHER_REDECLARED ) {
        cc.removeShadow( i ); //completely impossible as far as this restriction is concerned
      }
      else {
        if( shadow.getMaxOccurs().getValue() != 0 ) {
          ccHP.addShadow( shadow, 0 );
        }
        // Runs for every kept shadow, including those with maxOccurs zero that were left out of
        // ccHP.
        shadow.consolidateContent();
        childrenAreStructurallyCompatible &= shadow.isStructurallyCompatible();
        if( shadow.getRelevance() == ChildRestrictionShadow.Relevance.ONLY_R_DECLARED ) {
          seenROnly = true;
        }
      }
    }
    return ( childrenAreStructurallyCompatible && !seenROnly );
  }

  /**
   * These are the kinds that checkRedeclaration can pair.
   */
  private static boolean canBeRedeclared( XsdShadow shadow ) {
    switch( shadow.getSchemaEquivalentAsInt() ) {
      case SchemaEquivalent.ATTRIBUTE:
      case SchemaEquivalent.SIMPLE_CONTENT:
      case SchemaEquivalent.ATTRIBUTE_GROUP:
      case SchemaEquivalent.ATTRIBUTE_WILDCARD: return true;
      default: return false;
    }
  }

  /**
   * Shares the candidate list with buildRestriction and removes each candidate once it is paired,
   * so a restriction shadow redeclares at most one base shadow.
   */
  private class RedeclarationMatcher extends NodeCallback {
    private List _possibleRedeclarations;
    RedeclarationMatcher( List possibleRedeclarations ) {
      _possibleRedeclarations = possibleRedeclarations;
    }

    /**
     * Descends only into ComplexContentRestriction content, and only while candidates remain.
     */
    public boolean processPreChildren( DadNode node, AncestorNodes ancestors ) {
      checkRedeclaration( node );
      ComplexContentInterface cci = node.dgetComplexContent( DadNode.COMPONENT_VIEW_TREE );
      return ( ( cci instanceof ComplexContentRestriction ) && ( _possibleRedeclarations.size() > 0 ) );
    }

    public void processLeaf( DadNode node, AncestorNodes ancestors ) {
      checkRedeclaration( node );
    }

    /**
     * An attribute, simple content or attribute group with BOTH_IMPLICIT relevance needs a
     * candidate of the same kind and name. An attribute wildcard with ONLY_B_PROHIBITION relevance
     * needs only the same kind, and the candidate nearest the end of the list is chosen.
     */
    private void checkRedeclaration( DadNode node ) { //The rNode may (now or later) be a ComplexContentRestriction created in createCombinedContent
      XsdShadow shadow = ( XsdShadow )node;
      ChildRestrictionShadow.Relevance relevance = shadow.getRelevance();
      String requiredName = null;
      // The value -1 means this node does not seek a redeclaration.
      int requiredTse = -1;
      int shadowTse = shadow.getSchemaEquivalentAsInt();
      switch( shadowTse ) {
        case SchemaEquivalent.ATTRIBUTE:
        case SchemaEquivalent.SIMPLE_CONTENT:
        case SchemaEquivalent.ATTRIBUTE_GROUP:
          if( relevance == ChildRestrictionShadow.Relevance.BOTH_IMPLICIT ) {
            requiredName = shadow.getName().toString();
            requiredTse = shadowTse;
          }
          break;
        case SchemaEquivalent.ATTRIBUTE_WILDCARD:
          if( relevance == ChildRestrictionShadow.Relevance.ONLY_B_PROHIBITION ) {
            requiredTse = shadowTse;
          }
          break;
        default:
          break;
      }
      if( requiredTse != -1 ) {
        for( int i = _possibleRedeclarations.size() - 1; i >= 0; --i ) {
          XsdShadow rShadow = ( XsdShadow )_possibleRedeclarations.get( i );
          if( rShadow != shadow &&
              rShadow.getSchemaEquivalentAsInt() == requiredTse &&
              ( requiredName == null || rShadow.getName().strequals( requiredName ) )
              ) {
            _possibleRedeclarations.remove( i );
            // Links both directions, so each shadow knows its counterpart.
            rShadow.redeclaresBaseNode( shadow );
            shadow.redeclaresRestrictionNode( rShadow );
            return;
          }
        }
      }
    }
  }

  /**
   * Each call returns a new callback object.
   */
  NamedType.DeferredResolutionCallback getDeferredResolutionCallback() {
    return new MyDeferredResolutionCallback();
  }

  class MyDeferredResolutionCallback implements NamedType.DeferredResolutionCallback {
    /**
     * Ignores the resolved definition and rebuilds the whole restriction.
     */
    public void callback( ComponentDefinition cd ) {
      buildRestriction();
    }
  }

  /**
   * Waits on the node's definition while its type instantiation is not done. For a simple-content
   * restriction still awaiting resolution, it waits on the base named type instead. Each call that
   * finds something to wait for adds a new waiter.
   */
  private void checkCallback( DadNode node ) {
    if( node == null ) {
      return;
    }

    ComponentDefinition waitFor = null;
    ComponentDefinition cd = node.dgetComponentDefinition();
    if( cd != null && cd.d_typeIsInstantiated != ComponentDefinition.TYPE_INSTANTIATION_DONE ) {
      waitFor = cd;
    }
    else if( node instanceof SimpleContentRestriction ) {
      SimpleContentRestriction scr = ( SimpleContentRestriction )node;
      if( scr.d_waitingResolution ) {
        // If there is no base named type, waitFor stays null and no waiter is added.
        waitFor = scr.getTypeSpecification().dgetBaseNamedComponentType();
      }
    }
    if( waitFor != null ) {
      //rebuild once the awaited definition has been resolved
      waitFor.addWaiter( new MyDeferredResolutionCallback() );
    }
  }
}
