/*
 * Static helpers over DadNode trees: they describe nodes as text, walk to ancestors and paths,
 * decide IS-A and content compatibility between two nodes, build implicit substitution or type
 * overrides, find the config-file definition behind a node, and list nodes breadth-first.
 * Compatibility checks run from canCopy and isCompatibleContext into compareContent, which ranks a
 * pair with a CONTENT_ code and hands pairs where both nodes have a BOT to compareBotContent,
 * whose answer depends on the COMPAT_ mode. dadNodeIsA is the base test that dadNodeCouldBeA and
 * considerImplicitOverride reuse. The mapping-view helpers for overridden nodes recurse through
 * base nodes and prepend hidden ancestors with merge. The class keeps no mutable state, and its
 * throwing private constructor means it is used only through static methods.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DefinedInConfigFile;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.dad.stubs.EmptyComplexContent;
import com.zenvavio.transformer.mom.UndefinedDadNode;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.BOTValueAdaptorUtils;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.Queue;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.xml.namespace.NamespaceContext;

/*
 * This file contains a number of "utility" methods for DadNodes. Where possible, the normal catalog naming
 * conventions are followed (dgetXxx, rgetYyy).
 */
@SuppressWarnings("deprecation")
public abstract class DadNodeUtils {

    /**
     * Modes for compareBotContent when the two BOTs differ: STRICT never matches, 1_TO_2 asks
     * whether node2's adapter accepts node1's value class, 2_TO_1 asks the reverse, and LAX always
     * reports compatible. Any other value skips these tests and falls through to the converter,
     * fixed-value and nillable checks.
     */
    public static final short COMPAT_STRICT = 1;
    public static final short COMPAT_1_TO_2 = 2;
    public static final short COMPAT_2_TO_1 = 3;
    public static final short COMPAT_LAX = 4;
    /**
     * Result codes of compareContent, listed roughly in the order it tests for them. canCopy and
     * isCompatibleContext sort these codes into accept and reject, and they do not sort them the
     * same way.
     */
    public static final short CONTENT_IDENTICAL = 1;
    public static final short CONTENT_COMPATIBLE = 2;
    public static final short CONTENT_SUPERSET = 3;
    public static final short CONTENT_SUBSET = 4;
    public static final short CONTENT_XSDSUPERSET = 5;
    public static final short CONTENT_XSDSUBSET = 6;
    public static final short CONTENT_COMMON_SUBSET = 7;
    public static final short CONTENT_COMMON_XSDSUBSET = 8;
    public static final short CONTENT_COMMONANCESTOR_INCOMPATIBLE = 9;
    public static final short CONTENT_UNRELATED = 10;
    public static final short CONTENT_CLONE = 11;

    // so cannot be instantiated
    private DadNodeUtils() {
        // Throwing here also stops instantiation through reflection, on top of the class being
        // abstract.
        throw new UnsupportedOperationException("DadNodeUtils is non-instantiable");
    }

    /**
     *  Reports the _effective_ BOT name of a Format Specification. This is the BOT name of its converter, except that
     *  a "String" converter whose properties contain an enumeration is reported as "Code".
     */
    public static String getEffectiveBOTNameForSpec(FormatSpecifications fs)
    {
        // A null spec is a caller error. A spec with no converter info or no converter instance is
        // a normal case and gives null.
        if(fs == null)
             throw new IllegalStateException("Format Specification cannot be null");
        ConverterInfo info = fs.dgetConverterInfo();
        if(info == null)
            return null;
        Converter c = (Converter)info.dgetInstance();
        if(c == null)
            return null;
        String botName = c.getBOTName();
        // Only "String" converters can be reported as something else; for example, a BOT name of
        // "Integer" is returned unchanged.
        if(!"String".equals(botName))
            return botName;// none of the special List cases
        Map map = fs.dgetPropertiesMap();
        // Only the presence of the "enumeration" key matters and its value is never read, so a
        // String converter with any enumeration property is reported as "Code".
        if(!map.containsKey("enumeration"))
            return botName;
        return "Code";
    }

    /**
     * Pass in the DadNode to get a String that follows this pattern:
     * node (in group sampleGroup) = a plain node
     * node xsi:type="OverridingType" (in group sampleGroup) = a node with an overriding type
     * node element="SubstitutionType" xsi:type="OverridingType" (in group sampleGroup) = a substituted node with an overriding type
     */
    public static String getNameWithType(DadNode dn) {
        StringBuilder sb = new StringBuilder();
        // The printed name always comes from the node as passed in, before any unwrapping below.
        String normalName = dn.getName().toString();
        // The node's own group is the default. Overrides replace it with the group of the
        // overriding type or component.
        MessageDefinitionGroup definingGroup = dn.getDefiningGroup();
        if (dn instanceof OverriddenDadNode) {
            sb.append(normalName);
            String elementName = null, typeName = null;
            // A type override may wrap a substitution, so dn is moved to the base node to let the
            // substitution test below see the inner node.
            if (dn instanceof TypeOverriddenDadNode) {
                TypeOverriddenDadNode todn = (TypeOverriddenDadNode) dn;
                typeName = todn.getOverrideName();
                dn = todn.getBaseNode();
                definingGroup = todn.getOverridingType().getDefiningGroup();
            }
            if (dn instanceof SubstitutedDadNode) {
                SubstitutedDadNode sdn = (SubstitutedDadNode) dn;
                elementName = sdn.getOverrideName();
                // A type override's group takes priority, so the substituted component's group is
                // used only when no type override set one.
                if (typeName == null) {
                    definingGroup = sdn.getOverridingComponent().getDefiningGroup();
                }
            }
            // The element attribute goes before xsi:type, giving for example: item element="Sub"
            // xsi:type="T" (in group g).
            if (elementName != null) {
                sb.append(' ').append("element").append("=\"");
                sb.append(elementName).append('"');
            }
            if (typeName != null) {
                sb.append(" xsi:type=\"");
                sb.append(typeName).append('"');
            }
        } else {
            sb.append(normalName);
        }
        // A node with no group prints "(in group null)", because StringBuilder appends a null
        // Object as the text "null".
        Name groupName = definingGroup == null ? null : definingGroup.getName();
        sb.append(" (in group ").append(groupName).append(')');
        return sb.toString();
    }

    /**
     * Returns the overriding type name if the node is a type override, otherwise null.
     */
    public static String getOverridingTypeName(OverriddenDadNode odn) {
        // Only the outer node is tested, so a substitution that wraps a type override gives null
        // here.
        if (odn instanceof TypeOverriddenDadNode) {
            return odn.getOverrideName();
        } else {
            return null;
        }
    }

    /**
     * Returns the substituted element name if the node (or its base node) is a substitution, otherwise null.
     */
    public static String getSubstitutedElementName(OverriddenDadNode odn) {
        // The base is checked first, so a type override wrapping a substitution reports the inner
        // substitution's element name. The node itself is tested only when its base is not a
        // substitution.
        if (odn.getBaseNode() instanceof SubstitutedDadNode) {
            return ((SubstitutedDadNode) odn.getBaseNode()).getOverrideName();
        } else if (odn instanceof SubstitutedDadNode) {
            return odn.getOverrideName();
        } else {
            return null;
        }
    }

