/*
 * Pairs a declaration in a restricted complex type with the equivalent declaration in its base
 * type, where either side may be null but not both. makeShadow picks the subclass. It uses the
 * restriction node when one is present and otherwise the base node. getCleanShadow can reuse an
 * earlier shadow of the same name and class, and re-runs init to reset its derived state. Most
 * DadNode queries forward to getDelegate, which prefers the restriction (or a redeclaration
 * borrowed through redeclaresRestrictionNode) and falls back to the base. consolidateContent
 * computes the compatibility flag that decides which complex content the runtime tree sees.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;

import java.util.Map;

/**
 * Base class for a node in a DAD that shadows a component of a restricted complex type,
 * relating the declaration in the restriction to the equivalent declaration in the base type.
 */
abstract class XsdShadow extends ChildRestrictionShadow {


	//does not own these
	DadNode _dnInRestriction ;
	DadNode _dnInBase;
	
	//derived
	Relevance _relevance ;
	/**
	 * Reset to false by init and set through setDeclarationsAreStructurallyCompatible by
	 * consolidateContent, so until consolidation runs a non-prohibited shadow with both sides
	 * reports itself incompatible.
	 */
	boolean _declarationsAreStructurallyCompatible ;
	/**
	 * A restriction declaration taken from another shadow; getRestriction falls back to it only
	 * while _dnInRestriction is null.
	 */
	DadNode _redeclarationInRestriction ;
	
	/**
	 * One of these must not be null - the dad of the derived type and the equivalent component in the base type
	 */
	XsdShadow(NamedType nt, DadNode dnInRestriction, DadNode dnInBase){
		super(nt);
		init(dnInRestriction, dnInBase);
	}

	/**
	 * When a restriction node is given, it alone selects the subclass. For example, restriction
	 * SIMPLE_CONTENT with base TEXT gives XsdSimpleContentShadow, but a null restriction with base
	 * TEXT falls to the else branch and gives a child type shadow.
	 */
	static XsdShadow makeShadow( NamedType nt, final DadNode dnInRestriction, final DadNode dnInBase){
		// Every later getXsdr call depends on the owning type being an xsd restriction, so this is
		// checked first.
		if( nt.getComplexTypeXsdRestriction()==null){
			throw new IllegalArgumentException("XsdShadow must relate to ComplexTypeXsdRestriction");
		}

		if( dnInRestriction !=null){
			if( dnInRestriction instanceof ChildType){
				return XsdChildTypeShadow.makeChildTypeShadow( nt, (ChildType) dnInRestriction, dnInBase);
			}else if( dnInRestriction.getSchemaEquivalentAsInt()==SchemaEquivalent.SIMPLE_CONTENT){ //simple content
				return new XsdSimpleContentShadow(nt, dnInRestriction, dnInBase);
			}else{
				throw new IllegalArgumentException("XsdShadow given unexpected dnInRestriction "+dnInRestriction.getSchemaEquivalentAsInt()+" "+dnInRestriction);
			}
		}else if ( dnInBase !=null){
			int tse = dnInBase.getSchemaEquivalentAsInt();
			if( tse==SchemaEquivalent.SIMPLE_CONTENT){ //simple content
				return new XsdSimpleContentShadow(nt, null, dnInBase);
			}else{
				return XsdChildTypeShadow.makeChildTypeShadow( nt, null, dnInBase);
			}
		}else{
			throw new IllegalArgumentException("XsdShadow cannot have null for both base and restriction");
		}
	}

