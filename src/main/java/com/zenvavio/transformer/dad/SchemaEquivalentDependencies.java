/*
 * Works out which schema-equivalent kinds a DadNode may take, and gives occurrence bounds for each
 * kind. getAllowedEquivalents returns a flag array indexed by SchemaEquivalent int code and sized
 * to SchemaEquivalent.STRINGS. The three getEquivalents variants count the true flags, then fill
 * an array of objects, strings or ints in ascending code order. The rules depend on the node's
 * kind, its complex-content compositor and business object type, and for particles on the parent's
 * compositor, schema equivalent and siblings. isValidSchemaEquivalent checks a single code against
 * the same flags.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;

/**
 * Utility class that is used when deciding possible values for the schema
 * equivalent property.
 */
public class SchemaEquivalentDependencies
{
  // -----------------------------------------------------
  // Construction
  // -----------------------------------------------------

                               // private - no instances
  private SchemaEquivalentDependencies() {}

  // -----------------------------------------------------
  // Public methods.
  // -----------------------------------------------------

  public static SchemaEquivalent[] getEquivalents(DadNode node)
  {
    // Two passes: the first counts allowed codes to size the array, the second fills it in index
    // order. For example, flags true at 0 and 10 give a two-element array for codes 0 then 10.
    boolean[] allowedValues = getAllowedEquivalents(node);
    int returnSize = 0;
    for (int i=0;i<allowedValues.length;i++)
    {
      if (allowedValues[i])
        returnSize++;
    }

    SchemaEquivalent[] returnArray = new SchemaEquivalent[returnSize];
    int j = 0;
    for (int i=0;i<allowedValues.length;i++)
    {
      if (allowedValues[i])
        returnArray[j++] = new SchemaEquivalent(i);
    }
    return returnArray;
  }

  public static String[] getEquivalentsAsString(DadNode node)
  {
    boolean[] allowedValues = getAllowedEquivalents(node);
    int returnSize = 0;
    for (int i=0;i<allowedValues.length;i++)
    {
      if (allowedValues[i])
        returnSize++;
    }

    String[] returnArray = new String[returnSize];
    int j = 0;
    for (int i=0;i<allowedValues.length;i++)
    {
      if (allowedValues[i])
        returnArray[j++] = SchemaEquivalent.stringForType(i);
    }
    return returnArray;
  }

  public static int[] getEquivalentsAsInt(DadNode node)
  {
    // Message definitions and named component types return shared constant arrays without
    // computing flags, so callers must not modify the result.
    if (node instanceof MessageDefinition)
      return ELEMENT_ONLY;

    if (node instanceof NamedComponentType)
      return TYPE_ONLY;

    boolean[] allowedValues = getAllowedEquivalents(node);
    int returnSize = 0;
    for (int i=0;i<allowedValues.length;i++)
    {
      if (allowedValues[i])
        returnSize++;
    }

    int[] returnArray = new int[returnSize];
    int j = 0;
    for (int i=0;i<allowedValues.length;i++)
    {
      if (allowedValues[i])
        returnArray[j++] = i;
    }
    return returnArray;
  }

  // -----------------------------------------------------
  // General methods.
  // -----------------------------------------------------

