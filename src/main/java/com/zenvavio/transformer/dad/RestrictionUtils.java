package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor;
import com.zenvavio.transformer.tbeans.propertyeditors.StringBasedPropertyEditor;

/**
 * This class encapsulates functionality associated with restrictions such as
 * restrictionReportIsRelevant, getBase, getRestrictionReport.
 */
public class RestrictionUtils {

	private static final String ABSENT_LEGEND = "absent";

	private RestrictionUtils() {
		throw new UnsupportedOperationException("non-instantiable");
	}

	/**
	 * Given a DadNode, return the DadNode it is based on.
	 * 
	 * getBase should generally never be called on a named component.
	 * getUnderlyingBase is more like what getBase should normally mean.
	 * 
	 * @return null if none.
	 */
	public static DadNode getBase(DadNode dn) {
		// A shadow carries its own base, so the type-specification checks below do not apply to
		// it.
		if (dn instanceof ChildRestrictionShadow)
			return ((ChildRestrictionShadow) dn).getBase();

		TypeSpecification ts = dn.getDefinedTypeSpecification();
		if (ts == null)
			return null;
		NamedType nt = ts.getNamedType();
		if (nt == null)
			return null;
		// Extensions have no base in this sense, so only restrictions yield a base.
		if (nt.getComplexTypeExtension() != null
			|| nt.getComplexTypeXsdExtension() != null)
			return null;

		// If dn is XML, but its type doesn't seem to be restricted then don't
		// return a base.
		if (DadNodeUtils.isXML(dn)
			&& nt.getComplexTypeRestriction() == null
			&& nt.getComplexTypeXsdRestriction() == null
			&& nt.getSimpleTypeRestriction() == null)
			return null;

		return ts.dgetBaseNamedComponentType();
	}

	/**
	 * 
	 * @return true if dn has a Base and it may be relevant to view the
	 *         details of the differences from that Base.
	 */
	public static boolean restrictionReportIsRelevant(DadNode dn) {

		return (getBase(dn) != null);
	}

	/**
	 * send differences from dn to its base, if any, in readable form.
	 * 
	 * @return a String summarizing the differences between the derived dn
	 *         (restriction) and its Base. null if there is no Base.
	 */
	public static String getRestrictionReport(DadNode dn) {

		if (!restrictionReportIsRelevant(dn))
			return null;

		PlainTextDifferenceReporter reporter =
			new PlainTextDifferenceReporter();

		if (dn instanceof ChildRestrictionShadow) {
			ChildRestrictionShadow crs = (ChildRestrictionShadow) dn;
			if (crs.isDifferentFromBase() || crs.childrenDifferFromBase())
				crs.reportDifferencesFromBase(reporter);
		}
		else {
			TypeSpecification ts = dn.getDefinedTypeSpecification();
			NamedComponentType baseNct = ts.dgetBaseNamedComponentType();
			if (baseNct != null) {
				reportSpecificDifferencesFromBase(dn, baseNct, reporter);
				reportChildDifferences(dn, reporter);
			}
		}

		return reporter.getReport();
	}

	/**
	 * Runs the full comparison with a reporter that only records whether anything differed,
	 * without building any text.
	 */
	static boolean checkSpecificDifferencesFromBase(
		DadNode rNode,
		DadNode bNode) {
		DifferenceReporter reporter = new DifferenceChecker();
		reportSpecificDifferencesFromBase(rNode, bNode, reporter);
		return reporter.differencesWereReported();
	}

	static short checkOccurrenceDifferences(DadNode rNode, DadNode bNode) {
		DifferenceReporter reporter = new DifferenceChecker();
		return reportOccurrenceDifferences(rNode, bNode, reporter);
	}

