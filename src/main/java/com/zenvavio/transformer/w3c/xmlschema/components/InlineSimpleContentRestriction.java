package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.w3c.xmlschema.ComponentSimpleTypeVariety;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

/**
 * This class represents an inline simple-content restriction in a schema.
 * It is constructed with an empty name; a generated name can be
 * assigned afterwards through setName.
 */
public class InlineSimpleContentRestriction extends SimpleTypeDefinitionCompImpl {

	/**
	 * The empty name and the null second argument are placeholders until setName assigns a
	 * generated name. The variety is always atomic.
	 */
	public InlineSimpleContentRestriction(MessageDefinitionGroup mdg,
										   TypeDefinitionComponent baseType,
										   FormatSpecifications fSpecs) {
		super("", null, mdg, baseType,
			 ComponentSimpleTypeVariety.ATOMIC,
			 fSpecs,
			 XmlBlock.NONE);
	}


	private static String generateName(Object suffix) {
		return "_simpleContentRestriction_" + suffix;
	}

	/**
	 * Example: index 2 gives the name "_simpleContentRestriction_2". Distinct names rely on the
	 * caller passing distinct indexes.
	 */
	public void setName(int index) {
		_name = generateName(index);
	}

}
