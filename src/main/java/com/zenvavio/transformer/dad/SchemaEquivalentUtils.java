/*
 * Applies name and schema-equivalent edits to a ComponentDefinition while keeping the two
 * consistent. changeName asks getImpliedSchemaEquivalent whether the new name suits the current
 * kind or would instead suit element, attribute or text, and sets any new kind before the name.
 * changeSchemaEquivalent rewrites the name, supplies default type definitions or occurrence bounds
 * as needed, and sets the kind last. When the definition's config file exists, multi-step edits
 * are wrapped in beginModalUpdates and commitModalUpdates.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;

public class SchemaEquivalentUtils
{
	// -----------------------------------------------------
	// Construction
	// -----------------------------------------------------

	/** Private so not constructed. */
	private SchemaEquivalentUtils() {}

	/**
	 * Keeps the current kind if the name is valid for it. Otherwise returns the first of element,
	 * attribute and text that is both allowed for the node and accepts the name. It returns -1
	 * when none fits or the node is null. For example, a name rejected by the current kind but
	 * allowed and accepted as ATTRIBUTE yields ATTRIBUTE.
	 */
	public static int getImpliedSchemaEquivalent(DadNode node, String newName)
	{
		if (node != null)
		{
			int actualTse = node.getSchemaEquivalentAsInt();
			Name n = new Name(newName, actualTse);
			if (n.isValid())
			{
				return actualTse;
			}
			int[] toTry;
			toTry = new int[] { SchemaEquivalent.ELEMENT, SchemaEquivalent.ATTRIBUTE, SchemaEquivalent.TEXT };
			for (int aPossibleTse: toTry)
			{
				n = new Name(newName, aPossibleTse);
				if (SchemaEquivalentDependencies.isValidSchemaEquivalent(aPossibleTse, node) && n.isValid())
				{
					return aPossibleTse;
				}
			}
		}
		return -1;
	}

	public static void changeName(ComponentDefinition cdef, String newNameString, ConfigUpdater updater)
	{
		// The config file may be null; modal updates are begun only when it exists.
		ConfigFile cf = cdef.getRootObject().getConfigFile();
		int actualTse = cdef.getSchemaEquivalentAsInt(); 
		Name n;
		// only for tses 0(element), 1(attr), 10(text)
		int impliedTse = getImpliedSchemaEquivalent(ComponentDefinition.getDadNode(cdef), newNameString);
		boolean begunModalEdit = false;
		// The kind changes only when a fitting kind was found and it differs from the current one;
		// otherwise the name is built for the current kind.
		if ((impliedTse != -1) && (impliedTse != actualTse))
		{
			if (cf != null)
			{
				begunModalEdit = true;
				cf.beginModalUpdates();
			}
			SchemaEquivalent schemaEquiv = new SchemaEquivalent(impliedTse);
			cdef.setSchemaEquivalent(schemaEquiv, updater); // do this before name
			n = new Name(newNameString, impliedTse);
		}
		else
		{
			n = new Name(newNameString, actualTse);
		}
		cdef.setName(n, updater);
		// The commit matches the begin above and runs only if that edit was opened.
		if (begunModalEdit)
		{
			cf.commitModalUpdates();
		}
	}


	public static void changeSchemaEquivalent(ComponentDefinition cdef, int newTse, ConfigUpdater updater)
	{
		boolean begunModalEdit = false;
		ConfigFile cf = cdef.getRootObject().getConfigFile();
		String currentName = cdef.getName().toString();
		Name newName = null;

		// The name is rewritten only when there is no config file, or the component's node is not
		// the file's top object.
		if ((cf == null) || (ComponentDefinition.getDadNode(cdef) != cf.getObject()))
		{
			// have we already got a special string name - text or attribute
			if (newTse == SchemaEquivalent.TEXT)
			{ // text
				newName = Name.createTextName();
			}
			else if (currentName.equals(Name.createTextName().toString()))
			{
				// if changing from text flag name so user has to specify
				newName = new Name("- Please Specify -");
			}
			else
			{
				if (newTse == SchemaEquivalent.ATTRIBUTE)
				{ // attribute
					// Converting to an attribute name is skipped if the name already starts with
					// "@", or if the current name is invalid.
					if (!currentName.startsWith("@"))
					{
						// Only convert to an attribute name if the current name is valid.
						if (cdef.getName().isValid())
						{
							newName = Name.createAttributeName(currentName);
						}
					}
				}
				else if (currentName.startsWith("@"))
				{ // already @name, so change name when changing type
					// Leaving the attribute kind strips the leading "@" and rebuilds the name for
					// the new kind.
					newName = new Name(currentName.substring(1), newTse);
				}
			}
		}
		TypeDefinition newTypeDefinition = null;

		// types of element without a bot or named type need default types ...
		TypeDefinition currentTD = cdef.getTypeSpecification().getTypeDefinition();
		// The type counts as unspecified only when its business object type reference equals the
		// placeholder string.
		boolean typeIsUnspecified = (currentTD != null) && (currentTD.getBusinessObjectTypeReference() != null)
			&& currentTD.getBusinessObjectTypeReference().strequals("- Please Specify -");
		// modify the extant model
		switch (newTse)
		{
			case SchemaEquivalent.DUPLICATE_SIBLING:
			case SchemaEquivalent.REPEATING_PARTICLE:
			case SchemaEquivalent.UNNAMED_MODELGROUP:
			case SchemaEquivalent.GROUP:
				if (typeIsUnspecified)
				{
					newTypeDefinition = makeComplex(Compositor.SEQUENCE); // sequence
				}
				break;
			case SchemaEquivalent.ATTRIBUTE_GROUP:
				if (typeIsUnspecified)
				{
					newTypeDefinition = makeComplex(Compositor.ATTRIBUTES); // empty
				}
				break;
			case SchemaEquivalent.TEXT:
				// fall thru to simple
			case SchemaEquivalent.ATTRIBUTE_WILDCARD:
				// simple
				newTypeDefinition = makeSimple("String");
				break;

			case SchemaEquivalent.WILDCARD:
				// The flag is set even without a config file, which stops the later name and type
				// steps from opening another edit; the final commit still checks for a file.
				begunModalEdit = true;
				if (cf != null)
				{
					cf.beginModalUpdates();
				}
				NamedType nt = new NamedType();
				nt.applyDefaults();
				if (cdef.getDefiningGroup().isJSON())
				{
					nt.setTypeReference("json:JsonValue", updater);
				}
				else
				{
					nt.setTypeReference("sys:untyped", updater);
				}
				cdef.getTypeSpecification().setNamedType(nt, updater);
				break;
		}

		// An attribute wildcard held in a ChildType is given occurrence bounds of 0 to unbounded.
		if ((newTse == SchemaEquivalent.ATTRIBUTE_WILDCARD) && (cdef.getContainingObject() instanceof ChildType))
		{
			begunModalEdit = true;
			if (cf != null)
			{
				cf.beginModalUpdates();
			}
			ChildType ct = (ChildType) cdef.getContainingObject();
			ct.setMinOccurs(new Occurrence(0), updater);
			ct.setMaxOccurs(new Occurrence(Occurrence.UNBOUNDED_VALUE), updater);
		}

		if (newName != null)
		{
			// A modal edit is opened at most once, however many of the steps below apply.
			if (!begunModalEdit)
			{
				begunModalEdit = true;
				if (cf != null)
				{
					cf.beginModalUpdates();
				}
			}
			cdef.setName(newName, updater);
		}

		if (newTypeDefinition != null)
		{
			if (!begunModalEdit)
			{
				begunModalEdit = true;
				if (cf != null)
				{
					cf.beginModalUpdates();
				}
			}
			cdef.getTypeSpecification().setTypeDefinition(newTypeDefinition, updater);
		}

		// The kind is set last, after the name and type, and the single commit follows.
		cdef.setSchemaEquivalent(new SchemaEquivalent(newTse), updater);

		if (begunModalEdit && (cf != null))
		{
			cf.commitModalUpdates();
		}
	}

	/**
	 * The type definition is built with no updater, before setTypeDefinition attaches it to the
	 * component.
	 */
	private static TypeDefinition makeSimple(String botRef)
	{
		TypeDefinition td = new TypeDefinition();
		td.applyDefaults();
		td.setBusinessObjectTypeReference(botRef, null);
		return td;
	}

	/**
	 * The complex content is given the requested compositor code and attached to a fresh type
	 * definition with default values.
	 */
	private static TypeDefinition makeComplex(int compositorType)
	{
		TypeDefinition td = new TypeDefinition();
		td.applyDefaults();
		ComplexContentType cct = new ComplexContentType();
		cct.applyDefaults();
		cct.setCompositor(new Compositor(compositorType), null);
		td.setComplexContent(cct, null);
		return td;
	}

} // end public class SchemaEquivalentUtils
