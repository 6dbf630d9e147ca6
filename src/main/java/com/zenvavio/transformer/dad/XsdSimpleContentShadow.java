/*
 * Shadows the simple content of a restricted complex type: the restriction side must be
 * SIMPLE_CONTENT, and the base side SIMPLE_CONTENT or TEXT. Occurrence is fixed at once, and the
 * prohibit, diverge, name and occurrence amendments are disabled. Converge, property set and
 * parser or converter edits go to one of two inner strategies, rebuilt each time init or
 * redeclaresRestrictionNode runs. ShadowInBoth is chosen when a base exists, and
 * ShadowInRestrictionOnly otherwise. Type respecification and converge edit the simple content
 * restriction held by the owning ComplexTypeXsdRestriction, and getScr re-reads it on every call.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DefinedInConfigFile;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;

/**
 * Shadow of the simple content of a restricted complex type, relating the simple content
 * restriction to the simple content or text of the base type.
 */
class XsdSimpleContentShadow extends XsdShadow {
	/**
	 * Replaced, never modified, whenever the restriction or base changes, so it always matches
	 * whether a base exists.
	 */
	private SimpleContentShadowImplementation _delegateXsdShadow ;
	XsdSimpleContentShadow(NamedType owningNamedType, final DadNode dnInRestriction, final DadNode dnInBase) {
		super(owningNamedType, dnInRestriction, dnInBase);
	}

	void init(final DadNode dnInRestriction, final DadNode dnInBase) {
		// super.init must run first, so that getRestriction and getBase return the new nodes that
		// initSimpleContentShadow validates.
		super.init(dnInRestriction, dnInBase);
		initSimpleContentShadow();
	}

	void redeclaresRestrictionNode(XsdShadow restrictionNode) {
		// A redeclaration changes what getRestriction returns, so validation and the choice of
		// strategy are redone.
		super.redeclaresRestrictionNode( restrictionNode);
		initSimpleContentShadow();
	}

	private void initSimpleContentShadow() {
		DadNode dnInRestriction = getRestriction();
		DadNode dnInBase = getBase();
		//2: simple content, 10: text
		if( dnInRestriction!=null && dnInRestriction.getSchemaEquivalentAsInt()!=SchemaEquivalent.SIMPLE_CONTENT){
			throw new IllegalArgumentException("XsdSimpleContentShadow must relate to SIMPLE_CONTENT in restriction");
		}
		if( dnInBase !=null && dnInBase.getSchemaEquivalentAsInt()!=SchemaEquivalent.SIMPLE_CONTENT
				&& dnInBase.getSchemaEquivalentAsInt()!=SchemaEquivalent.TEXT){
			throw new IllegalArgumentException("XsdSimpleContentShadow must relate to SIMPLE_CONTENT or TEXT in base");
		}
		if( dnInBase !=null){
			_delegateXsdShadow = new ShadowInBoth();
		}else{
			// Without a base, the owning restriction is expected to already hold a simple content
			// restriction.
			assert _owningNamedType.getComplexTypeXsdRestriction().getSimpleContentRestriction() !=null; 
			_delegateXsdShadow = new ShadowInRestrictionOnly();
		}
	}


	public boolean isProhibition() {
		return false;
	}

	public boolean enableProhibitAction(){
		return false;
	}

	public DefinedInConfigFile doProhibitAction(ConfigUpdater originator) {
		throw new UnsupportedOperationException();
	}

	public DefinedInConfigFile doAllowAction(ConfigUpdater originator) {
		throw new UnsupportedOperationException();
	}
	
	public boolean enableFormatSpecificationsAmendments(){
		return true;
	}

	public boolean enableNameAmendments(){
		return false;
	}

	public boolean enableDivergeAction(){
		return false;
	}
	

	public DefinedInConfigFile doDivergeAction(ConfigUpdater originator) {
		throw new UnsupportedOperationException();
	}

	public boolean enableOccurrenceAmendments(){
		return false;
	}

	public Occurrence getDefaultMax() {
		return null;
	}

	public void setActualMax(Occurrence max, ConfigUpdater originator) {
		throw new UnsupportedOperationException();
	}

	public Occurrence getActualMax() {
		// Simple content occurs exactly once; min and max are fixed and have no defaults to
		// restore.
		return Occurrence.OCCURS_ONCE;
	}

	public Occurrence getActualMin() {
		return Occurrence.OCCURS_ONCE;
	}
	
	public Occurrence getDefaultMin() {
		return null;
	}