	static void reportSpecificDifferencesFromBase(
		DadNode rNode,
		DadNode bNode,
		DifferenceReporter reporter) {
		if (rNode instanceof ChildRestrictionShadow
			&& rNode.getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT) {
			String rNameString = rNode.getName().toString();
			String bNameString = bNode.getName().toString();
			if (!rNameString.equals(bNameString))
				reporter.reportDifference(
					"Element",
					rNameString,
					bNameString);
		}

		String rBOTString = String.valueOf(rNode.dgetDefinedBOTName());
		String bBOTString = String.valueOf(bNode.dgetEffectiveBOTName());
		if (!rBOTString.equals(bBOTString))
			reporter.reportDifference(
				"Business Object Type",
				rNode.dgetDefinedBOTName(),
				bNode.dgetEffectiveBOTName());

		Compositor bCompositor = DadNodeUtils.dgetCompositor(bNode);
		Compositor rCompositor = DadNodeUtils.dgetCompositor(rNode);
		// A null compositor is taken to mean simple content, so a change between simple and
		// complex is reported as a compositor difference.
		if (bCompositor == null) { // bNode is simple
			if (rCompositor != null)
				reporter.reportDifference("Compositor", rCompositor, null);
		}
		else { // bNode is a complex type.

			if (rCompositor == null)
				reporter.reportDifference(
					"Compositor",
					null,
					bCompositor);
			else { // rNode not simple
				// choice is in the ComplexContentInterface's not the Compositor
				ComplexContentInterface rCci =
					rNode.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
				if (rCci instanceof ComplexContentRestriction) {
					ComplexContentRestriction ccr =
						(ComplexContentRestriction) rCci;
					if (ccr.getUnderlying() != null)
						rCci = ccr.getUnderlying();
				}

				ComplexContentInterface bCci =
					bNode.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
				if (bCci instanceof ComplexContentRestriction) {
					ComplexContentRestriction ccr =
						(ComplexContentRestriction) bCci;
					if (ccr.getUnderlying() != null)
						bCci = ccr.getUnderlying();
				}

				// Content objects are compared by identity after unwrapping any restriction
				// wrapper to its underlying content, so a restriction that simply reuses the base
				// content is not reported.
				if (rCci != bCci) {
					boolean reportContentDifferenceHere = true;

					// When the content is compared child by child, or the type is a direct XSD
					// restriction of the base, the children are reported separately, so only a
					// change of compositor is reported here.
					if (rNode instanceof ChildRestrictionShadow
						&& ((ChildRestrictionShadow) rNode)
							.contentWasBuiltRecursively())
						reportContentDifferenceHere = false;
					else {
						if (isImmediateXSDRestriction(rNode, bNode))
							reportContentDifferenceHere = false;
					}

					if (reportContentDifferenceHere)
						reporter.reportDifference(
							"Content - Restriction: "
								+ getStatementOfType(rNode)
								+ " Base: "
								+ getStatementOfType(bNode));
					else if (bCompositor.asInt() != rCompositor.asInt())
						reporter.reportDifference(
							"Compositor",
							rCompositor,
							bCompositor);
				}
			}
		}

		FormatSpecifications rfs = rNode.dgetFormatSpecifications();
		FormatSpecifications bfs = bNode.dgetFormatSpecifications();

		ConverterInfo rCon =
			(rfs == null ? null : rfs.dgetConverterInfo());
		ConverterInfo bCon =
			(bfs == null ? null : bfs.dgetConverterInfo());
		// The converter is reported whenever it differs, whatever else has already been
		// reported.
		if (rCon != bCon)
			reporter.reportDifference(
				"Converter",
				rCon == null ? null : rCon.getName(),
				bCon == null ? null : bCon.getName());

		ParserInfo rParser =
			(rfs == null ? null : rfs.dgetParserInfo());
		ParserInfo bParser =
			(bfs == null ? null : bfs.dgetParserInfo());
		if (rParser != bParser)
			reporter.reportDifference(
				"Parser",
				rParser == null ? null : rParser.getName(),
				bParser == null ? null : bParser.getName());

		DefaultValue rDV = rNode.getDefaultValue();
		DefaultValue bDV = bNode.getDefaultValue();
		if (bDV == null) {
			if (rDV != null) {
				Literal fixed = rDV.getFixedConstant();
				if (fixed != null) {
					reporter.reportDifference(
						"Fixed Value: '"
							+ fixed
							+ "' vs "
							+ ABSENT_LEGEND);
				}
				else
					reporter.reportDifference(
						"Default Value Constraint - Base: "
							+ ABSENT_LEGEND);

			}
			// else they both don't have one!
		}
		else if (rDV == null) {
			Literal fixed = bDV.getFixedConstant();
			if (fixed != null) {
				reporter.reportDifference(
					"Fixed Value: "
						+ ABSENT_LEGEND
						+ " vs '"
						+ fixed
						+ "'");
			}
			else
				reporter.reportDifference(
					"Default Value Constraint - Restriction: "
						+ ABSENT_LEGEND);
		}
		else {
			// getXmlConfigNameOfCurrentChoice is dereferenced without a null check, so both
			// default values must have a choice name set.
			if (!bDV
				.getXmlConfigNameOfCurrentChoice()
				.equals(rDV.getXmlConfigNameOfCurrentChoice()))
				reporter.reportDifference(
					"Default Value Constraint",
					rDV.getXmlConfigNameOfCurrentChoice(),
					bDV.getXmlConfigNameOfCurrentChoice());

			// CurrentChoice is null if XsdConfigName has not been set.
			if (rDV.getCurrentChoice() != null
				&& bDV.getCurrentChoice() != null
				&& !bDV.getCurrentChoice().toString().equals(
					rDV.getCurrentChoice().toString()))
				reporter.reportDifference(
					"Default Value Constraint",
					rDV.getCurrentChoice(),
					bDV.getCurrentChoice());
		}

		// Property sets are compared only when converter and parser are the same objects; with a
		// different converter or parser their property definitions need not correspond by name.
		if (rCon == bCon && rParser == bParser) {

			// If the converter/parsers are the same there can still be differences
			// in specific PropertySet settings.

			PropertySet bPropertySet;

			if (bNode instanceof ChildRestrictionShadow) {
				ChildRestrictionShadow crsBase =
					(ChildRestrictionShadow) bNode;
				bPropertySet = crsBase.dgetPropertySet();
			}
			else {
				bPropertySet =
					(bfs == null
						? PropertySet.EMPTY_SET
						: bfs.dgetPropertySet());
			}

			PropertySet rPropertySet;

			if (rNode instanceof ChildRestrictionShadow) {
				ChildRestrictionShadow crs = (ChildRestrictionShadow) rNode;
				rPropertySet = crs.dgetPropertySet();
			}
			else {
				rPropertySet =
					(rfs == null
						? PropertySet.EMPTY_SET
						: rfs.dgetPropertySet());
			}

			reportPropertySetDifferences(
				rPropertySet,
				bPropertySet,
				reporter);
		}

		if (rNode instanceof NonXsdShadow) {
			String rDesc = String.valueOf(rNode.dgetDescriptionString());
			String bDesc = String.valueOf(bNode.dgetDescriptionString());
			if (!rDesc.equals(bDesc))
				reporter.reportDifference(
					"Descriptions are different");
		}
	}

