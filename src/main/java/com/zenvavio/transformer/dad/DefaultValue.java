package com.zenvavio.transformer.dad;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.ValueGeneratorInfoReference;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.ValueGenerator;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.ComponentValueConstraint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * For detailed notes on the semantics of DefaultValue see {@link #getDefaultConstant()}.
 * <p>
 * This class manages default value information for DAD nodes.  The payload value
 * of TEXT, ELEMENT and ATTRIBUTE nodes are the only type of node that can have
 * this information attached.
 * </p>
 */
public class DefaultValue
    extends ConfigObject
    implements PotentiallyUnusable
{

    /**
     * The DEFAULT_CONSTANT property - Default Constant. Can be <code>null</code>
     */
    private Literal _defaultConstant;
    private Literal _fixedConstant;
    private ValueGeneratorInfoReference _defaultGeneratorReference;

    /**
     * Get the literal string that represents the default non-fixed value
     * of this DAD node.
     * <p>
     * The concept of a default value pertains to XML nodes upon which the xsd:default
     * attribute is specified.  The default value is the value given to the node
     * (if and) only if the corresponding node does not appear in the message instance.
     * </p>
     * <p>
     * The default non-fixed value is represented as a Literal.
     * </p>
     *
     * @return The default non-fixed value for this DAD node.  Will be <code>null</code>
     * if this node does not have a default non-fixed value.
     * @see #getFixedConstant()
     * @see #getDefaultGeneratorReference()
     */
    public Literal getDefaultConstant() {
        return _defaultConstant;
    }

    /**
     * Set the default literal constant for this DAD node.
     *
     * @param aValue     the value to specify.
     * @param originator the configuration updater initiating the change. Can be <code>null</code>.
     * @see #getDefaultConstant()
     */
    public void setDefaultConstant(Literal aValue, ConfigUpdater originator) {
        // Starts by assuming a plain value change. If an existing choice is being displaced, the
        // field name switches to that choice's name so that a choice-replaced event is fired
        // instead.
        String oldFieldName = "DefaultConstant";
        Literal existing = getDefaultConstant();
        Object existingChoice = null;
        // The exclusion applies only when moving from unset to set after construction. During
        // decoding, fields are loaded one by one, and clearing others there would drop data
        // already read.
        if (aValue != null &&
                existing == null &&
                !isUnderConstruction()) {
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                // The current choice is being replaced
                // so no other events will be generated for the
                // choice to be finished.
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished();
                }
                clearAllChoices();
            }
        }
        _defaultConstant = aValue;
        // Also true when no other choice existed, which covers plain sets, clears and replacements
        // of the same field.
        if ("DefaultConstant".equals(oldFieldName)) {
            fireChangedNotification(
                "DefaultConstant",
                -1,
                existing,
                aValue, originator);
        } else {
            fireChoiceReplacedNotification(
                oldFieldName,
                "DefaultConstant",
                existingChoice,
                aValue, originator);
        }
    }

    public Literal getFixedConstant() {
        return _fixedConstant;
    }

    /**
     * Follows the same choice rules as setDefaultConstant.
     */
    public void setFixedConstant(Literal aValue, ConfigUpdater originator) {
        String oldFieldName = "FixedConstant";
        Literal existing = getFixedConstant();
        Object existingChoice = null;
        if (aValue != null &&
                existing == null &&
                !isUnderConstruction()) {
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                // The current choice is being replaced
                // so no other events will be generated for the
                // choice to be finished.
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished();
                }
                clearAllChoices();
            }
        }
        _fixedConstant = aValue;
        if ("FixedConstant".equals(oldFieldName)) {
            fireChangedNotification(
                "FixedConstant",
                -1,
                existing,
                aValue, originator);
        } else {
            fireChoiceReplacedNotification(
                oldFieldName,
                "FixedConstant",
                existingChoice,
                aValue, originator);
        }
    }

    public ValueGeneratorInfoReference getDefaultGeneratorReference() {
        return _defaultGeneratorReference;
    }

    /**
     * Follows the same choice rules as setDefaultConstant. In addition, the outgoing reference is
     * finished and the reference state is updated.
     */
    public void setDefaultGeneratorReference(ValueGeneratorInfoReference aValue, ConfigUpdater originator) {
        assert (aValue == null || aValue.getContainingObject() == this);
        String oldFieldName = "DefaultGenerator";
        ValueGeneratorInfoReference existing = getDefaultGeneratorReference();
        Object existingChoice = null;
        if (aValue != null &&
                existing == null &&
                !isUnderConstruction()) {
            existingChoice = getCurrentChoice();
            if (existingChoice != null) {
                oldFieldName = getXmlConfigNameOfCurrentChoice();
                // The current choice is being replaced
                // so no other events will be generated for the
                // choice to be finished.
                if (existingChoice instanceof Finishable) {
                    ((Finishable) existingChoice).finished();
                }
                clearAllChoices();
            }
        }
        // This is the same field's previous reference. If a different choice was displaced above,
        // existing is null here, because that path requires existing == null.
        if (existing != null) {
            existing.finished();
        }
        _defaultGeneratorReference = aValue;
        setReferenceState(aValue);
        if ("DefaultGenerator".equals(oldFieldName)) {
            fireChangedNotification(
                "DefaultGenerator",
                -1,
                existing,
                aValue, originator);
        } else {
            fireChoiceReplacedNotification(
                oldFieldName,
                "DefaultGenerator",
                existingChoice,
                aValue, originator);
        }
    }

    public void setDefaultGeneratorReference(String aName, ConfigUpdater originator) {
        ValueGeneratorInfoReference ref = null;
        if (aName != null) {
            ref = new ValueGeneratorInfoReference(this, aName);
        }
        setDefaultGeneratorReference(ref, originator);
    }

    /**
     * The precedence order is default constant, then fixed constant, then generator. Normally at
     * most one is set, since the setters clear the others.
     */
    public Object getCurrentChoice() {
        Object choice;
        choice = getDefaultConstant();
        if (choice != null) {
            return choice;
        }

        choice = getFixedConstant();
        if (choice != null) {
            return choice;
        }

        choice = getDefaultGeneratorReference();
        if (choice != null) {
            return choice;
        }

        return null;
    }

    public String getXmlConfigNameOfCurrentChoice() {
        if (getDefaultConstant() != null) {
            return "DefaultConstant";
        }

        if (getFixedConstant() != null) {
            return "FixedConstant";
        }

        if (getDefaultGeneratorReference() != null) {
            return "DefaultGenerator";
        }

        return null;
    }

    private void clearAllChoices() {
        _defaultConstant = null;
        _fixedConstant = null;
        _defaultGeneratorReference = null;
    }


    @Override
    public void init() {
        /* Clear all choices */
        _defaultConstant = null;
        _fixedConstant = null;
        _defaultGeneratorReference = null;
    }

    @Override
    protected void endConstructionImpl(
        ConfigDecodableDecoder decoder,
        ConfigDecodable parent) throws
        ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        // true is passed here, where DefaultParser passes false; the flag covers the choice fields
        // declared in makeDefaultValueDescriptors.
        ConfigObject.endConstruction(
            DefaultValueDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
            DefaultValueDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
            true,
            this);
    }

    private static class DefaultValueDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
            DefaultValue.class,
            null,
            DefaultValue.makeDefaultValueDescriptors(), null
        );
    }

    /**
     * All three descriptors share the same group and cardinality numbers. This matches their
     * treatment as one choice.
     */
    private static Collection<XMLFieldDescriptor> makeDefaultValueDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<>();
        l.add(new XMLFieldDescriptor(
            "DefaultConstant", "tmd:Literal",
            XMLFieldDescriptor.ELEMENT_REP,
            1, 1));
        l.add(new XMLFieldDescriptor(
            "FixedConstant", "tmd:Literal",
            XMLFieldDescriptor.ELEMENT_REP,
            1, 1));
        l.add(new XMLFieldDescriptor(
            "DefaultGenerator", "tmd:ValueGeneratorInfoReference",
            XMLFieldDescriptor.ELEMENT_REP,
            1, 1));
        return l;
    }

    /**
     * Get the field descriptors for this concrete class.
     *
     * @return the field descriptors.
     */
    protected static OrderedXMLFieldDescriptors getDefaultValueDescriptors() {
        return DefaultValueDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    /**
     * Get the field descriptors associated with this instance.
     *
     * @return The descriptors for the properties that this object exposes to
     *         the configuration system.
     */
    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getDefaultValueDescriptors();
    }

    /**
     * Return the smart references contained in this object.
     * The order of the elements in the array is unspecified and may
     * be changed in the future.
     *
     * @return the array of smart references, possibly an empty array.
     */
    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        Object list = super.getFieldValuesOfTypeSmartReference();

        // Only the generator is a smart reference. The two literals are reported through
        // getFieldValuesOfTypeSimple.
        if (_defaultGeneratorReference != null) {
            list = LazyList.add(list, _defaultGeneratorReference);
        }

        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SMARTREF_ARRAY;
        } else if (list instanceof SmartReference[]) {
            // Cast is nasty but LazyList is
            // not type safe
            return (SmartReference[]) list;
        } else {
            SmartReference[] a = new SmartReference[size];
            for (int i = 0; i < size; i++) {
                a[i] = (SmartReference) LazyList.get(list, i);
            }
            return a;
        }
    }

    /**
     * Return the simple (non-ConfigObject) child objects contained in this
     * object. The order of the elements in the array is unspecified and may
     * be changed in the future.
     *
     * @return the array of simple child objects, possibly an empty array.
     */
    @Override
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();

        if (_defaultConstant != null) {
            list = LazyList.add(list, _defaultConstant);
        }

        if (_fixedConstant != null) {
            list = LazyList.add(list, _fixedConstant);
        }

        int size = LazyList.size(list);
        if (size == 0) {
            return EMPTY_SIMPLE_ARRAY;
        } else if (list instanceof ValidatedValue[]) {
            // Cast is nasty but LazyList is
            // not type safe
            return (ValidatedValue[]) list;
        } else {
            ValidatedValue[] a = new ValidatedValue[size];
            for (int i = 0; i < size; i++) {
                a[i] = (ValidatedValue) LazyList.get(list, i);
            }
            return a;
        }
    }

    /**
     * The generator is called on every request, so repeated calls can give different strings.
     * Returns null when no choice is set or the generator did not resolve.
     */
    public String rgetDefaultString() {
        if (_defaultConstant != null) {
            return _defaultConstant.toString();
        }
        if (_fixedConstant != null) {
            return _fixedConstant.toString();
        }
        if (d_dvg != null) {
            return d_dvg.generateValue().toString();
        }
        return null;
    }

    /**
     * The value parsed from the literal is used only when no generator resolved. It is null if no
     * converter existed or parsing failed.
     */
    public Object rgetDefaultObject() {
        if (d_dvg != null) {
            return d_dvg.generateValue();
        } else {
            return d_defaultObject;
        }
    }

    /* ======== Design Time Cache ======== */

    private ValueGeneratorInfo d_dvgInfo;
    private ValueGenerator d_dvg;
    private Object d_defaultObject;

    @Override
    protected void buildDesignTime1PreChildren() {
        ValueGeneratorInfoReference effectiveDVGRef = _defaultGeneratorReference;

        if (effectiveDVGRef != null) {
            d_dvgInfo = (ValueGeneratorInfo) effectiveDVGRef.getObject();
            if (d_dvgInfo != null) {
                d_dvg = (ValueGenerator) d_dvgInfo.dgetInstance();
            }
        }
    }

    @Override
    public void unbuildDesignTime() {
        d_dvgInfo = null;
        d_dvg = null;
    }

    @Override
    protected void buildDesignTime2PostChildren() {
        // An object not attached to a DAD node is left unchecked.
        DadNode dn = ComponentDefinition.getDadNode(this);
        if (dn == null) {
            return;
        }
        if (!isApplicableToDadNode(dn)) {
            // The argument 3 to dgetComplexContent picks the complex-content kind this check looks
            // for. A non-null result means the node is complex.
            if (dn.dgetComplexContent(DadNode.RUNTIME_TREE) != null) {
                setUnusable("Complex types cannot have a default or fixed value");
            } else {
                setUnusable("Default and fixed values can only be used for TEXT, ELEMENT and ATTRIBUTE");
            }
        } else {
            Literal literal = _defaultConstant;
            if (literal == null) {
                literal = _fixedConstant;
            }
            if (literal != null) {
                // The usability flag is reset before parsing, so a literal fixed since the last
                // build stops reporting its old error.
                literal.setUsable();
                Converter con = dn.dgetConverter();
                if (con != null) {
                    try {
                        d_defaultObject = con.objectFromString(literal.toString());
                    } catch (BotConstructionException bce) {
                        // A conversion failure marks the literal unusable and clears
                        // d_defaultObject.
                        d_defaultObject = null;
                        literal.setUnusable(bce.getLocalizedMessage());
                    }
                }
            } else if (_defaultGeneratorReference != null) {
                _defaultGeneratorReference.setUsable();
                if (d_dvg != null) {
                    BusinessObjectType bot = dn.dgetBOT();
                    // A node without a BOT skips the consistency check, and the generator is
                    // accepted.
                    if (bot != null &&
                        !bot.getBOTValueAdapter().isInputConsistent(d_dvg.getObjectClass())) {
                        _defaultGeneratorReference.setUnusable(
                            "ValueGenerator is not consistent with Business Object Type " + bot.getName());
                    }
                }
            }
        }
        checkPrimitiveProblems();
    }

    @Override
    public void setUsable(Object scope) {
        // Targets the same choice that isUnusable reads, checked in the same order, so the
        // usability state is set and read on the same object.
        if (_defaultConstant != null) {
            _defaultConstant.setUsable(scope);
        } else if (_defaultGeneratorReference != null) {
            _defaultGeneratorReference.setUsable(scope);
        } else if (_fixedConstant != null) {
            _fixedConstant.setUsable(scope);
        }
    }

    @Override
    public void setUnusable(String errorMessage, Object scope) {
        if (_defaultConstant != null) {
            _defaultConstant.setUnusable(errorMessage, scope);
        } else if (_defaultGeneratorReference != null) {
            _defaultGeneratorReference.setUnusable(errorMessage, scope);
        } else if (_fixedConstant != null) {
            _fixedConstant.setUnusable(errorMessage, scope);
        }
    }

    @Override
    public void setUnusable(String message) {
        setUnusable(message, "DEFAULT");
    }

    @Override
    public void setUsable() {
        setUsable("DEFAULT");
    }

    @Override
    public boolean isUnusable() {
        if (_defaultConstant != null) {
            return _defaultConstant.isUnusable();
        }
        if (_defaultGeneratorReference != null) {
            return _defaultGeneratorReference.isUnusable();
        }
        if (_fixedConstant != null) {
            return _fixedConstant.isUnusable();
        }
        return false;
    }

    /**
     * A node qualifies only if it has an effective BOT name and its schema-equivalent kind is 0,
     * 10 or 1. Every other kind is rejected.
     */
    public static boolean isApplicableToDadNode(DadNode node) {
        final int tse = node.getSchemaEquivalentAsInt();
        boolean isSimple = node.dgetEffectiveBOTName() != null;
        // Only the schema-equivalent kinds that can carry a value qualify
        switch (tse) {
            case SchemaEquivalent.ELEMENT:
            case SchemaEquivalent.TEXT:
                return isSimple;
            case SchemaEquivalent.ATTRIBUTE:
                return isSimple;
            default:
                return false;
        }
    }

    public ComponentValueConstraint getValueConstraintComponent() {
        if (_defaultConstant != null) {
            return ComponentValueConstraint.defaultValueConstraint(_defaultConstant.toString());
        } else if (_fixedConstant != null) {
            return ComponentValueConstraint.fixedValueConstraint(_fixedConstant.toString());
        } else {
            return null;
        }
    }

    /**
     * Generator-backed defaults return the same code as a default constant. With no choice set
     * this throws, so callers must first confirm that a choice exists.
     */
    public byte determineValueOrigin() {
        if (getDefaultConstant() != null) {
            return SimpleNode.DEFAULT;
        }

        if (getFixedConstant() != null) {
            return SimpleNode.FIXED;
        }

        if (getDefaultGeneratorReference() != null) {
            return SimpleNode.DEFAULT;
        }

        throw new IllegalStateException("Value origin not recognised");
    }
}