  /**
   * Returns an array, the size of the STRINGS array, whose indexes correspond
   * to the int types of the TSE and whose values indicate whether they are
   * available or not.
   *
   */
  static boolean[] getAllowedEquivalents(DadNode node)
  {
    // A node that is not itself a NamedComponent but whose component definition is one takes that
    // definition's rules. The recursive call receives a NamedComponent, so it does not recurse
    // again.
    if ((node instanceof NamedComponent == false) && (node.dgetComponentDefinition() instanceof NamedComponent))
      return getAllowedEquivalents((NamedComponent)node.dgetComponentDefinition());

    // Every kind starts disallowed; each rule below only switches kinds on.
    boolean[] allowedValues = new boolean[SchemaEquivalent.STRINGS.length];

    if (node instanceof MessageDefinition)
    {
      allowedValues[SchemaEquivalent.ELEMENT] = true;
      return allowedValues;
    }

    if (node instanceof NamedComponentType)
    {
      allowedValues[SchemaEquivalent.TYPE] = true;
      return allowedValues;
    }

    // The compositor is taken from the runtime-tree complex content and is null when the node has
    // none.
    ComplexContentInterface cci = node.dgetComplexContent(DadNode.RUNTIME_TREE);
    Compositor compositor = (cci == null ? null : cci.dgetCompositor());

    BusinessObjectType bot = node.dgetBOT();

    // Named components always allow element. They allow attribute only without complex content.
    // Without a business object type, a non-model-group compositor allows attribute group only
    // when it is ATTRIBUTES; no compositor or a model-group compositor allows both group and
    // attribute group.
    if (node instanceof NamedComponent)
    {
      allowedValues[SchemaEquivalent.ELEMENT] = true;

      if (cci == null)
        allowedValues[SchemaEquivalent.ATTRIBUTE] = true;

      if (bot == null)
      {
        if ((compositor != null) && !compositor.isW3cModelGroup())
        {
          if ((compositor == null) || (compositor.asInt() == Compositor.ATTRIBUTES))
          {
             allowedValues[SchemaEquivalent.ATTRIBUTE_GROUP] = true;
          }
        }
        else
        {
          allowedValues[SchemaEquivalent.GROUP] = true;
          allowedValues[SchemaEquivalent.ATTRIBUTE_GROUP] = true;
        }
      }
    }
    else // this is a particle node such as element, choice, or sequence.
    {
      DadNode parentDad = node.getParentDadNode();

      ComplexContentInterface parentCCT = null;
      Compositor parentComp = null;
      if (parentDad != null)
      {
        parentCCT = parentDad.dgetComplexContent(DadNode.RUNTIME_TREE);
        if (parentCCT != null)
          parentComp = parentCCT.dgetCompositor();
      }

      // If there is no parent compositor (including no parent at all), or the node has neither a
      // compositor nor a business object type, the shared ALL_EQUIVALENTS_FOR_CHILD array is
      // returned. Callers must not modify it.
      if (((parentComp == null) != false) || (((compositor == null) && (bot == null)) != false))
        return ALL_EQUIVALENTS_FOR_CHILD;

      // parentDad is non-null here, because a non-null parent compositor could only come from it.
      int parentSchemaEquiv = parentDad.getSchemaEquivalentAsInt();

      // The compositor may be null here, so it is checked explicitly rather
      // than relying on a defaulted value.
      if (parentComp.isW3cModelGroup())
      {
        allowedValues[SchemaEquivalent.ELEMENT] = true;
        allowedValues[SchemaEquivalent.WILDCARD] = true;

        // Text is offered only to a leaf without a compositor whose parent is an element, a type
        // or extension content.
        if ((compositor == null) && ((parentSchemaEquiv == SchemaEquivalent.ELEMENT) || (parentSchemaEquiv == SchemaEquivalent.TYPE) || (parentSchemaEquiv == SchemaEquivalent.EXTENSION_CONTENT)))
        {
          allowedValues[SchemaEquivalent.TEXT] = true;
        }

        // An unnamed model group needs no business object type and a defined type specification
        // with a type definition. A duplicate sibling additionally needs a sequence with exactly
        // one child that is itself an element.
        if ((bot == null) && ((node.getDefinedTypeSpecification() != null) && (node.getDefinedTypeSpecification().getTypeDefinition() != null)))
        {
          allowedValues[SchemaEquivalent.UNNAMED_MODELGROUP] = true;
          if ((compositor != null) && (compositor.asInt() == Compositor.SEQUENCE) && (cci.dgetChildCount() == 1) && (cci.dgetChild(0).getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT))
           allowedValues[SchemaEquivalent.DUPLICATE_SIBLING] = true;
        }

        // A repeating particle needs a sequence parent, and every other sibling must be
        // attribute-like or text. For example, siblings [this node, an attribute] allow it; adding
        // an element sibling clears it.
        if ((parentComp.asInt() == Compositor.SEQUENCE) && (bot == null) && ((compositor == null) || compositor.isW3cModelGroup()))
        {
          int count = parentCCT.dgetChildCount();
          boolean canBeRepeatingParticle = true;

          for (int i=0;i<count;i++)
          {
            DadNode child = parentCCT.dgetChild(i);
            // Restriction shadows are judged by their underlying definition, and shadows without
            // one are skipped.
            if (child instanceof ChildRestrictionShadow)
            {
              ChildRestrictionShadow crs = (ChildRestrictionShadow)child;
              child = crs.getUnderlyingDefinition();
              if (child == null)
              {
                continue;
              }
            }

            if (child != node)
            {
              int tse = child.getSchemaEquivalentAsInt();
              if ((tse != SchemaEquivalent.ATTRIBUTE) && (tse != SchemaEquivalent.TEXT) && (tse != SchemaEquivalent.ATTRIBUTE_WILDCARD)
                    && (tse != SchemaEquivalent.ATTRIBUTE_GROUP))
              {
                canBeRepeatingParticle = false;
                break;
              }
            }
          }
          if (canBeRepeatingParticle)
            allowedValues[SchemaEquivalent.REPEATING_PARTICLE] = true;
        }
      }

     // Applies whether or not the parent compositor is a model group: a leaf under a parent kind
     // that carries attributes may become an attribute or attribute wildcard.
     if (tseAllowsAttribute(parentSchemaEquiv) && ((compositor == null)))
      {
        allowedValues[SchemaEquivalent.ATTRIBUTE] = true;
        allowedValues[SchemaEquivalent.ATTRIBUTE_WILDCARD] = true;
      }

    }

    return allowedValues;
  }

