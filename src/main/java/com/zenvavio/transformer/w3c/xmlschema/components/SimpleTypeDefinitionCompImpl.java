package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.IntegerBOT;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ComponentDerivation;
import com.zenvavio.w3c.xmlschema.ComponentSimpleTypeVariety;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.FundamentalFacet;
import com.zenvavio.w3c.xmlschema.SimpleTypeDefinitionComponent;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class SimpleTypeDefinitionCompImpl implements SimpleTypeDefinitionComponent, CanCorrespondToConfigFile {

	/** Logging object.	*/
	private final static Logger LOGGER = LoggerFactory.getLogger(SimpleTypeDefinitionCompImpl.class);


	/** If this STDC corresponds to a NCT (either top level, or is a 
	 *  type definition inside a dataformat node) then the name of 
	 *  the STDC is stored here.
	 */
	protected String _name;
	/**
	 * The NamedComponentType from the config file that generated this component (if it did).
	 */
	private final NamedComponentType _nct;

	private final MessageDefinitionGroup _mdg;
	
	private final TypeDefinitionComponent _baseType;

	private final ComponentSimpleTypeVariety _variety;

	protected final FormatSpecifications _formatSpecs;

	private final ComponentBlockValues _final;

	/**
	 * Constructor for anonymous types that have no name and no
	 * corresponding NamedComponentType.
	 */
	private SimpleTypeDefinitionCompImpl(MessageDefinitionGroup mdg, 
			SimpleTypeDefinitionComponent base, ComponentSimpleTypeVariety variety,
			FormatSpecifications fSpecs, ComponentBlockValues xsFinal) {
		this(null, null, mdg, base, variety, fSpecs, xsFinal);
	}

	/**
	 * Constructor for direct access by subclasses.
	 */
	protected SimpleTypeDefinitionCompImpl(String name, NamedComponentType nct, 
			MessageDefinitionGroup mdg, TypeDefinitionComponent baseType,
			ComponentSimpleTypeVariety variety, FormatSpecifications fSpecs, ComponentBlockValues xsFinal) {
		_name = name;
		_nct = nct;
		_mdg = mdg;
		_formatSpecs = fSpecs;
		_final = xsFinal;
		_variety = variety;
		_baseType = baseType;
	}

	/**
	 * Builds the component for a config node: a named type gets its own named component, while an
	 * anonymous type either reuses its base or wraps it when it adds facets. Throws
	 * IllegalArgumentException when the node has no effective BOT name, and IllegalStateException
	 * when the type specification has no definition, named type or substitution group.
	 */
	public static SimpleTypeDefinitionComponent getTypeDefinitionComponent(DadNode dn) {
		if (dn.dgetEffectiveBOTName() == null)
			throw new IllegalArgumentException();

		MessageDefinitionGroup mdg = dn.getDefiningGroup();
		FormatSpecifications fs = dn.dgetFormatSpecifications();
		TypeSpecification ts = dn.getDefinedTypeSpecification();
		// Complex content code 3 is passed as the code itself gives it; a null result means the
		// type is atomic.
		ComplexContentInterface cci = ts.dgetComplexContent(DadNode.RUNTIME_TREE);
		ComponentSimpleTypeVariety variety = whatsMyVariety(cci);
		SimpleTypeDefinitionComponent baseType = whatsMyBaseType(mdg, ts, fs, variety);

		// A NamedComponentType always gets its own named component, even when it adds no facets to
		// its base.
		if (dn instanceof NamedComponentType) {
			NamedComponentType nct = (NamedComponentType) dn;
			return new SimpleTypeDefinitionCompImpl(dn.getName().toString(),
					nct, mdg, baseType, variety, fs, nct.getEffectiveXmlFinal());
		}
		
		
		// An inline type definition with no facets beyond its base's adds nothing, so the base
		// component is returned as it stands.
		if (ts.getTypeDefinition() != null) {
			if (FacetUtils.hasMoreConstrainingFacets(fs, baseType))
				return new SimpleTypeDefinitionCompImpl(mdg, baseType, variety, fs, XmlBlock.ALL);
			
			return baseType;
		}

		NamedType nt = ts.getNamedType();
		if (nt != null) {
			// A named type is reused directly only when it has no simple type restriction and adds
			// no facets; anything else is wrapped in an anonymous restriction.
			if (nt.getSimpleTypeRestriction() == null &&
					!FacetUtils.hasMoreConstrainingFacets(fs, baseType))
				return baseType;

			return new SimpleTypeDefinitionCompImpl(mdg, baseType, variety, fs, XmlBlock.ALL);
		}

		// With a substitution group the type comes from the group head, resolved recursively; when
		// no head can be found, the invalid stub is returned rather than throwing.
		if (ts.getSubstitutionGroup() != null){
			if(dn instanceof NamedComponent) {
				
				NamedComponent nc = (NamedComponent)dn;
				NamedComponent subGroupHead = null;
				
				if(nc.getSubstitutionGroupReference() != null)
				{
					subGroupHead = (NamedComponent) nc.getSubstitutionGroupReference().getObject();
				}
				
				if(subGroupHead != null)
				{
					return getTypeDefinitionComponent(subGroupHead);
				}
			}
			
			
			return ComponentStubs.INVALID_SIMPLE_TYPE;
		}
		throw new IllegalStateException("TypeSpecification with no content");
	}

	public static SimpleTypeDefinitionComponent getTypeDefinitionComponent(
			SimpleTypeDefinitionComponent referredTo, MessageDefinitionGroup mdg, 
			FormatSpecifications fSpecs) {
		// With no constraining facets the referred type is returned as is, so callers may get back
		// the very same instance they passed in.
		if (FacetUtils.hasConstrainingFacets(fSpecs))
			return new SimpleTypeDefinitionCompImpl(mdg, referredTo, 
								referredTo.getVariety(), fSpecs, mdg.getFinalDefault());

		return referredTo;
	}
	
	
	
	@Override
	public String getName() {
		return _name;
	}

	@Override
	public String getTargetNamespace() {
		return _mdg.getTargetNamespace();
	}

	@Override
	public TypeDefinitionComponent getBaseTypeDefinition() {
		return _baseType;
	}

	@Override
	public ComponentDerivation getDerivationMethod() {
		return ComponentDerivation.RESTRICTION;
	}

	@Override
	public List<ConstrainingFacet> getConstrainingFacets() {
		if (_formatSpecs == null)
			return Collections.emptyList();
		
		return FacetUtils.getEffectiveConstrainingFacetsList(_formatSpecs, null);
	}

	@Override
	public List<FundamentalFacet> getFundamentalFacets() {
		return null;
	}

	@Override
	public ComponentBlockValues getFinal() {
		return _final;
	}

	@Override
	public ComponentSimpleTypeVariety getVariety() {
		return _variety;
	}

	@Override
	public SimpleTypeDefinitionComponent getPrimitiveTypeDefinition() {
		// Walks up atomic base types until it reaches the one whose base is anyAtomicType; that
		// type is treated as primitive. List and union varieties, or a missing base, report an
		// error and return null.
		if (getVariety() == ComponentSimpleTypeVariety.ATOMIC) {
			SimpleTypeDefinitionComponent baseType = 
					(SimpleTypeDefinitionComponent) getBaseTypeDefinition();
			if (baseType == ComponentStubs.ANY_ATOMIC_TYPE) 
				return this;
			if (baseType != null)
				return baseType.getPrimitiveTypeDefinition();
		}

		SchemaComponents.componentError("Unrecognized Primitive Type Definition");
		return null;
	}

	@Override
	public SimpleTypeDefinitionComponent getItemTypeDefinition() {
		if (getVariety() != ComponentSimpleTypeVariety.LIST)
			return null;

		/*
		 * FIXME
		 * ItemType, MemberType is the key to lists and unions in 
		 * SimpleTypeDefinition
		 */
		return null;
	}

	@Override
	public List getMemberTypeDefinitions() {
		if (getVariety() != ComponentSimpleTypeVariety.UNION)
			return null;

		/*
		 * FIXME
		 * ItemType, MemberType is the key to lists and unions in 
		 * SimpleTypeDefinition 
		 */
		return null;
	}

	private static SimpleTypeDefinitionComponent whatsMyBaseType(MessageDefinitionGroup mdg,
			TypeSpecification tSpec, FormatSpecifications fs, 
			ComponentSimpleTypeVariety variety) {
		/*
		 * Only atomic simple types have an 'intermediate' base type
		 */
		if (variety != ComponentSimpleTypeVariety.ATOMIC) {
			if (tSpec.getTypeDefinition() != null)
				/*
				 * NamedType may be null, but getTypeDefinition doesn't help
				 * here, so nothing to do except return anySimpleType.
				 */
				return ComponentStubs.ANY_SIMPLE_TYPE;
			
			NamedType nt = tSpec.getNamedType();
			if (nt != null)
				return referredToType(nt);
			
			SchemaComponents.componentError("Complex variety has no NamedType");
			return null;
		}
		// Non-complex types. Could be restriction or direct type
		NamedType nt = tSpec.getNamedType();
		// In the schema for schemas, integer BOTs derive from the built-in decimal type, and
		// anything else with no named type falls back to anyAtomicType.
		if (mdg.isSchemaForSchemas()) {
			if (nt != null)
				return referredToType(nt);
			
			if (tSpec.getDefinedValueAdapter(mdg.getProject()) instanceof IntegerBOT) {
				NamedComponentType nct = DatatypeUtils.getBuiltinDatatypeByName(mdg.getProject(), "decimal");
				if (nct == null) {
					SchemaComponents.componentError("Failed to find NCT for 'decimal'");
					return null;
				} else
					return getTypeDefinitionComponent(nct);
			}
			/*
			 * If we get here, something other than integer that was not
			 * defined in the TypeSpecification so use anyAtomicType;
			 */
			return ComponentStubs.ANY_ATOMIC_TYPE;
		}
		if (nt == null) {
			/*
			 * No NamedType so we will have a BOT with possible facets, and
			 * must find an appropriate SimpleType from the BOT and the 
			 * config file
			 */
			return getInbuiltTypeDefinitionComponent(tSpec, mdg.getProject());
		}

		/*
		 * Must be a restriction of an existing type; if it is not XML
		 * the facets decide whether the referred type can be used
		 */
		SimpleTypeDefinitionComponent referredToType = referredToType(nt);

		// XML groups always keep the referred type. For other groups it is kept only when no
		// facets are added; otherwise the base is rebuilt from the BOT.
		if (mdg.isXML() || isValidRestriction(variety, fs, referredToType))
				return referredToType;

		/*
		 * Reached here so this is not a valid restriction of the referred
		 * type; use the BOT simple type instead
		 */
		return getInbuiltTypeDefinitionComponent(tSpec, mdg.getProject());
	}

	/**
	 * Maps the BOT to its built-in XML datatype. An unmapped BOT or a missing datatype node is
	 * logged as a warning and yields null rather than throwing.
	 */
	private static SimpleTypeDefinitionComponent getInbuiltTypeDefinitionComponent(
			TypeSpecification tSpec, Project proj) {
		BOTValueAdapter adapter = tSpec.getDefinedValueAdapter(proj);
		String baseTypeName;
		try {
			baseTypeName = DatatypeUtils.xmlBaseTypeNameForBOT(adapter);
		} catch (IllegalArgumentException e) {
			LOGGER.warn(e.getMessage());
			return null;
		}
		NamedComponentType nct = DatatypeUtils.getBuiltinDatatypeByName(proj, baseTypeName);
		if (nct == null) {
			LOGGER.warn("Failed to find NCT for '{}'", baseTypeName);
			return null;
		} else
			return getTypeDefinitionComponent(nct);
	}

	private static boolean isValidRestriction(ComponentSimpleTypeVariety variety,
			FormatSpecifications fs, TypeDefinitionComponent intendedType) {
		// An atomic restriction counts as valid only when it adds no constraining facets.
		if (variety == ComponentSimpleTypeVariety.ATOMIC)
			return !FacetUtils.hasConstrainingFacets(fs); 
		
		/*
		 * FIXME
		 * For non-atomic types, a restriction may not be valid if generated
		 * from a datamodel for XML, and could specify minOccurs and maxOccurs
		 * in which case it should override intermediate type def OK. Assume
		 * not for now but may revisit.
		 */
		return false;
	}

	private static SimpleTypeDefinitionComponent referredToType(NamedType nt) {
		NamedComponentType nct = (NamedComponentType) nt.getTypeReference().getObject();
		
		return getTypeDefinitionComponent(nct);
	}
	
	/**
	 * No complex content means atomic. Compositor 4 gives LIST, 5 gives UNION, and any other code
	 * gives null.
	 */
	private static ComponentSimpleTypeVariety whatsMyVariety(ComplexContentInterface cci) {
		if (cci != null)
			// Compositor codes: 4 is list, 5 is union
			switch (cci.dgetCompositor().asInt()) {
			case Compositor.LIST: return ComponentSimpleTypeVariety.LIST;
			case Compositor.UNION: return ComponentSimpleTypeVariety.UNION;
			default: return null;
			}
		else 
			return ComponentSimpleTypeVariety.ATOMIC;
	}

	@Override
	public void serialize(ExportSerializer sz) throws SAXException {
		AttributesImpl atts = new AttributesImpl();

		
		// Anonymous types are written without a name attribute, and only named types get an
		// annotation.
		if (_name != null)
			sz.addNameAttribute(atts, this);
		
		DadNode dn = ComponentDefinition.getDadNode(_formatSpecs);
		
		XmlBlock myFinal = null;
		if (dn instanceof NamedComponent) {
			NamedComponent nc = (NamedComponent) dn;
			myFinal = nc.getExplicitXmlFinal();
		} else if (dn instanceof NamedComponentType) {
			NamedComponentType nct = (NamedComponentType) dn;
			myFinal = nct.getExplicitXmlFinal();
		}
		// The final attribute uses only the value set explicitly on the node, not the inherited
		// effective one held in _final; as a schema allows, only named types get it.
		if (_name != null)
			sz.addBlockAttribute(atts, "final", myFinal);
		sz.startElement(null,null,sz.xsdSimpleType(),atts);
		if (getName() != null)
			sz.addAnnotation(dn);
		
		if (getDerivationMethod() == ComponentDerivation.RESTRICTION) {
			// The attributes are cleared so the simpleType's name is not carried onto the
			// restriction element, which gets only base.
			atts.clear();
			sz.addBaseAttribute(atts, getBaseTypeDefinition());
			sz.startElement(null,null,sz.xsdRestriction(),atts);
			serializeFacets(sz);
			sz.endElement(sz.xsdRestriction());
		}
		sz.endElement(sz.xsdSimpleType());
	}

	void serializeFacets(ExportSerializer sz) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		
		// Only facets that the base does not already specify are written, so restating the base's
		// facets is avoided.
		List<ConstrainingFacet> facets = FacetUtils.getFacetsNotSpecifiedInBase(
				_formatSpecs, getBaseTypeDefinition());
		
		for (ConstrainingFacet facet: facets) {
			String name = sz.schemaPrefix()+facet.getFacetName();
			if (facet instanceof EnumerationFacetImpl) {
				/*
				 * The only facet that can emit more or less than 1 xml facette
				 */
				EnumerationFacetImpl ef = (EnumerationFacetImpl) facet;
				List<String> values = ef.getListOfStrings();
				// Each enumeration value becomes its own element, so an empty value list writes
				// nothing for that facet.
				for (String value : values) {
					atts.clear();
					sz.addStringAttribute(atts, "value", value);
					sz.startElement(null,null,name,atts);
					sz.endElement(name);
				}
			} else {
				atts.clear();
				sz.addStringAttribute(atts, "value", facet.toString());	
				sz.startElement(null,null,name,atts);
				sz.endElement(name);
			}
		}
	}

	@Override
	public RootObject getRootObject() {
		return _nct;
	}

	
	

}
