package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;

/**
 * This class is intended to aid those implementing {@link Parser}s that attach themselves
 * to nodes but whose duties depend upon enclosing Group definitions.
 * <P>
 * See also {@link SymbioticGroupParser}
 */
public abstract class SymbioticComponentParser extends Parser {

  /**
   * Component-side validation that may sit on leaf nodes, since it passes false for the
   * must-be-complex rule.
   */
  protected abstract class SymbioticComponentValidator extends SymbioticValidator {

    protected SymbioticComponentValidator() {
      super(false);
    }

    protected abstract boolean isProhibitedChildParser(Parser p);

    protected boolean invalidComplexNode(DadNode dn, TBeanConfiguration configuration) {
      return false;
    }

    protected boolean isIncompatibleDelimited(Parser p) {
      return isProhibitedChildParser(p);
    }

    protected  boolean isIncompatibleLeaf(DadNode dn) {
      Parser p = dn.dgetParser();
      // A leaf with no parser is accepted; one is rejected when its parser is not content
      // delimited or is on the prohibited list.
      return p != null && (!p.isContentDelimited(dn) || isProhibitedChildParser(p));
    }
  }
}
