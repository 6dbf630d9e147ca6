package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DefaultParser;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.FormatStateStack;
import com.zenvavio.transformer.mom.IFormatState;
import com.zenvavio.transformer.mom.IParseState;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseStateStack;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SymbioticFormatState;
import com.zenvavio.transformer.mom.SymbioticGroupState;
import com.zenvavio.transformer.mom.SymbioticParseState;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This class is intended to aid those implementing {@link Parser}s that can be attached
 * to nodes and who's duties depend upon the contents of the Group to which it is attached.
 * The idea is you can write a core Parser that is too be used in a Group definition and which depends upon other Parsers being
 * defined in the same Group.
 * <P>
 * Some use cases this class is aimed at are that 1) only Parsers that derive accept a specific
 * parser type as valid, 2) only attach to leaf nodes or complex nodes of sequence compositor,
 * or 3) have a set of properties that must be resolved to give a processor object.
 *
 * @see SymbioticGroupProcessor
 */
public abstract class SymbioticGroupParser<P extends SymbioticGroupProcessor> extends Parser {

  /**
   * Fixed at construction from the accept array; membership is tested by exact class, so
   * subclasses of a listed class are not accepted.
   */
  private List<Class> _acceptableChildren;
  private P _processor;

  /**
   * Whether a parser can operate in the context of a group with the supplied compositor? <P>
   *
   * @param comp the group compositor
   * @return if true means the parser cannot be used
   */
  abstract protected boolean isProhibitedCompositor(Compositor comp);

  /**
   * Whether a parser can handle a leaf of the defining parser type?
   *
   * @param clazz the leaf parser
   * @return if true then the leaf Parser is acceptable
   */
  abstract protected boolean acceptAsLeafParser(Class clazz);

  /**
   * This constructor is only to be used by subclasses.
   *
   * @param accept array of classes representing acceptable nested group or component Parsers
   * @param processor implementation of the SymbioticGroupProcessor that handles most of the Engine interaction
   */
  protected SymbioticGroupParser(Class[] accept, P processor) {
    _acceptableChildren = Arrays.asList(accept);
    _processor = processor;
  }

  /**
   * @return the SymbioticGroupProcessor
   */
  public P getProcessor() {
    return _processor;
  }

