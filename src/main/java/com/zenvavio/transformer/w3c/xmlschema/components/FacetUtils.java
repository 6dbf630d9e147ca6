package com.zenvavio.transformer.w3c.xmlschema.components;

import com.ellaria.translator.regex.JSONRegexUtil;
import com.ellaria.translator.regex.RegexUtil;
import com.ellaria.translator.tbeans.facets.JsonPatternFacetImpl;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.SimpleContentRestriction;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;
import com.zenvavio.transformer.w3c.xmlschema.facets.IntFacetImpl;
import com.zenvavio.transformer.w3c.xmlschema.facets.PatternFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;
import com.zenvavio.w3c.xmlschema.SimpleTypeDefinitionComponent;
import com.zenvavio.w3c.xmlschema.TypeDefinitionComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers for collecting, validating and generating data from the constraining facets held
 * in property sets. The private constructor throws, so even reflective instantiation fails.
 */
public abstract class FacetUtils {

	/* prevent instantiation
	 */
	private FacetUtils() {
		throw new UnsupportedOperationException(
				"FacetUtils is non-instantiable");
	}
	
	/**
	 * Creates a new List which will be populated with all the ConstrainingFacet
	 * objects found in the property set of this object. If no Constraining Facets
	 * are present, the list will be empty. If owner is not a property-value-set
	 * instance, null is returned.
	 * @param owner the object whose property set is inspected
	 * @param propertiesToIgnore names of facets to leave out of the list
	 */
	public static List<ConstrainingFacet> getFacetListFromConfigObject(ConfigObject owner, 
																	   String... propertiesToIgnore) {
		if (owner instanceof PropertyValueSet) {
			PropertyValueSet pvs = (PropertyValueSet)owner;
			PropertySet ps = pvs.dgetPropertySet();
			ArrayList<ConstrainingFacet> l = new ArrayList<ConstrainingFacet>();
			// Effective properties are used here, so facets that the property set does not hold
			// locally can also be returned. Null slots are skipped.
			for (int i=0; i<ps.size(); i++) {
				Property p = ps.getEffectiveProperty(i);
				if (p != null) {
					Object o = p.getValue();
					if (o instanceof ConstrainingFacet) {
						ConstrainingFacet c = (ConstrainingFacet)o;
						if (!shouldIgnore(c.getFacetName(), propertiesToIgnore)) {
							l.add(c);
						}
					}
				}
			}
			return l;
		} else {
			return null;
		}
	}
	
