package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ComponentDerivation;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;

/**
 * Records which derivation options a node may use with a given base type, and the error for each
 * option that is refused.
 */
public class NamedTypeUsageDependencies

{

private DadNode _dadNode; // the DadNode being checked

/**
 * Indexed by the option constants; sized by ARRAY_SIZ, so a new option needs ARRAY_SIZ raised to
 * match.
 */
private boolean[] _validUsage;

private String[] _errorMessage;

/**
 * The constructor sets this to -1; getAllowableOptions sets it to the node's schema equivalent
 * when that value is not one of the handled cases.
 */
private int _invalidTse;     // if not -1, the schema equivalent that prevents use of the type

private boolean _complexWithAttribute; // complexBased node with ATTRIBUTE field

// Option values

public static final short BASED_ON = 0;

public static final short EXTENDS = 1;

public static final short RESTRICTS = 2;

public static final short RESTRICTED_VARIANT = 3;

public static final short XML_EXTENDS = 4;

public static final short XML_RESTRICTS = 5;

public static final short SIMPLE_TYPE_RESTRICTS = 6;  // a restriction of a simple type

private final static int ARRAY_SIZ = 7; // maximum allowable options

private NamedTypeUsageDependencies()

{

_validUsage = new boolean[ARRAY_SIZ];   // initialise all false

_errorMessage = new String[ARRAY_SIZ];

_invalidTse = -1;

}

public boolean isAllowed(short option) { return _validUsage[option];}

/**

 * @param option requested option

 * @return error message if usage not allowable, else null

 */

public String getError(short option)

{

// An unsupported schema equivalent or an ATTRIBUTE node with a complex base overrides the message
// for any option, since in those cases no option is allowed.
if (_invalidTse != -1)

{

   return "ComponentTypes cannot be used when SchemaEquivalent is "+

      SchemaEquivalent.stringForType(_invalidTse);

}

else if (_complexWithAttribute)

{

   return "ATTRIBUTE nodes must have simple types";

}

else

{

   // Null for an allowed option, and also for some refused ones that never had a message set.
   return _errorMessage[option];

}

}

public boolean specializationAllowed()

{

return _validUsage[EXTENDS] || _validUsage[RESTRICTS] || _validUsage[RESTRICTED_VARIANT] ||

   _validUsage[XML_EXTENDS] || _validUsage[XML_RESTRICTS] || _validUsage[SIMPLE_TYPE_RESTRICTS];

}

public boolean specializationMandatory()

{

// True when BASED_ON is refused but at least one derivation is still allowed.
return !_validUsage[BASED_ON] && specializationAllowed();

}

/**

 * Determine the default option to be used when rendering this derivation option

 */

public short getDefaultOption()

{

short defaultOption;

// The preference order differs between XML and non-XML nodes; BASED_ON is the fallback even when
// it is not allowed.
if (DadNodeUtils.isXML(_dadNode))

{

   if (isAllowed(SIMPLE_TYPE_RESTRICTS))

      defaultOption = SIMPLE_TYPE_RESTRICTS;

   else if (isAllowed(XML_EXTENDS))

      defaultOption = XML_EXTENDS;

   else if (isAllowed(RESTRICTED_VARIANT))

      defaultOption = RESTRICTED_VARIANT;

   else if (isAllowed(XML_RESTRICTS))

      defaultOption = XML_RESTRICTS;

   else

      defaultOption = BASED_ON;

}

else

{

   if (isAllowed(RESTRICTS))

      defaultOption = RESTRICTS;

   else if (isAllowed(RESTRICTED_VARIANT))

      defaultOption = RESTRICTED_VARIANT;

   else if (isAllowed(XML_EXTENDS))

      defaultOption = XML_EXTENDS;

   else if (isAllowed(XML_RESTRICTS))

      defaultOption = XML_RESTRICTS;

   else if (isAllowed(EXTENDS))

      defaultOption = EXTENDS;

   else

      defaultOption = BASED_ON;

}

return defaultOption;

}

/**
 * The checks run in a fixed order, so if a type sets more than one derivation, the first one
 * present wins.
 */
public static short getOption(NamedType nt)

{

if (nt.getComplexTypeExtension() != null)

{

   return EXTENDS;

}

else if (nt.getComplexTypeRestriction() != null)

{

   boolean restrictedVariant = nt.getComplexTypeRestriction().getVariant();

   return restrictedVariant ? RESTRICTED_VARIANT : RESTRICTS;

}

else if (nt.getComplexTypeXsdExtension() != null)

{

   return XML_EXTENDS;

}

else if (nt.getComplexTypeXsdRestriction() != null)

{

   return XML_RESTRICTS;

}

else if (nt.getSimpleTypeRestriction() != null)

{

   return SIMPLE_TYPE_RESTRICTS;

}

else

{

   return BASED_ON;

}

}

// Determine which derivations based on baseNct are allowed for node

public static NamedTypeUsageDependencies getAllowableOptions(DadNode node, NamedComponentType baseNct)

{

NamedTypeUsageDependencies nt = new NamedTypeUsageDependencies();

nt._dadNode = node;

int baseTse = node.getSchemaEquivalentAsInt();

XmlBlock xFinal = baseNct.getEffectiveXmlFinal();

switch (baseTse)

{

   // Only schema equivalents 0, 1, 2, 8 and 11 are handled here; any other value falls to the
   // default branch, which allows no option.
   case SchemaEquivalent.ELEMENT:

   case SchemaEquivalent.ATTRIBUTE:

   case SchemaEquivalent.SIMPLE_CONTENT:

   case SchemaEquivalent.WILDCARD:

   case SchemaEquivalent.TYPE:

   {

      boolean baseComplex = baseNct.dgetComplexContent(DadNode.RUNTIME_TREE) != null;

      boolean baseSimple = baseNct.dgetEffectiveBOTName() != null;

      // Returns with every option refused; getError then reports the ATTRIBUTE message.
      if (baseTse == SchemaEquivalent.ATTRIBUTE && baseComplex)

      {

         // An ATTRIBUTE node cannot be based on a complex type

         nt._complexWithAttribute = true;

         return nt;

      }

      MessageDefinitionGroup dg = node.getDefiningGroup();

      boolean xml = dg != null && dg.isXML();

      if (xml && dg.isSchemaForSchemas() && node.getName().strequals("anyType"))

         xml = false;  // anyType of the schema for schemas is exempt from these checks

      if (xml)

      {

         nt._validUsage[BASED_ON] = true;

         if (baseTse == SchemaEquivalent.TYPE)

         {

            // This schema equivalent requires an explicit derivation

            nt._validUsage[BASED_ON] = false;

            nt._errorMessage[BASED_ON] = "ComponentType must specify a derivation mechanism";

         }

         else if (baseSimple)

         {

            FormatSpecifications fs = node.dgetFormatSpecifications();

            if (FacetUtils.hasConstrainingFacets(fs))

            {

               // Constraining facets can only be overridden by a restriction

               nt._validUsage[BASED_ON] = false;

               nt._errorMessage[BASED_ON] = "Facet overrides only allowed with RESTRICTION";

            }

         }

      }

      else {nt._validUsage[BASED_ON] = true;}

      // When the base is final for restriction, the restriction options stay false because the
      // array starts all false.
      if (xFinal.canRestrict())

      {

         nt._validUsage[RESTRICTS] = true;

         if (baseComplex)

            nt._validUsage[XML_RESTRICTS] = true;

         else

         {

            nt._validUsage[XML_RESTRICTS] = false;

            nt._errorMessage[XML_RESTRICTS] = "This derivation can only be used with complex types";

         }

         if (baseSimple)

            nt._validUsage[SIMPLE_TYPE_RESTRICTS] = true;

         else

         {

            nt._validUsage[SIMPLE_TYPE_RESTRICTS] = false;

            nt._errorMessage[SIMPLE_TYPE_RESTRICTS] = "This derivation can only be used with simple types";

         }

      }

      else

      {

         final String error = "Base type is final for restrictions";

         nt._errorMessage[RESTRICTS] = error;

         nt._errorMessage[XML_RESTRICTS] = error;

         nt._errorMessage[SIMPLE_TYPE_RESTRICTS] = error;

      }

      if (xFinal.canExtend())

      {

         if (baseComplex)

            nt._validUsage[EXTENDS] = true;

         else

         {

            nt._validUsage[EXTENDS] = false;

            nt._errorMessage[EXTENDS] = "This derivation can only be used with complex types";

         }

         nt._validUsage[XML_EXTENDS] = true;

      }

      else

      {

         final String error = "Base type is final for extensions";

         nt._errorMessage[EXTENDS] = error;

         nt._errorMessage[XML_EXTENDS] = error;

      }

      if (node instanceof NamedComponentType)

      {

         NamedComponentType nct = (NamedComponentType)node;

         // A derived type may extend such a base only if it also requires restriction itself.
         if (baseNct.getRequiresRestriction() && !nct.getRequiresRestriction())

         {

            final String error = "Base type requires restriction";

            nt.setErrorIfNotAlreadySet(EXTENDS,error);

            nt.setErrorIfNotAlreadySet(XML_EXTENDS,error);

         }

      }

      else

      {

         if (baseNct.getAbstract())

         {

            // An abstract base type is only acceptable for an abstract element, or one that

            // does not block both extension and restriction substitutions

            boolean none = false;

            if (node instanceof SchemaComponentsDadNode)

            {

               SchemaComponentsDadNode scdn = (SchemaComponentsDadNode)node;

               ElementDeclarationComponent edc = scdn.getElementDeclarationComponent();

               if (edc != null)

               {

                  ComponentBlockValues blocks = edc.getDisallowedSubstitutions();

                  // The abstract base is accepted when the element is abstract or does not block
                  // both extension and restriction.
                  none = edc.isAbstract() ||

                     !blocks.contains(ComponentDerivation.EXTENSION) ||

                     !blocks.contains(ComponentDerivation.RESTRICTION);

               }

            }

            if (!none)

            {

               final String error = "Base type is abstract";

               nt.setErrorIfNotAlreadySet(BASED_ON,error);

            }

         }

         if (baseNct.getRequiresRestriction())

         {

            final String error = "Base type requires restriction";

            nt.setErrorIfNotAlreadySet(BASED_ON,error);

            nt.setErrorIfNotAlreadySet(EXTENDS,error);

            nt.setErrorIfNotAlreadySet(XML_EXTENDS,error);

         }

      }

      // RESTRICTED_VARIANT starts allowed for every handled node; the checks below can then refuse
      // it.
      nt._validUsage[RESTRICTED_VARIANT] = true;

      if (!baseNct.getDiscoverTypeOverrides())

      {

         final String error = "Base type cannot discover allowable type overrides";

         nt.setErrorIfNotAlreadySet(RESTRICTED_VARIANT,error);

      }

      if (baseComplex && baseNct.getNamespaceURI()!=null &&

          !baseNct.getNamespaceURI().equals(node.getNamespaceURI()))

      {

         // Base type must be in same namespace as derivation

         nt.setErrorIfNotAlreadySet(RESTRICTED_VARIANT,"Base type is in a different namespace");

      }

      // These two can never both be allowed, because the base complex and base simple tests should
      // exclude each other.
      if (nt.isAllowed(XML_RESTRICTS) && nt.isAllowed(SIMPLE_TYPE_RESTRICTS))

         throw new IllegalStateException("Should never allow both XML_RESTRICTS and SIMPLE_TYPE_RESTRICTS");

   }

   break;

   default:

      nt._invalidTse = baseTse;

      break;

}

return nt;

}

/**
 * Leaves the first error in place when an option has already been refused, so a later check never
 * replaces the earlier reason.
 */
private void setErrorIfNotAlreadySet(short option, String error)

{

if (_validUsage[option])

{

   // Only set error if not already set (to preserve the original error)

   _validUsage[option] = false;

   _errorMessage[option] = error;

}

}

/**

 * Check whether the type, or any of its ancestors, uses a derivation that cannot be combined

 * with the desired derivation

 *

 * @param desiredDerivation the desired derivation

 * @param usage the type we are attempting to use with the desired derivation

 * @return null if derivation OK, else an error message describing the problem

 */

public static String derivationBad(short desiredDerivation, TypeSpecification usage)

{

NamedType usageNamedType = usage.getNamedType();

if (usageNamedType == null)

   return null;  // no named type, nothing to check

short usageDerivation = getOption(usageNamedType);

// Example: a usage type defined as RESTRICTED_VARIANT with a desired RESTRICTS is refused here
// before the switch runs.
if (usageDerivation == RESTRICTED_VARIANT && desiredDerivation != RESTRICTED_VARIANT && desiredDerivation != BASED_ON)

{

   // A restricted variant can only be used by BASED_ON or RESTRICTED_VARIANT

   return "Cannot specialise from a Restricted Variant";

}

switch (desiredDerivation)

{

   case RESTRICTS:

   {

      // Check we are not deriving by Translator restriction where XSD derivation semantics are used by the usageType

      switch (usageDerivation)

      {

         case XML_EXTENDS:

         case XML_RESTRICTS:

         case SIMPLE_TYPE_RESTRICTS:

            return "Translator restriction not allowed if base type uses Schema derivation semantics";

      }

   }

   break;

   case RESTRICTED_VARIANT:

   {

      // Check we are not deriving by Restricted Variant where XSD Restriction derivation semantics are used by the usageType

      switch (usageDerivation)

      {

         case XML_RESTRICTS:

            return "Restricted Variant of XML SchemaRestriction is not allowed";

      }

   }

   break;

   case XML_RESTRICTS:

   {

      // Check we are not deriving by XSD Restriction where Translator derivation semantics are used by the usageType

      switch (usageDerivation)

      {

         case EXTENDS:

         case RESTRICTS:

            return "XML Schema restriction not allowed if base type uses Translator derivation semantics";

      }

   }

   break;

}

// Recursion covers each ancestor and, through its own call, that ancestor's ancestors; a null
// ancestor array counts as zero ancestors.
TypeSpecification[] ancestors = usage.dgetAncestors();

int count = ancestors == null ? 0 : ancestors.length;

for (int i = 0; i < count; i++)

{

   // Check transitively

   String result = derivationBad(desiredDerivation,ancestors[i]);

   if (result != null)

      return result;

}

return null;

}

/**

 * Check if "options" contain the derivation of the usage type or of one of its ancestors

 *

 * @param options the list containing the options to search

 * @param usage the type whose derivation is looked for in the "options" list

 * @return true if the derivation is found in the "options" list, else false

 */

public static boolean derivationContainsOption(short[] options, TypeSpecification usage)

{

NamedType usageNamedType = usage.getNamedType();

if (usageNamedType == null)

   return false;  // no named type, nothing to check

short usageDerivation = getOption(usageNamedType);

if (derivationIsOneOf(options,usageDerivation))

   return true;

TypeSpecification[] ancestors = usage.dgetAncestors();

int count = ancestors == null ? 0 : ancestors.length;

// Only the direct ancestors' own derivations are checked here; unlike derivationBad, this does not
// recurse into their ancestors.
for (int i = 0; i < count; i++)

{

   // Check transitively

   usageNamedType = ancestors[i].getNamedType();

   if (usageNamedType != null && derivationIsOneOf(options,getOption(usageNamedType)))

      return true;

}

return false;

}

private static boolean derivationIsOneOf(short[] options, short derivation)

{

for (int i = options.length - 1; i >= 0; i--)

{

   if (options[i] == derivation)

      return true;

}

return false;

}

}