  /**
   * Validates that the parameter supplied is correct.
   *
   * @param owner  the TB-Property
   * @param configuration to hold any cached values
   * @see com.zenvavio.transformer.tbeans.SymbioticGroupParser#coreGroupValidationOK(ConfigObject, TBeanConfiguration)
   * @see SymbioticGroupProcessor
   */
  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
    coreGroupValidationOK(owner, configuration);
  }


  public final short getResultOfAttempt(DadNode owner, Map properties, ComplexNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) {
    // The outcome is decided solely by the new node from the message content; the other arguments
    // are ignored.
    return newNode.parseAttemptResult(messageContent);
  }

  /** Pops the parse state if it was created for this node
   */
  public final void finalizeComplexParse(MomNode newNode) {
    // Only a state whose context is this very node is popped, so states pushed for enclosing
    // groups stay on the stack.
    IParseState state = ParseStateStack.peekState(newNode);
    if (state != null && state.getContextNode() == newNode) {
      ParseStateStack.popState(newNode);
    }
  }


  /**
   * Returns the group parser only if it is symbiotic and lists the requesting parser's exact
   * class; otherwise throws with the given message.
   */
  private static SymbioticGroupParser validatedGroupParser(Parser groupParser, Parser onBehalfOf, String msg) {
    if (groupParser instanceof SymbioticGroupParser) {
      SymbioticGroupParser sgp = (SymbioticGroupParser)groupParser;
      if (sgp.acceptableGroupParserOf(onBehalfOf.getClass()))
        return sgp;
    }
    throw new ForeseenRuntimeException(msg);
  }

  private boolean acceptableGroupParserOf(Class clazz) {
    return _acceptableChildren.contains(clazz);
  }

  private static SymbioticGroupParser findEnclosingParser(EmulatesMomNode node, Parser onBehalfOf) {
    EmulatesMomNode mom = node.getParent();
    SymbioticGroupParser groupParser=null;
    DadNode lastDad = null;
    // Walks up from the parent, stopping at the first ancestor whose parser delimits content; that
    // parser must be a compatible group parser or an exception is thrown.
    while (mom != null && groupParser==null) {
      lastDad = mom.getDadNode();
      Parser p = lastDad.dgetParser();
      if (p != null && p.isContentDelimited(lastDad)) {
        groupParser = validatedGroupParser(p, onBehalfOf, "Unexpected Parser type on Enclosing Group");
      } else {
        mom = mom.getParent();
      }
    }

    if (groupParser == null) {
      // Reaching the message definition with its own non-delimiting parser is an error; the
      // default message parser is tried only when the top has no parser.
      if (lastDad instanceof MessageDefinition && lastDad.dgetParser() != null) {
        throw new ForeseenRuntimeException("No enclosing Group Parser found for this Node. A suitable Parser must be either explicitly defined on a parent Node or as Message Default.");
      }
      
      // When the node has no parent the node's own definition is used to locate the default
      // parser.
      if (lastDad == null)
        lastDad = node.getDadNode();

      Parser p = null;
      DefaultParser dp = lastDad.getDefiningGroup().dgetEffectiveDefaultParserMessage();
      if (dp != null)
        p = dp.dgetParser();

      if (p == null)
        throw new ForeseenRuntimeException("Component requires Default Message Parser to be specified");

      groupParser = validatedGroupParser(p, onBehalfOf, "Default Message Parser incompatible with Component");
    }

    return groupParser;
  }


  /**
   * Climbs past ancestors without a parser or with non-delimiting parsers; the state applies only
   * if the first delimiting ancestor, or the root when none exists, is its context node.
   */
  protected boolean enclosingStateAppliesToMe(SymbioticGroupState state, EmulatesMomNode groupDirective) {
    if (state != null) {
      EmulatesMomNode mom = groupDirective.getParent();

      while (mom != null) {
        DadNode d = mom.getDadNode();
        Parser p = d.dgetParser();
        if (p == null) {
          EmulatesMomNode parent = mom.getParent();
          if (parent == null)
            return(mom == state.getContextNode());
          mom = parent;
        } else {
          if (p.isContentDelimited(d))
            return(mom == state.getContextNode());
          else
            mom = mom.getParent();
        }
      }
    }
    return false;
  }


  protected static SymbioticParseState getEffectiveParseState(MomNode node, Parser onBehalfOf, SymbioticParseState.StateMaker m) {
    // Creates and pushes a state for the whole message root on first use, so later components in
    // the same parse share it.
    ParseStateStack s = ParseStateStack.getStack(node);
    IParseState state = s.peekFirst();
    if (state == null) {
      SymbioticGroupParser p = findEnclosingParser(node, onBehalfOf);
      if (p != null) {
        state = m.makeParseState(node.getRoot(), p.getProcessor());
        s.push(state);
      }
    }
    return((SymbioticParseState)state);
  }


  protected static SymbioticFormatState getEffectiveFormatState(EmulatesMomNode node, Parser onBehalfOf, SymbioticFormatState.StateMaker m) {
    FormatStateStack s = FormatStateStack.getStack(node);
    // Without a format stack there is no state to share, so null is returned instead of creating
    // one.
    if (s == null)
      return(null);

    IFormatState state = s.peek();
    if (state == null) {
      SymbioticGroupParser p = findEnclosingParser(node, onBehalfOf);
      if (p != null) {
        state = m.makeFormatState(node.getRoot(), p.getProcessor());
        s.push(state);
      }
    }
    return((SymbioticFormatState)state);
  }


  /**
   * Invokes the core Parser validation steps. This invokes the {@code isProhibitedCompositor} and {@code acceptAsLeafParser} methods
   * and performs essential Parser validation. This method should be called by subclass implementations to ensure the core Parser functionality
   * is validated. The method only reports the most obvious Parser configuration errors for a node.
   *
   * @param owner thw owner ConfigObject, typically the TB-Property
   * @param configuration holder for any values of interest to caches
   * @return true if the validation was successful
   */
  protected boolean coreGroupValidationOK(ConfigObject owner, TBeanConfiguration configuration) {

    // Processor validation runs only after node-level checks pass, so it may rely on a valid group
    // definition.
    SymbioticValidator v = new SymbioticGroupValidator();
    boolean ok = v.continueValidation(owner, configuration);

    if (ok) {
      getProcessor().validateConfiguration(owner, configuration);
    }

    return ok;
  }


  private class SymbioticGroupValidator extends SymbioticValidator {
     protected SymbioticGroupValidator() {
       super(true);
     }

    protected  boolean invalidComplexNode(DadNode dn, TBeanConfiguration configuration) {
      Compositor comp;
      if ((comp = DadNodeUtils.dgetCompositor(dn)) == null) {
        configuration.setReferenceUnusable("Can only be used on a complex node");
        return true;
      }

      if (isProhibitedCompositor(comp)) {
        configuration.setReferenceUnusable("Cannot be defined as " + comp.toString());
        return true;
      }
      return false;
    }

    protected boolean isIncompatibleDelimited(Parser p) {
      return !acceptableGroupParserOf(p.getClass());
    }

    protected  boolean isIncompatibleLeaf(DadNode dn) {
      Parser p = dn.dgetParser();
      // Leaves without a parser fail here, unlike the component validator, which accepts them.
      return (p == null || !p.isContentDelimited(dn) || !acceptAsLeafParser(p.getClass()));
    }
  }
}