	/* if the name is in the array, true is returned.
	 */
	private static boolean shouldIgnore(String name, String...propertiesToIgnore) {
		if (propertiesToIgnore != null) {
			for (String prop : propertiesToIgnore) {
				// A facet name of null would throw here. Ignore-list entries that are null never
				// match.
				if (name.equals(prop)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Validates the SimpleNode's lexical or object value, depending on 
	 * each facet's validation property (i.e. some facets are validated
	 * against the lexical value, others are validated against the object
	 * value). 
	 * @param sn the SimpleNode to validate
	 * @param facets the list of facets with which to validate this SimpleNode
	 * @throws ConverterConstraintException if validation fails for any facet
	 */
	@SuppressWarnings("unchecked")
	public static void validateAgainstFacets(SimpleNode sn,
											 List facets)
		throws ConverterConstraintException {
		if (facets == null) {
			return;
		}
		// Facets are checked in list order, and the first failure is thrown. Later facets are then
		// not evaluated.
		for (Object fObj : facets) {
			ConstrainingFacet facet = (ConstrainingFacet)fObj;
			SchemaValidityFailure fail = null;
			// The facet itself decides what is checked: either the raw string, or the converted
			// object value.
			if (facet.facetAppliesToLexicalValues()) {
				fail = facet.validateLexicalValue(sn.getStringValue());
			} else {
				fail = facet.validateValue(sn.getObjectValue());
			}
			if (fail != null) { // it failed
				throw new ConverterConstraintException(facet.getFacetName(),
										  fail.getMessage());
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	public static Generator createGenerator(List facets) {

		return new FacetGenerator(facets);

	}
	/**
	 * Adapts the generic facet-driven value generation to the Generator interface. The cast to
	 * String holds because every non-null return path of generateValueFromFacets yields a String.
	 */
	private static class FacetGenerator implements Generator {

		private final List<?> facets;
		FacetGenerator(List<?> facets) {
			this.facets = facets;
		}
		
		@Override
		public String generate(GenerateDataProperties properties) {

			return (String)FacetUtils.generateValueFromFacets(facets, properties);
			
		}
		
	}

	/**
	 * Builds a sample value from the facets. The first pattern, JSON pattern or enumeration facet
	 * in list order decides the result outright. Length facets apply only when none of those is
	 * present. The result is null when no facet gives a rule, and also when the length facets are
	 * both zero.
	 */
	public static Object generateValueFromFacets(List facets, GenerateDataProperties props) {
		int minLength = 0;
		int maxLength = 0;
		// This is the unit repeated to reach minLength in the non-random case.
		String value = "A";
		boolean random = props.getRandomChoices();
		for (Object facet : facets) {
			if (facet instanceof JsonPatternFacetImpl) {
				JsonPatternFacetImpl p = (JsonPatternFacetImpl)facet;
				return JSONRegexUtil.generateStringFor((String)p.getFacetValue());
			}
			if (facet instanceof PatternFacetImpl) {
				PatternFacetImpl p = (PatternFacetImpl)facet;
				return RegexUtil.generateStringFor((String)p.getFacetValue());
			}
			if (facet instanceof EnumerationFacetImpl) {
				EnumerationFacetImpl e = (EnumerationFacetImpl)facet;
				List<String> l = e.getListOfStrings();
				if (random) {
					// Math.random() is in [0,1), so the index stays below size. With three values
					// it picks index 0, 1 or 2.
					return l.get((int)(Math.random() * l.size()));
				} else {
					return l.get(0);
				}
			}
			if (facet instanceof IntFacetImpl) {
				IntFacetImpl ifi = (IntFacetImpl)facet;
				if ("maxLength".equals(ifi.getFacetName())) {
					// If a length facet name appears more than once, the last one in list order
					// wins.
					maxLength = (Integer)ifi.getFacetValue();
				} else if ("minLength".equals(ifi.getFacetName())) {
					minLength = (Integer)ifi.getFacetValue();
				}
			}
		}
		// Zero doubles as "not set", so an explicit minLength of 0 with no maxLength gives null.
		if (minLength != 0 || maxLength != 0) {
			return dealWithMinAndMaxLength(minLength, maxLength, random, value);

		}
		return null;
	}
	/**
	 * In random mode, builds a character-class regex and lets RegexUtil produce the string.
	 * Otherwise it repeats value until min is reached. Example: min=3, max=0 gives "AAA".
	 */
	private static String dealWithMinAndMaxLength(int min, int max, boolean random, String value) {
		if (random) {
			StringBuilder regex = new StringBuilder("[A-Za-z0-9 ]");
			regex.append("{");
			regex.append(min);
			regex.append(",");
			// A max of 0 leaves the quantifier open-ended. Example: min=2, max=0 gives "[A-Za-z0-9
			// ]{2,}".
			if (max > 0) {
				regex.append(max);
			}
			regex.append("}");
			return RegexUtil.generateStringFor(regex.toString());
		}
		StringBuilder rtn = new StringBuilder(value);
		// With min=0 the loop never runs, and the single value is returned even if it is longer
		// than max.
		while (rtn.length() < min) {
			rtn.append(value);
			// The string is cut back to max once it is exceeded. Example: value "A" only grows by
			// one character, so it never overshoots. A longer value would be trimmed.
			if (max > 0 && rtn.length() > max) {
				rtn = new StringBuilder(rtn.substring(0,max));
			}
		}
		return rtn.toString();
	}

	/**
	 * Creates a list containing all the constraining facets of this object. If 
	 * the conv argument is null, the format-specifications' converter is used.
	 * If this object has no constraining facets, an empty list is returned.
	 * @param conv the converter to use to fetch the constraining facets; may be null
	 */
	@SuppressWarnings("unchecked")
	private static List<PropertyFacetCorrespondence> getConstrainingFacetsList(
												FormatSpecifications fs,
												boolean getEffective,
												Converter conv) {
		// Returns a list that pairs each facet with the property it came from, in property order.
		// One property may contribute several facets.
		ArrayList<PropertyFacetCorrespondence> list = 
							new ArrayList<PropertyFacetCorrespondence>();
		PropertySet ps = fs.dgetPropertySet();
		if (ps == null) {
			return list;
		}
		int size = ps.size();
		for (int x=0; x<size; x++) {
			Property p = getEffective ? ps.getEffectiveProperty(x)
									  : ps.getActualProperty(x);
			Collection<ConstrainingFacet> facets = null;
			// The converter is looked up only once, because after the first pass conv is no longer
			// null. If the fs has no converter, each property falls back to the single-facet
			// lookup.
			if (conv == null) {
				conv = fs.dgetConverter();
			}
			facets = conv == null
						? getConstrainingFacetsForProperty(p)
						: (Collection)conv.getConstrainingFacetsForProperty(fs, p);
			if (facets != null) {
				for (ConstrainingFacet facet : facets) {
					PropertyFacetCorrespondence pfc
									 = new PropertyFacetCorrespondence(facet, p);
					list.add(pfc);
				}
			}
		}
		return list;
	}

	public static List<ConstrainingFacet> getEffectiveConstrainingFacetsList(
												FormatSpecifications fs,
												Converter conv) {
		List<PropertyFacetCorrespondence> tmp =
								FacetUtils.getConstrainingFacetsList(fs, true, conv);
		List<ConstrainingFacet> rtn = new ArrayList<ConstrainingFacet>();
		for (PropertyFacetCorrespondence pfc : tmp) {
			// Duplicates are removed using the facet's equals, and first-seen order is kept.
			if (!rtn.contains(pfc.getFacet())) {
				rtn.add(pfc.getFacet());
			}
		}
		return rtn;
	}

	public static List<ConstrainingFacet> getActualConstrainingFacetsList(
												FormatSpecifications fs,
												Converter conv) {
		List<PropertyFacetCorrespondence> tmp =
								FacetUtils.getConstrainingFacetsList(fs, false, conv);
		List<ConstrainingFacet> rtn = new ArrayList<ConstrainingFacet>();
		for (PropertyFacetCorrespondence pfc : tmp) {
			if (!rtn.contains(pfc.getFacet())) {
				rtn.add(pfc.getFacet());
			}
		}
		return rtn;
	}

	/**
	 * Creates a Map in which the key is the String that is the name
	 * of the constraining facet, and the value is the Object which
	 * is represents a correspondence between the Property containing
	 * the facet and the facet itself.
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, PropertyFacetCorrespondence> getConstrainingFacetsMap(
												   FormatSpecifications fs,
												   boolean getEffective,
												   Converter conv) {
		// The map is keyed by facet name, so when several facets share a name, such as repeated
		// enumerations, only the last one in list order is kept.
		HashMap<String, PropertyFacetCorrespondence> m =
										new HashMap<String, PropertyFacetCorrespondence>();
		List<PropertyFacetCorrespondence> l
			= FacetUtils.getConstrainingFacetsList(fs, getEffective, conv);
		for (PropertyFacetCorrespondence pfc : l) {
			ConstrainingFacet f = pfc.getFacet();
			m.put(f.getFacetName(), pfc);
		}
		return m;
	}

	private static Map<String, PropertyFacetCorrespondence> getEffectiveConstrainingFacetsMap(
												   FormatSpecifications fs,
												   Converter conv) {
		return getConstrainingFacetsMap(fs, true, conv);
	}

	private static Map<String, PropertyFacetCorrespondence> getActualConstrainingFacetsMap(
												   FormatSpecifications fs,
												   Converter conv) {
		return getConstrainingFacetsMap(fs, false, conv);
	}


	/**
	 * Validation of facet restrictions is sub-divided into 3 phases.
	 * (1) We make sure there are no locally conflicting or contradictory
	 * facets. For example, the minLength facet cannot be greater than the
	 * maxLength facet, and minInclusive facet cannot be greater-than or
	 * equal-to the maxExclusive facet, etc.
	 * (2) We obtain the effective constraining facets from the base type
	 * definition. If there are none, then we know that (by definition)
	 * there are no values with which the derived type's constraining
	 * facets can conflict, so validation is complete.
	 * (3) if there are in fact base facets, we validate them in the
	 * appropriate way:
	 * <ul>
	 * <li> Ordered facets must compare to the base's as defined
	 * in the XMLs Schema specifications.
	 * <li> White-space restriction requires the derived type's whiteSpace
	 * to be identical to or of greater restriction than the base type's.
	 * </ul>
	 * @param owner the format specifications holding the constraining facets
	 */
	public static void validateFacetConfiguration(ConfigObject owner,
										   TBeanConfiguration configuration,
										   Converter conv) {
		// The owner must be a FormatSpecifications, or this cast throws. Only facets set locally
		// (actual facets) are checked against each other and against the base.
		FormatSpecifications fs =  (FormatSpecifications)owner;
		Map<String, PropertyFacetCorrespondence> myFacets =
							getActualConstrainingFacetsMap(fs, conv);
		if (myFacets.isEmpty()) {
			return;
		}

		/* step 1 - internal validation */
		IntFacetImpl myMinLen = (IntFacetImpl)getFacetFromMap(myFacets, "minLength");
		IntFacetImpl myMaxLen = (IntFacetImpl)getFacetFromMap(myFacets, "maxLength");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl myMinInc
			   = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(myFacets, "minInclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl myMinExc
			   = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(myFacets, "minExclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl myMaxInc
			   = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(myFacets, "maxInclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl myMaxExc
			   = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(myFacets, "maxExclusive");

		// Example: minLength 5 with maxLength 3 marks both properties unusable.
		if (myMinLen != null && myMaxLen != null) {
			if (myMinLen.compareTo(myMaxLen) > 0) {
				reportLocalConflict(configuration, myMinLen.getFacetName(),
									myMaxLen.getFacetName());
			}
		}

		// When inclusive and exclusive forms of the same bound are both set, both are marked
		// unusable and null is returned. The min/max range check below is then skipped for that
		// side.
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl setMin = checkIncAndExc(
											configuration, myMinInc, myMinExc);
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl setMax = checkIncAndExc(
											configuration, myMaxInc, myMaxExc);
		if (setMin != null && setMax != null) {
			int cmp = setMin.compareTo(setMax);
			// Equal bounds are allowed only when both are inclusive. Example: minInclusive 5 with
			// maxExclusive 5 leaves no valid value, so it is a conflict.
			if (cmp > 0 || (cmp == 0 && (setMin == myMinExc || setMax == myMaxExc))) {
				reportLocalConflict(configuration, setMin.getFacetName(),
									setMax.getFacetName());
			}
		}

		/* step 2 - find the effective constraining facets of the base type */
		DadNode baseDad = null;
		DadNode dn = ComponentDefinition.getDadNode(owner);
		if (dn == null) {
			return;
		}
		TypeSpecification ts = dn.getDefinedTypeSpecification();
		// A named type specification takes precedence. The simple-content base is used only when
		// there is no type specification.
		if (ts != null) {
			baseDad = (DadNode)ts.dgetBaseNamedComponentType();
		} else if (dn instanceof SimpleContentRestriction){
			SimpleContentRestriction scr = (SimpleContentRestriction)dn;
			baseDad = scr.dgetSimpleContentInBase();
		}
		if (baseDad == null) {
			return;
		}
		FormatSpecifications baseFS = baseDad.dgetFormatSpecifications();
		if (baseFS == null) {
			return;
		}
		// The base's effective facets are used, so bounds that the base itself inherits also
		// constrain this type.
		Map<String, PropertyFacetCorrespondence> baseFacets =
							getEffectiveConstrainingFacetsMap(baseFS, baseFS.dgetConverter());
		if (baseFacets.isEmpty()) {
			return;
		}
		/* step 3: validation of all facets.
		 * There are three types of comparisons we need to perform:
		 * (1) Each of the simple constraining facets (enumeration, whitespace,
		 * totalDigits and fractionDigits)
		 * (2) The length-related facets (minLength, maxLength)
		 * (3) the comparable facets: minInclusive, minExclusive, etc.
		 */

		validateSimpleFacetRestriction(configuration, "whiteSpace",
									   myFacets, baseFacets);
		validateSimpleFacetRestriction(configuration, "enumeration",
									   myFacets, baseFacets);
		validateSimpleFacetRestriction(configuration, "totalDigits",
									   myFacets, baseFacets);
		validateSimpleFacetRestriction(configuration, "fractionDigits",
									   myFacets, baseFacets);
		validateLengthFacetRestrictions(configuration, myFacets, baseFacets);
		validateComparableFacetRestrictions(configuration, myFacets, baseFacets);
	}


	/* Verifies that the simple values (those that do not require comparison)
	 * can restrict the base values; otherwise the restricting property is
	 * marked unusable.
	 * Note that each of the facets is represented in the maps by a
	 * PropertyFacetCorrespondence instance, which is only meaningful if the facet
	 * and the property are both non-null.
	 */
	private static void validateSimpleFacetRestriction(TBeanConfiguration conf,
													   String facetName,
													   Map<String, PropertyFacetCorrespondence> restrictionFacets,
													   Map<String, PropertyFacetCorrespondence> baseFacets) {
		PropertyFacetCorrespondence resPFC =
						restrictionFacets.get(facetName);
		PropertyFacetCorrespondence basePFC =
						baseFacets.get(facetName);
		if (resPFC == null || basePFC == null) {
			return;
		}
		ConstrainingFacet restriction = resPFC.getFacet();
		ConstrainingFacet base = basePFC.getFacet();
		if (restriction == null || base == null) {
			return;
		}
		// The facet decides for itself whether it narrows the base. When it does not, only the
		// derived property is marked, never the base's.
		if (restriction.canRestrict(base) == false) {
			Property p = resPFC.getProperty();
			conf.setPropertyUnusable(p.getName().toString(), "Value conflicts with base value");
		}

	}

	private static void validateLengthFacetRestrictions(TBeanConfiguration conf,
														Map<String, PropertyFacetCorrespondence> myFacets,
														Map<String, PropertyFacetCorrespondence> baseFacets) {
		validateSimpleFacetRestriction(conf, "minLength", myFacets, baseFacets);
		validateSimpleFacetRestriction(conf, "maxLength", myFacets, baseFacets);
	}

	/* Checks that the derived bounds stay within the bounds of the base. */
	private static void validateComparableFacetRestrictions(TBeanConfiguration conf,
													  Map<String, PropertyFacetCorrespondence> myFacets,
													  Map<String, PropertyFacetCorrespondence> baseFacets) {
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl myMinInc   = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(myFacets, "minInclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl myMinExc   = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(myFacets, "minExclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl myMaxInc = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(myFacets, "maxInclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl myMaxExc = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(myFacets, "maxExclusive");

		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl baseMinInc   = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(baseFacets, "minInclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl baseMinExc   = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(baseFacets, "minExclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl baseMaxInc = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(baseFacets, "maxInclusive");
		com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl baseMaxExc = (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)getFacetFromMap(baseFacets, "maxExclusive");

		// A base inclusive bound is consulted before an exclusive one. If the base has both, only
		// minInclusive is used here.
		if (baseMinInc != null) {
			if (myMinInc != null && myMinInc.compareTo(baseMinInc) < 0) {
				reportBaseConflict(conf, "minInclusive",
								   "minInclusive");
			} else if (myMinExc != null && myMinExc.compareTo(baseMinInc) < 0) {
				reportBaseConflict(conf, "minExclusive",
								   "minInclusive");
			}
			// A derived maxExclusive equal to the base minimum leaves no value. Example: base
			// minInclusive 0 with maxExclusive 0 conflicts.
			if (myMaxExc != null && myMaxExc.compareTo(baseMinInc) <= 0) {
				reportBaseConflict(conf, "maxExclusive",
								   "minInclusive");
			} else if (myMaxInc != null && myMaxInc.compareTo(baseMinInc) < 0) {
				reportBaseConflict(conf, "maxInclusive",
								   "minInclusive");
			}
		} else if (baseMinExc != null) {
			// A base exclusive minimum excludes the bound itself. Example: base minExclusive 0
			// rejects a derived minInclusive 0, but a derived minExclusive 0 is accepted.
			if (myMinInc != null && myMinInc.compareTo(baseMinExc) <= 0) {
				reportBaseConflict(conf, "minInclusive",
								   "minExclusive");
			} else if (myMinExc != null && myMinExc.compareTo(baseMinExc) < 0) {
				reportBaseConflict(conf, "minExclusive",
								   "minExclusive");
			}
			if (myMaxExc != null && myMaxExc.compareTo(baseMinExc) <= 0) {
				reportBaseConflict(conf, "maxExclusive",
								   "minExclusive");
			} else if (myMaxInc != null && myMaxInc.compareTo(baseMinExc) < 0) {
				reportBaseConflict(conf, "maxInclusive",
								   "minExclusive");
			}
		}

		// Exclusive is checked before inclusive here, which is the reverse of the minimum side. If
		// the base has both, only maxExclusive is used.
		if (baseMaxExc != null) {
			// Example: base maxExclusive 10 rejects a derived minInclusive 10 and a derived
			// maxInclusive 10, but accepts a derived maxExclusive 10.
			if (myMinInc != null && myMinInc.compareTo(baseMaxExc) >= 0) {
				reportBaseConflict(conf, "minInclusive",
								   "maxExclusive");
			} else if (myMinExc != null && myMinExc.compareTo(baseMaxExc) >= 0) {
				reportBaseConflict(conf, "minExclusive",
								   "maxExclusive");
			}
			if (myMaxExc != null && myMaxExc.compareTo(baseMaxExc) > 0) {
				reportBaseConflict(conf, "maxExclusive",
								   "maxExclusive");
			} else if (myMaxInc != null && myMaxInc.compareTo(baseMaxExc) >= 0) {
				reportBaseConflict(conf, "maxInclusive",
								   "maxExclusive");
			}
		} else if (baseMaxInc != null) {
			if (myMinInc != null && myMinInc.compareTo(baseMaxInc) > 0) {
				reportBaseConflict(conf, "minInclusive",
								   "maxInclusive");
			} else if (myMinExc != null && myMinExc.compareTo(baseMaxInc) >= 0) {
				reportBaseConflict(conf, "minExclusive",
								   "maxInclusive");
			}
			if (myMaxExc != null && myMaxExc.compareTo(baseMaxInc) > 0) {
				reportBaseConflict(conf, "maxExclusive",
								   "maxInclusive");
			} else if (myMaxInc != null && myMaxInc.compareTo(baseMaxInc) > 0) {
				reportBaseConflict(conf, "maxInclusive",
								   "maxInclusive");
			}
		}
	}

	/**
	 * Returns whichever of the pair is set, or null if neither or both are set. Properties are
	 * marked using the facet names, which are assumed to match the property names.
	 */
	private static com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl checkIncAndExc(TBeanConfiguration conf, Object inc, Object exc) {
		if (inc != null && exc != null) {
			String inclusiveName = ((ConstrainingFacet)inc).getFacetName();
			String exclusiveName = ((ConstrainingFacet)exc).getFacetName();
			String msg = "Cannot specify both " + inclusiveName + " and " + exclusiveName;
			conf.setPropertyUnusable(inclusiveName, msg);
			conf.setPropertyUnusable(exclusiveName, msg);
			return null;
		}
		return (com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl)(inc != null ? inc : exc);
	}

	/**
	 * Both sides of a local conflict are marked, and each message names the other property.
	 */
	private static void reportLocalConflict(TBeanConfiguration conf, String propertyName, String conflictsWith) {
		String msg = "Value conflicts with value of ";
		conf.setPropertyUnusable(propertyName, msg + conflictsWith);
		conf.setPropertyUnusable(conflictsWith, msg + propertyName);
	}

	/**
	 * Only the derived property is marked. The base configuration is left untouched.
	 */
	private static void reportBaseConflict(TBeanConfiguration conf, String propertyName, String conflictsWith) {
		conf.setPropertyUnusable(propertyName, "Value conflicts with base " + conflictsWith);
	}

	/**
	 * Returns a collection of ConstrainingFacet objects for the given
	 * property. If the property is not of that type, null is returned.
	 */
	@SuppressWarnings("unchecked")
	public static Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
									Property p) {
		if (p == null) {
			return null;
		}
		Object o = p.getValue();
		if (o instanceof ConstrainingFacet) {
			// A property holds at most one facet, so this returns either a one-element list or
			// null, never an empty list.
			return (Collection)Collections.singletonList(
										(ConstrainingFacet)o);
		} else {
			return null;
		}
	}


	/**
 	 * Determines whether this simple type defs property-value set
	 * contains at least one constraining facet.
	 */
	@SuppressWarnings("unchecked")
	public static boolean hasConstrainingFacets(
										FormatSpecifications fs) {
		if (fs == null) {
			return false;
		}
		PropertySet ps = fs.dgetPropertySet();
		if (ps != null) {
			int size = ps.size();
			Converter conv = fs.dgetConverter();
			// A converter may return an empty collection, so an empty result is treated as "no
			// facet". The fallback path never returns an empty collection.
			if (conv != null) {
				for (int x=0; x<size; x++) {
					Collection<ConstrainingFacet> facets
							= (Collection)conv.getConstrainingFacetsForProperty(fs,
											ps.getActualProperty(x));
					if (facets != null && !facets.isEmpty()) {
						return true;
					}
				}
			} else {
				for (int x=0; x<size; x++) {
					Collection<ConstrainingFacet> facets
						= FacetUtils.getConstrainingFacetsForProperty(ps.getActualProperty(x));
					if (facets != null) {
						return true;
					}
				}
			}
		}
		return false;
	}


 	/**
 	 * Determines whether this simple type def's property-value set
	 * contains at least one constraining facet that is not part of
	 * the given base TypeDefinitionComponent. In other words, true is
	 * returned if any of the effective facets in this format-specs is not
	 * among the constraining facets of the given base.
	 * If base is a non simple-type, true is returned as soon as this
	 * fs has any effective facet.
	 */
	public static boolean hasMoreConstrainingFacets(FormatSpecifications fs,
													TypeDefinitionComponent base) {
		if (fs == null) {
			return false;
		}
		// Passing a null converter makes the list builder use the fs's own converter.
		List<ConstrainingFacet> fsFacets = getEffectiveConstrainingFacetsList(fs, null);
		if (fsFacets == null) {
			return false;
		}

		List<ConstrainingFacet> baseFacets = null;
		if (base instanceof SimpleTypeDefinitionComponent) {
			SimpleTypeDefinitionComponent simpleBase =
									(SimpleTypeDefinitionComponent)base;
			baseFacets = simpleBase.getConstrainingFacets();
		}
		// now determine if the given set contains elements that are
		// not also part of the base's list.
		for (ConstrainingFacet cf : fsFacets) {
			// Any base that is not a simple type has no facet list, so any facet at all counts as
			// "more".
			if (baseFacets == null || !baseFacets.contains(cf)) {
				return true;
			}
		}
		return false;
	}


 	/**
 	 * Returns a list, without duplicates, of the effective constraining facets
	 * of the given fs that are either set on the fs itself or not among the
	 * constraining facets of the given base TypeDefinitionComponent.
	 * If the base is a non simple-type, all effective facets are returned.
	 * If the entire list of effective facets in this fs is empty,
	 * this method returns an empty list.
	 */
	@SuppressWarnings("unchecked")
	public static List<ConstrainingFacet> getFacetsNotSpecifiedInBase(
											FormatSpecifications fs,
											TypeDefinitionComponent base) {
		if (fs == null) {
			return Collections.emptyList();
		}
		List<FacetUtils.PropertyFacetCorrespondence> tmp
								= getConstrainingFacetsList(fs, true, null);
		if (tmp == null || tmp.isEmpty()) {
			return Collections.emptyList();
		}

		List<ConstrainingFacet> baseFacets = null;
		if (base instanceof SimpleTypeDefinitionComponent) {
			SimpleTypeDefinitionComponent simpleBase =
									(SimpleTypeDefinitionComponent)base;
			baseFacets = simpleBase.getConstrainingFacets();
		}
		List<ConstrainingFacet> rtn = new ArrayList<ConstrainingFacet>(tmp.size());
		for (FacetUtils.PropertyFacetCorrespondence pfc : tmp) {
			// skip inherited facets that the base already has, and duplicates
			if ( ((pfc._property.getContainingObject() == fs) ||
				  (baseFacets == null || !baseFacets.contains(pfc._facet)))
				 && !rtn.contains(pfc._facet)) {
				rtn.add(pfc._facet);
			}
		}
		return rtn;
	}

	private static ConstrainingFacet getFacetFromMap(
									Map<String, PropertyFacetCorrespondence> map,
									String key) {
		PropertyFacetCorrespondence pcf = map.get(key);
		if (pcf == null) {
			return null;
		} else {
			return pcf.getFacet();
		}
	}

	/**
	 * Pairs a facet with its source property, so that conflicts can be reported against the
	 * property's name and its containing object can be checked.
	 */
	private static class PropertyFacetCorrespondence {
		ConstrainingFacet _facet;
		Property _property;
		PropertyFacetCorrespondence(ConstrainingFacet facet, Property p) {
			_facet = facet;
			_property = p;
		}

		Property getProperty() {
			return _property;
		}
		ConstrainingFacet getFacet() {
			return _facet;
		}
	}
}
