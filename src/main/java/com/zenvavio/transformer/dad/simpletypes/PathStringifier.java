/*
 * Builds the display string of a Path under a chosen usage, with output options set by chained
 * setters before toString is called. toString writes the leading ".." steps, then the context
 * node. It then hands the path's nodes and position specifiers to Path.buildStringRepresentation,
 * which calls back into the inner accumulator for each node. The accumulator and
 * stringifyElementTest append '/'-separated names, position predicates and element tests to one
 * shared StringBuilder. The option fields are mutable and read during toString, so setters affect
 * only later calls.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.SubstitutedDadNode;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.dad.smartreferences.MDGRelatedReference;

/**
 * Formatter for the string representation of a {@link Path}
 */
@SuppressWarnings({"ConstantConditions", "BooleanMethodIsAlwaysInverted"})
public class PathStringifier {
    private Path _path;
    // Fixed at construction, so the node count, nodes, context and position specifiers in toString
    // all come from the same usage.
    private final short _usage;

    private boolean _abbreviate;
    private boolean _omitPositionSpecifiers;
    private String _defaultPositionSpecifier;
    private boolean _includeTags;
    private boolean _excludeNames;
    // The number of leading steps to skip before rendering; it is set only through the
    // package-level withOffset.
    private int _offset;
    private boolean _includeContext;
    private boolean _excludeSimpleContent;
    private boolean _excludeElementTests;

    PathStringifier(Path path, short usage) {
        _path = path;
        // Usage 1 falls back to usage 3 when the path cannot be expressed for it
        if (usage == Path.USAGE_TYPE_SINGLE_NODE && !_path.isExpressible(usage))
                _usage = Path.USAGE_TYPE_NODESET;
             else
                _usage = usage;
    }

    /**
     * @param sb serves as an accumulator, so that if repeated calls are made, it builds up an overall string
     * @param dadNode the DadNode extracted from a path
     */
    public static void stringifyElementTest(StringBuilder sb, DadNode dadNode) {

        String typeName = null;     // Elements that are not substituted can also be type overridden, so do this first
        String elementName = null;

        // The type override is unwrapped first so that a substituted node beneath it is still
        // found by the next check; a node that has both produces an element name and a type name.
        if (dadNode instanceof TypeOverriddenDadNode) {
            TypeOverriddenDadNode todn = (TypeOverriddenDadNode) dadNode;
            dadNode = todn.getBaseNode();
            typeName = MDGRelatedReference.getNameStringForReferee(dadNode.getDefiningGroup(), todn.getOverridingType());
        }

        if (dadNode instanceof SubstitutedDadNode) {
            SubstitutedDadNode sdn = (SubstitutedDadNode) dadNode;
            dadNode = sdn.getBaseNode();
            elementName =MDGRelatedReference.getNameStringForReferee(dadNode.getDefiningGroup(), sdn.getOverridingComponent());
        }
        // A node with neither wrapper adds nothing, not even a separator.
        if (elementName != null || typeName != null) {
            if (sb.length() > 0) {
                sb.append('/');
            }
            PathElementTest.appendToString(sb, elementName, typeName);
        }
    }

    public PathStringifier abbreviated() {
        _abbreviate = true;
        return this;
    }

    /**
     * Excludes the text and attribute nodes
     * @return PathStringifier for chaining commands
     */
    public PathStringifier withoutSimpleContent() {
        _excludeSimpleContent = true;
        return this;
    }

    // This also clears the simple-content exclusion, which abbreviated() never sets, so the two
    // methods are not exact inverses.
    public PathStringifier unabbreviated() {
        _abbreviate = false;
        _excludeSimpleContent = false;
        return this;
    }

    public PathStringifier withoutPositionSpecifiers() {
        _omitPositionSpecifiers = true;
        return this;
    }

    public PathStringifier withPositionSpecifiers() {
        _omitPositionSpecifiers = false;
        return this;
    }

    public PathStringifier withDefaultPositionSpecifier (String defaultPositionSpecifier) {
        _defaultPositionSpecifier = defaultPositionSpecifier;
        return this;
    }
    public PathStringifier withoutElementTests() {
        _excludeElementTests = true;
        return this;
    }

    public PathStringifier withElementTests() {
        _excludeElementTests = false;
        return this;
    }

    public PathStringifier withNamesAndTags() {
        _excludeNames = false;
        _includeTags = true;
        return this;
    }

    // Tags replace names only on nodes that have a tag; untagged nodes keep their plain name (see
    // getNameAndOrTag).
    public PathStringifier withTagsOnly() {
        _excludeNames = true;
        _includeTags = true;
        return this;
    }

    public PathStringifier withoutTags() {
        _excludeNames = false;
        _includeTags = false;
        return this;
    }

    public PathStringifier withContext() {
        _includeContext = true;
        return this;
    }

    public PathStringifier withoutContext() {
        _includeContext = false;
        return this;
    }

    PathStringifier withOffset(int offset) {
        _offset = offset;
        return this;
    }