	/**
	 * 
	 * @return OCCURS_SAME (0) for identical occurrences, OCCURS_MANDATORY (1)
	 *         for "mandatory" (only difference is that the restriction is
	 *         mandatory instead of optional), OCCURS_PROHIBITED (2) for
	 *         "prohibition" (max occurs in restriction is zero),
	 *         OCCURS_OTHER_DIFFERENCE (3) in other cases of difference.
	 */
	static short reportOccurrenceDifferences(
		DadNode rNode,
		DadNode bNode,
		DifferenceReporter reporter) {

		// When the base is a named component type it has no occurrence of its own, so it is always
		// treated as the same.
		if (bNode instanceof NamedComponentType)
			return OCCURS_SAME;

		int rMin = rNode.getMinOccurs().getValue();
		int bMin = bNode.getMinOccurs().getValue();
		int rMax = rNode.getMaxOccurs().getValue();
		int bMax = bNode.getMaxOccurs().getValue();

		if (rMin != bMin || rMax != bMax) {
			// Min going from 0 to 1 with the same max counts as "mandatory", for example base 0..5
			// and restriction 1..5.
			if (rMin == 1 && bMin == 0 && rMax == bMax) {
				reporter.reportDifference("Mandatory");
				return OCCURS_MANDATORY;
			}

			// A restriction max of 0 with an unchanged min counts as prohibition, for example base
			// 0..3 and restriction 0..0.
			if (rMax == 0 && rMin == bMin) {
				reporter.reportDifference(
					"Prohibited - Max Occurs",
					rNode.getMaxOccurs(),
					bNode.getMaxOccurs());
				return OCCURS_PROHIBITED;
			}

			if (rNode.getMaxOccurs().getValue()
				!= bNode.getMaxOccurs().getValue())
				reporter.reportDifference(
					"Max Occurs",
					rNode.getMaxOccurs(),
					bNode.getMaxOccurs());
			if (rMin != bMin)
				reporter.reportDifference(
					"Min Occurs",
					rNode.getMinOccurs(),
					bNode.getMinOccurs());
		}
		else {
			return OCCURS_SAME;
		}
		return OCCURS_OTHER_DIFFERENCE;
	}