    /**
     * Fallbacks are tried in order: the defined type spec, then a BaseContent pseudo spec
     * (directly or through a delegating adapter), then the XsdShadow lookup, and finally the
     * effective spec. Null input gives null.
     */
    public static TypeSpecification getDisplayableTypeSpecification(DadNode dn) {
        if (dn == null) {
            return null;
        }
        TypeSpecification dts = dn.getDefinedTypeSpecification();
        if (dts != null) {
            return dts;
        }
        if (dn instanceof BaseContent) {
            return ((BaseContent) dn).getPseudoTypeSpecification();
        }
        if (dn instanceof DelegatedDadNodeAdapter) {
            DadNode delegate = ((DelegatedDadNodeAdapter) dn).getDelegate();
            if (delegate instanceof BaseContent) {
                return ((BaseContent) delegate).getPseudoTypeSpecification();
            }
        }
        if (dn instanceof XsdShadow) {
            return XsdShadow.getDefinedOrPseudoTypeSpec(dn); // replaces dn.getDefinedTypeSpecification
        }
        return dn.getEffectiveTypeSpecification();
    }

    private static final String UNKNOWN_CONTENT_DESCRIPTION = "Unknown Content";

    /**
     * Prefers the compositor text from the component view tree, then the BOT name, then the fixed
     * "Unknown Content" text; a null node gives that fixed text.
     */
    public static String generateContentDescription(DadNode dadNode) {
        if (dadNode == null) {
            return UNKNOWN_CONTENT_DESCRIPTION;
        }
        ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
        BusinessObjectType bot = dadNode.dgetBOT();
        // When a node has both a compositor and a BOT, the compositor wins.
        if (cci != null && cci.dgetCompositor() != null) {
            return cci.dgetCompositor().toString();
        } else if (bot != null) {
            return bot.getName().toString();
        } else {
            return UNKNOWN_CONTENT_DESCRIPTION;
        }
    }

    public static DadNode unwrapWrappers(DadNode dn) {
        // Removes every layer of nested wrapping until a non-wrapper remains. A null node gives
        // null, because instanceof is false for null.
        while (dn instanceof DadNode.DadNodeWrapper) {
            dn = ((DadNode.DadNodeWrapper) dn).getDelegate();
        }
        return dn;
    }

    /**
     * Walks up to the topmost ancestor (stopping below any VirtualDadNodeAdapter) and returns it as the
     * AdHocReferencesManager.
     */
    public static AdHocReferencesManager getAdHocReferencesManager(DadNode dn) {
        DadNode parent;
        // Climbs until it reaches the root or a node whose parent is a VirtualDadNodeAdapter, so
        // the adapter itself is never chosen. dn must be non-null.
        while ((parent = dn.getParentDadNode()) != null && !(parent instanceof VirtualDadNodeAdapter)) {
            dn = parent;
        }
        // The node reached may itself be wrapped or overridden, so both layers are removed before
        // the type test.
        dn = unwrapWrappers(dn);
        // Only one override layer is removed, and getBaseNode is used instead of any deeper
        // unwrapping.
        if (dn instanceof OverriddenDadNode) {
            dn = ((OverriddenDadNode) dn).getBaseNode(); // NB using getBaseNode not unwrapViewDads
        }
        if (dn instanceof AdHocReferencesManager) {
            return (AdHocReferencesManager) dn;
        } else {
            // Any other kind of top node is treated as a caller error rather than returning null.
            throw new IllegalArgumentException("dn class unexpected: " + dn.getClass());
        }
    }

    public static String getPath(DadNode node) {
        // Names are prepended while walking up, and the root's own name is left out. For root R >
        // A > B, getPath(B) gives "A/B", and getPath(R) gives "".
        final StringBuilder sb = new StringBuilder();
        while (node.getParentDadNode() != null) {
            // The slash is added only between names, so the path has no leading or trailing
            // separator.
            if (sb.length() > 0) {
                sb.insert(0, "/");
            }
            sb.insert(0, node.getName().toString());
            node = node.getParentDadNode();
        }
        return sb.toString();
    }

    /**
     * Return true if dadNode has the necessary substitution group association.
     */
    public static boolean isCompatibleWithNamedComponent(DadNode dn,
            NamedComponent ncRequired) {
        // Follows the substitution-group chain from dn's own component until it reaches ncRequired
        // by identity. A node with no component fails straight away.
        NamedComponent nc1 = dn.dgetDefiningNamedComponent();
        if (nc1 == null) {
            return false;
        }
        while (nc1 != ncRequired) {
            // The chain ending without reaching ncRequired means no association, so the answer is
            // false.
            if (nc1.getSubstitutionGroupReference() == null) {
                return false;
            }
            nc1 = (NamedComponent) nc1.getSubstitutionGroupReference().getObject();
            if (nc1 == null) {
                return false; // don't throw unresolved for now
            }
        }
        return true;
    }

    /**
     * Check for an "ISA" relationship between the input dadnodes. Cases:
     * <ul>
     * <li>1) null ISA null is true, but null ISA non-null is false.</li>
     * <li>2) dad1 equals dad2 yes</li>
     * <li>3) dad2 has no defining group but has a BOT? compare BOTs</li>
     * <li>4) dad2 is AnyNode? yes</li>
     * <li>5) substitution groups incompatible? no</li>
     * <li>6) type specs IS-A? yes / no</li>
     * </ul>
     *
     * @param dad1 derived node
     * @param dad2 base node
     */
    public static boolean dadNodeIsA(DadNode dad1, DadNode dad2) {
        if (dad1 == null) {
            return dad2 == null;
        }
        // Equal nodes are always IS-A, whatever follows.
        if (dad1.equals(dad2)) {
            return true;
        }
        // consider the bot compatibility cases (where dad2 is not a NamedComponent, but is a small DadNode none-the-less, such as a TextChild)
        if (dad2.getDefiningGroup() == null) {
            // This branch is for small nodes with no defining group, such as text children. When
            // dad2 has a BOT name, the BOT test alone decides: for example, dad2 "AnySimple"
            // accepts any dad1 that has a BOT name, and a dad1 with no BOT name fails.
            String dad2Bot = dad2.dgetEffectiveBOTName();
            String dad1Bot = dad1.dgetEffectiveBOTName();
            if (dad2Bot != null) { // this is deliberately the only possible true (except for equals-match), if any of this test fails we return false
                return dad1Bot != null && (dad2Bot.equals(dad1Bot) || dad2Bot.equals("AnySimple"));
            }
        }
        // An any-node accepts every dad1 that reaches this point.
        if (isAnyNode(dad2)) {
            return true;
        }
        if (dad1 instanceof UndefinedDadNode) {
            // Undefined nodes carry no type, so only their schema-equivalent kind is compared, for
            // example element against element.
            return dad1.getSchemaEquivalentAsInt() == dad2.getSchemaEquivalentAsInt();
        }
        if (dad1 instanceof ChildRestrictionShadow) {
            // A restriction shadow IS-A dad2 if its base is. If not, the normal component and type
            // checks still run on the shadow itself.
            ChildRestrictionShadow crs = (ChildRestrictionShadow) dad1;
            DadNode base = crs.getBase(); // this may be an XsdShadow
            if (dadNodeIsA(base, dad2)) {
                return true;
            }
        }
        NamedComponent nc2 = dad2.dgetDefiningNamedComponent();
        // When dad2 has a named component, dad1's substitution chain must reach it before types
        // are considered.
        if (nc2 != null && !isCompatibleWithNamedComponent(dad1, nc2)) {
            return false;
        }
        TypeSpecification type1 = dad1.getEffectiveTypeSpecification();
        TypeSpecification type2 = dad2.getEffectiveTypeSpecification();
        // A missing type spec on either side means no IS-A. Otherwise the specs match by identity
        // or by derivation.
        if (type1 == null || type2 == null) {
            return false;
        } else if (type1 == type2) {
            return true;
        } else {
            return type1.isDerivedFrom(type2);
        }
    }

