/*
 * Upgrades a TypeSpecification after its design-time upgrade pass, but only when its DadNode
 * belongs to an XML defining group. postCallback picks one of four rewrites. A simple
 * TypeDefinition becomes a NamedType on its base type. An attribute group gets an ATTRIBUTES
 * compositor. Another complex type may become a NamedType whose ComplexTypeXsdExtension holds
 * every child except a single simple-content child. An existing named BOT type gets an empty
 * restriction when facets are present. getSimpleBaseType is the shared helper: it returns an
 * existing type reference or "xsd:" plus a recognised built-in converter name. Otherwise it warns
 * and returns null, and callers treat null as "leave unchanged".
 */
package com.zenvavio.transformer.upgrade.release_2_4;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeClient;
import com.zenvavio.transformer.configfiles.upgrade.UpgradeDesigntimeScope;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ChildType;
import com.zenvavio.transformer.dad.ComplexContentType;
import com.zenvavio.transformer.dad.ComplexTypeXsdExtension;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DefaultSmartReference;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.TypeDefinition;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Empty;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.w3c.xmlschema.components.DatatypeUtils;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;

public class TypeSpecification_DT_client extends UpgradeDesigntimeClient {

	/**
	 * Prefixed both to converter names and to default BOT base names, so the two forms compare
	 * directly; for example, converter "integer" gives "xsd:integer".
	 */
	private static final String XSD_PREFIX = "xsd:";

	@Override
	public void postCallback(UpgradeDesigntimeScope scope, ConfigObject branch, ConfigUpdater updater) {
		// The assert only runs with assertions enabled; otherwise a wrong type fails at the cast.
		assert branch instanceof TypeSpecification;
		TypeSpecification ts = (TypeSpecification) branch;

		DadNode dn = ComponentDefinition.getDadNode(ts);

		// Nodes without a DadNode or a defining group, and nodes in non-XML groups, are left
		// unchanged.
		if (dn==null) return;
		// otherwise we're only changing XML Components
		if (dn.getDefiningGroup()==null) return;
		if (!dn.getDefiningGroup().isXML()) return;

		ConfigObject codn = (ConfigObject) dn;
		if (codn.isThisOrSpecificChildInError() ) {}

		if (ts.getTypeDefinition() != null) {
			// either a complex type or a simple type, with namedType output
			if (ts.getTypeDefinition().getComplexContent()==null) {
				doSimpleTypeDefinition(scope, ts, updater);
			} else if (dn.getSchemaEquivalentAsInt() == SchemaEquivalent.ATTRIBUTE_GROUP) {
				ComplexContentType cct = ts.getTypeDefinition().getComplexContent();
				cct.setCompositor(new Compositor(Compositor.ATTRIBUTES), updater);
			} else {
				// Other Complex Types. We test later for whether there is a text field as the first child.
				doComplexTypeWithSimpleContent(scope, ts, updater);
			}
		} else {
			// Without a TypeDefinition, only nodes that have an effective BOT name are considered.
			if (dn.dgetEffectiveBOTName() != null)
				doSimpleNamedType(scope, ts, updater);
		}
	}

	private void doSimpleTypeDefinition(UpgradeDesigntimeScope scope, TypeSpecification ts, ConfigUpdater updater) {

		DadNode dn = ComponentDefinition.getDadNode(ts);
		FormatSpecifications fs = dn.dgetFormatSpecifications();

		// Take an overview of the simple base type
		String baseTypeName = getSimpleBaseType(scope, dn);

		BusinessObjectType bot = dn.dgetBOT();
		// A null base type means getSimpleBaseType has already warned, so the definition is left
		// as it is.
		if (bot==null || baseTypeName == null) return;
		// else we can convert the type definition
		String defaultBase = XSD_PREFIX + DatatypeUtils.xmlBaseTypeNameForBOT( bot.getBOTValueAdapter() );
		// If the converter's type equals the BOT's default XML type, no NamedType is needed. For
		// example, "xsd:string" on both sides changes nothing.
		if ( defaultBase.equals(baseTypeName) ) return;

		// create a NamedType
		NamedType nt = new NamedType();
		nt.applyDefaults();
		nt.setTypeReference( baseTypeName , updater);

		// if there are constraining facets or it is a NamedComponentType we do a simple Type Restriction
		if (FacetUtils.hasConstrainingFacets(fs) || dn instanceof NamedComponentType) {
			nt.setSimpleTypeRestriction( new Empty(), updater);
		}

		ts.setNamedType(nt, updater);
	}

	private void doSimpleNamedType(UpgradeDesigntimeScope scope, TypeSpecification ts, ConfigUpdater updater) {
		DadNode dn = ComponentDefinition.getDadNode(ts);
		FormatSpecifications fs = dn.dgetFormatSpecifications();

		// Relies on ts already carrying a NamedType; without constraining facets, ts is not
		// touched.
		if (FacetUtils.hasConstrainingFacets(fs)) {
			// the content of ts is the SimpleType restriction
			NamedType nt = ts.getNamedType();
			nt.setSimpleTypeRestriction( new Empty(), updater);
		}
	}