	public void setActualMin(Occurrence min, ConfigUpdater originator) {
		throw new UnsupportedOperationException();
	}

	/**
	 * True if a restriction of this shadow can contain a respecified type
	 */
	public boolean typeRespecificationIsRelevant(){
		return true;
	}

	public boolean typeIsRespecified(){
		// Counts as respecified only when a simple content restriction exists and holds its own
		// type specification.
		return getScr()!=null && getScr().getTypeSpecification()!=null;
	}

	/**
	 * Updates the DAD by inserting or removing the SCR type specification
	 */
	public void setRespecifyType( boolean value, ConfigUpdater originator){
		SimpleContentRestriction scr = getScr(); 
		if( value){
			// The base spec may come from deeper base shadows or from a BaseContent pseudo spec,
			// and a cloneSelf result is stored rather than the base's own object.
			TypeSpecification baseTS= getDefinedOrPseudoTypeSpec( getBase());
			assert baseTS!=null;
			TypeSpecification clonedTS = (TypeSpecification) baseTS.cloneSelf();
			FormatSpecifications baseFS= getBase().dgetFormatSpecifications();
			FormatSpecifications clonedFS = (FormatSpecifications) baseFS.cloneSelf();
			if( scr== null){
				// The cloned specs are set without an originator before the new restriction is
				// attached, so only the attach is reported with the originator.
				scr = makeSimpleContentRestriction();
				scr.setFormatSpecifications( clonedFS, null);
				scr.setTypeSpecification( clonedTS, null);
				getXsdr().setSimpleContentRestriction( scr, originator);
			}else{
				ConfigFile cf = scr.getRootObject().getConfigFile();
				if( cf!=null){
					// Both edits to an existing restriction are grouped in one modal update when a
					// config file is present.
					cf.beginModalUpdates();
				}
				// Base format specifications are copied only if they are non-empty and the
				// restriction has none or empty ones, so existing format settings survive, while
				// the type specification is always replaced.
				if( !clonedFS.isEmpty()) {
					if( scr.getFormatSpecifications()==null || scr.getFormatSpecifications().isEmpty()){
						scr.setFormatSpecifications( clonedFS, originator);
					}
				}
				scr.setTypeSpecification( clonedTS, originator);
				if( cf!=null){
					cf.commitModalUpdates();
				}
			}
		}else if( scr!=null) {
			// Turning respecification off clears only the type specification and keeps the
			// restriction and its format specifications.
			if( scr.getTypeSpecification()!=null) {
				scr.setTypeSpecification( null, originator);
			}
		}
	}
	
	DomChildren getDomStructures() {
		return DomChildren.EMPTY;
	}

	ChildRestrictionShadow.Relevance getImplicitRelevance(){
		// With only a base declared, simple content is treated as implicit on both sides.
		return ChildRestrictionShadow.Relevance.BOTH_IMPLICIT;
	}


	public boolean enableConvergeAction() {
		return _delegateXsdShadow.enableConvergeAction();
	}

	public DefinedInConfigFile doConvergeAction(ConfigUpdater originator) {
		return _delegateXsdShadow.doConvergeAction(originator);
	}

	public PropertySet dgetPropertySet() {
		return _delegateXsdShadow.dgetPropertySet();
	}

	public void setConverterReference(String aName, ConfigUpdater originator) {
		_delegateXsdShadow.setConverterReference( aName, originator);
	}

	public void setParserReference(String aName, ConfigUpdater originator) {
		_delegateXsdShadow.setParserReference( aName, originator);
	}
	SimpleContentRestriction getScr(){
		return getXsdr().getSimpleContentRestriction();
	}


	public AttributeDeclarationComponent getAttributeDeclarationComponent(){
		return null;
	}


	public ElementDeclarationComponent getElementDeclarationComponent(){
		return null;
	}
	public AttributeUseComponent getAttributeUseComponent(boolean returnIfProhibited){
		return null;
	}
	private interface SimpleContentShadowImplementation {
		boolean enableConvergeAction();
		DefinedInConfigFile doConvergeAction(ConfigUpdater originator);
		PropertySet dgetPropertySet();
		void setConverterReference(String aName, ConfigUpdater originator);
		void setParserReference(String aName, ConfigUpdater originator);
	}
	/**
	 * Used when there is no base. Format edits and properties go through dgetFormatSpecifications,
	 * which forwards to the restriction node, and converge is unavailable because there is nothing
	 * to converge to.
	 */
	private class ShadowInRestrictionOnly implements SimpleContentShadowImplementation {