    /**
     * Like dadNodeIsA, but additionally allows a loosely defined dad1 to match where its named component or type
     * could be overridden to match dad2.
     * 
     * @param dad1 the potential IS-A relationship
     * @param dad2 the required IS-A relationship
     * @param strictNamedComponentCheck pass 'false' to allow a match on the named component type even when the
     * named components cannot be matched.
     */
    public static boolean dadNodeCouldBeA(DadNode dad1, DadNode dad2,
            boolean strictNamedComponentCheck) {
        // The strict IS-A test comes first, and the looser matching below applies only when it
        // fails.
        if (dadNodeIsA(dad1, dad2)) {
            return true;
        }
        // Only loosely defined nodes, where the component or its type is loose, can match by
        // possible override.
        if (dad1 == null || !isLooselyDefined(dad1)) {
            return false;
        }
        if (isAnyNode(dad1)) {
            return true;
        }
        boolean couldBeNC;
        NamedComponent nc2 = dad2.dgetDefiningNamedComponent();
        // The component test is skipped when dad2 has no component; in that case couldBeNC starts
        // as false.
        if (nc2 != null) {
            NamedComponent nc1 = dad1.dgetDefiningNamedComponent();
            couldBeNC = nc2 == nc1;
            if (!couldBeNC) {
                if (nc1 == null) {
                    couldBeNC = false;
                } else if (nc1.isLooselyDefined()) {
                    // offer NC2 up for substitution
                    couldBeNC = dadNodeIsA(nc2, nc1);
                } else {
                    couldBeNC = false;
                }
            }
            // When the check is not strict, a component mismatch is carried forward in couldBeNC
            // instead of failing at once.
            if (!couldBeNC && strictNamedComponentCheck) {
                return false;
            }
        } else {
            couldBeNC = false;
        }
        // Should now check if the NCT could be matched
        NamedComponentType nct2 = dad2.dgetDefiningNamedComponentType();
        // When dad2 has a component type, the type test alone decides the result, and couldBeNC is
        // ignored.
        if (nct2 != null) {
            NamedComponentType nct1 = dad1.dgetDefiningNamedComponentType();
            if (nct2 == nct1) {
                return true;
            } else if (nct1 == null) {
                return false;
            } else if (nct1.isLooselyDefined()) {
                return dadNodeIsA(nct2, nct1);
            } else {
                return false;
            }
        }
        // Reached only when dad2 has no component type, so the component result stands.
        return couldBeNC;
    }

    /**
     * destination <= source or source isAnyNode()
     */
    public static boolean canCopy(DadNode source, DadNode destination, boolean allowSubsetAsDestination) {
        // Any-node content can be copied to any destination.
        if (isAnyNode(source)) {
            return true;
        }
        final short usageType = COMPAT_2_TO_1;
        // The destination goes in as node1 and the source as node2. Under COMPAT_2_TO_1, a BOT
        // pair is compatible when the destination's adapter accepts the source's value class.
        final short s = compareContent(destination, source, usageType);
        // Identical, compatible and superset results always allow the copy. The four subset
        // results allow it only when allowSubsetAsDestination is true, and every other code
        // refuses it.
        switch (s) {
            case CONTENT_IDENTICAL:
            case CONTENT_COMPATIBLE:
            case CONTENT_SUPERSET:
            case CONTENT_XSDSUPERSET:
                return true;
            case CONTENT_SUBSET:
            case CONTENT_XSDSUBSET:
            case CONTENT_COMMON_SUBSET:
            case CONTENT_COMMON_XSDSUBSET:
                return allowSubsetAsDestination;
            case CONTENT_COMMONANCESTOR_INCOMPATIBLE:// not possible to copy
            case CONTENT_UNRELATED:// not possible to copy
            case CONTENT_CLONE:
            default:
                return false;
        }
    }
    
    public static boolean isCompatibleContext(
        DadNode	formal, 
        DadNode	actual, 
        boolean	asDestination)
    {
      short compatType;
      // Destination use maps to COMPAT_1_TO_2 and source use to COMPAT_2_TO_1, so the BOT test
      // always checks the adapter on the receiving side.
      if (asDestination)
        compatType = COMPAT_1_TO_2;
      else
        compatType = COMPAT_2_TO_1;

      boolean compat = isCompatibleContext(formal, actual, compatType);
      // Implicit overrides are tried only for destinations. formal is passed as the 'from' node
      // and actual as the 'to' node, so the question is whether actual could be overridden to
      // match formal.
      if (!compat && asDestination)
      {
        // is there an implicit overriding of 'to' that would make it compatible?
        compat = (DadNodeUtils.considerImplicitOverride(formal, actual) != null);
      }
      return compat;
    }

    public static boolean isCompatibleContext(DadNode formal, DadNode actual, short compatibilityType){
        // Unlike canCopy, a superset here is rejected: the actual may only match, or be a subset
        // of, the formal.
        final short s = compareContent(formal, actual, compatibilityType);
        switch (s) {
            default:
            {
                // For every rejected code, a formal whose BOT adapter is the AnySimple adapter
                // still accepts any actual that has an effective BOT name. Otherwise only an
                // any-node formal is accepted.
                BusinessObjectType formalBOT = formal == null ? null : formal.dgetBOT();
                String actualEffectiveBOTName = actual == null ? null : actual.dgetEffectiveBOTName();
                if(formalBOT != null && actualEffectiveBOTName != null)
                {
                    BOTValueAdapter formalAdapter = formalBOT.getBOTValueAdapter();
                    if(formalAdapter == BOTValueAdaptorUtils.ANY_SIMPLE_ADAPTER)
                            return true;
                }
                return isAnyNode(formal);
            }
            case CONTENT_IDENTICAL:
            case CONTENT_COMPATIBLE:
            case CONTENT_SUBSET:
            case CONTENT_XSDSUBSET:
                return true;
        }
    }

