/*
 * Pattern converter for NCName values: validation relies on XmlNameUtils.isNCName and, on failure,
 * reports the pattern from patternAsRegex. Its generator trait is an inner NameGenerator that
 * checks the target node's effective converter. For "ID" it searches from the tree root for the
 * first unused "ID1", "ID2", … string; for "IDREF" it returns "ID1"; otherwise it returns null.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.smartreferences.ConverterInfoReference;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.w3c.xmlschema.XmlNameUtils;

public class NCNameConverter extends PatternStringConverter
{
	protected void validatePattern(String value) throws ConverterConstraintException
	{
		if (!XmlNameUtils.isNCName(value))
			invalidate(value);
	}

	protected String patternAsRegex()
	{
		// XML Schema regex syntax, not java.util.regex: \i and \c are name-start and name
		// characters, and -[:] removes the colon. Here it appears only in the invalidate error
		// message.
		return "[\\i-[:]][\\c-[:]]*";
	}
	
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
	{
		// Unlike the facet converters, GENERATOR always gets a new NameGenerator; every other key
		// goes to the superclass.
		if (key == FormatSpecificationTraitKey.GENERATOR)
			return (T) new NameGenerator();
		else		
			return super.getFormatSpecificationTrait(key);
	}	
	

	private String doIDREF()
	{
		// Always "ID1", the first candidate doID tries.
		return "ID1";
	}

	private String doID(MomNode destination)
	{
		boolean idAlreadyUsed = true;
		int idNum = 0;
		String newID = "ID";

		// Example: if the tree already holds ID1 and ID2, the loop tries ID1, then ID2, and
		// returns ID3. The loop ends only when getElementWithID returns null for the candidate.
		while (idAlreadyUsed)
		{
			idNum++;
			newID = "ID" + idNum;

			ComplexNode rootNode;
			// A complex node finds its root directly; any other node climbs from its parent.
			if (destination instanceof ComplexNode)
			{
				ComplexNode cn = (ComplexNode) destination;
				rootNode = (ComplexNode) cn.getRoot();
			}
			else
			{
				ComplexNode cn = destination.getParent();
				rootNode = (ComplexNode) cn.getRoot();
			}

			MomNode duplicateNode = rootNode.getElementWithID(newID);
			if (duplicateNode == null)
				idAlreadyUsed = false;
		}

		return newID;
	}
	
	private class NameGenerator implements Generator
	{
		public String generate(GenerateDataProperties generateDataProperties)
		{
			//check if "destination" is a "ID" or "IDREF" type node, then construct a ID String
			MomNode mn = generateDataProperties.getMomNode();
			// With no node there is nothing to inspect, so the result is null. Otherwise the name
			// comes from the node's DadNode, then its format specifications, then the effective
			// converter reference; a null at either lookup gives a null name and a null result.
			if (mn != null)
			{
				DadNode dn = mn.getDadNode();
				FormatSpecifications fs = dn.dgetFormatSpecifications();
				ConverterInfoReference cir = (fs == null) ? null : fs.dgetEffectiveConverterReference();
				String converterName = (cir == null) ? null : cir.toString();
				if ("ID".equals(converterName))
					return doID(mn);
				else if ("IDREF".equals(converterName))
					return doIDREF();
			}
			return null;	
		}	
	}
}