	//reuses an existing shadow of the same name and class, re-initialised, otherwise returns a new shadow
	static XsdShadow getCleanShadow( Map existingShadows, NamedType nt, final DadNode dnInRestriction, final DadNode dnInBase){
		// A new shadow is always built, because its delegate supplies the name used as the map
		// key; it is thrown away if an existing shadow is reused.
		XsdShadow newShadow = makeShadow( nt, dnInRestriction, dnInBase);
		String nameString = newShadow.getName().toString();
		// Removing the entry means each name can be claimed at most once, and entries never asked
		// for stay in the map.
		XsdShadow existingShadow = (XsdShadow) existingShadows.remove( nameString);
		// Classes must match exactly, so an existing child type shadow is never reused for simple
		// content, nor the reverse.
		if( existingShadow!=null && (existingShadow.getClass()==newShadow.getClass())){
			existingShadow.init(dnInRestriction, dnInBase);
			return existingShadow;
		}else{
			return newShadow;
		}
	}
	
	
	
	public ChildRestrictionShadow.Relevance getRelevance() {
		return _relevance;
	}

	public DefaultValue getActualDefaultValue(){
		DadNode rNode = getRestriction();
		return rNode==null?null:rNode.getDefaultValue();
	}
	
	public void setActualDefaultValue(DefaultValue dv, ConfigUpdater originator){
		// Only a restriction node that implements HasDefaultValue can be amended, so a shadow that
		// has only a base always throws here.
		if( enableDefaultValueAmendments()){
			((HasDefaultValue) getRestriction()).setDefaultValue(dv, originator);
		}else{
			throw new IllegalStateException("Restriction does not implement HasDefaultValue");
		}
	}
	
	public DefaultValue getDefaultDefaultValue(){
		DadNode base = getBase();
		return base==null?null:base.getDefaultValue();
	}
	
	public boolean enableDefaultValueAmendments(){
		DadNode rNode = getRestriction();
		return rNode!=null && (rNode instanceof HasDefaultValue);
	}

	/**
	 * With no restriction, the lookup recurses through a base that is itself a shadow until it
	 * reaches a restriction declaration or a plain node.
	 */
	public DadNode getUnderlyingDefinition() {
		DadNode rNode = getRestriction();
		if( rNode!=null){
			return rNode;
		}else{
			DadNode base = getBase();
			if( base instanceof XsdShadow){
				return ((XsdShadow) base).getUnderlyingDefinition();
			}
			return base;
		}
	}
	
	/**
	 * Never null after init, because init rejects null on both sides and getRestriction also
	 * covers redeclarations.
	 */
	DadNode getDelegate(){
		DadNode rNode = getRestriction();
		return rNode==null?_dnInBase:rNode;
	}

	public  DadNode getBase() {
		return _dnInBase;
	}

	/**
	 * A missing side cannot conflict, and a prohibition counts as compatible whatever the stored
	 * flag says.
	 */
	final boolean isStructurallyCompatible() {
		if( getRestriction()==null || getBase()==null){
			return true;
		}
		return isProhibition() || _declarationsAreStructurallyCompatible ;
	}

	//DadNode methods
	public String getNameAndTag() {
		return getDelegate().getNameAndTag();
	}
	public Name getName() {
		return getDelegate().getName();
	}
	public DefaultValue getDefaultValue() {
		return getDelegate().getDefaultValue();
	}
	public int getSchemaEquivalentAsInt() {
		return getDelegate().getSchemaEquivalentAsInt();
	}
	public BusinessObjectType dgetBOT(){
		return getDelegate().dgetBOT();
	}
	public String dgetDefinedBOTName() {
		DadNode rNode = getRestriction();
		// With no restriction, the base's effective name is returned, not its defined name.
		return rNode==null?_dnInBase.dgetEffectiveBOTName():rNode.dgetDefinedBOTName();
	}
	public String dgetEffectiveBOTName() {
		return getDelegate().dgetEffectiveBOTName();
	}

	public TypeSpecification getEffectiveTypeSpecification() {
		return getDelegate().getEffectiveTypeSpecification();
	}
	
	public NamedComponentType dgetDefiningNamedComponentType(){
		return getDelegate().dgetDefiningNamedComponentType();
	}
	