  public static boolean hasValidSchemaEquivalent(DadNode node)
  {
    int actual = node.getSchemaEquivalentAsInt();
    return isValidSchemaEquivalent(actual, node);
  }

  public static boolean isValidSchemaEquivalent(int schemaEquivalent, DadNode node)
  {
    // Out-of-range codes are rejected before they could index the flag array.
    if ((schemaEquivalent < 0) || (schemaEquivalent >= SchemaEquivalent.STRINGS.length))
      return false; // out of range
    boolean[] allowed = getAllowedEquivalents(node);
    return allowed[schemaEquivalent];
  }

  /**
   * Case labels are grouped so several kinds share one return. The listed kinds get OCCURS_ONCE as
   * the upper maxOccurs bound and all others get unbounded.
   */
  @SuppressWarnings("fallthrough")
  public static Occurrence getMaxMaxOccurs(int tse)
  {
    switch (tse)
    {
      case SchemaEquivalent.ATTRIBUTE:
      case SchemaEquivalent.SIMPLE_CONTENT:
      case SchemaEquivalent.ATTRIBUTE_GROUP:
      case SchemaEquivalent.DUPLICATE_SIBLING:
      case SchemaEquivalent.ATTRIBUTE_WILDCARD:
      case SchemaEquivalent.TEXT:
      case SchemaEquivalent.TYPE:
      case SchemaEquivalent.UNION_MEMBER:
      case SchemaEquivalent.BASE_CONTENT:
      case SchemaEquivalent.EXTENSION_CONTENT:
      {
        return Occurrence.OCCURS_ONCE; // can only be one of these.
      }
      default:
      {
        return Occurrence.OCCURS_UNBOUNDED;
      }
    }

  }