		public boolean enableConvergeAction() {
			return false;
		}

		public DefinedInConfigFile doConvergeAction(ConfigUpdater originator) {
			throw new UnsupportedOperationException();
		}

		public void setParserReference(String aName, ConfigUpdater originator) {
			dgetFormatSpecifications().setParserReference(  aName, originator);
		}

		public void setConverterReference(String aName, ConfigUpdater originator) {
			dgetFormatSpecifications().setConverterReference(  aName, originator);
		}

		public PropertySet dgetPropertySet() {
			return dgetFormatSpecifications().dgetPropertySet();
		}
		
	}

	private class ShadowInBoth implements SimpleContentShadowImplementation {
		/**
		 * Stands in for properties while the restriction has no format specifications; its writes
		 * route through this strategy so they can create them.
		 */
		private PlaceholderPropertySet _placeholderPropertySet = new MyPlaceholderPropertySet();
		
			
		public boolean enableConvergeAction() {
			// Converge is offered only while a simple content restriction exists, and it removes
			// that whole restriction.
			return getScr()!=null;
		}

		public DefinedInConfigFile doConvergeAction(ConfigUpdater originator) {
			getXsdr().setSimpleContentRestriction(null, originator);
			return XsdSimpleContentShadow.this;
		}

		public void setParserReference(String aName, ConfigUpdater originator) {
			// For example, with no restriction a detached default spec is created, the reference
			// is set on it, and ensureFormatSpecificationsIsUpdated then attaches it inside a new
			// restriction.
			FormatSpecifications fs = getOrCreateFormatSpecifications();
			if( fs == null){
				throw new NullPointerException("Unable to create a Format Specification");
			}
			fs.setParserReference(  aName, originator);
			ensureFormatSpecificationsIsUpdated(fs, originator);
		}

		public void setConverterReference(String aName, ConfigUpdater originator) {
			FormatSpecifications fs = getOrCreateFormatSpecifications();
			if( fs == null){
				throw new NullPointerException("Unable to create a Format Specification");
			}
			fs.setConverterReference( aName, originator);
			ensureFormatSpecificationsIsUpdated(fs, originator);
		}

		public PropertySet dgetPropertySet() {
			FormatSpecifications fs= getRestrictionFormatSpecifications();
			if( fs!=null){
				return fs.dgetPropertySet();
			}else{
				return _placeholderPropertySet;
			}
		}

		private FormatSpecifications getRestrictionFormatSpecifications(){
			// Null both when there is no restriction and when the restriction has no format
			// specifications.
			return getScr()==null?null: getScr().getFormatSpecifications();
		}

		private FormatSpecifications getOrCreateFormatSpecifications(){
			if( getRestrictionFormatSpecifications()==null){
				FormatSpecifications fs =new FormatSpecifications();
				fs.applyDefaults();
				return fs;
			}else{
				return getRestrictionFormatSpecifications();
			}
		}

		private void ensureFormatSpecificationsIsUpdated(FormatSpecifications fs, ConfigUpdater originator){
			// Either a new restriction is created around fs, or fs is set on a restriction that
			// has none; a restriction holding a different object throws.
			SimpleContentRestriction scr = getScr(); 
			if( scr==null){
				scr = new SimpleContentRestriction();
				scr.applyDefaults();
				scr.setFormatSpecifications( fs, null);
				getXsdr().setSimpleContentRestriction( scr, originator);
			}else{
				FormatSpecifications existing = scr.getFormatSpecifications(); 
				if( existing==null){
					scr.setFormatSpecifications( fs, originator);
				}else if(existing!=fs){
					//the restriction already holds different format specifications
					throw new IllegalStateException();
				}
			}
		}
		private class MyPlaceholderPropertySet extends PlaceholderPropertySet{
			PropertySet getBasePropertySet() {
				// A base shadow gives its own property set; any other base node gives the property
				// set of its format specifications.
				if( _dnInBase instanceof ChildRestrictionShadow){
					return ((ChildRestrictionShadow) _dnInBase).dgetPropertySet();
				}else{
					return _dnInBase.dgetFormatSpecifications().dgetPropertySet();
				}
			}
			
			FormatSpecifications getOrCreateFormatSpecifications(){
				return ShadowInBoth.this.getOrCreateFormatSpecifications();
			}
			
			void ensureFormatSpecificationsIsUpdated(FormatSpecifications fs, ConfigUpdater originator){
				ShadowInBoth.this.ensureFormatSpecificationsIsUpdated(fs, originator);
			}
			
			
		} 

	}
}
