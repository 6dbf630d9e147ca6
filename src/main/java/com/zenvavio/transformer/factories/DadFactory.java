/*
 * Builds default-filled definition objects for components, named component types, child types and
 * messages. Most builders start from populateForBOT, which gives a component defaults, a format
 * specification, a business-object type specification and the placeholder name "- Please Specify
 * -". The changeTypeTo methods then swap that typing for a sequence, a choice or another business
 * object type. Every setter here gets null as its second argument.
 */
package com.zenvavio.transformer.factories;

import com.zenvavio.transformer.dad.ChildType;
import com.zenvavio.transformer.dad.ComplexContentType;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageContent;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TypeDefinition;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Name;

import java.util.UUID;

public class DadFactory {
	
	private DadFactory() {}
	
	public static ComponentDefinition makeLocalComponentForBOT() {
		ComponentDefinition cd = new ComponentDefinition();
		DadFactory.populateForBOT(cd);
		return cd;
	}
	
	/**
	 * Starts from a placeholder business-object component, swaps in an empty sequence type and
	 * renames it Body.
	 */
	public static ComponentDefinition makeLocalComponentForMessage() {
		ComponentDefinition def = DadFactory.makeLocalComponentForBOT();
		DadFactory.changeTypeToSequence(def);
		def.setName(new Name("Body"),null);
		return def;
	}
	
	/**
	 * changeTypeToSequence replaces only the type definition, so the group reference and name set
	 * just before it survive the swap.
	 */
	public static NamedComponentType makeNamedComponentTypeForSequence(String name, String mdgName) {
		NamedComponentType def = DadFactory.makeNamedComponentTypeForBOT();
		def.setGroupReference(mdgName,null);
		def.setName(new Name(name),null);
		DadFactory.changeTypeToSequence(def);
		return def;
	}
	
	public static NamedComponentType makeNamedComponentTypeForBOT() {
		NamedComponentType nct = new NamedComponentType();
		DadFactory.populateForBOT(nct);
		return nct;
	}
	
	public static NamedComponent makeNamedComponentForBOT() {
		NamedComponent nc = new NamedComponent();
		DadFactory.populateForBOT(nc);
		return nc;
	}
	
	/**
	 * The child gets its defaults first, then a fresh placeholder component as its local
	 * component.
	 */
	public static ChildType makeChildTypeForBOT() {
		ComponentDefinition cd =  DadFactory.makeLocalComponentForBOT();
		ChildType ct = new ChildType();
		ct.applyDefaults();
		ct.setLocalComponent(cd,null);
		return ct;
	}
	
	/**
	 * Edits the attached local component in place. This relies on populateForBOT having left a
	 * type specification with a type definition to hold the reference.
	 */
	public static ChildType makeChildTypeForBOT(String name, String bot) {
		ChildType ct = DadFactory.makeChildTypeForBOT();
		ComponentDefinition cd = ct.getLocalComponent();
		cd.setName(new Name(name),null);
		cd.getTypeSpecification().getTypeDefinition().setBusinessObjectTypeReference(bot,null);
		return ct;
	}
	
	/**
	 * Refers to a named component by name instead of carrying a local component.
	 */
	public static ChildType makeChildTypeForNamedComponent(String name) {
		ChildType ct = new ChildType();
		ct.applyDefaults();
		ct.setNamedComponentReference(name,null);
		return ct;
	}
	
	/**
	 * Gives the same shape as makeChildTypeForBOT followed by a rename and a sequence swap, but
	 * does both before the component is attached.
	 */
	public static ChildType makeChildTypeForSequence(String name) {
		ChildType ct = new ChildType();
		ComponentDefinition cd = makeLocalComponentForBOT(); 
		cd.setName(new Name(name),null);
		changeTypeToSequence(cd);
		ct.applyDefaults();
		ct.setLocalComponent(cd,null);
		return ct;
	}
	
	public static TypeSpecification makeTypeSpecificationForBOT(String botName) {
		TypeSpecification typeSpec = new TypeSpecification();
		TypeDefinition typeDef = new TypeDefinition();
		typeDef.setBusinessObjectTypeReference(botName,null);
		typeDef.applyDefaults();
		typeSpec.setTypeDefinition(typeDef,null);
		typeSpec.applyDefaults();
		return typeSpec;
	}
	
	public static TypeSpecification makeTypeSpecificationForBOT() {
		return makeTypeSpecificationForBOT("- Please Specify -");
	}
	
	/**
	 * Each call gets a new random UUID, so two messages with equal name and group still receive
	 * distinct ids.
	 */
	public static MessageDefinition makeMessageDefinitionForSequence(String name, String mdgName) {
		MessageDefinition def = new MessageDefinition();
		def.setGroupReference(mdgName,null);
		def.setName(new Name(name),null);
		def.setId(UUID.randomUUID().toString(),null);
		MessageContent mc = new MessageContent();
		ComponentDefinition comp = makeLocalComponentForMessage();
		mc.setLocalComponent(comp,null);
		mc.applyDefaults();
		def.setMessageContent(mc,null);
		return def;
	}
	
	/**
	 * Any business object type reference is dropped along with the old type definition. The type
	 * specification object itself is kept, so cd must already have one, or this throws
	 * NullPointerException.
	 */
	public static void changeTypeToSequence(ComponentDefinition cd) {
		TypeDefinition td = new TypeDefinition();
		ComplexContentType cct = new ComplexContentType();
		cct.setCompositor(Compositor.SEQUENCE_COMPOSITOR,null);
		cct.applyDefaults();
		td.setComplexContent(cct,null);
		td.applyDefaults();
		cd.getTypeSpecification().setTypeDefinition(td,null);
	}
	
	/**
	 * Mirrors changeTypeToSequence except for the compositor.
	 */
	public static void changeTypeToChoice(ComponentDefinition cd) {
		TypeDefinition td = new TypeDefinition();
		ComplexContentType cct = new ComplexContentType();
		cct.setCompositor(Compositor.CHOICE_COMPOSITOR,null);
		cct.applyDefaults();
		td.setComplexContent(cct,null);
		td.applyDefaults();
		cd.getTypeSpecification().setTypeDefinition(td,null);
	}
	
	/**
	 * Replaces the whole type specification, not just its type definition as the two methods above
	 * do.
	 */
	public static void changeTypeToBOT(ComponentDefinition cd, String botName) {
		cd.setTypeSpecification(DadFactory.makeTypeSpecificationForBOT(botName),null);
	}
	
	/**
	 * Defaults come first, so the format specification, type specification and name set afterwards
	 * replace whatever applyDefaults put there.
	 */
	private static void populateForBOT(ComponentDefinition cd) {
		cd.applyDefaults();
		FormatSpecifications fs = new FormatSpecifications();
		fs.applyDefaults();
		cd.setFormatSpecifications(fs,null);
		cd.setTypeSpecification(DadFactory.makeTypeSpecificationForBOT(),null);
		cd.setName(new Name("- Please Specify -"),null);
	}
}