  /**
   * Returns OCCURS_ONCE for the listed kinds and OCCURS_ZERO otherwise. Compared with
   * getMinMinOccurs, TEXT and LIST_ITEM appear here as well. So TEXT gets OCCURS_ONCE from this
   * method, from getMaxMaxOccurs, and OCCURS_ZERO from getMinMinOccurs.
   */
  @SuppressWarnings("fallthrough")
  public static Occurrence getMinMaxOccurs(int tse)
  {
    switch (tse)
    {
      case SchemaEquivalent.SIMPLE_CONTENT:
      case SchemaEquivalent.ATTRIBUTE_GROUP:
      case SchemaEquivalent.TEXT:
      case SchemaEquivalent.TYPE:
      case SchemaEquivalent.LIST_ITEM:
      case SchemaEquivalent.UNION_MEMBER:
      case SchemaEquivalent.BASE_CONTENT:
      case SchemaEquivalent.EXTENSION_CONTENT:
      {
        return Occurrence.OCCURS_ONCE; // must be at least one of these.
      }
      default:
      {
        return Occurrence.OCCURS_ZERO;
      }
    }

  }

  /**
   * A narrower list than getMinMaxOccurs: TEXT and LIST_ITEM fall to OCCURS_ZERO here.
   */
  @SuppressWarnings("fallthrough")
  public static Occurrence getMinMinOccurs(int tse)
  {
    switch (tse)
    {
      case SchemaEquivalent.SIMPLE_CONTENT:
      case SchemaEquivalent.ATTRIBUTE_GROUP:
      case SchemaEquivalent.TYPE:
      case SchemaEquivalent.UNION_MEMBER:
      case SchemaEquivalent.BASE_CONTENT:
      case SchemaEquivalent.EXTENSION_CONTENT:
      {
        return Occurrence.OCCURS_ONCE; // must be at least one of these.
      }
      default:
      {
        return Occurrence.OCCURS_ZERO;
      }
    }

  }

  // -----------------------------------------------------
  // Private methods.
  // -----------------------------------------------------

  @SuppressWarnings("fallthrough")
  private static boolean tseAllowsAttribute(int parentSchemaEquiv)
  {
    // Parent kinds under which a leaf child may be offered attribute and attribute wildcard.
    switch (parentSchemaEquiv)
    {
      case SchemaEquivalent.ELEMENT:
      case SchemaEquivalent.ATTRIBUTE_GROUP:
      case SchemaEquivalent.TYPE:
      case SchemaEquivalent.BASE_CONTENT:
      case SchemaEquivalent.EXTENSION_CONTENT:
      {
        return true;
      }

      default:
      {
        return false;
      }
    }
  }

  // -----------------------------------------------------
  // Member variables.
  // -----------------------------------------------------

  private static final boolean[] ALL_EQUIVALENTS_FOR_CHILD = new boolean[SchemaEquivalent.STRINGS.length];

  /**
   * Single-code arrays shared by every getEquivalentsAsInt call for message definitions and named
   * component types.
   */
  private static final int[] ELEMENT_ONLY = {SchemaEquivalent.ELEMENT};
  private static final int[] TYPE_ONLY = {SchemaEquivalent.TYPE};

  /**
   * Fills the shared fallback used when a particle's parent context is unknown: eight kinds are
   * enabled and all others stay false.
   */
  static
  {
    ALL_EQUIVALENTS_FOR_CHILD[SchemaEquivalent.ATTRIBUTE] = true;
    ALL_EQUIVALENTS_FOR_CHILD[SchemaEquivalent.ATTRIBUTE_WILDCARD] = true;
    ALL_EQUIVALENTS_FOR_CHILD[SchemaEquivalent.DUPLICATE_SIBLING] = true;

    ALL_EQUIVALENTS_FOR_CHILD[SchemaEquivalent.ELEMENT] = true;

    ALL_EQUIVALENTS_FOR_CHILD[SchemaEquivalent.REPEATING_PARTICLE] = true;
    ALL_EQUIVALENTS_FOR_CHILD[SchemaEquivalent.TEXT] = true;

    ALL_EQUIVALENTS_FOR_CHILD[SchemaEquivalent.UNNAMED_MODELGROUP] = true;
    ALL_EQUIVALENTS_FOR_CHILD[SchemaEquivalent.WILDCARD] = true;
  }

} // end public class SchemaEquivalentDependencies
