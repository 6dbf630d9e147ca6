package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.BaseContent;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.OverriddenDadNode;
import com.zenvavio.transformer.dad.RestrictionUtils;
import com.zenvavio.transformer.dad.SubstitutedDadNode;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

import javax.xml.namespace.NamespaceContext;

import org.xml.sax.helpers.AttributesImpl;

public class MomNodeUtils {

    private MomNodeUtils() {
        throw new UnsupportedOperationException("MomNodeUtils is non-instantiable");
    }

    /**
     * Walks down child (0,0) of each extension level until the node's content matches formal; with
     * canCreate false, returns null if that child is missing.
     */
    static MomNode getBaseOfXsdExtension(MomNode actual, DadNode formal, boolean canCreate) {

        MomNode baseNode = actual;

        while (true) {

           // Result 1 or 2 means compatible; 5 means actual still extends formal, so descend one
           // level; anything else is a caller error.
           final short compat = DadNodeUtils.compareContent(baseNode._dadNode, formal, DadNodeUtils.COMPAT_LAX);

            switch (compat) {

                case DadNodeUtils.CONTENT_IDENTICAL:
                case DadNodeUtils.CONTENT_COMPATIBLE:
                    return baseNode;

                case DadNodeUtils.CONTENT_XSDSUPERSET: {
                    if (baseNode instanceof SimpleNode)
                        throw new IllegalStateException("reached a SimpleNode without finding formal");

                    final ComplexNode parent = (ComplexNode) baseNode;
                    assert RestrictionUtils.getUnderlyingBase(parent._complexDef.dgetChild(0)) instanceof BaseContent;
                    baseNode = parent.getChild(0, 0);
                    if (baseNode == null) {
                        if (canCreate)
                            try {
                                // MaskEverything suppresses validation, so a failure here is
                                // treated as impossible.
                                baseNode = parent.doCreateChild(0, 0, ExceptionMask.MaskEverything);
                            } catch (final MomNodeException ex) {
                                throw new IllegalStateException("MaskEverything failed", ex);
                            }
                        else
                            return null;
                    }
                }
                    break;

                default:
                    throw new IllegalArgumentException("actual is not xsdsuperset of formal");
            }
        }
    }

    static MomNode maybeOverrideFromCopy(MomNode from, final MomNode to) {
        // An undefined target keeps its own DadNode unless the source is also undefined; no
        // implicit override is attempted.
        if (to._dadNode instanceof UndefinedDadNode) {
            if (from._dadNode instanceof UndefinedDadNode)
                to.setDadNode(from._dadNode);
            return to;
        }

        final DadNode override = DadNodeUtils.considerImplicitOverride(from._dadNode, to._dadNode);
        if (override != null)
            return to.doNarrowDadNode(override);
        return to;
    }

    static TypeException getTypeException(OverriddenDadNode dadNode) {
        final SchemaValidityFailure svf = dadNode.getValidityFailure();
        if (svf != null)
            return new TypeException(svf);
        return null;
    }

    static void addTagToSerializerAttributes(Parser p, DadNode dn, AttributesImpl atts) {
        if (p != null) {
            final String tag = p.getTagForDisplay(dn.dgetFormatSpecifications());
            if (tag != null)
                atts.addAttribute(null, null, "tag", null, tag);
        }
    }

    static void addPseudoAttributesForDump(MomNode mn, AttributesImpl atts, NamespaceContext namespaceContext) {
        DadNode dn = mn._dadNode;
        if (dn instanceof TypeOverriddenDadNode)
            dn = ((TypeOverriddenDadNode)dn).getBaseNode();
        if (dn instanceof SubstitutedDadNode) {
            final String xmlName = DadNodeUtils.getXMLQName(dn, namespaceContext, false);
            atts.addAttribute(null, null, "element", "xs:string", xmlName);
        }

        mn.addXsiTypeToAttributes(atts, namespaceContext);

        addTagToSerializerAttributes(mn._dadNode.dgetParser(), mn._dadNode, atts);
    }

    public static boolean haveSameName(MomNode lhMom, MomNode rhMom) {
        final String lhName = lhMom._dadNode.getXMLName();
        final String rhName = rhMom._dadNode.getXMLName();

        if (!lhName.equals(rhName))
            return false;

        final String leftNamespace = lhMom.getNamespaceURI();
        final String rightNamespace = rhMom.getNamespaceURI();
        // Null namespaces compare equal only to null.
        return leftNamespace == null ? rightNamespace == null : leftNamespace.equals(rightNamespace);
    }

