/*
 * Describes and checks properties of type nodespec, whose values are NodeSpec objects. Three
 * static helpers read boolean meta-properties off a definition: isDestination and needsPrompt
 * answer true only for an explicit true, while getRepeating keeps an unset flag apart from false.
 * addContextToValue uses them after a value is loaded: it validates the NodeSpec as a source or
 * destination, checks its node type and whether its path repeats, then copies the definition's
 * optional flag onto it. The static METAPROPS array lists the six accepted meta-properties.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNodeReference;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Path;

import java.util.Optional;

public class MappingNodeSpecEditor
    implements ComplexPropertyEditor, SimplePropertyEditor{
  public MappingNodeSpecEditor() {
  }

  public static final String IS_DESTINATION_META_PROPERTY =
      "isDestination";

  public static final String DEFAULT_LITERAL_META_PROPERTY =
      "defaultLiteral";

  public static final String NODE_TYPE_META_PROPERTY =
      "Type";

  public static final String IS_REPEATING_META_PROPERTY =
      "isRepeating";

  public static final String PROMPT_META_PROPERTY =
      "promptOnCreation";

    /**
     * Returns false for a definition whose type is not nodespec and for a missing or false
     * meta-property; a present meta-property with a null value throws NullPointerException when
     * unboxed.
     */
    public static boolean isDestination (PropertyDefinition pdef) {
        if (pdef.getType().strequals(NODESPEC_TYPE)) {
            Property destProp = pdef.getMetaProperty(MappingNodeSpecEditor.IS_DESTINATION_META_PROPERTY);
            if (destProp != null && ((boolean) destProp.getValue() == true)) {
                return true;
            }
        }
    return false;
  }
    /**
     * Also requires the definition to be optional, so a required nodespec property with
     * promptOnCreation true still returns false.
     */
    public static boolean needsPrompt (PropertyDefinition pdef) {
        if ((pdef.getType().strequals(NODESPEC_TYPE)) && pdef.getOptional()) {
            Property destProp = pdef.getMetaProperty(MappingNodeSpecEditor.PROMPT_META_PROPERTY);
            if (destProp != null && ((boolean) destProp.getValue() == true)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Empty when the type is not nodespec or the meta-property is absent, so an unset flag can be
     * told from an explicit false; addContextToValue skips its repeat check entirely when empty.
     */
    public static Optional<Boolean> getRepeating (PropertyDefinition pdef) {
        if (pdef.getType().strequals(NODESPEC_TYPE)) {
            Property repeatProp = pdef.getMetaProperty(MappingNodeSpecEditor.IS_REPEATING_META_PROPERTY);
            if (repeatProp != null) {
                return Optional.of((boolean) repeatProp.getValue());
            }
        }
        return Optional.empty();
  }


  /**
   * Wraps the text as a Literal in a fresh NodeSpec, so the string abc becomes a NodeSpec whose
   * literal is abc.
   */
  public Object makeFromString(String s) throws Exception {
    NodeSpec ns = new NodeSpec();
    ns.setLiteral(new Literal(s), null);
    return ns;
  }

  public ConfigDecodable getConfigDecodable() {
    return new NodeSpec();
  }

  public String getRootElementName() {
    return "NodeSpec";
  }

  public boolean isInstance(Object obj) {
    return obj instanceof NodeSpec;
  }

  /**
   * Returns null for a null value and throws IllegalArgumentException for every other value.
   */
  public String getErrorMessage(Object value) {
      if (value == null) {
          return null;
      }
      else {
          throw new IllegalArgumentException(
                  "Object should be instance of NodeSpec" +
                  " - validation should be handled automatically");
      }
  }


    public void addContextToValue(Property property,
                                  PropertyDefinition pDef,
                                  ConfigObject invocation,
                                  int configurationIndex) {
        if (pDef.isChildInError() || pDef.isInError()) {
            // Don't bother adding context if we already know the node is unusable
            return;
        }


        Property nodeTypeProperty = pDef.getMetaProperty(
                MappingNodeSpecEditor.NODE_TYPE_META_PROPERTY);

        boolean isDestination =
                MappingNodeSpecEditor.isDestination(pDef);

        NodeSpec nodeSpec = (NodeSpec) property.getValue();

        // A definition without isDestination set is always validated as a source.
        if (isDestination)
            nodeSpec.validateAsDestination();
        else
            nodeSpec.validateAsSource();

        // The validation above sets the usable flags of nodeSpec
        nodeSpec.dsetContextAdded(true);
        // The reset comes after validation and before the type and repeat checks below, so any
        // setUnusable calls from those checks happen after it.
        property.resetChildErrorFlags();

        if (nodeTypeProperty != null) {
            DadNodeReference nodeType =
                    (DadNodeReference) nodeTypeProperty.getValue();
            nodeSpec.validateTypeReference(nodeType);
        }

        {
            // When isRepeating is true, the path must be a node set or repeat count, and a
            // destination with a known addressee must also allow repeats; when false, any path
            // present must be a single node or repeat count. For example, a repeating property
            // whose NodeSpec has no path node spec is marked unusable with the node set message.
            Optional<Boolean> isRepeating = getRepeating(pDef);
            if (isRepeating.isPresent()) {
                if (Boolean.TRUE.equals(isRepeating.get())) {
                    PathNodeSpec pathNodeSpec = nodeSpec.getPathNodeSpec();
                    Path path = (pathNodeSpec == null) ? null : pathNodeSpec.dgetPathInNAS();
                    if ((path == null) || !(path.isNodeSet() || path.isRepeatCount())) {
                        nodeSpec.setUnusable("Must be a path to a node set, finishing with []");
                    } else {
                        if (isDestination && path.getAddressee() != null) {
                            if (!path.getAddressee().getMaxOccurs().isRepeating()) {
                                nodeSpec.setUnusable("Must be a repeating node");
                            }
                        }
                    }
                } else {
                    // A NodeSpec without a path node spec passes this branch unchanged.
                    PathNodeSpec pathNodeSpec = nodeSpec.getPathNodeSpec();
                    if (pathNodeSpec != null) {
                        if (!(pathNodeSpec.dgetPathInNAS().isSingleNode() || pathNodeSpec.dgetPathInNAS().isRepeatCount())) {
                            nodeSpec.setUnusable(ERROR_MUST_NOT_BE_NODESET);
                        }
                    }
                }
            }
        }

        // Set after all checks; a definition already in error returns early and leaves this flag
        // untouched.
        nodeSpec.dsetOptional(pDef.getOptional());
    }

  public boolean valuesAreShareable() {
    return false;
  }

  /**
   * Type name compared by the static helpers; any other type makes them return false or empty.
   */
  public static final String NODESPEC_TYPE = "nodespec";
  public static final String REMOVE_TYPES = "RemoveTypes";

    public static final String ERROR_MUST_NOT_BE_NODESET = "Must not be a path to a node set, finishing with []";

    /**
     * Six entries in order: Type, isDestination, isRepeating, promptOnCreation, defaultLiteral,
     * RemoveTypes; getMetaPropertyDefinitions returns this same array each time.
     */
    private static final PropertyDefinition[] METAPROPS =
        new PropertyDefinition[6];

  public PropertyDefinition[] getMetaPropertyDefinitions() {
    return METAPROPS;
  }

  static {
      String description =
          "If this metaproperty is specified, the type " +
          "of the node must match the specified type.";
        PropertyDefinition pd =
            PropertyDefinition.createOptionalDefinition(
            NODE_TYPE_META_PROPERTY, "nodetype", description);

        METAPROPS[0] = pd;
        description =
                "If this metaproperty is true, " +
                "the node must be valid as a destination, " +
                "i.e.,  a field in the output message or a " +
                "temporary variable.";
        // Each boolean meta-property defaults to false and is then marked optional.
        pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(
                IS_DESTINATION_META_PROPERTY, false, description);
        pd.setOptional(true, null);
        METAPROPS[1] = pd;
        description =
                "If this metaproperty is true, " +
                "the node will be treated as a repeating node.";
        pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(
                IS_REPEATING_META_PROPERTY, false, description);
        pd.setOptional(true, null);
        METAPROPS[2] = pd;
        description =
                "If this metaproperty is true, the user " +
                "should be prompted with PLEASE SPECIFY when " +
                "a property set is being created, even if the property " +
                "is optional.";
        pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(
                PROMPT_META_PROPERTY, false, description);
        pd.setOptional(true, null);
        METAPROPS[3] = pd;

        description =
                "If this metaproperty is true, " +
                "the node will be display as a Literal as default";
        pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(
                DEFAULT_LITERAL_META_PROPERTY, false, description);
        pd.setOptional(true, null);
        METAPROPS[4] = pd;

        pd = PropertyDefinition.createOptionalDefinition(
            REMOVE_TYPES, "list");

        // Attached below as a meta-property of the RemoveTypes list definition, giving it eight
        // named choices.
        Property optionValue = Property.createOptionsList(
                "Source Data",
                "Destination Data",
                "Temporary Variable",
                "Literal",
                "Value Generator",
                "Repeat Variable",
                "Null Value",
                "N/A");

        pd.addMetaProperty(optionValue, null);


        METAPROPS[5] = pd;
    }
}
