/*
 * Fills a named component type with the DAD definition of a Java class. Enums become an xsd:string
 * type carrying an enumeration facet of their constant names. Other classes become complex content
 * with an ALL compositor, extending the superclass's component type when one is created, with one
 * optional child per field the external object manager discovers. The two message definition group
 * hooks do nothing here. Every change goes through the passed ClassToDad.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.dad.ChildType;
import com.zenvavio.transformer.dad.ComplexContentType;
import com.zenvavio.transformer.dad.ComplexTypeXsdExtension;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Empty;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.externalobjects.ClassToDad;
import com.zenvavio.transformer.externalobjects.ExternalObjectManager;
import com.zenvavio.transformer.factories.DadFactory;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public class BasicClassImporter implements ClassImporter {

	public void processNewComponentType(
			Class clazz,
			NamedComponentType nct,
			ExternalObjectManager eom,
			ClassToDad classToDad
	) throws ConfigFileStructureException {

		if(Enum.class.isAssignableFrom(clazz))
			processEnum(clazz, nct, eom, classToDad);
		else
			processComplexType(clazz, nct, eom, classToDad);
	}

	public void processNewMessageDefinitionGroup(
			MessageDefinitionGroup mdg, ExternalObjectManager eom, ClassToDad classToDad)
	{
	}

	public void processExistingMessageDefinitionGroup(
			MessageDefinitionGroup mdg, ExternalObjectManager eom, ClassToDad classToDad)
	{
	}
	/**
	 * getSuperclass is null for interfaces and Object. When createNamedComponentType returns a
	 * config file for the superclass, the type becomes an XSD extension of it and fields are added
	 * to the extension; otherwise fields go straight into the type's complex content.
	 */
	protected void processComplexType(
			Class clazz, NamedComponentType nct, ExternalObjectManager eom,
			ClassToDad classToDad)
	  throws ConfigFileStructureException {

		Class superC = clazz.getSuperclass();
		ConfigFile superCF;
		if (superC != null) {
			superCF = classToDad.createNamedComponentType(superC.getName());
		} else {
			superCF = null;
		}

		ComplexContentType cci;
		if (superCF != null) {
			// we have to make a complex content extension for the superclass
			NamedType nt = classToDad.createReferredToType(nct, superCF);
			ComplexTypeXsdExtension ext = new ComplexTypeXsdExtension();
			nt.setComplexTypeXsdExtension(ext, null);
			nct.getTypeSpecification().setNamedType(nt, classToDad);

			cci = ext;
		}
		else {
			cci = nct.getTypeSpecification().getTypeDefinition().getComplexContent();
		}


		// With an ALL compositor the children may appear in any order.
		cci.setCompositor(new Compositor(Compositor.ALL), classToDad);

		// Interfaces and abstract classes cannot be the actual runtime class, so such types are
		// marked abstract and set to discover type overrides.
		if (clazz.isInterface() ||
				Modifier.isAbstract(clazz.getModifiers())) {
			nct.setAbstract (true, classToDad);
			nct.setDiscoverTypeOverrides(true, classToDad);
		}

		// Each field becomes a local component named after the field. Classes the manager treats
		// as primitive reference a business object type, plus a converter when one is named. Other
		// classes reference a component type created for the field's class.
		List<FieldDetails> fields = eom.discoverFields(clazz);
		for (FieldDetails fd : fields) {
			Class fieldClass = fd.getFieldClass();

			// first make a Child Type

			ChildType ct = DadFactory.makeChildTypeForBOT();
			ComponentDefinition cd = DadFactory.makeLocalComponentForBOT();
			cd.setName(new Name(fd.getFieldName()), classToDad);
			ct.setLocalComponent(cd, classToDad);

			if (fd.isCollection())
				ct.setMaxOccurs(Occurrence.OCCURS_UNBOUNDED, classToDad);

			// Every child is optional because a null field or empty collection yields no child
			// node when a Mom is built from an object.
			ct.setMinOccurs(Occurrence.OCCURS_ZERO, classToDad);

			if (eom.treatAsPrimitiveBOT(fieldClass)) {
				String botName = eom.getBotForExternalClass(fieldClass);
				cd.getTypeSpecification().getTypeDefinition()
						.setBusinessObjectTypeReference(botName, classToDad);
				// now if we have a converter too,...
				String conName = eom.getConverterName(fieldClass);
				if (conName != null) {
					FormatSpecifications fm = cd.getFormatSpecifications();
					fm.setConverterReference(conName, classToDad);
				}
				cci.addChild(ct, classToDad);
			}
			else {
				ConfigFile  childTypeCF =
					classToDad.createNamedComponentType(fieldClass.getName());
				// When no config file is created for the field's class, the field gets no child at
				// all.
				if (childTypeCF != null) {
					NamedType nt = classToDad.createReferredToType(nct, childTypeCF);
					TypeSpecification ts = cd.getTypeSpecification();
					ts.setNamedType(nt, classToDad);
					cci.addChild(ct, classToDad);
				}

			}
		}
	}

	/**
	 * getEnumConstants gives null only for a non-enum class, which is turned into an
	 * IllegalStateException. The constants' names, in declaration order, become the facet values;
	 * for example, enum Color {RED, GREEN} gives ["RED", "GREEN"]. The type itself is xsd:string
	 * with an empty restriction.
	 */
	protected void processEnum(
			Class<? extends Enum> clazz, NamedComponentType nct, ExternalObjectManager eom,
			ClassToDad classToDad) {

		EnumerationFacetImpl facet = new EnumerationFacetImpl();

		final Enum[] enumConstants = Optional.ofNullable((Enum[]) clazz.getEnumConstants())
				.orElseThrow(() -> new IllegalStateException("Enum class has no constants"));

		List<String> strings = new ArrayList<>(enumConstants.length);
		for (Enum enumValue : enumConstants) {
			strings.add(enumValue.name());
		}
		facet.setListValues(strings);

		Property p = Property.createPropertyValue(
				"enumeration",
				"enumerationFacet",
				facet);
		nct.getFormatSpecifications().addProperty(p, classToDad);

		NamedType nt = new NamedType();
		nt.setTypeReference("xsd:string", classToDad);
		nt.setSimpleTypeRestriction(new Empty(), classToDad);
		nct.getTypeSpecification().setNamedType(nt, classToDad);
	}
}