    public static short compareContent(DadNode node1, DadNode node2,
            short compatibilityType) {
        // Check for equals match
        if (node1 != null && node2 != null) {
            // Equal nodes are identical in every mode.
            if (node1.equals(node2)) {
                return CONTENT_IDENTICAL;
            }
            // "Base type simple types"
            if (node1.dgetBOT() != null && node2.dgetBOT() != null) {
                return compareBotContent(node1, node2, compatibilityType);
            }
           
            TypeSpecification myType = node1.getEffectiveTypeSpecification();
            TypeSpecification yourType = node2.getEffectiveTypeSpecification();
            // The same type spec counts as identical only when neither node is a NonXsdShadow. A
            // shadow pair with the same type falls through and, for example, reports COMPATIBLE
            // through hasSameContentStructureAs.
            if (myType == yourType && myType != null &&
                    !(node1 instanceof NonXsdShadow) && !(node2 instanceof NonXsdShadow)) {
                return CONTENT_IDENTICAL;
            } else if (myType != null && yourType != null) {
                // Order matters: same structure, then plain containment both ways, then XSD
                // containment both ways, then a shared ancestor. The first test that succeeds
                // decides the code.
                if (myType.hasSameContentStructureAs(yourType)) {
                    return CONTENT_COMPATIBLE;
                } else if (myType.containsA(yourType)) {
                    return CONTENT_SUPERSET;
                } else if (yourType.containsA(myType)) {
                    return CONTENT_SUBSET;
                }
                if (myType.containsAsXsd(yourType)) {
                    return CONTENT_XSDSUPERSET;
                } else if (yourType.containsAsXsd(myType)) {
                    return CONTENT_XSDSUBSET;
                }
                TypeSpecification tsAncestor = yourType.getCommonAncestor(myType);
                if (tsAncestor != null) {
                    // For the shared ancestor, XSD containment is tested before plain containment,
                    // the reverse of the order used above.
                    if (myType.containsAsXsd(tsAncestor) && yourType.containsAsXsd(tsAncestor)) {
                        return CONTENT_COMMON_XSDSUBSET;
                    } else if (myType.containsA(tsAncestor) && yourType.containsA(tsAncestor)) {
                        return CONTENT_COMMON_SUBSET;
                    } else {
                        return CONTENT_COMMONANCESTOR_INCOMPATIBLE;
                    }
                }
            } else {
                // When either type spec is missing, only the runtime complex content can be
                // compared, and only by identity.
                ComplexContentInterface myCci = node1.dgetComplexContent(DadNode.RUNTIME_TREE);
                if (myCci != null) {
                    if (myCci == node2.dgetComplexContent(DadNode.RUNTIME_TREE)) {
                        return CONTENT_IDENTICAL;
                    }
                }
            }
            // finally deal with the case when either of the 2 nodes is a ChildRestrictionShadow
            if (node1 instanceof ChildRestrictionShadow) {
            	ChildRestrictionShadow crs = (ChildRestrictionShadow) node1;            	
                if (crs.isStructurallyCompatible()) {
                    final short crsCompat = compareContent(crs.getBase(), node2, compatibilityType);
                    // A shadow only restricts its base, so a match with the base is downgraded
                    // from IDENTICAL to COMPATIBLE.
                    return crsCompat == CONTENT_IDENTICAL ? CONTENT_COMPATIBLE : crsCompat;
                }
            } else if (node2 instanceof ChildRestrictionShadow) {
            	ChildRestrictionShadow crs = (ChildRestrictionShadow) node2;            	
                if (crs.isStructurallyCompatible()) {
                    final short crsCompat = compareContent(node1, crs.getBase(), compatibilityType);
                    return crsCompat == CONTENT_IDENTICAL ? CONTENT_COMPATIBLE : crsCompat;
                }
            }

            return CONTENT_UNRELATED;
        } else {
            // Two nulls are identical, and one null against a non-null node is unrelated.
            return (node1 == node2)?CONTENT_IDENTICAL:CONTENT_UNRELATED;
        }
    }

    private static short compareBotContent(DadNode node1, DadNode node2,
            short compatibilityType) {
        BusinessObjectType bot1 = node1.dgetBOT();
        BusinessObjectType bot2 = node2.dgetBOT();
        // Both nodes must have a BOT. compareContent guarantees this, so the throw only catches
        // direct misuse.
        if (bot1 == null || bot2 == null) {
            throw new IllegalArgumentException("Should only call this if both nodes are simple");
        }
        // Different BOTs are decided by the mode alone. An unknown mode reaches the default break
        // and is then judged as if the BOTs were the same.
        if (bot1 != bot2) {
            final BOTValueAdapter adapter1 = bot1.getBOTValueAdapter();
            final BOTValueAdapter adapter2 = node2.dgetBOT().getBOTValueAdapter();
            switch (compatibilityType) {
                case COMPAT_STRICT:// not possible at all
                    return CONTENT_UNRELATED;
                case COMPAT_1_TO_2:// node2's adapter must accept node1's value class
                    if (adapter2.isInputConsistent(adapter1.getValueClass())) {
                        return CONTENT_COMPATIBLE;
                    } else {
                        return CONTENT_UNRELATED;
                    }
                case COMPAT_2_TO_1:// node1's adapter must accept node2's value class
                    if (adapter1.isInputConsistent(adapter2.getValueClass())) {
                        return CONTENT_COMPATIBLE;
                    } else {
                        return CONTENT_UNRELATED;
                    }
                case COMPAT_LAX:
                    return CONTENT_COMPATIBLE;
                default:
                    break;
            }
        }
        // From here, any difference in converter, fixed value or nillability gives COMPATIBLE, and
        // only a full match gives IDENTICAL.
        FormatSpecifications fs1 = node1.dgetFormatSpecifications();
        FormatSpecifications fs2 = node2.dgetFormatSpecifications();
        Converter converter1 = fs1==null?null:fs1.dgetConverter();
        Converter converter2 = fs2==null?null:fs2.dgetConverter();
        // assume fixed==consistent converters if they are instance-less (not text-codes for example)
        if (converter1 != converter2 || converter1 != null && converter1.instancePattern() == TBean.SINGLETON) {
            return CONTENT_COMPATIBLE;
        }
        String f1 = getFixedValueConstraint(node1);
        String f2 = getFixedValueConstraint(node2);
        // Fixed values must match, or both be absent. For example, "A" against null, or null
        // against "A", gives COMPATIBLE.
        if (f1 != null && !f1.equals(f2) || f1 == null && f2 != null) {
            return CONTENT_COMPATIBLE;
        }
        if (node1.isNillable() != node2.isNillable()) {
            return CONTENT_COMPATIBLE;
        }
        return CONTENT_IDENTICAL;
    }

    /**
     * Returns true if the defining named component or the defining named component type of dn is loosely defined.
     */
    public static boolean isLooselyDefined(DadNode dn) {
        NamedComponent toNC = dn.dgetDefiningNamedComponent();
        NamedComponentType toNCT = dn.dgetDefiningNamedComponentType();
        // True when either the component or the component type is loosely defined. Both may be
        // null, which gives false.
        return (toNC != null) && toNC.isLooselyDefined() || (toNCT != null) && toNCT.isLooselyDefined();
    }