	private static String getStatementOfType(DadNode dn) {
		if (DadNodeUtils.getDefiningNamedComponent(dn) != null)
			return DadNodeUtils.getDefiningNamedComponent(dn).getName().toString();
		else
			return SummaryGenerator.generateTypeSummary(dn, false);
	}

	/**
	 * Report differences between the properties of the pset of a restriction
	 * and the corresponding properties of the pset of its base.
	 */
	static void reportPropertySetDifferences(
		PropertySet restrictionPset,
		PropertySet basePset,
		DifferenceReporter reporter) {

		if (restrictionPset == null)
			return;

		int size = restrictionPset.size();
		for (int i = 0; i < size; i++) {

			PropertyDefinition rPdef =
				restrictionPset.getPropertyDefinition(i);
			String pName = rPdef.getName().toString();
			Property rProp = restrictionPset.getEffectiveProperty(i);
			int bIndex = basePset.indexForName(pName);
			if (bIndex < 0)
				continue; // Restriction not supported by base
			Property bProp = basePset.getEffectiveProperty(bIndex);

			// The value "- Please Specify -" is treated the same as an unset property, so it never
			// shows up as a difference against an absent one.
			Object rVal =
				(rProp == null || rProp.getValue().equals("- Please Specify -")
					? null
					: rProp.getValue());
			Object bVal =
				(bProp == null || bProp.getValue().equals("- Please Specify -")
					? null
					: bProp.getValue());

			// This is an identity test, so equal but distinct value objects fall through and are
			// compared below as text or as XML fragments.
			if (rVal == bVal)
				continue;

			PropertyEditor ed;
			// Only one side can be null here, because the identity check above already skipped the
			// case where both are null.
			if (rVal == null) {
				ed = bProp.getEditor();
				// The shared ABSENT_LEGEND constant is assigned so that the identity checks below
				// can recognise it as the absent marker.
				rVal = ABSENT_LEGEND;
			}
			else if (bVal == null) {
				ed = rProp.getEditor();
				bVal = ABSENT_LEGEND;
			}
			else {
				ed = rProp.getEditor();
				// Both values are present, so both properties must use the same editor instance; a
				// mismatch means the two sets disagree on the property definition.
				if (ed != bProp.getEditor())
					throw new IllegalArgumentException(
						"Inconsistent property definitions at index " + i);
			}

			if (ed instanceof StringBasedPropertyEditor) {
				String r = rVal.toString();
				String b = bVal.toString();
				if (!r.equals(b))
					reporter.reportDifference(pName, r, b);
			}
			else {
				// Non-string values are compared through their XML serialisation, and only the
				// property name is reported because the fragments are not readable one-line text.
				String r;
				if (rVal instanceof ConfigDecodable)
					r =
						ConfigDecodableDecoder.writeXMLFragment(
							"wot",
							(ConfigDecodable) rVal,
							(short) 2);
				else if (rVal == ABSENT_LEGEND)
					r = ABSENT_LEGEND;
				else
					throw new IllegalStateException(
						"unreachable property value class " + rVal);

				String b;
				if (bVal instanceof ConfigDecodable)
					b =
						ConfigDecodableDecoder.writeXMLFragment(
							"wot",
							(ConfigDecodable) bVal,
							(short) 2);
				else if (bVal == ABSENT_LEGEND)
					b = ABSENT_LEGEND;
				else
					throw new IllegalStateException(
						"unreachable property value class " + bVal);

				if (!r.equals(b))
					reporter.reportDifference(pName + " has different values");
			}
		}

	}

	static boolean checkChildDifferences(DadNode dn) {
		DifferenceReporter reporter = new DifferenceChecker();
		reportChildDifferences(dn, reporter);
		return reporter.differencesWereReported();
	}


