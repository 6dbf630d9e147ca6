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
    // Indexes of the true entries become the schema equivalent values, so their order matches
    // SchemaEquivalent.STRINGS.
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
    // These two node kinds are answered directly without building the allowed table.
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
    // A node that is not itself a named component but is defined by one takes that definition's
    // allowed values.
    if ((node instanceof NamedComponent == false) && (node.dgetComponentDefinition() instanceof NamedComponent))
      return getAllowedEquivalents((NamedComponent)node.dgetComponentDefinition());

    boolean[] allowedValues = new boolean[SchemaEquivalent.STRINGS.length];

    if (node instanceof MessageDefinition)
    {
      allowedValues[0] = true;
      return allowedValues;
    }

    if (node instanceof NamedComponentType)
    {
      allowedValues[11] = true;
      return allowedValues;
    }

    ComplexContentInterface cci = node.dgetComplexContent((short) 3);
    Compositor compositor = (cci == null ? null : cci.dgetCompositor());

    BusinessObjectType bot = node.dgetBOT();

    // A named component may always be an element, and may be an attribute only when it has no
    // complex content.
    if (node instanceof NamedComponent)
    {
      allowedValues[0] = true;

      if (cci == null)
        allowedValues[1] = true;

      if (bot == null)
      {
        if ((compositor != null) && !compositor.isW3cModelGroup())
        {
          if ((compositor == null) || (compositor.asInt() == 3))
          {
             allowedValues[6] = true;
          }
        }
        else
        {
          allowedValues[3] = true;
          allowedValues[6] = true;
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
        parentCCT = parentDad.dgetComplexContent((short) 3);
        if (parentCCT != null)
          parentComp = parentCCT.dgetCompositor();
      }

      // With no parent compositor, or with neither a compositor nor a BOT, the fixed child set is
      // returned; that shared array must not be modified by callers.
      if (((parentComp == null) != false) || (((compositor == null) && (bot == null)) != false))
        return ALL_EQUIVALENTS_FOR_CHILD;

      // parentDad is not null here because a null parent leaves parentComp null and returns above.
      int parentSchemaEquiv = parentDad.getSchemaEquivalentAsInt();

      // The compositor may be null here, so it is checked explicitly rather
      // than relying on a defaulted value.
      if (parentComp.isW3cModelGroup())
      {
        allowedValues[0] = true;
        allowedValues[8] = true;

        if ((compositor == null) && ((parentSchemaEquiv == 0) || (parentSchemaEquiv == 11) || (parentSchemaEquiv == 15)))
        {
          allowedValues[10] = true;
        }

        if ((bot == null) && ((node.getDefinedTypeSpecification() != null) && (node.getDefinedTypeSpecification().getTypeDefinition() != null)))
        {
          allowedValues[4] = true;
          if ((compositor != null) && (compositor.asInt() == 0) && (cci.dgetChildCount() == 1) && (cci.dgetChild(0).getSchemaEquivalentAsInt() == 0))
           allowedValues[7] = true;
        }

        // Value 5 is allowed only when every other sibling, looking through restriction shadows,
        // has value 1, 6, 9 or 10; shadows with no underlying definition are skipped.
        if ((parentComp.asInt() == 0) && (bot == null) && ((compositor == null) || compositor.isW3cModelGroup()))
        {
          int count = parentCCT.dgetChildCount();
          boolean canBeRepeatingParticle = true;

          for (int i=0;i<count;i++)
          {
            DadNode child = parentCCT.dgetChild(i);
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
              if ((tse != 1) && (tse != 10) && (tse != 9)
                    && (tse != 6))
              {
                canBeRepeatingParticle = false;
                break;
              }
            }
          }
          if (canBeRepeatingParticle)
            allowedValues[5] = true;
        }
      }

     if (tseAllowsAttribute(parentSchemaEquiv) && ((compositor == null)))
      {
        allowedValues[1] = true;
        allowedValues[9] = true;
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
    // Out-of-range values are rejected before indexing so the allowed table cannot throw.
    if ((schemaEquivalent < 0) || (schemaEquivalent >= SchemaEquivalent.STRINGS.length))
      return false; // out of range
    boolean[] allowed = getAllowedEquivalents(node);
    return allowed[schemaEquivalent];
  }

  @SuppressWarnings("fallthrough")
  public static Occurrence getMaxMaxOccurs(int tse)
  {
    switch (tse)
    {
      case 1:
      case 2:
      case 6:
      case 7:
      case 9:
      case 10:
      case 11:
      case 13:
      case 14:
      case 15:
      {
        return Occurrence.OCCURS_ONCE; // can only be one of these.
      }
      default:
      {
        return Occurrence.OCCURS_UNBOUNDED;
      }
    }

  }

  @SuppressWarnings("fallthrough")
  public static Occurrence getMinMaxOccurs(int tse)
  {
    switch (tse)
    {
      case 2:
      case 6:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      {
        return Occurrence.OCCURS_ONCE; // must be at least one of these.
      }
      default:
      {
        return Occurrence.OCCURS_ZERO;
      }
    }

  }

  @SuppressWarnings("fallthrough")
  public static Occurrence getMinMinOccurs(int tse)
  {
    switch (tse)
    {
      case 2:
      case 6:
      case 11:
      case 13:
      case 14:
      case 15:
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
    switch (parentSchemaEquiv)
    {
      case 0:
      case 6:
      case 11:
      case 14:
      case 15:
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

  private static final int[] ELEMENT_ONLY = {0};
  private static final int[] TYPE_ONLY = {11};

  static
  {
    ALL_EQUIVALENTS_FOR_CHILD[1] = true;
    ALL_EQUIVALENTS_FOR_CHILD[9] = true;
    ALL_EQUIVALENTS_FOR_CHILD[7] = true;

    ALL_EQUIVALENTS_FOR_CHILD[0] = true;

    ALL_EQUIVALENTS_FOR_CHILD[5] = true;
    ALL_EQUIVALENTS_FOR_CHILD[10] = true;

    ALL_EQUIVALENTS_FOR_CHILD[4] = true;
    ALL_EQUIVALENTS_FOR_CHILD[8] = true;
  }

} // end public class SchemaEquivalentDependencies