    /**
     * Tries to build an implicit override of 'to' (a substitution and/or a type override) that matches 'from'.
     * Returns 'from' if 'to' is an AnyNode, and null if no valid override can be built.
     */
    public static DadNode considerImplicitOverride(DadNode from, DadNode to) {
        NamedComponent toNC = to.dgetDefiningNamedComponent();
        NamedComponentType toNCT = to.dgetDefiningNamedComponentType();
        // from's type is fetched only when 'to' has a type, because without one there is no type
        // to override.
        NamedComponentType fromNCT = (toNCT == null) ? null : from.dgetDefiningNamedComponentType();
        // Anything can stand in for an any-node type, so 'from' is returned unchanged.
        if ((toNCT != null) && toNCT.isAnyNode()) {
            return from;
        }
        // Base content is never overridden, whatever it is restricted through.
        if (RestrictionUtils.getUnderlyingBase(to) instanceof BaseContent) {
            return null;
        }
        if (toNC == null && toNCT == null) {
            return null;
        }
        // An override is attempted only when 'to' has something loose, or 'from' has a type, or
        // 'from' is already an override.
        if ((toNC != null) && toNC.isLooselyDefined() || (toNCT != null) && toNCT.isLooselyDefined() ||
                (fromNCT != null) || (from instanceof OverriddenDadNode)) {
            // Either the nodes themselves or their component types must be in an IS-A relation.
            if (dadNodeIsA(from, to) || (fromNCT != null) && dadNodeIsA(fromNCT, toNCT)) {
                NamedComponent fromNC = (toNC == null) ? null : from.dgetDefiningNamedComponent();
                DadNode toTODNBase, toSDNBase;
                // Both override layers are removed from 'to' (the type override first, then the
                // substitution) so that new overrides are built on the plain base instead of being
                // stacked on the old ones.
                if (to instanceof TypeOverriddenDadNode) {
                    toTODNBase = ((TypeOverriddenDadNode) to).getBaseNode();
                } else {
                    toTODNBase = to;
                }
                if (toTODNBase instanceof SubstitutedDadNode) {
                    toSDNBase = ((SubstitutedDadNode) toTODNBase).getBaseNode();
                } else {
                    toSDNBase = toTODNBase;
                }
                boolean fromOverridesNC;
                // fromOverridesNC is true when 'from' carries a substitution, either directly or
                // under a type override.
                if (from instanceof TypeOverriddenDadNode) {
                    fromOverridesNC = ((TypeOverriddenDadNode) from).getBaseNode() instanceof SubstitutedDadNode;
                } else {
                    fromOverridesNC = (from instanceof SubstitutedDadNode);
                }
                boolean fromOverridesNCT = (from instanceof TypeOverriddenDadNode);
                OverriddenDadNode newDadNode = null;
                // A substitution is built when the components differ and either 'from' itself
                // substitutes or 'to' is loose. toNCT is then refreshed from the new node so the
                // type test below compares against the substituted component's type.
                if ((toNC != null) && (fromNC != null) && (fromNC != toNC) && (fromOverridesNC || toNC.isLooselyDefined())) {
                    newDadNode = new SubstitutedDadNode(toSDNBase, fromNC);
                    // The type override built next wraps the new substitution, giving both layers.
                    toTODNBase = newDadNode;
                    toNCT = newDadNode.dgetDefiningNamedComponentType();
                }
                // The type override applies under the same rule: the types differ, and either
                // 'from' carries a type override or the target type is loose.
                if ((toNCT != null) && (fromNCT != null) && (fromNCT != toNCT) && (fromOverridesNCT || toNCT.isLooselyDefined())) {
                    newDadNode = new TypeOverriddenDadNode(toTODNBase, fromNCT);
                }

                // An override that reports a validity failure is dropped, the same as when nothing
                // needed overriding.
                return (newDadNode == null || newDadNode.getValidityFailure() != null) ? null : newDadNode;
            }
        }
        return null;
    }

    public static boolean isAnyNode(DadNode dn) {
        // Wrappers are removed first, so a wrapped any-node type still counts.
        dn = DadNodeUtils.unwrapWrappers(dn);
        return dn instanceof NamedComponentType && ((NamedComponentType) dn).isAnyNode();
    }

    public static boolean isUntyped(DadNode dn) {
        TypeSpecification ts = dn.getEffectiveTypeSpecification(), tsNext;
        // Applies getEffectiveTypeSpecification until it returns its own input. For example, A
        // maps to B and B maps to B, so the loop stops at B.
        for (; ts != null; ts = tsNext) {
            tsNext = getEffectiveTypeSpecification(ts);
            if (tsNext == ts) {
                break;
            }
        }
        // Only a spec whose root object is a NamedComponentType can be untyped; a null spec gives
        // false.
        if (ts != null && ts.getRootObject() instanceof NamedComponentType) {
        	NamedComponentType nct = (NamedComponentType)ts.getRootObject();
        	return nct.isUntyped();
        }
        return false;
    }

    public static boolean isJsonAdditionalPropertiesNestable(DadNode dn) {
        TypeSpecification ts = dn.getEffectiveTypeSpecification(), tsNext;
        // The walk to a fixed point is the same as in isUntyped.
        for (; ts != null; ts = tsNext) {
            tsNext = getEffectiveTypeSpecification(ts);
            if (tsNext == ts) {
                break;
            }
        }
        if (ts != null && ts.getRootObject() instanceof NamedComponentType) {
            NamedComponentType nct = (NamedComponentType) ts.getRootObject();
            // True only for nodes named exactly "Object" or "Array" whose settled type belongs to
            // the built-in JSON value type.
            return nct.isInBuiltJsonValue()&& (dn.getName().strequals("Object") || dn.getName().strequals("Array"));
        }
        return false;
    }

    public static TypeSpecification getEffectiveTypeSpecification(TypeSpecification definedTypeSpecification) {
        if (definedTypeSpecification == null) {
            return null;
        }
        NamedType nt = definedTypeSpecification.getNamedType();
        // Specializations and specs without a named type stand for themselves.
        if (nt == null || nt.isSpecialization()) {
            return definedTypeSpecification;
        }
        TypeSpecification[] tss = definedTypeSpecification.dgetAncestorsWithSameContent();
        // Otherwise the last ancestor with the same content is used; for example, ancestors [P, Q]
        // give Q. With no such ancestors the input is returned, and that is the fixed point the
        // loops above rely on.
        return (tss == null || tss.length == 0) ? definedTypeSpecification : tss[tss.length - 1];
    }

    public static String getFixedValueConstraint(DadNode dadNode) {
        // Only a fixed constant counts. A default value that has no fixed constant gives null,
        // just as a missing default does.
        DefaultValue dv = dadNode.getDefaultValue();

        if (dv == null) {
            return null;
        }

        Literal l = dv.getFixedConstant();
        return l == null ? null : l.toString();
    }

    public static boolean isEmptiable(DadNode dn) {
        // Judged on the runtime tree's content.
        return isEmptiable(dn.getSchemaEquivalentAsInt(), dn.dgetComplexContent(DadNode.RUNTIME_TREE));
    }
    
    public static boolean isEmptiable(int schemaEquivalent, ComplexContentInterface cci) {
        // Elements, attributes and both kinds of wildcard are never emptiable, whatever content
        // they have.
        switch (schemaEquivalent) {
            case SchemaEquivalent.ELEMENT:
            case SchemaEquivalent.ATTRIBUTE:
            case SchemaEquivalent.WILDCARD:
            case SchemaEquivalent.ATTRIBUTE_WILDCARD:
                return false;
            default:
                break;
        }

        // Without complex content there is nothing that could be empty, so the result is false.
        if (cci == null) {
            return false;
        }

        // A choice is emptiable when any child is optional (minOccurs 0) or is itself emptiable. A
        // choice with no children is also emptiable.
        if (cci.dgetCompositor().asInt() == Compositor.CHOICE) {
            for (int i = cci.dgetChildCount() - 1; i >= 0; --i) {
                DadNode child = cci.dgetChild(i);

                if (child.getMinOccurs().getValue() == 0 || child.isEmptiable()) {
                    return true;
                }
            }

            return cci.dgetChildCount() == 0;
        }
        else {
            // Any other compositor needs every child to be optional or emptiable, so a compositor
            // with no children is emptiable here too.
            for (int i = cci.dgetChildCount() - 1; i >= 0; --i) {
                DadNode child = cci.dgetChild(i);

                if (child.getMinOccurs().getValue() != 0 && !child.isEmptiable()) {
                    return false;
                }
            }

            return true;
        }
    }