	/**
	 * analyze the children of dn to see if they are either extra, prohibited,
	 * different from base parameters, have different occurrence, have children
	 * different from base parameters or mandatory and minimally report the
	 * results to reporter.
	 * 
	 * Does the hasSpecificDifferencesFromBase check on the ChildRestrictionShadow
	 * children; no reporting is done on other children.
	 */
	static void reportChildDifferences(
		DadNode dn,
		DifferenceReporter reporter) {

		ComplexContentInterface cci =
			dn.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
		if (cci == null) {
			// there may be missing definitions.
		}
		else {
			// The "Content Differences:" heading is emitted once, and only if at least one child
			// is reported.
			boolean doneOne = false;
			for (int i = 0; i < cci.dgetChildCount(); i++) {
				DadNode child = cci.dgetChild(i);
				if (child instanceof ChildRestrictionShadow) {
					ChildRestrictionShadow crs =
						(ChildRestrictionShadow) child;

					String difference = null;

					// The checks are ordered by precedence: extra, then prohibited, then differs,
					// then children differ, then mandatory.
					if (crs.getBase() == null)
						difference = "extra";
					else if (crs.isProhibition())
						difference = "prohibited";
					else if (
						crs.hasSpecificDifferencesFromBase()

					// children differences combined with an occurrence
					// difference, or an occurrence difference other than
					// mandatory, are reported as a general difference.
						|| (crs.childrenDifferFromBase()
							&& crs.occursDiffersFromBase()
								!= OCCURS_SAME)
						|| (crs.occursDiffersFromBase() != OCCURS_SAME
							&& crs.occursDiffersFromBase()
								!= OCCURS_MANDATORY))

						difference = "differs";
					else if (crs.childrenDifferFromBase())
						difference = "children differ";
					else if (crs.occursDiffersFromBase() == OCCURS_MANDATORY)
						difference = "mandatory";
					if (difference != null) {
						if (!doneOne) {
							doneOne = true;
							reporter.reportDifference("Content Differences:");
						}
						reporter.reportDifference(
							" " + child.getName() + " " + difference);
					}
				}
			}
		}
	}

	/**
	 * check whether two DadNodes match.
	 */
	static boolean matches(DadNode rNode, DadNode bNode) {

		int rTse = rNode.getSchemaEquivalentAsInt();
		int bTse = bNode.getSchemaEquivalentAsInt();

		// Different schema equivalents can still match only when both are model groups.
		if (rTse != bTse) {
			if (!SchemaEquivalent.valueIsModelGroup(rTse)
				|| !SchemaEquivalent.valueIsModelGroup(bTse))
				return false;
		}

		switch (rTse) {
			case SchemaEquivalent.ELEMENT :
				{
					String rNSRUI = rNode.getNamespaceURI();
					String bNSURI = bNode.getNamespaceURI();
					if ((rNSRUI == null
						|| bNSURI == null
						|| rNSRUI.equals(bNSURI))
						&& rNode.getName().strequals(bNode.getName()))
						return true;

					// names or namespaces differ but they could refer to corresponding data entities.
					NamedComponent bnc =
						DadNodeUtils.getDefiningNamedComponent(bNode);
					return bnc != null
						&& DadNodeUtils.isCompatibleWithNamedComponent(
							rNode,
							bnc);
				}
			case SchemaEquivalent.ATTRIBUTE :
				return (rNode.getDefiningGroup()
					== bNode.getDefiningGroup()
					&& rNode.getName().strequals(bNode.getName()));
			case SchemaEquivalent.ATTRIBUTE_GROUP :
				return DadNodeUtils.getDefiningNamedComponent(rNode)
					== DadNodeUtils.getDefiningNamedComponent(bNode);
		}

		// Any schema equivalent not handled by the switch, including mismatched model groups,
		// counts as a match.
		return true;
	}

	/**
	 * true if the contents of rNode and bNode should be compared child by child.
	 */
	static boolean considerContentRecursively(DadNode rNode, DadNode bNode) {

		ComplexContentInterface rCci =
			rNode.dgetComplexContent(DadNode.RUNTIME_TREE);
		ComplexContentInterface bCci =
			bNode.dgetComplexContent(DadNode.RUNTIME_TREE);

		// Content is not recursed into when either side has none, or when both already share the
		// same content.
		if (rCci == null || bCci == null || rCci == bCci)
			return false;

		// the following additional conditions are partly an extra
		// precaution to prevent runaway recursion. In these cases
		// just report that the contents are different.

		int rTse = rNode.getSchemaEquivalentAsInt();
		if (rTse == SchemaEquivalent.ATTRIBUTE_GROUP)
			return false;
		if (rTse == SchemaEquivalent.ELEMENT) { 
			// elements of named components or without type definitions
			// are not compared recursively
			if (DadNodeUtils.getDefiningNamedComponent(rNode) != null
				|| DadNodeUtils.getDefiningNamedComponent(bNode) != null)
				return false;
			if (rNode.getDefinedTypeSpecification() == null
				|| rNode.getDefinedTypeSpecification().getTypeDefinition()==null
				|| bNode.getDefinedTypeSpecification() == null
				|| bNode.getDefinedTypeSpecification().getTypeDefinition()==null)
				return false;
		}

		// Recursion is done only when the compositors are equal, so for example a sequence is
		// never compared with a choice.
		return (rCci.dgetCompositor().asInt()
			== bCci.dgetCompositor().asInt());
	}