	public TypeSpecification getDefinedTypeSpecification() {
		return getDelegate().getDefinedTypeSpecification();
	}
	public boolean isNillable(){
		return getDelegate().isNillable();
	}
	public boolean useQualifiedXMLName(){
		DadNode dn = getDelegate();
		return dn!=null && dn.useQualifiedXMLName();
	}
	public ComplexContentInterface dgetComplexContent(short usage){
		// The mapping view always hides prohibited content and the component view never does. The
		// runtime tree hides it only when the declarations are incompatible. The definition tree
		// shows only the restriction's own content, or null when there is no restriction.
		switch( usage){
			case DadNode.MAPPING_VIEW_TREE: 
				return _complexHidingProhibited;
			case DadNode.COMPONENT_VIEW_TREE: 
				return _complex;
			case DadNode.RUNTIME_TREE: 
				return isStructurallyCompatible()?_complex:_complexHidingProhibited;
			case DadNode.DEFINITION_TREE:
				return _dnInRestriction==null?null:_dnInRestriction.dgetComplexContent( DadNode.DEFINITION_TREE);
			default:
				throw new IllegalArgumentException("Illegal usage: "+usage);
		}
	}
	
						
	public ComponentDefinition dgetComponentDefinition(){
		return getDelegate().dgetComponentDefinition();
	}
	
	public NamedComponent dgetDefiningNamedComponent(){
		return getDelegate().dgetDefiningNamedComponent();
	}

	
	public FormatSpecifications dgetFormatSpecifications(){
		return getDelegate().dgetFormatSpecifications();
	}
	
	public NamedComponentType isVariantOf(){
		return null;
	};  
	
	
	public ConfigObject getDefiningConfigObject() {
		return getDelegate().getDefiningConfigObject();
	}

	public boolean isEmptiable() {
		return getDelegate().isEmptiable();
	}
	//end of DadNode methods

	public String dgetDescriptionString(){
		return getDelegate().dgetDescriptionString();
	}
	
	abstract Relevance getImplicitRelevance();
	
	public MessageDefinitionGroup getDefiningGroup(){
		return getDelegate().getDefiningGroup();
	}


	final ComplexTypeXsdRestriction getXsdr(){
		return getNamedType().getComplexTypeXsdRestriction();
	}

	/**
	 * Only _dnInRestriction is reported as a null restriction by the DEFINITION_TREE branch above;
	 * a redeclared node still counts here.
	 */
	final DadNode getRestriction(){
		return _dnInRestriction!=null?_dnInRestriction:_redeclarationInRestriction;
	}

	final void redeclaresBaseNode(XsdShadow baseNode) {
		// Legal only on a shadow that has no base node.
		if( _dnInBase!=null ) {
			throw new IllegalStateException();
		}
		_relevance = Relevance.NEITHER_REDECLARED;
	}

	/**
	 * Copies the other shadow's own restriction declaration, after which getRestriction and
	 * getDelegate return it; this shadow must have none, and the other must have one.
	 */
	void redeclaresRestrictionNode(XsdShadow restrictionNode) {
		if( _dnInRestriction!=null ) {
			throw new IllegalStateException();
		}
		if( restrictionNode._dnInRestriction==null) {
			throw new IllegalArgumentException();
		}
		_redeclarationInRestriction = restrictionNode._dnInRestriction;
		_relevance = Relevance.BOTH_REDECLARED;
	}

	final ChildType getUnderlyingChild() {
		DadNode rNode = getRestriction();
		if( rNode instanceof ChildType) {
			return (ChildType) rNode;
		}
		 // A restriction that is not a ChildType gives null and does not fall through to the base.
		 if( rNode!=null) {
			 return null;
		 }
		return getUnderlyingChildInBase();
	}

	final ChildType getUnderlyingChildInBase() {
		if( _dnInBase instanceof ChildType) {
			return (ChildType) _dnInBase;
		} else if( _dnInBase instanceof XsdShadow) {
			return ((XsdShadow) _dnInBase).getUnderlyingChild();
		} else {
			return null;
		}
	}