    public static Compositor dgetCompositor(DadNode dadNode) {
        // Reads the component view tree, which is not the tree rgetCompositorType reads.
        ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
        return cci == null ? null : cci.dgetCompositor();
   }

    public static int rgetCompositorType(DadNode dadNode) {
        ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
        // -1 means the node has no runtime complex content.
        return cci == null ? -1 : cci.rgetCompositorType();
    }

    public static boolean isGlobal(MessageDefinitionGroup mdg) {
        // A null group is never global, and the name must match the global group name exactly.
        return mdg != null && mdg.getName().strequals(GroupName.GLOBAL_GROUP_NAME_STRING);
    }

    public static String getXMLQName(DadNode dn, boolean ignorePrefix) {
        MessageDefinitionGroup definingMDG = dn.getDefiningGroup();
        // The namespace bindings come from the node's defining group; a node with no group has no
        // context and is given the UNDECLARED prefix.
        NamespaceContext namespaceContext =  (definingMDG == null) ? null : definingMDG.dgetNamespaceBindings();

        return getXMLQName(dn, namespaceContext, ignorePrefix);
    }

    public static String getXMLQName(DadNode dn, NamespaceContext namespaceContext, boolean ignorePrefix) {
        String localName = dn.getXMLName();
        String nsURI = dn.getNamespaceURI();
        // An empty namespace URI gives the bare local name. A null URI does not match here and
        // goes on to the prefix lookup.
        if (ignorePrefix || "".equals(nsURI)) {
            return localName;
        }
        int tse = dn.getSchemaEquivalentAsInt();
        String prefix = null;
        if (namespaceContext != null) {
            prefix = namespaceContext.getPrefix(nsURI);
        }
        // A namespace with no bound prefix still gets a visible placeholder prefix, so the name
        // stays qualified.
        if (prefix == null) {
            prefix = "UNDECLARED";
        }
        else if("".equals(prefix) && tse!=SchemaEquivalent.ELEMENT && tse!=SchemaEquivalent.TYPE) {
            // look for a non-default prefix bound to the same namespace
            Iterator it = namespaceContext.getPrefixes(nsURI);
            // The default prefix is kept only for elements and types, because XML does not apply a
            // default namespace to attributes. The loop takes the first non-empty prefix bound to
            // the URI; if none exists, the prefix stays empty.
            while (it.hasNext()) {
                prefix = (String) it.next();
                if("".equals(prefix))
                    continue;
               break;
            }
        }
        return Name.qualifyName(prefix, localName);
    }

    public static boolean isXML(DadNode dadNode) {
        if(dadNode == null)
            return false;
        MessageDefinitionGroup mdg = dadNode.getDefiningGroup();
        // A node with no group, or a null node, is never XML. The same holds for the JSON and
        // XML-or-JSON tests below.
        return mdg != null && mdg.isXML();
    }

    public static boolean isJSON(DadNode dadNode) {
        if(dadNode == null)
            return false;
        MessageDefinitionGroup mdg = dadNode.getDefiningGroup();
        return mdg != null && mdg.isJSON();
    }

    public static boolean isNonXML(DadNode dadNode) {
        if(dadNode == null)
            return false;
        MessageDefinitionGroup mdg = dadNode.getDefiningGroup();
        // This only negates the group's isXML flag, and still gives false when the node or its
        // group is missing.
        return mdg != null && !mdg.isXML();
    }

    public static boolean isXMLOrJSON(DadNode dadNode) {
        if(dadNode == null)
            return false;
        MessageDefinitionGroup mdg = dadNode.getDefiningGroup();
        return mdg != null && (mdg.isXML() || mdg.isJSON());
    }

    public static int dgetIndexInParent(DadNode dadNode, short usage) {
        DadNode parent = dadNode.getParentDadNode();
        // Root nodes, and parents with no content in the given usage, give -1. Otherwise the
        // parent's content reports the index.
        if(parent == null)
            return -1;
        ComplexContentInterface cci = parent.dgetComplexContent(usage);
        if(cci == null)
            return -1;
        return cci.dgetIndexOfChild(dadNode);
    }

    public static NamedComponent getDefiningNamedComponent(DadNode dadNode) {
        // Null-tolerant wrapper: a null node gives null instead of throwing.
        return (dadNode == null) ? null : dadNode.dgetDefiningNamedComponent();
    }

    public static NamedComponentType getDefiningNamedComponentType(DadNode dadNode) {
        return (dadNode == null) ? null : dadNode.dgetDefiningNamedComponentType();
    }