	/**
	 * true if rNode's type is defined by an XSD restriction of bNode's type.
	 */
	static boolean isImmediateXSDRestriction(
		DadNode rNode,
		DadNode bNode) {

		TypeSpecification rTS = rNode.getEffectiveTypeSpecification();
		TypeSpecification bTS = bNode.getEffectiveTypeSpecification();

		if (rTS == null)
			return false;

		NamedComponentType baseTypeOfRNode =
			rTS.dgetBaseNamedComponentType();

		if (baseTypeOfRNode == null)
			return false;

		if (DadNodeUtils.getEffectiveTypeSpecification(baseTypeOfRNode.getTypeSpecification())
			== bTS) {
			// the base type of rNode's type is bNode's type.
			if (rTS.getNamedType().getComplexTypeXsdRestriction() != null)
				// The subtype is defined by an XsdRestriction.
				return true;
		}

		return false;
	}

	public static DadNode getUnderlyingBase(DadNode dn) {

		// Follows the base chain until it reaches a node that is not a shadow; this returns null
		// if a shadow in the chain has no base.
		while (true) {
			if (dn instanceof ChildRestrictionShadow) {
				ChildRestrictionShadow crs = (ChildRestrictionShadow) dn;
				dn = crs.getBase();
			}
			else {
				return dn;
			}
		}
	}

	private static class PlainTextDifferenceReporter implements DifferenceReporter {

		StringBuffer _sb = new StringBuffer();
		private boolean _differences;

		PlainTextDifferenceReporter() {
			_differences = false;
		}

		@Override
		public void reportDifference(String pName, Object rValue, Object bValue) {
			String rString;
			String bString;
			// A value equal to ABSENT_LEGEND is shown without quotes, the same way as null.
			if (rValue == null || rValue.equals(ABSENT_LEGEND))
				rString = ABSENT_LEGEND;
			else
				rString = "'" + rValue + "'";
			if (bValue == null || bValue.equals(ABSENT_LEGEND))
				bString = ABSENT_LEGEND;
			else
				bString = "'" + bValue + "'";
			reportDifference(pName + ": " + rString + " vs " + bString);
		}
		
		@Override
		public void reportDifference(String info) {
			_differences = true;
			// Entries are separated by newlines, and there is no trailing newline.
			if (_sb.length() > 0)
				_sb.append('\n');
			_sb.append(info);
		}

		@Override
		public boolean differencesWereReported() {return _differences;}
		
		public String getReport() {return _sb.toString();}
		
	}

	interface DifferenceReporter {
		
		void reportDifference(String pName, Object rValue, Object bValue);

		void reportDifference(String info);

		boolean differencesWereReported();
		
	}

	private static class DifferenceChecker implements DifferenceReporter {

		/**
		 * Used when we only want to know if there are any
		 * differences without producing descriptive text.
		 */
		private boolean _differences;

		DifferenceChecker() {
			_differences = false;
		}
		@Override
		public void reportDifference(String pName, Object rValue, Object bValue) {
			// Only the fact that a difference occurred matters here, so the values are not
			// formatted.
			reportDifference("");
		}

		@Override
		public void reportDifference(String pName) {_differences = true;}
		
		@Override
		public boolean differencesWereReported() {return _differences;}
		
	}

	/**
	 * Results of reportOccurrenceDifferences.
	 */
	static final short OCCURS_SAME = 0;
	static final short OCCURS_MANDATORY = 1;
	static final short OCCURS_PROHIBITED = 2;
	static final short OCCURS_OTHER_DIFFERENCE = 3;

}