	/*  Convert  
	 *	<NamedType type = "xxxxx" />
	 *		<ComplexTypeXsdExtension compositor="ATTRIBUTES" ... </ComplexTypeXsdExtension>
	 *		</NamedType>
	 *	</TypeSpecification>
	 *		For #text element whose NamedType can be simplified to xs:string, xs:integer etc
	 *
	 */
	private void doComplexTypeWithSimpleContent(
			UpgradeDesigntimeScope scope, TypeSpecification ts, ConfigUpdater updater) {
		// doConversion is cleared by any blocking child, which also ends the loop.
		// simpleContentIdx stays -1 until a #text or simple-content child is found.
		boolean doConversion = true;
		int simpleContentIdx = -1;
		String simpleContentBase = null;

		ComplexContentType cct = ts.getTypeDefinition().getComplexContent();
		for (int i=0; i < cct.dgetChildCount() && doConversion; i++) {
			ChildType child = cct.getChild(i);
			switch (child.getSchemaEquivalentAsInt()) {
			case SchemaEquivalent.ATTRIBUTE:
				continue;
			case SchemaEquivalent.SIMPLE_CONTENT:
			case SchemaEquivalent.TEXT:
				if (simpleContentIdx != -1) {
					printWarning(scope, ts, "Two #text or #value nodes");
					doConversion = false;
					continue;
				}
				simpleContentIdx = i;
				// A non-simple text child records its index but leaves simpleContentBase null. The
				// loop goes on, yet no conversion happens later.
				if (child.dgetEffectiveBOTName() == null) {
					printWarning(scope, child, "Unable to convert to ComplexType with SimpleContent - content is not simple");
					continue;
				}
				if (FacetUtils.hasConstrainingFacets(child.dgetFormatSpecifications())) {
					printWarning(scope, child, "Unable to convert to ComplexType with SimpleContent - simple content is an anonymous restriction");
					doConversion = false;
					continue;
				}
				simpleContentBase = getSimpleBaseType(scope, child);
				if (simpleContentBase == null)
				{
					// A warning has been emitted
					doConversion = false;
					continue;
				}
				break;
			// Any child other than an attribute or a text/simple-content child, such as an
			// element, blocks the conversion.
			default:
				doConversion = false;
				continue;
			}
		}

		// Conversion needs one convertible simple-content child. A type with only attributes has a
		// null base and is left unchanged.
		if (doConversion && simpleContentBase != null) {
			NamedType nt = new NamedType();
			nt.applyDefaults();
			nt.setTypeReference( simpleContentBase , updater);

			ComplexTypeXsdExtension ctxe = new ComplexTypeXsdExtension();
			ctxe.setCompositor(new Compositor(Compositor.ATTRIBUTES), updater);
			nt.setComplexTypeXsdExtension(ctxe, updater);

			// Now swap children over
			for (int i=cct.dgetChildCount()-1; i>=0; i--) {
				if (i != simpleContentIdx) {
					ChildType child = cct.getChild(i);
					cct.removeChild(i, updater);
					ctxe.addChild(0, child, updater);
				}
			}
			ts.setNamedType(nt, updater);		
		}
	}

	private String getSimpleBaseType(UpgradeDesigntimeScope scope, DadNode dadNode) {

		// we may have already set the node type
		TypeSpecification ts = dadNode.getDefinedTypeSpecification();
		// A node that already has a NamedType reuses its type reference, so a node converted
		// earlier is not converted again.
		if (ts.getNamedType()!=null)
			return ts.getNamedType().getTypeReference().toString();

		// otherwise we have to invent the type
		TypeDefinition td = ts.getTypeDefinition();
		if (td.getBusinessObjectTypeReference()==null)
			throw new IllegalArgumentException("dadNode must be simple");

		FormatSpecifications fs = dadNode.dgetFormatSpecifications();

		String converterName = null;

		// Presence is tested on the default converter reference, but the name is read from the
		// effective one. If there is no default, converterName stays null and is looked up as
		// null.
		DefaultSmartReference convRef = fs.dgetDefaultConverterReference();
		if (convRef!=null) {
			converterName = fs.dgetEffectiveConverterReference().toString();
		}

		NamedComponentType nct = 
			DatatypeUtils.getBuiltinDatatypeByName(dadNode.getProject(), converterName);

		// An unrecognised converter produces a warning and null, which stops the calling
		// conversion.
		if (nct==null) {
			printWarning(scope, (ConfigObject)dadNode, "Unable to convert to NamedType with inbuilt type - urecognized converter: '" + converterName + "'");
			return null;
		} else {
			// the converter name is used as the built-in schema type
			return XSD_PREFIX + converterName;
		}

	}
}