    /**
     * Returns the fully qualified name (local name prefixed with the namespace
     * prefix, if one is in scope) of the specified node.
     *
     * @param useParsedNSBindings passed on to the prefix lookup, see
     * {@link #getNSPrefix(MomNode, boolean)}.
     *
     * @see #getXPathToNode(MomNode, MomNode, boolean)
     * @see #getNSPrefix(MomNode, boolean)
     */
    public static String getXMLQName(final MomNode target, final boolean useParsedNSBindings) {

        // Locks the root so name and prefix are read from a consistent tree.
        synchronized (target._root) {

            final String localName = target._dadNode.getXMLName();
            final String prefix = getNSPrefix(target, useParsedNSBindings);

            return Name.qualifyName(prefix, localName);
        }
    }

    /**
     * Returns the namespace prefix (which may be null) of the specified node.
     *
     * @param useParsedNSBindings passed on to the MomTreeNamespaceContext prefix lookup.
     *
     * @see #getXMLQName(MomNode, boolean)
     * @see #getXPathToNode(MomNode, MomNode, boolean)
     */
    public static String getNSPrefix(final MomNode target, final boolean useParsedNSBindings) {

        synchronized (target._root) {
            return MomTreeNamespaceContext.getPrefix(target, useParsedNSBindings, target.getNamespaceURI());
        }
    }

    /**
     * Returns an XPath string identifying the XML path to the specified node.
     * A fully-qualified path (i.e. rooted at the MOM root node) will be
     * obtained by passing 'null' for the parentLimit.
     *
     * @param parentLimit the path that this method returns will be relative to this node.
     * NB if this node is not in target's parent chain, a fully qualified path
     * (rooted at the MOM) will be returned.
     *
     * @param useParsedBindings passed on to the name lookup, see
     * {@link #getXMLQName(MomNode, boolean)}.
     */
    public static String getXPathToNode(MomNode target, MomNode parentLimit, final boolean useParsedBindings) {

        if (target == parentLimit) // special case...
            return ".";

        final StringBuilder sb = new StringBuilder();
        do {

            // Skips ancestors that have no XML form, so the path only lists DOM-visible elements.
            final ComplexNode parent = getDomParent(target);

            if (sb.length() > 0)
                sb.insert(0, '/');

            // _tse values 1 and 9 are treated as attributes: no index and a leading '@'.
            final boolean isAttribute = target._tse == SchemaEquivalent.ATTRIBUTE || target._tse == SchemaEquivalent.ATTRIBUTE_WILDCARD;
            if (parent != null && !isAttribute) {
                // xpath indices are 1-based
                final String s = getDomIndex(parent, target, useParsedBindings);
                if (s != null)
                    sb.insert(0, s);
            }

            sb.insert(0, getXMLQName(target, useParsedBindings));

            if (isAttribute)
                sb.insert(0, '@');

            target = parent;

            // don't assume that 'parentLimit' is in target's parent chain
        } while (target != null && target != parentLimit);

        return sb.toString();
    }

    /**
     * Returns the DOM index for the specified node.
     * If there is only one node that corresponds to the same XML element, then that is considered to be the correct target,
     * and this method will return null.
     * Otherwise it will return a string of the form [n] where n is the 1-based DOM index of the node.
     *
     * @see #getXPathToNode(MomNode, MomNode, boolean)
     * @see #getXMLQName(MomNode,boolean)
     */
    static String getDomIndex(final ComplexNode parent, final MomNode target, final boolean useParsedBindings) {

        final String targetName = getXMLQName(target, useParsedBindings);

        int idx = 0; // stays 0 if target is not among the parent's DOM children
        int count = 0;
        boolean othersExist = false;

        // Stops after finding the target plus at least one same-named sibling; idx counts
        // same-named siblings before the target, e.g. third of three 'a' siblings gives "[3]".
        for (final MomNode domChild : parent.getDomChildren()) {
            if (domChild == target){
                idx = count+1;
                if (!othersExist)
                    continue;
            }
            else if (!targetName.equals(getXMLQName(domChild, useParsedBindings)))
                continue;

            othersExist = true;
            if (idx > 0)
                break;
            count++;
        }

        return othersExist ? "[" + idx + "]" : null;
    }

    private static ComplexNode getDomParent(final MomNode mn) {
        ComplexNode cn = mn.getParent();
        // Climbs past parents whose tse does not support XML formatting.
        while (cn != null && !ComplexNode.xmlFormattedIsSupported(cn.getTse()))
            cn = cn.getParent();
        return cn;
    }
}