    /**
     *  Returns the definition that defines the content of dn: its named component type, named component,
     *  dn itself, or its defining config object. The boolean flags allow types in the schema for schemas and
     *  concrete models to be excluded.
     */
    public static DefinedInConfigFile getFindableContentDefinition(DadNode dn,
            boolean findTypesInSchemaForSchemas, boolean findConcreteModels) {
        if (dn == null)
            return null;
        // Nodes whose component-view content is a concrete model are excluded first when concrete
        // models are not wanted.
        if (dn.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE) instanceof ConcreteModel &&
                !findConcreteModels) {
            return null;
        }
        // View-only nodes have no definition of their own. A concrete choice resolves through its
        // reference object, a base-content virtual child through its delegate, and any other
        // view-only node gives null.
        if (dn instanceof ViewOnlyDadNode) {
            if (dn instanceof NamedComponentDefinition.ConcreteChoiceImpl) {
                DadNode choice = ((NamedComponentDefinition.ConcreteChoiceImpl) dn).getReferenceObject();
                return getFindableContentDefinition(choice,
                        findTypesInSchemaForSchemas, findConcreteModels);
            } else if (dn instanceof NamedComponentDefinition.BaseContentVirtualChild) {
                DadNode delegate = ((NamedComponentDefinition.BaseContentVirtualChild) dn).getDelegate();
                return getFindableContentDefinition(delegate,
                        findTypesInSchemaForSchemas, findConcreteModels);
            } else {
                return null;
            }
        }
        NamedComponentType nct = getDefiningNamedComponentType(dn);
        // The type is returned unless it sits in a schema-for-schemas group and such types are
        // excluded. A type with no group is always accepted.
        if (nct != null
                && ((nct.getDefiningGroup() == null) || findTypesInSchemaForSchemas || !nct.getDefiningGroup()
                        .isSchemaForSchemas())) {
            return nct;
        }
        // Fallbacks in order: the named component, then the node itself if it is defined in a
        // config file, then its defining config object.
        NamedComponent nc = getDefiningNamedComponent(dn);
        if (nc != null)
            return nc;
        if (dn instanceof DefinedInConfigFile)
            return (DefinedInConfigFile) dn;
        ConfigObject co = dn.getDefiningConfigObject();
        // An input/output definition points to the node it refers to. That node is resolved in
        // turn, with concrete models disallowed for that lookup.
        if (co instanceof InputOutputDefinition) {
            DadNode referee = ((InputOutputDefinition) co).getDadReferee();
            if (referee != null) {
                return getFindableContentDefinition(referee,
                        findTypesInSchemaForSchemas, false);
            }
        }
        // ConfigObject
        return co;
    }

    /**
     * True if the node (or the overriding type of a type override) is an incomplete dad node.
     */
    public static boolean isIncompleteDadNode(DadNode dn) {
        dn = unwrapWrappers(dn);
        // Types report incompleteness themselves. A type override is judged by its overriding
        // type, and any other node gives false.
        if (dn instanceof NamedComponentType) {
            return ((NamedComponentType) dn).dIsIncompleteDadNode();
        } else {
            return (dn instanceof TypeOverriddenDadNode) &&
                    ((TypeOverriddenDadNode) dn).getOverridingType().dIsIncompleteDadNode();
        }
    }

    public static DefinedInConfigFile getFindableInclusionDefinition(DadNode dn) {
        // View-only nodes have nothing that could be included.
        if (dn instanceof ViewOnlyDadNode) {
            return null;
        }
        DefinedInConfigFile returnValue;
        if (dn instanceof DefinedInConfigFile) {
            returnValue = (DefinedInConfigFile) dn;
            // A definition that belongs to no config file cannot be found, so null is returned.
            if (returnValue.getDefiningConfigFile() == null) {
                return null;
            }
        } else {
            returnValue = dn.getDefiningConfigObject();
            // An input/output definition is replaced by the defining config object of the node it
            // refers to, one step only.
            if (returnValue instanceof InputOutputDefinition) {
                DadNode referee = ((InputOutputDefinition) returnValue).getDadReferee();
                if (referee != null) {
                    returnValue = referee.getDefiningConfigObject();
                }
            }
        }
        return returnValue;
    }

    public static DefinedInConfigFile getFindableDefinition(DadNode dn) {
        // Lookup order: the named component, then the content definition if it differs from dn,
        // then the inclusion definition.
        if (dn == null)
            return null;

        if (dn instanceof ViewOnlyDadNode) {
            if (dn instanceof NamedComponentDefinition.ConcreteChoiceImpl) {
                // Unlike getFindableContentDefinition, a concrete choice here returns its
                // reference object directly instead of resolving that object's content.
                return ((NamedComponentDefinition.ConcreteChoiceImpl) dn).getReferenceObject();
            } else if (dn instanceof NamedComponentDefinition.BaseContentVirtualChild) {
                return getFindableDefinition(((NamedComponentDefinition.BaseContentVirtualChild) dn).getDelegate());
            } else {
                return null;
            }
        }
        // prefer the defining NamedComponent
        NamedComponent nc = getDefiningNamedComponent(dn);
        if (nc != null)
            return nc;
        // Next try to find the content definition, if it differs from dn itself
        DefinedInConfigFile contentDef = getFindableContentDefinition(dn,
                false // skip types in the schema for schemas
        , true // allow concrete models
        );
        // When the content definition is dn itself, it is passed over so the inclusion lookup can
        // find the enclosing definition.
        if (contentDef != null && contentDef != dn)
            return contentDef;
        return getFindableInclusionDefinition(dn);
    }

    public static DadNode getSimpleContentNode(DadNode parent) {
        // Simple content is stored as the "#value" DOM child.
        Object lazyList = parent.getDomChildren("#value");
        return getNonProhibited(lazyList);
    }

    static DadNode getNonProhibited(Object lazyList) {
        // LazyList handles both a single entry and a list. The first child whose maxOccurs is not
        // 0 (not prohibited) is returned, and null if every child is prohibited.
        for (int i = 0, count = LazyList.size(lazyList); i < count; i++) {
            DomChildOrAttribute dc = (DomChildOrAttribute) LazyList.get(lazyList, i);
            if (dc.dadNode.getMaxOccurs().getValue() != 0) {
                return dc.dadNode;
            }
        }
        return null;
    }

    /**
     * This is a non-standard Catalog method.
     */
    public static DomChildOrAttribute getEquivalentMappingViewNodes(OverriddenDadNode node) {
        // Only a base whose mapping-view content is a concrete model can have equivalent view
        // nodes.
        DadNode base = node.getBaseNode();
        ComplexContentInterface cci = base.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
        if (!(cci instanceof ConcreteModel)) {
            return null;// the base is not an alternation
        }
        DomChildOrAttribute baseDC = null;
        ConcreteModel ccm = (ConcreteModel) cci;
        // For a type override on a named component's model, the model of the node without an
        // override is used. The base is recorded as an invisible ancestor unless the base is
        // itself an override, because the recursion below supplies those ancestors.
        if (node instanceof TypeOverriddenDadNode) {
        	DadNode subgroupBase;

            if (ccm.getDefiningConfigObject() instanceof NamedComponent) {
            	subgroupBase = ccm.getNodeForNoOverride();
                if (subgroupBase == null) {
                    return null;
                }
                cci = subgroupBase.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
                if (!(cci instanceof ConcreteModel)) {
                    return null;
                }
                ccm = (ConcreteModel) cci;
                baseDC = new DomChildOrAttribute();
                baseDC.dadNode = subgroupBase;
                if (!(base instanceof OverriddenDadNode)) {
                    baseDC.invisibleAncestors = new DadNode[] { base };
                }
            }

        }
        // Nested overrides are resolved recursively, and the deeper result's ancestors are put in
        // front of any recorded here.
        if (base instanceof OverriddenDadNode) {
            OverriddenDadNode roBase = (OverriddenDadNode) base;
            DomChildOrAttribute subDC = getEquivalentMappingViewNodes(roBase);
            if (subDC == null) {
                return null;
            }
            if (baseDC == null) {
                baseDC = subDC;
            } else {
                merge(baseDC, subDC);
            }
        }
        // The config file of the overriding definition chooses which concrete choice of the model
        // applies.
        ConfigFile cf = node.getOverridingDefinition().getDefiningConfigObject().getConfigFile();
        DomChildOrAttribute dc = ccm.getConcreteChoice(cf);
        if (dc == null) {
            return null;
        }
        // The base's chain goes in front of the chosen choice's own invisible ancestors, so the
        // outermost ancestor comes first.
        if (baseDC != null) {
            merge(dc, baseDC);
        } else {
            merge(dc, base);
        }
        return dc;
    }

    private static DadNode getEquivalentMappingViewNode(OverriddenDadNode node) {
        // Single-level form of getEquivalentMappingViewNodes: it does not follow nested bases or
        // keep invisible ancestors.
        DadNode base = node.getBaseNode();
        ComplexContentInterface cci = base.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
        if (!(cci instanceof ConcreteModel)) {
            return null;// the base is not an alternation
        }
        ConcreteModel ccm = (ConcreteModel) cci;
        ConfigFile cf = node.getOverridingDefinition().getDefiningConfigObject().getConfigFile();
        DomChildOrAttribute dc = ccm.getConcreteChoice(cf);
        return (dc == null) ? null : dc.dadNode;
    }

    /**
     * This is a non-standard Catalog method.
     */
    public static ComplexContentInterface dgetComplexContent(short usage, OverriddenDadNode node) {
        // Runtime-tree content is refused here; only view trees go through the mapping-view node.
        if (usage == DadNode.RUNTIME_TREE) {
            throw new IllegalArgumentException("" + usage);
        }
        DadNode viewDad = DadNodeUtils.getEquivalentMappingViewNode(node);
        if (viewDad == null) {
            // When no equivalent view node exists, an empty sequence is returned instead of null.
            return EmptyComplexContent.getInstance(Compositor.SEQUENCE_COMPOSITOR);
        }
        return viewDad.dgetComplexContent(usage);
    }

    /**
     * Prepends baseDC's invisible ancestors and node to dc's invisible ancestors.
     */
    static void merge(DomChildOrAttribute dc, DomChildOrAttribute baseDC) {
        int thisAncestorCount = (dc.invisibleAncestors == null) ? 0 : dc.invisibleAncestors.length,
                baseAncestorCount = (baseDC.invisibleAncestors == null) ? 0
                        : baseDC.invisibleAncestors.length;
        // The new array holds baseDC's ancestors, then baseDC's node, then dc's own ancestors. For
        // example, base ancestors [A] with node B, and dc ancestors [C], give [A, B, C].
        DadNode[] mergedAncestors = new DadNode[baseAncestorCount + thisAncestorCount + 1];
        if (baseAncestorCount > 0) {
            System.arraycopy(baseDC.invisibleAncestors, 0, mergedAncestors, 0, baseAncestorCount);
        }
        mergedAncestors[baseAncestorCount] = baseDC.dadNode;
        if (thisAncestorCount > 0) {
            System.arraycopy(dc.invisibleAncestors, 0, mergedAncestors, baseAncestorCount + 1, thisAncestorCount);
        }
        dc.invisibleAncestors = mergedAncestors;
    }

    /**
     * Prepends base to dc's invisible ancestors.
     */
    static void merge(DomChildOrAttribute dc, DadNode base) {
        int thisAncestorCount = (dc.invisibleAncestors == null) ? 0 : dc.invisibleAncestors.length;
        // One extra slot puts base at the front: ancestors [C] with base B give [B, C].
        DadNode[] mergedAncestors = new DadNode[thisAncestorCount + 1];
        mergedAncestors[0] = base;
        if (thisAncestorCount > 0) {
            System.arraycopy(dc.invisibleAncestors, 0, mergedAncestors, 1, thisAncestorCount);
        }
        dc.invisibleAncestors = mergedAncestors;
    }

    // sets up the property set of fs, inheriting from the parser/converter defaults or the referenced definition
    static void makePropertySet(FormatSpecifications fs, TypeSpecification ts) {
        DadNode dadNode = ComponentDefinition.getDadNode(fs);
        MessageDefinitionGroup mdgForParser = dadNode.getDefiningGroup();
        // An XML group's type with no defined BOT name inherits nothing, and the property set is
        // built with no base.
        if ((mdgForParser != null) && mdgForParser.isXML() && (ts.dgetDefinedBOTName() == null)) {
            fs.makePropertySet((FormatSpecifications) null);
            return;
        }
        TypeDefinition td = ts.getTypeDefinition();
        if (td != null) {
            BusinessObjectTypeReference botRef = td.getBusinessObjectTypeReference();
            DefaultParser dp = null;
            // The parser is chosen by what is being defined: a message uses the group's message
            // parser, a BOT-typed definition the default parser, and complex content the complex
            // parser.
            if (mdgForParser != null) {
                if (dadNode instanceof MessageDefinition) {
                    dp = mdgForParser.dgetEffectiveDefaultParserMessage();
                } else if (botRef != null) {
                    dp = mdgForParser.getDefaultParser();
                } else if (td.getComplexContent() != null) {
                    dp = mdgForParser.dgetEffectiveDefaultParserComplex();
                }
            }
            DefaultConverter dc = null;
            if (botRef != null) {
                String botName = botRef.toString();
                DefinitionGroup dgForConverter;
                if (mdgForParser != null) {
                    // For BOT-typed definitions in a group, dp is set again to the group's default
                    // parser, replacing any choice made above.
                    dp = mdgForParser.getDefaultParser();
                    dgForConverter = mdgForParser;
                } else {
                    dgForConverter = DefinitionGroup.getGroupForObject(fs);
                }
                // The converter invocation is looked up by BOT name in the node's group, or in the
                // group that owns fs when the node has none.
                dc = (dgForConverter == null) ? null : dgForConverter.dgetConverterInvocation(botName);
            }

            fs.makePropertySet(dp, dc);
        } else {
            // otherwise pick up inheritance from the component type definition.
            SmartReference ref = null;
            // Without a type definition, inheritance comes from the named type reference, or else
            // from a component's substitution group reference. Having neither reference nor
            // substitution group is an error, but a substitution group on a node that is not a
            // component simply leaves nothing to inherit.
            NamedComponentTypeReference nctRef = ts.getNamedTypeReference();
            if (nctRef != null) {
                ref = nctRef;
            } else if (ts.getSubstitutionGroup() == null) {
                throw new IllegalStateException("Could not determine Component Definition reference");
            } else if (dadNode instanceof NamedComponent) {
                ref = ((NamedComponent) dadNode).getSubstitutionGroupReference();
            }
            FormatSpecifications baseFS = null;
            // Unusable or unresolved references are skipped, so the property set is then built
            // with no base.
            if ((ref != null) && !ref.isUnusable()) {
                ComponentDefinition referee = (ComponentDefinition) ref.getObject();
                if (referee != null) {
                    baseFS = referee.getFormatSpecifications();
                }
            }
            fs.makePropertySet(baseFS);
        }
    }    

    public static Iterator<DadNode> getBreadthFirstIterator(DadNode dn, short usage) {
        return new BreadthFirstIterator(dn, usage);
    }
    
    /**
     * Children are added to the queue only when their parent is returned by next, so the tree is
     * read lazily as iteration goes on.
     */
    private static class BreadthFirstIterator implements Iterator<DadNode> {
        /**
         * FIFO order gives breadth-first traversal. The starting node is queued even if it is
         * null.
         */
        Queue _queue = new Queue();
        short _usage;
        
        BreadthFirstIterator(DadNode dn, short usage) {
            _queue.enqueue(dn);
            _usage = usage;
        }
        
        public boolean hasNext() {
            return !_queue.isEmpty();
        }

        public DadNode next() {
            if (_queue.isEmpty())
                throw new NoSuchElementException();
            // For root R with children A and B, where A has child C, the order is R, A, B, C.
            DadNode dn = (DadNode)_queue.dequeue();
            ComplexContentInterface cci = dn.dgetComplexContent(_usage);
            // Nodes with no complex content in the chosen usage add no children.
            int count = (cci == null ? 0 : cci.dgetChildCount());
            for (int i = 0; i < count; i++) {
                _queue.enqueue(cci.dgetChild(i));
            }
            return dn;
        }

        public void remove() {
            // The traversal is read-only, so removal is not supported.
            throw new UnsupportedOperationException();
        }
    }

}
