package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.dad.simpletypes.Compositor;

/**
 * This class is intended to aid those implementing {@link Parser}s that can be attached
 * to nodes and who's duties depend upon the contents of the Group to which it is attached.
 * <P>
 * Caters for two use cases: 1) only Parsers that derive accept a specific
 * parser type as valid, and 2) only attach to leaf nodes or complex nodes of sequence compositor.
 * <P>
 * Do not use these classes for general use.
 *
 * @see SymbioticComponentParser
 * @see SymbioticGroupParser
 */
public abstract class SymbioticValidator {

  private boolean _mustBeComplex;

  abstract protected boolean invalidComplexNode(DadNode dn, TBeanConfiguration configuration);
  abstract protected boolean isIncompatibleDelimited(Parser p);
  abstract protected  boolean isIncompatibleLeaf(DadNode dn);

  SymbioticValidator(boolean mustBeComplex) {
    _mustBeComplex = mustBeComplex;
  }


  /** Tests any Object to see if it is a property and is of String type. We should only ever react to a String
   *
   * @param configuration Properties
   * @param name the property to test for
   */
  public static void validateMandatoryStringProperty(TBeanConfiguration configuration, String name) {
    // Null, non-string and empty values are each marked unusable; only a non-empty String passes.
    Object prop = configuration.getPropertyValue(name);
    if (prop == null)
      configuration.setPropertyUnusable(name, "must be specified");
    else if (!(prop instanceof String))
      configuration.setPropertyUnusable(name, "must be a string");
    else {
      String code = (String)prop;
      if (code.length() == 0) {
        configuration.setPropertyUnusable(name, "must be specified");
      }
    }
  }


  public boolean continueValidation(ConfigObject owner, TBeanConfiguration configuration)  {

    DadNode dn = ComponentDefinition.getDadNode(owner);

    if (dn == null) {
      return false;
    }

    Compositor comp;
    // Complex nodes get the subclass check first; leaves pass outright unless the validator
    // requires a complex node.
    if ((comp = DadNodeUtils.dgetCompositor(dn)) != null) {
      if (invalidComplexNode(dn, configuration))
        return false;
    } else {
      if (_mustBeComplex) {
        configuration.setReferenceUnusable("Can only be used on a complex node");
        return false;
      } else {
        return true;
      }
    }
    return !hasRelationshipProblems(dn, configuration);
  }

  private boolean hasRelationshipProblems(DadNode dn, TBeanConfiguration configuration) {
    ChildChecker cc = new ChildChecker(dn);
    // Walks descendants of the node; the walker's depth argument is passed as 1.
    NodeWalker.walk(dn, cc, DadNode.MAPPING_VIEW_TREE);
    if (cc._failNode != null) {
      configuration.setReferenceUnusable("Parser: "+configuration.getReference().getLocalName()+" Incompatible with "+ failedParserName(cc._failNode) + " on node: " + cc._failNode.getName());
    }
    // Returns true when a failing node was found, after the reference has been marked unusable.
    return (cc._failNode != null);
  }

  private String failedParserName(DadNode failNode) {
    ParserInfo info = null;
    FormatSpecifications fs = failNode.dgetFormatSpecifications();
    if (fs != null)
      info = fs.dgetParserInfo();

    return (info == null) ? "No Parser" : "Parser: "+info.getName();
  }


  /**
   * Used to check all descendants for parsers which may not allow certain children.
   * <P>
   * A leaf node or a delimited child node is prohibited if the supplied
   * method indicates that this Parser prohibits it.
   */
  private class ChildChecker extends NodeCallback {

    private DadNode _rootNode;
    DadNode _failNode;

    ChildChecker(DadNode root) {
      _rootNode = root;
      _failNode = null;
    }

    /**
     * Stops after the first failure and skips children already in error; a delimited child is
     * checked itself but its subtree is not entered, since its own parser governs it.
     */
    public boolean processPreChildren(DadNode node, AncestorNodes ancestors) {
      
      if (_failNode != null)
        return false;

      if (node instanceof ConfigObject && ((ConfigObject)node).isChildInError())
        return false;

      if (node == _rootNode)
        return true;

      Parser p = node.dgetParser();
      if (p != null && p.isContentDelimited(node)) {
        if (isIncompatibleDelimited(p))
          _failNode = node;
        return false;
      } else {
        return true;
      }
    }

    /**
     * Leaves get the same first-failure and in-error skips before the subclass check.
     */
    public void processLeaf(DadNode node, AncestorNodes ancestors) {
      if (_failNode != null)
        return;

      if (node instanceof ConfigObject && ((ConfigObject)node).isChildInError())
        return;

      if (node == _rootNode)
        return;

      if (isIncompatibleLeaf(node))
        _failNode = node;
    }
  }
}