	final void setDeclarationsAreStructurallyCompatible( boolean value){
		_declarationsAreStructurallyCompatible  = value;
	}


	final void consolidateContent(){
		final boolean structureCompatible;
		// Complex content owned directly by this shadow is judged by consolidating it against the
		// prohibited-hiding copy. Otherwise business object types are compared by value class when
		// both exist, and type specifications are compared by content structure when either is
		// missing. For example, one missing business object type and one missing effective spec
		// give false.
		if( _complex instanceof ComplexContentRestriction &&
			((ComplexContentRestriction) _complex)._immediateOwner==this){
			structureCompatible = ComplexTypeXsdRestriction.consolidateComplexContent(
				 (ComplexContentRestriction) _complex, (ComplexContentRestriction) _complexHidingProhibited);
		}else{
			DadNode bNode = getBase();
			DadNode rNode = getRestriction();
			if( bNode==null || rNode==null){
				structureCompatible = true;
			}else if( rNode.dgetBOT() !=null && bNode.dgetBOT() !=null){
				structureCompatible =  ( rNode.dgetBOT().getValueClass() == bNode.dgetBOT().getValueClass());
			}else{
				TypeSpecification rTS = rNode.getEffectiveTypeSpecification();
				TypeSpecification bTS = bNode.getEffectiveTypeSpecification();
				structureCompatible = bTS!=null && rTS!=null && rTS.hasSameContentStructureAs(bTS);
			}
		}
		
		setDeclarationsAreStructurallyCompatible(structureCompatible);
		
		updateDifferencesFlags();
	}

	/**
	 * Builds a detached restriction whose defaults and default format specifications are set with
	 * no originator.
	 */
	final SimpleContentRestriction makeSimpleContentRestriction(){
		SimpleContentRestriction scr = new SimpleContentRestriction();
		scr.applyDefaults();
		FormatSpecifications fs = new FormatSpecifications();
		fs.applyDefaults();
		scr.setFormatSpecifications( fs, null);
		return scr;
	}


	/**
	 * Resets all derived state so a shadow reused by getCleanShadow starts as if new. Relevance is
	 * ONLY_R_DECLARED with only a restriction, BOTH_DECLARED with both sides, and the subclass's
	 * implicit value with only a base.
	 */
	void init(final DadNode dnInRestriction, final DadNode dnInBase) {
		_dnInRestriction = dnInRestriction;
		_dnInBase = dnInBase;

		if( _dnInRestriction==null){
			if( _dnInBase == null ){
				throw new IllegalArgumentException();
			}
			// init runs from the constructor, so a subclass's getImplicitRelevance is called
			// before that subclass's field initialisers have run.
			_relevance = getImplicitRelevance();
		}else{
			_relevance = (_dnInBase == null)?Relevance.ONLY_R_DECLARED:Relevance.BOTH_DECLARED;
		}

		_declarationsAreStructurallyCompatible  = false;
		_redeclarationInRestriction = null;
		assert getXsdr() !=null;
		assert getDelegate() !=null;
	}



	/**
	 * Walks down the base chain of shadows while no defined spec is found. If the node reached is
	 * BaseContent, its pseudo spec replaces the result even when a defined spec was found.
	 */
	static TypeSpecification getDefinedOrPseudoTypeSpec( DadNode dn){
		TypeSpecification ts =dn.getDefinedTypeSpecification();
		while( ts==null && dn instanceof ChildRestrictionShadow && ((ChildRestrictionShadow) dn).getBase()!=null){
			dn = ((ChildRestrictionShadow) dn).getBase();
			ts =dn.getDefinedTypeSpecification();
		}
		if( dn instanceof BaseContent){
			BaseContent bc = (BaseContent) dn;
			ts = bc.getPseudoTypeSpecification();
		}
		return ts;
	}
	
	

}