    @Override
    public String toString() {
        // If we couldn't resolve the path, just return the path's own string
        if (_path.getAddressee() == null)
            return _path.toString();

        int elementCount = _path.getNodeCount(_usage);

        DadNode contextNode = _path.getContextNode(_usage);
        DadNode[] node = _path.getNodes(_usage);
        String[] positionSpecifier = _path.getPositionSpecifiers(_usage);

        StringBuilder sb = new StringBuilder();

        int offset = _offset;
        // Writes one ".." per leading parent step not skipped by the offset. For example, _offset
        // 0 with two leading steps gives "../.." and leaves offset at 2. An _offset at or past the
        // count writes nothing and keeps its value.
        for (; offset < _path._parsedString._leadingDotDots; offset++) {
            if (sb.length() > 0) sb.append("/");
            sb.append("..");
        }

        // After skipping steps, the last skipped node becomes the context; for example, offset 2
        // uses node[1], and the later steps are rendered from there.
        if (offset > 0) {
            contextNode = node[offset - 1];
        }

        MyAccumulator accumulator = new MyAccumulator(sb);

        // The context is written with no position specifier; without withContext, only its element
        // test appears, if it has one.
        if (_includeContext)
            accumulator.stringify(null, contextNode);
        else if (!_excludeElementTests) {
            stringifyElementTest(sb, contextNode);
        }

        // Path drives the traversal and calls back into accumulator.stringify and
        // trailingPosnSuffix, which both write into sb.
        Path.buildStringRepresentation(_abbreviate, _omitPositionSpecifiers, _defaultPositionSpecifier,
                offset, elementCount, contextNode, node, positionSpecifier, _path._parsedString._usageType, accumulator);

        // The string is empty only when no dot-dots, context or node output was produced.
        if (sb.length() > 0)
            return sb.toString();
        else
            return "<ALL>";
    }

    // Declared as an inner class so that it reads the outer option flags at the moment each node
    // is written.
    private class MyAccumulator implements Path.StringRepresentationAccumulator {
        private final StringBuilder _sb;

        MyAccumulator(StringBuilder sb) {
            _sb = sb;
        }

        /**
         * Output a DadNode to the accumulator (normally the same StringBuilder passed to the constructor)
         *
         * @param poss the position specifier. It can be null, for example if the parent path element has no maxOccurs
         * @param thisNode   the node to stringify
         */
        @Override
        public void stringify(String poss, DadNode thisNode) {

            int tse = thisNode.getSchemaEquivalentAsInt();

            // Schema equivalents 10 and 2 are the simple content nodes
            if (_excludeSimpleContent && (tse == SchemaEquivalent.TEXT || tse == SchemaEquivalent.SIMPLE_CONTENT)) {
                return;
            }

            // The separator goes only between pieces, so the first piece gets no leading '/'.
            if (_sb.length() > 0) {
                _sb.append('/');
            }

            _sb.append(this.getNameAndOrTag(thisNode));


            // A position predicate is shown only for repeating nodes; for example, poss "2" on
            // node item gives "item[2]".
            if (thisNode.getMaxOccurs().isRepeating() && poss != null) {
                _sb.append('[').append(poss).append(']');
            }

            // The element test follows as its own '/'-separated step after any position predicate.
            if (!_excludeElementTests) {
                stringifyElementTest(_sb, thisNode);
            }
        }

        @Override
        public void trailingPosnSuffix(String posnSuffix) {
            _sb.append(posnSuffix);
        }

        private String getNameAndOrTag(DadNode thisNode) {

            String name = thisNode.getName().toString();
            String nameAndOrTagToUse;

            // With element tests excluded, a substitution would otherwise not show, so its
            // override name is written in place of the base name.
            if (_excludeElementTests && thisNode instanceof SubstitutedDadNode) {
                SubstitutedDadNode sdn = (SubstitutedDadNode) thisNode;
                nameAndOrTagToUse = sdn.getOverrideName();
            } else {
                nameAndOrTagToUse = name;
            }
            // When getTag returns null, the name stays unchanged, even in tags-only mode.
            if (_includeTags) {
                String tag = getTag(thisNode);
                if (tag != null) {
                    if (_excludeNames)
                        nameAndOrTagToUse = tag;
                    else
                        nameAndOrTagToUse = thisNode.getNameAndTag();
                }
            }
            return nameAndOrTagToUse;
        }

    }
        // The tag is the text between the first '(' and the last ')', with spaces trimmed. For
        // "foo( bar )", '(' is at 3 and ')' at 9; the start moves to 5 and the end to 8, giving
        // "bar". For "foo()", or a name without '(' before ')', the result is null.
        private static String getTag(DadNode dn) {

            String nameAndTag = dn.getNameAndTag();
            int startIdx = nameAndTag.indexOf('(');
            int endIdx = nameAndTag.lastIndexOf(')');
            if (startIdx >= 0 && startIdx < endIdx) {
                startIdx++;
                while (startIdx < endIdx - 1 && nameAndTag.charAt(startIdx) == ' ')
                    startIdx++;
                while (endIdx -1 > startIdx && nameAndTag.charAt(endIdx -1) == ' ')
                    endIdx--;
                return startIdx < endIdx ? nameAndTag.substring(startIdx, endIdx) : null;
            }
            else
                return null;
    }
}
