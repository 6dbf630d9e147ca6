/*
 * Holds one of four alternative value sources for a mapping term: a path into data, a literal, a
 * reference to a value generator, or an explicit null. The setters keep the alternatives mutually
 * exclusive once construction is over and announce each change as a field change or a choice
 * replacement. At design time, buildDesignTime2PostChildren derives the d_ fields (value class,
 * converter, DadNode, simple or complex), and the validate methods then report problems through
 * setUnusable, which routes them to whichever alternative is set. At run time, rsetAER must run
 * first to fix the r_ flags and rule set. After that, rgetObject, rgetString, rgetSource and the
 * node accessors read or create data, applying defaults, sentinels or maybeThrow.
 */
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
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.simpletypes.ComparisonConditionOperator;
import com.zenvavio.transformer.dad.simpletypes.Empty;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.ValueGeneratorType;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.dad.smartreferences.ValueGeneratorInfoReference;
import com.zenvavio.transformer.mom.AbstractMomPath;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomPath;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.BOTValueAdaptorUtils;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.mom.dom.DataStateExceptionNST;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.ValueGenerator;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;
import com.zenvavio.util.ClassName;
import com.zenvavio.validation.ValidatedValue;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

//
// Class that defines a node for use in a DTGA setting
//
public class NodeSpec extends ConfigObject implements PotentiallyUnusable {
	//
	// Private fields
	//
	
    private PathNodeSpec _pathNodeSpec;
    /**
     * Outside construction the setters clear the other three alternatives when one goes from null
     * to set, so at most one of these four fields is normally non-null; getCurrentChoice decides
     * which one counts.
     */
    private Literal _literal;
    private ValueGeneratorInfoReference _valueGeneratorReference;
    private Empty _nullValue;
	
	//// Accessor methods for _pathNodeSpec

	public PathNodeSpec getPathNodeSpec() {
		return _pathNodeSpec;
	}
	
	/**
	 * Replaces the path alternative. When going from no path to a path outside construction, the
	 * previous choice of any kind is finished and cleared first. The notification then reports a
	 * replacement of that choice rather than a plain change of this field.
	 */
	public void setPathNodeSpec(PathNodeSpec aValue, ConfigUpdater originator) {
		PathNodeSpec existing = getPathNodeSpec();
		String oldFieldName = "PathNodeSpec";
		Object existingChoice = null;
		// The clearing only happens on a transition from null to non-null. Setting null, or
		// replacing one path with another, leaves the other alternatives untouched.
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = this.getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				this.clearAllChoices();
			}
		}
		//
		if (existing != null) {
			// The outgoing path spec is finished before the field is overwritten, so it stops
			// acting as a child of this object.
			existing.finished();
		}
		_pathNodeSpec = aValue;
		if (aValue != null) {
			// The new path spec is attached as a child under the same field name used in the
			// descriptors and notifications, and its state is fed into this object's child state.
			aValue.setContainingObject(this, "PathNodeSpec");
		    setChildState(aValue);
		}
		//
		if ("PathNodeSpec".equals(oldFieldName)) {
			fireChangedNotification("PathNodeSpec", -1, existing, aValue, originator);
		} else {
			this.fireChoiceReplacedNotification(oldFieldName, "PathNodeSpec", existingChoice, aValue, originator);
		}
	}
	//// Accessor methods for _literal

	public Literal getLiteral() {
		return _literal;
	}
	
	/**
	 * Same switching pattern as setPathNodeSpec, except that the outgoing literal is not finished
	 * and the new literal is not attached as a child, since literals are simple values rather than
	 * nested objects.
	 */
	public void setLiteral(Literal aValue, ConfigUpdater originator) {
		Literal existing = getLiteral();
		String oldFieldName = "Literal";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = this.getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				this.clearAllChoices();
			}
		}
		_literal = aValue;
		//
		if ("Literal".equals(oldFieldName)) {
			// The -1 passed here, as in the other setters, is the same value every setter uses for
			// these single-valued fields.
			fireChangedNotification("Literal", -1, existing, aValue, originator);
		} else {
			this.fireChoiceReplacedNotification(oldFieldName, "Literal", existingChoice, aValue, originator);
		}
	}
	//// Accessor methods for _valueGeneratorReference

	public ValueGeneratorInfoReference getValueGeneratorReference() {
		return _valueGeneratorReference;
	}
	
	public void setValueGeneratorReference(ValueGeneratorInfoReference aValue, ConfigUpdater originator) {
	    // The reference must already name this node spec as its container; the String overload
	    // below builds references that way.
	    assert( aValue == null || aValue.getContainingObject() == this );
		ValueGeneratorInfoReference existing = getValueGeneratorReference();
		String oldFieldName = "ValueGeneratorReference";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = this.getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				this.clearAllChoices();
			}
		}
		//
		if (existing != null) {
			// The outgoing reference is finished before being dropped, as with the path spec.
			existing.finished();
		}
		_valueGeneratorReference = aValue;
		// Reference state is updated even when aValue is null, which mirrors setChildState for the
		// path alternative.
		setReferenceState(aValue);
		//
		if ("ValueGeneratorReference".equals(oldFieldName)) {
			fireChangedNotification("ValueGeneratorReference", -1, existing, aValue, originator);
		} else {
			this.fireChoiceReplacedNotification(oldFieldName, "ValueGeneratorReference", existingChoice, aValue, originator);
		}
	}
	
	/**
	 * A null name clears the generator alternative. Any other name becomes a new reference owned
	 * by this node spec, which satisfies the assertion in the other overload.
	 */
	public void setValueGeneratorReference(String aName, ConfigUpdater originator) {
	    ValueGeneratorInfoReference ref = null;
	    if ( aName != null ) {
	        ref = new ValueGeneratorInfoReference(this, aName);
	    }
		setValueGeneratorReference(ref, originator);
	}
	//// Accessor methods for _nullValue

	public Empty getNullValue() {
		return _nullValue;
	}
	
	/**
	 * Same pattern as setLiteral. The Empty value marks the explicit NULL choice, and only whether
	 * it is null or not matters elsewhere in this class.
	 */
	public void setNullValue(Empty aValue, ConfigUpdater originator) {
		Empty existing = getNullValue();
		String oldFieldName = "NullValue";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = this.getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable)existingChoice).finished();
				}
				this.clearAllChoices();
			}
		}
		_nullValue = aValue;
		if ("NullValue".equals(oldFieldName)) {
			fireChangedNotification("NullValue", -1, existing, aValue, originator);
		} else {
			this.fireChoiceReplacedNotification(oldFieldName, "NullValue", existingChoice, aValue, originator);
		}
	}
    
    /**
     * Checks the alternatives in a fixed order: path, literal, generator, null. If more than one
     * is set, which the setters allow during construction, the path wins and the rest are
     * shadowed.
     */
    public Object getCurrentChoice() {
        if ( this.getPathNodeSpec() != null ) {
            return this.getPathNodeSpec();
        }
        if ( this.getLiteral() != null ) {
            return this.getLiteral();
        }
        if ( this.getValueGeneratorReference() != null ) {
            return this.getValueGeneratorReference();
        }
        if ( this.getNullValue() != null ) {
            return this.getNullValue();
        }
        return null;
    }
    /**
     * Uses the same order as getCurrentChoice and returns the XML field names that the setters
     * pass to the replacement notification; it returns null when nothing is chosen.
     */
    public String getXmlConfigNameOfCurrentChoice() {
        if ( this.getPathNodeSpec() != null ) {
            return "PathNodeSpec";
        }
        if ( this.getLiteral() != null ) {
            return "Literal";
        }
        if ( this.getValueGeneratorReference() != null ) {
            return "ValueGeneratorReference";
        }
        if ( this.getNullValue() != null ) {
            return "NullValue";
        }
        return null;
    }
    
    /**
     * Nulls the fields directly with no finishing and no notification. The setters finish the old
     * choice themselves before calling this and notify afterwards.
     */
    private void clearAllChoices() {
        _pathNodeSpec = null;
        _literal = null;
        _valueGeneratorReference = null;
        _nullValue = null;
    }
	
    /**
     * Resets to the state with no choice made, so getCurrentChoice returns null until a setter
     * runs.
     */
    public void init() {
		_pathNodeSpec = null;
		_literal = null;
		_valueGeneratorReference = null;
		_nullValue = null;
	}
    /**
     * The superclass finishes its own fields first. This class then completes construction against
     * its own local descriptors and offset from the shared container.
     */
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(NodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), NodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), true, this);
    }
    /**
     * Holder idiom: the JVM builds the descriptor container only when this nested class is first
     * touched, which is the first call to getNodeSpecDescriptors or endConstructionImpl.
     */
    private static class NodeSpecDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER
           = new DescriptorsContainer(NodeSpec.class, null, makeNodeSpecDescriptors(), null);
    }
    /**
     * Maps each of the four alternatives to its XML element, in the same order getCurrentChoice
     * checks them. The generator field is stored under the element name
     * tmd:ValueGeneratorInfoReference and the null value under tmd:Empty.
     */
    private static Collection<XMLFieldDescriptor> makeNodeSpecDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("PathNodeSpec", "tmd:PathNodeSpec", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("Literal", "tmd:Literal", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("ValueGeneratorReference", "tmd:ValueGeneratorInfoReference", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        l.add(new XMLFieldDescriptor("NullValue", "tmd:Empty", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
        return l;
        
    }
    protected static OrderedXMLFieldDescriptors getNodeSpecDescriptors() {
        return NodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }
	protected OrderedXMLFieldDescriptors getDescriptors() {
	    return getNodeSpecDescriptors();
    }
	
	/**
	 * Adds the path spec, the only nested config object here, to what the superclass reports.
	 * Literal and null go to the simple list and the generator to the smart-reference list.
	 */
	protected ConfigObject[] getFieldValuesOfTypeNested() {
	    Object list = super.getFieldValuesOfTypeNested();
		if (_pathNodeSpec != null) { list = LazyList.add(list, _pathNodeSpec); }
		//
		int size = LazyList.size(list);
		// When nothing was collected, a shared empty array is returned instead of allocating one.
		if (size == 0) return EMPTY_NESTEDOBJ_ARRAY;
		// If LazyList already holds a ConfigObject array it is handed back as is; otherwise the
		// items are copied one by one into a new array of the right size.
		if (list instanceof ConfigObject[]) return (ConfigObject[])list;
		ConfigObject[] a = new ConfigObject[size];
		for (int i = 0; i < size; i++) a[i] = (ConfigObject)LazyList.get(list, i);
		return a;
	}
	
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
	    Object list = super.getFieldValuesOfTypeSmartReference();
		// The generator reference is the only smart reference this class adds.
		if (_valueGeneratorReference != null) { list = LazyList.add(list, _valueGeneratorReference); }
		//
		int size = LazyList.size(list);
		if (size == 0) return EMPTY_SMARTREF_ARRAY;
		if (list instanceof SmartReference[]) return (SmartReference[])list;
		SmartReference[] a = new SmartReference[size];
		for (int i = 0; i < size; i++) a[i] = (SmartReference)LazyList.get(list, i);
		return a;
	}
    
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        // Both the literal and the null marker count as simple validated values; at most one of
        // them is normally set.
        if (_literal != null) { list = LazyList.add(list, _literal); }
        if (_nullValue != null) { list = LazyList.add(list, _nullValue); }
        //
        int size = LazyList.size(list);
        if (size == 0) return EMPTY_SIMPLE_ARRAY;
        if (list instanceof ValidatedValue[]) return (ValidatedValue[])list;
        ValidatedValue[] a = new ValidatedValue[size];
        for (int i = 0; i < size; i++) a[i] = (ValidatedValue)LazyList.get(list, i);
        return a;
    }
//
// global constructor for NodeSpec
	
	public static NodeSpec createNewNodeSpec(NodeSpecType type){
		// New specs get the placeholder path "- Please Specify -", which dIsValueSpecified reports
		// as not yet specified.
		return createNewNodeSpec(type, "- Please Specify -");
	}

	/** @deprecated */
	@Deprecated
	public static NodeSpec createNewNodeSpec(int nodeSpecType, String pathString){
		// Kept for callers that still pass the int code, which NodeSpecType.forInt turns into the
		// enum.
		return createNewNodeSpec(NodeSpecType.forInt(nodeSpecType), pathString);
	}

	public static NodeSpec createNewNodeSpec(NodeSpecType type, String pathString){
		NodeSpec nodeSpec = new NodeSpec();
		initialiseNodeSpec(nodeSpec, type, pathString);
		return nodeSpec;
	}

	/**
	 * Builds a path alternative of the given type and installs it with no originator, so the
	 * change notification carries a null updater.
	 */
	public static void initialiseNodeSpec(NodeSpec nodeSpec, NodeSpecType nodeSpecType, String pathString){
			
		PathNodeSpec pathNodeSpec = PathNodeSpec.newPathNodeSpec(nodeSpecType, pathString);
		
		nodeSpec.setPathNodeSpec(pathNodeSpec, null);

	}
    
    //
    // Truncatable interface
    //
    
    @Override
    public Truncatable getTruncatable() {
        // A path spec supplies its own display form. The other choices become fixed text: a
        // literal abc shows as "abc" with the quotes, a generator as VALUE~ followed by the
        // reference text, and the null choice as NULL. A spec with no choice at all throws.
        if ( _pathNodeSpec != null ) 
            return _pathNodeSpec.getTruncatable();
        String s;
        if ( _literal != null )
            s = "\"" + _literal.toString() + "\"";
        else if ( _valueGeneratorReference != null )
            s = "VALUE~" + _valueGeneratorReference.toString();
        else if ( _nullValue != null )
            s = "NULL";
        else 
            throw new IllegalStateException("NodeSpec is neither fish nor fowl, methinks");
        return new TruncatableLiteralString(s);
    }

	//
	// Transformer methods
	//
	
	private boolean d_contextAdded;
	/**
	 * Design-time results filled by buildDesignTime2PostChildren and the validate methods, and
	 * cleared by unbuildDesignTime. The run-time methods read them but never change them.
	 */
	private Converter d_converter;
	private ValueGenerator d_valueGenerator;
	private Class d_objectClass;
	private DadNode d_dadNode;
	/**
	 * true when the path addresses a single node; false means the path yields a child node set or
	 * repeat count.
	 */
	private boolean d_isSingleNode;
	private boolean d_isSimple;
    private boolean d_isComplex;
    /**
     * Set when the required type is a built-in BOT. It makes rgetOrCreateNode descend into a
     * complex node's #value child.
     */
    private boolean d_simpleUseIsRequired;
	/**
	 * The literal's value, first as the interpolated string and later possibly converted by
	 * validateBotReference, validateFromComparison or validateFromRepeatAction. rgetObject returns
	 * it directly for literals.
	 */
	private Object d_literalObject;
	private boolean d_destination;
    private boolean d_optional;
	/**
	 * The BOT that run-time values are converted into in rgetObject, and that anyNode destinations
	 * are narrowed to in rgetOrCreateNode. It is set only by validateBotReference.
	 */
	private BusinessObjectType d_promoteTo;
	
	/**
	 * Run-time handling flags, all set together by rsetAER. useDefault flags substitute the
	 * DadNode default value, and ignore flags suppress maybeThrow for the matching scenario.
	 */
	private ActionExceptionSet r_aerSet;
	private boolean r_aerAsCondition;
	private boolean r_useDefaultForAbsent;
	private boolean r_useDefaultForBotException;
	private boolean r_useDefaultForNull;
	private boolean r_useDefaultForEmpty;
	private boolean r_ignoreSourceAbsent;
	private boolean r_smartSkipSourceAbsent;
	private boolean r_ignoreSourceBotException;
	private boolean r_ignoreSourceNull;
	private boolean r_ignoreSourceEmpty;
    
    /**
     * Sentinel strings returned in place of a value when an absent node or a BOT exception is
     * tolerated. rgetObject compares them by identity to keep them out of BOT promotion.
     */
    public static final String ABSENT_VALUE = "** absent node **";
    public static final String NOBOT_VALUE = "** node has bot exception **";

	//
	// Sets up how absent, erroneous, null and empty values are handled at runtime
	//
	void rsetAER(ActionExceptionSet aer, boolean asCondition){
		// Chooses among three modes. In condition mode the single CONDITION_ABSENT rule governs
		// absent and BOT-exception cases, and null and empty are always ignored. For destinations
		// every problem is ignored and no defaults are used. For sources each scenario reads its
		// own effective rule.
		r_aerSet = aer;
		r_aerAsCondition = asCondition;
		// Defaults can only be used when the design-time DadNode has a default value, whatever the
		// rules say.
		boolean dv = d_dadNode != null && d_dadNode.getDefaultValue() != null;
		if (r_aerAsCondition){
			ActionExceptionRule rule = aer.getEffective(AER_Scenario.CONDITION_ABSENT);
			r_useDefaultForAbsent = dv && rule.getUseDefaultValue();
			r_useDefaultForBotException = dv && rule.getUseDefaultValue();
			r_useDefaultForNull = dv && rule.getUseDefaultValue();
			r_useDefaultForEmpty = dv && rule.getUseDefaultValue();
			// SMART_SKIP also counts as ignoring absence. A rule of SMART_SKIP gives
			// smartSkip=true and ignoreAbsent=true, while IGNORE_EXCEPTION gives smartSkip=false
			// and ignoreAbsent=true.
			r_smartSkipSourceAbsent = rule.getAction().asInt() == AER_Action.SMART_SKIP;
			r_ignoreSourceAbsent = rule.getAction().asInt() == AER_Action.IGNORE_EXCEPTION || r_smartSkipSourceAbsent;
			r_ignoreSourceBotException = rule.getAction().asInt() == AER_Action.IGNORE_EXCEPTION;
			r_ignoreSourceNull = true;
			r_ignoreSourceEmpty = true;
		} else if (d_destination){
			r_useDefaultForAbsent = false;
			r_useDefaultForBotException = false;
			r_useDefaultForNull = false;
			r_useDefaultForEmpty = false;
			r_smartSkipSourceAbsent = true;
			r_ignoreSourceAbsent = true;
			r_ignoreSourceBotException = true;
			r_ignoreSourceNull = true;
			r_ignoreSourceEmpty = true;
		} else {
			ActionExceptionRule rule = aer.getEffective(AER_Scenario.SOURCE_ABSENT);
			r_useDefaultForAbsent = dv && rule.getUseDefaultValue();
			r_smartSkipSourceAbsent = rule.getAction().asInt() == AER_Action.SMART_SKIP;
			r_ignoreSourceAbsent = rule.getAction().asInt() == AER_Action.IGNORE_EXCEPTION || r_smartSkipSourceAbsent;
			rule = aer.getEffective(AER_Scenario.SOURCE_BOT_EXCEPTION);
			r_useDefaultForBotException = dv && rule.getUseDefaultValue();
			r_ignoreSourceBotException = rule.getAction().asInt() == AER_Action.IGNORE_EXCEPTION;
			rule = aer.getEffective(AER_Scenario.SOURCE_NULL);
			r_useDefaultForNull = dv && rule.getUseDefaultValue();
			r_ignoreSourceNull = rule.getAction().asInt() == AER_Action.IGNORE_EXCEPTION;
			rule = aer.getEffective(AER_Scenario.SOURCE_EMPTY_STRING);
			r_useDefaultForEmpty = dv && rule.getUseDefaultValue();
			r_ignoreSourceEmpty = rule.getAction().asInt() == AER_Action.IGNORE_EXCEPTION;
		}
	}
	
//
// Methods available at design time
//

	public BusinessObjectType getBOT(){
		// Without a resolved DadNode, which is the case for literals, generators, null and
		// unresolved paths, there is no BOT.
		if (d_dadNode == null){
			return null;
		}
		return d_dadNode.dgetBOT();
	}
	
	/**
	 * A value counts as unspecified only while it still holds the "- Please Specify -"
	 * placeholder. A path with no path string, or the null choice, counts as specified, and a spec
	 * with no choice counts as unspecified.
	 */
	public boolean dIsValueSpecified(){
		PathNodeSpec pns = this.getPathNodeSpec();

		if (pns != null){

			Literal ps = pns.getPathString();		
			// For example, a path spec made by createNewNodeSpec(type) returns false here until
			// its path string is changed.
			return ps == null || !"- Please Specify -".equals(ps.toString());
			
		} else {

			Literal lit = this.getLiteral();
			if (lit != null)
				return !"- Please Specify -".equals(lit.toString());

			ValueGeneratorInfoReference vg = this.getValueGeneratorReference();
			if (vg != null)
				return !"- Please Specify -".equals(vg.getLocalName());

			if (this.getNullValue() != null)
				return true;
		}

		return false;
	}
	
	/**
	 * Once set, dIsDestination stops inspecting the surrounding property definitions and returns
	 * d_destination instead.
	 */
	public void dsetContextAdded(boolean value){
        d_contextAdded = value;
	}
	
	/**
	 * Returns every design-time field to its neutral value; single-node is true by default to
	 * match a spec with no path.
	 */
	protected void unbuildDesignTime() {
        d_contextAdded = false;
        d_converter = null;
        d_valueGenerator = null;
        d_dadNode = null;
        d_isSingleNode = true;
        d_isSimple = false;
        d_simpleUseIsRequired = false;
        d_objectClass = null;
        d_isComplex = false;
        d_literalObject = null;
        d_promoteTo = null;
        d_destination = false;
        d_optional = false;
	}
	/**
	 * Derives the design-time fields from the current choice. Non-path choices are first marked
	 * usable to drop errors from earlier validation. The derivation is skipped when a child is in
	 * error, which leaves the neutral values from unbuildDesignTime.
	 */
	protected void buildDesignTime2PostChildren() {
        // Resetting first means a rebuild never keeps a DadNode, class or promotion target from an
        // earlier, different choice.
        unbuildDesignTime();
        if (_literal != null) {
        	// must always be valid
			_literal.setUsable();
			checkPrimitiveProblems();
		} else if (_valueGeneratorReference != null) {
	        // must always be valid
	        _valueGeneratorReference.setUsable();
	        checkPrimitiveProblems();
	    } else if (_nullValue != null) {
	        // must always be valid
	        _nullValue.setUsable();
	        checkPrimitiveProblems();
		}
		if (!isChildInError()) {
			if (_pathNodeSpec != null) {
				Path path = _pathNodeSpec.dgetPathInNAS();
				d_isSingleNode = path.isSingleNode();
				// A repeat-count path yields an Integer count, not an addressed node, so it
				// becomes simple with no DadNode.
				if (path.isRepeatCount()){
            		// this is a special case
            		d_isSimple = true;
            		d_objectClass = Integer.class;
        		} else {
	                // Wrapper nodes are removed so the DadNode is the real addressee. A node with
	                // a BOT is simple, and a node with run-time complex content is complex; both
	                // can hold at the same time.
	                d_dadNode = DadNodeUtils.unwrapWrappers(_pathNodeSpec.dgetPathInNAS().getAddressee());
	                if (d_dadNode != null) { 
                        if(d_dadNode.dgetBOT() != null ){
                            d_objectClass = d_dadNode.dgetBOT().getValueClass();
                            d_isSimple = true;
                            d_converter = d_dadNode.dgetConverter();
                        }
						if (d_dadNode.dgetComplexContent(DadNode.RUNTIME_TREE) != null){
							d_isComplex = true;
						}
	                }
				}
			} else if (_literal != null) {
				d_isSimple = true;
				d_objectClass = String.class;
				// The literal starts out as a String; the validate methods may later replace the
				// class and object with a converted value.
				d_literalObject = _literal.getInterpolatedString();
			} else if (_valueGeneratorReference != null) {
				// If the reference does not resolve, or gives no generator instance, the spec
				// stays non-simple with no class.
				ValueGeneratorInfo vgInfo = (ValueGeneratorInfo)_valueGeneratorReference.getObject();
				if (vgInfo != null) {
					d_valueGenerator = (ValueGenerator)vgInfo.dgetInstance();
					if (d_valueGenerator != null) {
						d_isSimple = true;
				        d_objectClass = d_valueGenerator.getObjectClass();
				    }
				}
			} else if (_nullValue != null) {
				// The null choice is simple but has no value class.
				d_isSimple = true;
			}
		}

		// Runs again so problems recorded while deriving, and the child's state, are reflected on
		// this object.
		checkPrimitiveProblems();
	}
    
    /**
     * True for a temporary-variable path whose node is defined directly by a BusinessObjectType.
     * rgetObject and rgetString give such variables a zero or false value when absent instead of
     * treating them as missing.
     */
    private boolean isTempVarBOT() {
        return _pathNodeSpec != null
            && _pathNodeSpec.getSpecType().equals(NodeSpecType.TEMP_VAR) 
            && (d_dadNode != null)
            && (d_dadNode.getDefiningConfigObject() instanceof BusinessObjectType);
    }

    /**
     * This method assumes that the path spec is either valid AND producing a single node
     * or it ISN'T valid
     */
	public boolean isSingleNode(){
		// Non-path choices and unresolved paths both report true, so only a resolved multi-node
		// path gives false.
		return _pathNodeSpec == null || _pathNodeSpec.dgetPathInNAS() == null 
		    || _pathNodeSpec.dgetPathInNAS().isSingleNode();
	}
	
	/**
	 * Validates this node spec against the required type
	 */
	
    public void validateTypeReference(DadNodeReference typeRef){

	    // Nothing is checked when there is no required type or when errors are already recorded,
	    // so earlier messages are not overwritten.
	    if (typeRef == null || isInError() || isChildInError() ) return;
	    
	    // look for built-in BOT
	    BusinessObjectTypeReference botRef = typeRef.getBotReference();
	    // A built-in BOT requirement also forces simple use, which affects rgetOrCreateNode at run
	    // time.
	    if ( botRef != null ) {
        	this.setSimpleUseIsRequired();
        	this.validateBotReference(botRef.toString(), false);
	    } else { // user defined object
	        DadNode requiredDad = typeRef.getDadReferee();
	        
	        if ( requiredDad != null ) {
                // Without a DadNode here, as for a literal, a generator or a repeat count, the
                // term is checked against the BOT the required type resolves to.
                if(d_dadNode == null){ // no DAD node here - check against the BOT of the required type
                    String botName = requiredDad.dgetEffectiveBOTName();
                    if (botName != null)
                        this.validateBotReference(botName, false);
                    else
                        this.setUnusable("Incompatible with required type: '" + typeRef.getRef() + "'");
                } else { // test for compatible context of use
                    // Destinations must match the required structure exactly. Sources get a second
                    // chance through an implicit override, which lets an anyNode take on the
                    // field's type definitions.
                    boolean isCompatible 
                        = DadNodeUtils.isCompatibleContext(requiredDad, d_dadNode, d_destination);
                    /*
                     * if destination then structures must be the same ie. cannot assign
                     * something which is compatible but with imposed typedefs into a non-
                     * typedef slot
                     */
                    if (!isCompatible && !d_destination){
                        /*
                         * we allow anyNode to assume the type defs of a field 
                         */
                        DadNode override = DadNodeUtils.considerImplicitOverride(requiredDad, d_dadNode);
                        if (override != null){
                            isCompatible = true;
                        }
                    }
                    if ( ! isCompatible ) {
                        this.setUnusable("Type is incompatible with required type: '" + typeRef.getRef () + "'");
                    } else { // is compatible so check that we are locally either a simple or complex extension of the referee
                        // Even when the contexts are compatible, the node must itself be a simple
                        // or complex extension of the required type.
                        if ( ! DadNodeUtils.dadNodeCouldBeA(d_dadNode, requiredDad, true) ) {
                            String s = requiredDad instanceof NamedComponent ? "Must be component '" : "Must be type '";
                            this.setUnusable( s + requiredDad.getName() +"'");
                        }
                    }
                }	                
	        } else {
               // The reference named a type that could not be resolved.
               this.setUnusable("Type " + typeRef.getRef() + " is invalid");
	        }
	    }
	}

    /**
     * Checks this term against the BOT named botName, looked up in the project's type list.
     * forCopy=true suppresses recording a promotion target, which copy validation relies on.
     */
    void validateBotReference(String botName, boolean forCopy) {
        BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(this.getProject());
        BusinessObjectType formalBOT = types.getBOTForName(botName);
        if ( formalBOT == null ) {
            this.setUnusable("BOT reference: \"" + botName + "\" is invalid");
            return;
        }
        BOTValueAdapter formalAdapter = formalBOT.getBOTValueAdapter();

        // A complex term can only meet a simple requirement when it is an anyNode, which is then
        // promoted to the formal BOT.
        if (d_isComplex) {
        	if (DadNodeUtils.isAnyNode(d_dadNode)){
            	d_promoteTo = formalBOT;
        	} else {
        		this.setUnusable("Cannot use a complex structure");
        	}
            return;
        }
        
        // A formal type that accepts any simple value needs no further checks.
        if(formalAdapter == BOTValueAdaptorUtils.ANY_SIMPLE_ADAPTER){
        	// any simple value is accepted - so just return
        	return;
        }
        
        // For outputs the destination's own BOT must accept the formal type's value class. A
        // destination path is expected to have resolved to a DadNode by this point.
        if ( d_destination ) { // this is an output - ensure required input type can accept output type
			if ( d_dadNode == null ) { 
				throw new IllegalStateException("Design time DAD node is null.");
			}
            BusinessObjectType bot = d_dadNode.dgetBOT();
            if ( bot == null ) 
                this.setUnusable("Cannot obtain the Business Object Type for the output.");
            else if ( ! bot.getBOTValueAdapter().isInputConsistent(formalAdapter.getValueClass()) )
                this.setUnusable("Cannot be used as output when Business Object Type '" + botName + "' is required");
        } else { // this is an input - ensure output type can accept required input type
            // A literal source is converted with the formal BOT's literal converter, so
            // d_literalObject and d_objectClass become the typed value. A conversion failure
            // becomes the unusable message.
            if ( _literal != null ) {
                try {
                    d_literalObject = formalBOT.getConverterForLiteral().objectFromString(_literal.getInterpolatedString());
                    d_objectClass = formalBOT.getValueClass();
                } catch (BotConstructionException e) {
                    this.setUnusable(e.getMessage());
                }
            } else {
                // Other sources must produce a class the formal adapter accepts. Promotion is then
                // recorded except during copy validation.
                if (! formalAdapter.isInputConsistent(d_objectClass)) 
                    this.setUnusable("Cannot be used when Business Object Type '" + botName + "' is required");
                else if (! forCopy)
                    d_promoteTo = formalBOT;
            }
        }
    }
    
    /**
     * Only path sources are checked, and only for the .NEW position specifier, which would create
     * rather than read a node. An unresolved path is left alone.
     */
    public void validateAsSource() {
        if ( _pathNodeSpec != null ) {
            Path path = _pathNodeSpec.dgetPathInNAS();
            if ( path == null )
                return;
            String[] pss = path.getPositionSpecifiers(Path.USAGE_TYPE_SINGLE_NODE);
            if ( pss != null ) {
                for ( String ps : pss ) {
                    if ( ".NEW".equals(ps) ) {
                        this.setUnusable("The .NEW specifier cannot appear on the input side of a definition.");
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * d_destination is set before the error check so that rsetAER and dIsDestination treat the
     * spec as an output even when it is already in error.
     */
    public void validateAsDestination() {
        d_destination = true;
        if (isInError() || isChildInError()) return;
        
        if (_pathNodeSpec != null) {
            if (_pathNodeSpec.dgetPathInNAS().isRepeatCount()) {
            	this.setUnusable("Repeat count cannot be used as the destination of a mapping action");
            } else {
            	int type = _pathNodeSpec.getSpecType().asInt();
            	// Only temporary variables and output data paths can receive values; input-data
            	// paths are rejected.
            	if ((type != NodeSpecType.TEMP_VAR) && (type != NodeSpecType.TO_DATA)) {
            		this.setUnusable("Cannot use field in source as the destination of a mapping action");
            	} 
            }
        } else if (_literal != null) {
        	this.setUnusable("Literal cannot be used as the destination of a mapping action");
        } else if (_valueGeneratorReference != null) {
        	this.setUnusable("Value Generator cannot be used as the destination of a mapping action");
        } else if (_nullValue != null) {
        	this.setUnusable("NULL cannot be used as the destination of a mapping action");
        } 
    } 
    
    /*
     * Once the context has been added the stored d_destination answer is used.
     * Before that, the answer is worked out from the definition of the
     * property being edited.
     */
    
    public boolean dIsDestination() {
    	// After the context is added the stored answer is final. Until then the answer comes from
    	// the definition of the property being edited.
    	if (d_contextAdded){
    		return d_destination;
    	}
		
		// look for property which is being edited;
		// MappingNodeSpecEditor.isDestination determines the answer
		
		String pName = null;
		FunctionCall fc = null;
		// Walks up the containers. The last Property seen before reaching a FunctionCall names the
		// property, and reaching an ActionStep first stops the search with no FunctionCall.
		for (ConfigObject co = this; co != null; co = co.getContainingObject()) {
			if (co instanceof Property){
				pName = co.getName().toString();
			} else if (co instanceof FunctionCall){
				fc = (FunctionCall) co;
				break;
			} else if (co instanceof ActionStep){
				break;
			}
		}
		
		// Outside a function-call property there is nothing to look up, so the spec is treated as
		// a source.
		if (fc == null || pName == null) return false;
		PropertySet pSet = fc.dgetPropertySet();
		
		int idx = pSet.indexForName(pName);
		if (idx < 0) return false;
		PropertyDefinition pDef = pSet.getPropertyDefinition(idx);
		return MappingNodeSpecEditor.isDestination(pDef);
    }
    
    public void dsetOptional(boolean optional){
    	d_optional = optional;
    }
    
	public boolean dIsOptional(){
		return d_optional;
	}
  
    /**
     * Checks that source can be copied into this destination. A source with a DadNode is checked
     * node to node with canCopy. A complex destination cannot take a simple source. Simple
     * destinations accept a literal or a generator through validateSourceVersusSimpleDestination
     * with forCopy true, and otherwise need a BOT that accepts the source class.
     */
    protected void validateAsCopyDestination(NodeSpec source) {
    	if(source.d_dadNode != null){
    		// this must be a field to a field
    		if(! DadNodeUtils.canCopy(source.d_dadNode, this.d_dadNode, true)){
    			setUnusable("Cannot COPY - incompatible definitions");
    		}
    	} else if(d_isComplex){
    		// cannot use simple to complex
    		setUnusable("Cannot COPY from simple to complex type");
    	} else if(d_isSimple){
    		/* from simple to simple - must be either literal etc or bot or compatible anyxxx*/
    		if(source._literal != null){
        		source.validateSourceVersusSimpleDestination(this, true);
        	} else if(source._valueGeneratorReference != null){
        		source.validateSourceVersusSimpleDestination(this, true);
        	} else {
        		// If this.d_dadNode is null, the copy is invalid whatever the source class is.
        		if((this.d_dadNode == null) ||
        			(this.d_dadNode.dgetBOT() == null)
        		   ){
        			setUnusable("Cannot COPY - definition is invalid");
        		}else if((source.d_objectClass != null) &&
        				(! this.d_dadNode.dgetBOT().getBOTValueAdapter().isInputConsistent(source.d_objectClass))){
        			setUnusable("Cannot COPY - incompatible Business Object Types");
        		}
        	}
    	}
    	/*
    	 * There is an exceptional case where the field is listed as 'Any Text'
    	 * Only CopyText can handle any text
    	 */
    	if ((this.d_dadNode != null) && 
    		("AnySimple".equals(this.d_dadNode.dgetEffectiveBOTName()))){
    		setUnusable("Cannot use 'Any Text' with Copy Action (CopyText Action is OK)");
    	}
    	if ((source.d_dadNode != null) && 
        		("AnySimple".equals(source.d_dadNode.dgetEffectiveBOTName()))){
        		source.setUnusable("Cannot use 'Any Text' with Copy Action (CopyText Action is OK)");
        }
    	
    }

    /**
     * Called on the source term. It first checks the source against the destination's effective
     * BOT, then tries the value on a throwaway SimpleNode of the destination's type so that
     * conversion errors show up at design time.
     */
    protected void validateSourceVersusSimpleDestination(NodeSpec destination, boolean forCopy) {
        if (destination.d_dadNode == null) {
            this.setUnusable("Not a Valid Output");
        } else {
            this.validateBotReference(destination.d_dadNode.dgetEffectiveBOTName(), forCopy);
            if (destination.d_dadNode.dgetConverter() != null) {
                // Only a valid literal with a converted or cached object is tried; the trial node
                // is discarded afterwards.
                if ( d_literalObject != null && _literal.isValid() ) {
                    SimpleNode sn = new SimpleNode(destination.d_dadNode);
                    try {
                        sn.setObjectValue(d_literalObject);
                    } catch (MomNodeException ex) {
                        this.setUnusable(ex.getMessage());
                    }
                } else if ( _valueGeneratorReference != null && _valueGeneratorReference.isValid() ) {
                    SimpleNode sn = new SimpleNode(destination.d_dadNode);
                    try {
                        ValueGeneratorInfo vgi = (ValueGeneratorInfo)_valueGeneratorReference.getObject();
                        ValueGenerator vg = (ValueGenerator)vgi.dgetInstance();
                        ValueGeneratorType vgt = vgi.getType();
                        // Only generators whose type is not CUSTOM are run for the trial. For
                        // CUSTOM generators no trial value is produced and no error can arise
                        // here.
                        if ( vg != null && vgt != null && vgt.asInt() != ValueGeneratorType.CUSTOM ) {
                            sn.setObjectValue(vg.generateValue());
                        }
                    } catch (MomNodeException ex) {
                        this.setUnusable(ex.getMessage());
                    }
                }
            }
        }
    }
    
	void setSimpleUseIsRequired() {
		d_simpleUseIsRequired = true;
	}
    
    // 
    // Used by repeat actions to make sure the inputs associated with repeat
    // counts are all sensible
    //
    
	protected void validateFromRepeatAction() {    
		// A repeat limit cannot be NULL, and a literal must parse as an int that is not negative.
		// For example, "5" becomes Integer 5, "-1" is rejected as not positive, and "x" is
		// rejected as not an integer.
		if (this.getNullValue() != null){
			this.setUnusable("Null Value cannot be used as a Repeat Limit");

		} else if (_literal != null) {
	    	try{
	    		int literalValue = Integer.parseInt(_literal.getInterpolatedString());
				d_objectClass = Integer.class;
				d_literalObject = Integer.valueOf(literalValue);
				if (literalValue < 0){
					this.setUnusable("Literal must be a positive integer to be used as a Repeat Limit");
				}
			}catch(Exception e){
				this.setUnusable("Literal must be an integer to be used as a Repeat Limit");
			}
	    } else if (!dHasIntegerForm()) {
	    	if (_valueGeneratorReference != null && !_valueGeneratorReference.isUnusable()) {
	    		this.setUnusable("Value generator must produce an integer to be used as a repeat count value");
	    	} else if (_pathNodeSpec != null) {
	    		if (_pathNodeSpec.getSpecType().equals(NodeSpecType.TEMP_VAR))
	    			this.setUnusable("Temp Variable must be an integer type to be used as a repeat count value");
	    		else
	    			this.setUnusable("Path must address an integer type to be used as a repeat count value");
	    	}
	    }
	}    
    
    //
    // Used by comparisons
    //
	
	protected void validateFromComparison(Comparison comparison, boolean isFirstTerm, NodeSpec otherTerm, boolean knownError) 
	{
		// Validates one side of a comparison against the other term. NULL is allowed only with EQ
		// and NE, and complex terms are rejected. The remaining checks apply only to operators
		// with an object-comparison basis.
		ComparisonConditionOperator operator = comparison.getOperator();
		int operatorAsInt = operator.asInt();
    	BusinessObjectType myBot = getBOT();		
		
	    if ( _nullValue != null ) { 
	    	/* This is the NULL value - the only acceptable comparison are EQ and NE */
	    	if (operatorAsInt != ComparisonConditionOperator.EQ && operatorAsInt != ComparisonConditionOperator.NE)
	    		this.setUnusable("NULL can only be used in EQ and NE comparisons");
			return;
	    }
	    
	    if (d_isComplex){
	    	this.setUnusable("Cannot compare complex types");
	    	return;
	    }

	    // Object comparisons on 'Any Text' values are refused; text-based operators skip this
	    // whole block.
	    if (operator.getBasis() == ComparisonConditionOperator.OBJECT_COMPARISON) { 
	        // object comparisons
	        if (myBot != null && myBot.getBOTValueAdapter() == BOTValueAdaptorUtils.ANY_SIMPLE_ADAPTER){
	        	this.setUnusable("Cannot use object-based comparison with 'Any Text' (text-based comparison is OK)");
	        	return;
	        }

	        // When the other term is the literal, this call makes no conversion.
	        if (otherTerm._literal != null){
	        	return;
	        } else if (_literal != null) {
	        	// this term is a literal - convert it to suit the other term
                if(otherTerm.d_dadNode != null && otherTerm.d_dadNode.dgetBOT() != null){
                    Converter converter = otherTerm.d_dadNode.dgetBOT().getConverterForLiteral();
		            try {
		                d_literalObject = converter.objectFromString(_literal.getInterpolatedString());
		                d_objectClass = otherTerm.getBOT().getValueClass();
		            } catch (BotConstructionException e) {
		                this.setUnusable(e.getMessage());
		            }
                } else if ( otherTerm.d_objectClass == Integer.class ) {
                    try {
                        d_literalObject = Integer.valueOf(_literal.getInterpolatedString());
                        d_objectClass = Integer.class;
                    } catch ( NumberFormatException ex ) {
                        this.setUnusable("Not an integer");
                    }
                } else if (otherTerm.d_objectClass == DateWithoutTime.class){
                	
                		try{
                			d_literalObject = XmlDateTimeUtil.fromDateString(_literal.getInterpolatedString());
                			d_objectClass = DateWithoutTime.class;
                		}catch (BotConstructionException bce){
                			this.setUnusable("Not an XML Date");
                		}
                	
                } else if (otherTerm.d_objectClass == DateTime.class){
                	
            		try{
            			d_literalObject = XmlDateTimeUtil.fromDateTimeString(_literal.getInterpolatedString());
            			d_objectClass = DateTime.class;
            		}catch (BotConstructionException bce){
            			this.setUnusable("Not an XML DateTime");
            		}  
            		
                } else if (otherTerm.d_objectClass == TimeWithoutDate.class){
                	
            		try{
            			d_literalObject = XmlDateTimeUtil.fromTimeString(_literal.getInterpolatedString());
            			d_objectClass = TimeWithoutDate.class;
            		}catch (BotConstructionException bce){
            			this.setUnusable("Not an XML Time");
            		}
            		
                }
	            return;
	        }
	        else {
	        	
	        	
		        	
		        	// now the other term is not a literal but a dadNode - it must be convertible into this
		        	
		        	// This will either be the BOT of the generating node or the BOT which that node is converting to
			        BusinessObjectType botToUse = null;
		        	Class classToConvert = null;
		        	/*
	        		 * if both nodes are BOTS choose the first node's bot because that is what
	        		 * the test is likely to be talking about
	        		 */
		        	BusinessObjectType fallbackBOT = null;
		        	Class fallbackClass = null;
		        	
		        	// The first term prefers its own BOT to convert the other term's class, and
		        	// the second term prefers the other term's BOT. Both keep the opposite pairing
		        	// as a fallback.
		        	if (isFirstTerm){
		        		if (myBot != null){
		        			botToUse = myBot;
		        			classToConvert = otherTerm.d_objectClass;
		        			fallbackBOT = otherTerm.getBOT();
		        			fallbackClass = d_objectClass;
		        		} else {
			        		botToUse = otherTerm.getBOT();
				        	classToConvert = d_objectClass;
		        		}
		        	}else {
		        		if (otherTerm.getBOT() != null){
		        			botToUse = otherTerm.getBOT();
		        			classToConvert = d_objectClass;
		        			fallbackBOT = this.getBOT();
		        			fallbackClass = otherTerm.d_objectClass;
		        		}else {
			        		botToUse = this.getBOT();
				        	classToConvert = otherTerm.d_objectClass;
		        		}
		        	}
		        	
		        	// The fallback is used only when the preferred BOT rejects the class. For
		        	// example, if the first term's BOT does not accept the other term's String
		        	// class and the other term has a BOT, that BOT is tried on this term's class
		        	// instead.
		        	if ((botToUse != null) && (classToConvert != null) && 
		        		(!botToUse.getBOTValueAdapter().isInputConsistent(classToConvert)) && (fallbackBOT != null)){
		        		botToUse = fallbackBOT;
		        		classToConvert = fallbackClass;
		        	}

		        	/*
		        	 * check that the chosen BOT can accept the class of the other term
		        	 */
		        	if (botToUse != null &&  botToUse ==getBOT()){

		        		if (classToConvert != null && !botToUse.getBOTValueAdapter().isInputConsistent(classToConvert)) {
		        			this.setUnusable("Cannot compare these terms - incompatible types");
		        		}
		        	} else if (botToUse == null){
		        	
			    		// When neither term has a BOT, only the second term is checked. It allows
			    		// EQ and NE, or any operator when both classes are String or both are
			    		// Integer.
			    		if(!isFirstTerm && !(
			    				operatorAsInt == ComparisonConditionOperator.EQ || operatorAsInt == ComparisonConditionOperator.NE ||
			    				(d_objectClass == String.class && otherTerm.d_objectClass == String.class)  ||
			    				(d_objectClass == Integer.class && otherTerm.d_objectClass == Integer.class)
			    				)){
			    			this.setUnusable("These terms can only be used in EQ and NE comparisons");
		    		}
		        }

		        return;
	        }
			
	    }
	}

	/**
	 * Records the message on the active alternative. For a path it goes on the path string, the
	 * path spec's problems are recomputed, child error flags are reset, and a valid display path
	 * is marked too. The final checkPrimitiveProblems updates this object's own state.
	 */
	public void setUnusable(String message, Object scope) {
	    if (_pathNodeSpec != null) {
	        _pathNodeSpec.getPathString().setUnusable(message, scope);
            _pathNodeSpec.checkPrimitiveProblems();
            this.resetChildErrorFlags();
            Path displayPath = _pathNodeSpec.dgetDisplayPath();
            if (displayPath != null  && displayPath.isValid()){
            	displayPath.setUnusable(message, scope);
            }
	    } else if (_literal != null){
            _literal.setUnusable(message, scope);
	    } else if (_valueGeneratorReference != null){
            _valueGeneratorReference.setUnusable(message, scope);
	    } else if (_nullValue != null){
            _nullValue.setUnusable(message, scope);
	    }
		checkPrimitiveProblems();
	}

	public void setUnusable(String message) {
	    // "DEFAULT" is the scope shared by the one-argument setUnusable and setUsable.
	    setUnusable(message, "DEFAULT");
	}
    
    public void setUsable() {
        setUsable("DEFAULT");
    }
    
    /**
     * Mirrors setUnusable. Here the display path is cleared whenever it exists, valid or not.
     */
    public void setUsable(Object scope) {
        if (_pathNodeSpec != null) {
            _pathNodeSpec.getPathString().setUsable(scope);
            _pathNodeSpec.checkPrimitiveProblems();
            this.resetChildErrorFlags();
            Path displayPath = _pathNodeSpec.dgetDisplayPath();
            if (displayPath != null){
            	displayPath.setUsable(scope);
            }
        } else if (_literal != null){
            _literal.setUsable(scope);
	    } else if (_valueGeneratorReference != null){
            _valueGeneratorReference.setUsable(scope);
	    } else if (_nullValue != null){
            _nullValue.setUsable(scope);
	    }
		checkPrimitiveProblems();
    }
    
    /**
     * Reads the flag from the active alternative, so a spec with no choice reports false.
     */
    public boolean isUnusable(){
    	if (_pathNodeSpec != null){
    		return _pathNodeSpec.getPathString().isUnusable();
    	} else if (_literal != null){
    		return _literal.isUnusable();
    	} else if (_valueGeneratorReference != null){
    		return _valueGeneratorReference.isUnusable();
    	} else if (_nullValue != null){
    		return _nullValue.isUnusable();
    	} else {
    		return false;
    	}
    }
	
//
// Methods used at runtime only
//
    
    public Converter dgetConverter(){
    	return d_converter;
    }
    
    public ValueGenerator dgetValueGenerator(){
    	return d_valueGenerator;
    }
    
    public Class dgetBusinessObjectClass(){
    	return d_objectClass;
    }
    
    public Object dgetLiteralObject(){
    	return d_literalObject;
    }
    
    public boolean dIsSimple(){
    	return d_isSimple;
    }
    
    /**
     * An anyNode may take a simple value through promotion even though it was not derived as
     * simple.
     */
    public boolean dMayBeSimple(){
    	return d_isSimple || DadNodeUtils.isAnyNode(d_dadNode);
    }
    
    public boolean dSimpleUseIsRequired(){
    	return d_simpleUseIsRequired;
    }
    
    public DadNode dgetDadNode(){
    	return d_dadNode;
    }
    
    /**
     * Used by validateFromRepeatAction to accept Integer or BigInteger counts.
     */
    public boolean dHasIntegerForm() {
        return d_objectClass == Integer.class || d_objectClass == BigInteger.class;
    }
    
	/**
	 * Requires a path that resolved to a DadNode and addresses a single node. The MomPath is
	 * resolved fresh in the given runtime each call.
	 */
	public final MomNode rgetNode(NodeSpecRuntimeContext runtime){
		if (d_dadNode == null || !d_isSingleNode){
			throw new IllegalStateException("This node spec does not define a Node");
		}
        AbstractMomPath mp = _pathNodeSpec.rgetMomPath(runtime);
        return mp.getAddressee();
	}

	public final MomNode rgetNode(ActionRuntime runtime){
		return rgetNode((NodeSpecRuntimeContext)runtime);
	}

	/**
	 * For input and output data paths, a duck call registered at this path's context index may
	 * supply its own run-time path spec at the same path index; its addressee DadNode is then
	 * used. Other spec types, or a missing duck call or path spec, fall back to the design-time
	 * DadNode.
	 */
	public final DadNode rgetDadNode(ActionRuntime runtime){
		if (d_dadNode == null){
			throw new IllegalStateException("This node spec does not define a Node");
		}
		DuckCall[] duckCalls = null;
		switch(_pathNodeSpec.d_nsType){
			case NodeSpecType.FROM_DATA:
				duckCalls = runtime._duckInputs;
				break;
			case NodeSpecType.TO_DATA:
				duckCalls = runtime._duckOutputs;
				break;
		}
		if (duckCalls != null){
			PathSpecification ps = _pathNodeSpec.d_pathSpecInReferee;
			int contextIdxInNas = ps.r_contextIdxInNas;
			if (duckCalls[contextIdxInNas] != null){
                DuckCall dc = duckCalls[contextIdxInNas];
				PathSpecification duckPS = dc.getRuntimePathSpecs()[ps.r_pathIndexInNas];
				if (duckPS != null){
					return duckPS._path.getAddressee();
				}
			}
		}
		return d_dadNode;
	}
	
	/**
	 * Returns the single node or child node set, first checking it against the run-time rules.
	 * rsetAER must already have run, since r_aerSet is read here. A tolerated absence returns
	 * null.
	 */
	public final Object rgetSource(NodeSpecRuntimeContext runtime) throws ActionException, SkipAction {
		Object source = d_isSingleNode ? rgetNode(runtime) : rgetCNS(runtime);
		if (source == null) {
			if (!r_ignoreSourceAbsent) this.maybeThrow(runtime, AER_Scenario.SOURCE_ABSENT, null);
			// if not a fault then progress
		} else if (source instanceof ComplexNode && r_aerSet.getEffectiveAsInt(AER_Scenario.SOURCE_STRUCTURE_EXCEPTION) != AER_Action.IGNORE_EXCEPTION) {
			ComplexNode complexSource = (ComplexNode)source;
		    complexSource.validateStructure();
			MomNodeException[] mnes = complexSource.getExceptions(StructureException.RevealStructureExceptions, false);
			if (mnes != null){
				this.maybeThrow(runtime, AER_Scenario.SOURCE_STRUCTURE_EXCEPTION, mnes[0]);
			}
        } else if (source instanceof SimpleNode) {
            SimpleNode simpleSource = (SimpleNode)source;
            if (!r_ignoreSourceBotException && simpleSource.getBotException() != null) {
                this.maybeThrow(runtime, AER_Scenario.SOURCE_BOT_EXCEPTION, simpleSource.getBotException());
            } else if (!r_ignoreSourceNull || !r_ignoreSourceEmpty) {
                Object value = simpleSource.getObjectValue();
                if (value == null && !r_ignoreSourceNull) {
                    this.maybeThrow(runtime, AER_Scenario.SOURCE_NULL, null);
                }
                if ("".equals(value) && !r_ignoreSourceEmpty) {
                    this.maybeThrow(runtime, AER_Scenario.SOURCE_EMPTY_STRING, null);
                }
            }
        } else if (!r_ignoreSourceAbsent && source instanceof IChildNodeSet) {
            IChildNodeSet cns = (IChildNodeSet)source;
            if (cns.getRepeatCount() == 0) {
                this.maybeThrow(runtime, AER_Scenario.SOURCE_ABSENT, null);
            }
        }
		return source;
	}
	
	public final Object rgetSource(ActionRuntime runtime) throws ActionException, SkipAction {
		return rgetSource((NodeSpecRuntimeContext)runtime);
	}
	
	public final void rremoveNode(NodeSpecRuntimeContext runtime) throws MomNodeException {
		// These overloads default the mask from the rule set and removeEmptyParents to true.
		this.rremoveNode(runtime, r_aerSet.getExceptionMask());
	}
	
	public final void rremoveNode(NodeSpecRuntimeContext runtime, boolean removeEmptyParents) throws MomNodeException {
		this.rremoveNode(runtime, removeEmptyParents, r_aerSet.getExceptionMask());
	}
	
	public final void rremoveNode(ActionRuntime runtime) throws MomNodeException {
		this.rremoveNode((NodeSpecRuntimeContext)runtime, r_aerSet.getExceptionMask());
	}
	
	public final void rremoveNode(NodeSpecRuntimeContext runtime, ExceptionMask mask) throws MomNodeException {
		this.rremoveNode(runtime, true, mask);
	}
	
	/**
	 * The path is resolved before the single-node test. A multi-node spec is rejected instead of
	 * removing a whole child node set.
	 */
	public final void rremoveNode(NodeSpecRuntimeContext runtime, boolean removeEmptyParents, ExceptionMask mask) throws MomNodeException {
		if (d_dadNode == null){
			throw new IllegalStateException("This node spec does not define a Node");
		}
        AbstractMomPath mp = _pathNodeSpec.rgetMomPath(runtime);
		if (d_isSingleNode) {
		    mp.removeAddressee(removeEmptyParents, mask);
		} else {
			throw new IllegalStateException("This node spec does not define a Single Node");
		}
	}
	
	public final void rremoveNode(ActionRuntime runtime, ExceptionMask mask) throws MomNodeException {
		this.rremoveNode((NodeSpecRuntimeContext)runtime, mask);
	}
	
	/**
	 * Finds or creates the addressed node. When a simple value is required but a complex node is
	 * found, it descends to the #value child. If that child is not allowed and the node is an
	 * anyNode, the node is narrowed to the simple DadNode of d_promoteTo, using the String BOT's
	 * DadNode when the target accepts any simple value.
	 */
	public final MomNode rgetOrCreateNode(NodeSpecRuntimeContext runtime) throws MomNodeException, DataStateException {
		if (d_dadNode == null || !d_isSingleNode){
			throw new IllegalStateException("This node spec does not define a Node");
		}
        AbstractMomPath mp = _pathNodeSpec.rgetMomPath(runtime);
		MomNode addressee = mp.getOrCreateAddressee(r_aerSet.getExceptionMask());
		if (addressee instanceof ComplexNode && this.dSimpleUseIsRequired()) {
		    try {
		        addressee = getOrCreateSimpleDestination(addressee);
		    } catch (DataStateException dse) {
		        //we will deal with promotion of anyNode here
		        if (DadNodeUtils.isAnyNode(addressee.getDadNode())) {
		           if (d_promoteTo == null) {
		               throw new IllegalStateException("d_promoteTo is null for anyNode when getOrCreateSimpleDestination is called"); 
		           }
		           DadNode formalDad = null;
		           if (d_promoteTo.getBOTValueAdapter() == BOTValueAdaptorUtils.ANY_SIMPLE_ADAPTER) {
		               BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(this.getProject());
		               formalDad = types.getBOTForName("String").getSimpleDadNode();
		           } else {
		               formalDad = d_promoteTo.getSimpleDadNode();
		           }
		           return addressee.narrowDadNode(formalDad);
		        } else {
		            // Non-anyNode destinations with complex content pass the structure exception
		            // on to the caller.
		            throw dse;
		        }
		    }
		} 
		return addressee;
	}

	public final MomNode rgetOrCreateNode(ActionRuntime runtime) throws MomNodeException, DataStateException {
		return rgetOrCreateNode((NodeSpecRuntimeContext)runtime);
	}
	
	/**
	 * Returns a simple node unchanged. For a complex node it resolves the relative path #value
	 * against the node's DadNode and creates that child if needed. When #value is not a valid path
	 * for that type, it reports a destination structure exception.
	 */
	private MomNode getOrCreateSimpleDestination(MomNode addressee) throws MomNodeException, DataStateException {
	    if (addressee instanceof SimpleNode) {
	        return addressee;
	    } else if (addressee instanceof ComplexNode){
	        ComplexNode cn = (ComplexNode)addressee;
	        Path pathToSimple = new Path("#value");
	        pathToSimple.setContextNode(cn.getDadNode());
	        if (pathToSimple.isValid()) {
	            MomPath mpToSimple = new MomPath(cn, pathToSimple);
	            return mpToSimple.getOrCreateAddressee(r_aerSet.getExceptionMask());
	        } else {
	            throw new DataStateException(new AER_Scenario(AER_Scenario.DESTINATION_STRUCTURE_EXCEPTION), this, "ComplexContent found where SimpleContent expected"); 
	        }
	    } else if ( addressee == null ) {
	        return null;
	    } else {
	        throw new IllegalStateException("Unknown addressee: " + addressee);
	    }
	}
	
	/**
	 * Only for resolved multi-node paths, which address a child node set instead of one node.
	 */
	public final IChildNodeSet rgetCNS(NodeSpecRuntimeContext runtime){
		if (d_dadNode == null || d_isSingleNode){
			throw new IllegalStateException("This node spec does not define a ChildNodeSet");
		}
        AbstractMomPath mp = _pathNodeSpec.rgetMomPath(runtime);
		return mp.getCNSAddressee();
	}

	public final IChildNodeSet rgetCNS(ActionRuntime runtime){
		return rgetCNS((NodeSpecRuntimeContext)runtime);
	}
	
	public final IChildNodeSet rgetOrCreateCNS(NodeSpecRuntimeContext runtime) throws MomNodeException, DataStateException {
		if (d_dadNode == null || d_isSingleNode){
			throw new IllegalStateException("This node spec does not define a ChildNodeSet");
		}
        AbstractMomPath mp = _pathNodeSpec.rgetMomPath(runtime);
		return mp.getOrCreateCNSAddressee(r_aerSet.getExceptionMask());
	}
	
	public final IChildNodeSet rgetOrCreateCNS(ActionRuntime runtime) throws MomNodeException, DataStateException {
		return rgetOrCreateCNS((NodeSpecRuntimeContext)runtime);
	}
	
	/**
	 * Produces the term's value. It first takes the raw value from the node, literal, generator,
	 * repeat count or null choice, then applies null and empty handling, checks anyNode class,
	 * promotes to d_promoteTo and traces. Absent nodes give the default value, a zero or false for
	 * BOT-typed temp variables, or ABSENT_VALUE after maybeThrow.
	 */
	public final Object rgetObject(NodeSpecRuntimeContext runtime) throws ActionException, SkipAction {
		Object returnVal;
		if (d_dadNode != null && d_isSingleNode){
			SimpleNode sn = rgetSimpleNode(runtime);
			if (sn == null){
				if (this.r_useDefaultForAbsent){
					returnVal = d_dadNode.getDefaultValue().rgetDefaultObject();
				} else if (this.isTempVarBOT()){
					if (d_objectClass == Boolean.class){
						returnVal = Boolean.FALSE;
					} else if (d_objectClass == Integer.class){
						returnVal = ZERO_INTEGER;
					} else if (d_objectClass == BigInteger.class){
						returnVal = ZERO_BIGINTEGER;
					} else if (d_objectClass == BigDecimal.class){
                        returnVal = ZERO_BIGDECIMAL;
					} else {
						if (!this.r_ignoreSourceAbsent){
							this.maybeThrow(runtime, AER_Scenario.SOURCE_ABSENT, null);
							// if not a fault then progress
						}
						returnVal = ABSENT_VALUE;
					}
				} else {
					if (!this.r_ignoreSourceAbsent){
						this.maybeThrow(runtime, AER_Scenario.SOURCE_ABSENT, null);
						// if not a fault then progress
					}
					returnVal = ABSENT_VALUE;
				}
			} else {
				returnVal = sn.getObjectValue();
				MomNodeException botException = sn.getBotException();
				if (botException != null){
					if (this.r_useDefaultForBotException){
						returnVal = d_dadNode.getDefaultValue().rgetDefaultObject();
					} else {
						// For destinations a BOT exception always ends in a SkipAction, even when
						// maybeThrow returns normally.
						if (d_destination){
							// we should never have a bot exception if this is an output
							// ... and in this case it could only have been the action that generated the node.
							this.maybeThrow(runtime, AER_Scenario.DESTINATION_BOT_EXCEPTION, sn.getBotException());
							throw new SkipAction(runtime, AER_Scenario.DESTINATION_BOT_EXCEPTION);
						} else {
							if (!this.r_ignoreSourceBotException){
								this.maybeThrow(runtime, AER_Scenario.SOURCE_BOT_EXCEPTION, botException);
								// if not a fault then progress
							}
							// A tolerated source BOT exception yields the NOBOT_VALUE sentinel,
							// not the bad value.
							returnVal = NOBOT_VALUE;
						}
					}
				}
			}
		} else if (_literal != null) {
            returnVal = d_literalObject;
		} else if (d_valueGenerator != null) {
			returnVal = d_valueGenerator.generateValue((ActionRuntime)runtime);
		} else if (!d_isSingleNode) {
	        AbstractMomPath mp = _pathNodeSpec.rgetMomPath(runtime);
			int repeatCount = mp.getAddresseeRepeatCount();
			if (repeatCount == -1){
				this.maybeThrow(runtime, AER_Scenario.SOURCE_ABSENT, null);
				// if not a fault then progress
				returnVal = Integer.valueOf(0);
			} else {
				returnVal = Integer.valueOf(repeatCount);
			}
		} else if (_nullValue != null) {
			returnVal = null;
		} else {
			throw new IllegalStateException("Cannot determine type of object in NodeSpec");
		}
		// The null choice also passes through here. Without a DadNode no default applies, so it
		// depends only on r_ignoreSourceNull.
		if (returnVal == null){
			if (d_dadNode != null && this.r_useDefaultForNull){
				returnVal = d_dadNode.getDefaultValue().rgetDefaultObject();
			} else if (!this.r_ignoreSourceNull){
				this.maybeThrow(runtime, AER_Scenario.SOURCE_NULL, null);
				// if not a fault then progress
			}
		} else if ("".equals(returnVal)){
			if (d_dadNode != null && this.r_useDefaultForEmpty){
				returnVal = d_dadNode.getDefaultValue().rgetDefaultObject();
			} else if (!this.r_ignoreSourceEmpty){
				this.maybeThrow(runtime, AER_Scenario.SOURCE_EMPTY_STRING, null);
			}
		}
		// A value with no design-time class is allowed only for an anyNode target. Its run-time
		// class must then fit d_promoteTo, for example an Integer must be accepted by the promoted
		// BOT's adapter.
		if (d_objectClass == null && returnVal != null) {
		    if (!DadNodeUtils.isAnyNode(d_dadNode)) {
		        throw new IllegalStateException("d_objectClass is null when rgetObject is called but assignment is not to anyNode");
		    }
		    else {
		        if (d_promoteTo == null) {
		            throw new IllegalStateException("d_promoteTo is null for anyNode when rgetObject is called"); 
		        } else if (!d_promoteTo.getBOTValueAdapter().isInputConsistent(returnVal.getClass())) {
		            throw new DataStateException(new AER_Scenario(AER_Scenario.SOURCE_BOT_EXCEPTION), this, "Incompatible actual object type " + ClassName.getUnqualifiedClassName(returnVal) + " - required BOT " + d_promoteTo.getName());
		        }
		    }
		}
		// The sentinels are excluded by identity, so they reach the caller unconverted.
		if (d_promoteTo != null && returnVal != null && 
				returnVal != ABSENT_VALUE && 
				returnVal != NOBOT_VALUE) {
            returnVal = d_promoteTo.getBOTValueAdapter().objectFromObject(returnVal);
		}
		if (runtime.isDetailedTraceEnabled()){
			traceValue(runtime, returnVal);
		}
		return returnVal;
	}
	
	public final Object rgetObject(ActionRuntime runtime) throws ActionException, SkipAction {
		return rgetObject((NodeSpecRuntimeContext)runtime);
	}
	
	/**
	 * String counterpart of rgetObject. BOT exceptions are not examined, since the node's string
	 * value is returned as is, and nothing is promoted. An absent repeat count becomes "0" without
	 * calling maybeThrow.
	 */
	public final String rgetString(NodeSpecRuntimeContext runtime) throws ActionException, SkipAction {
		String returnVal;
		if (d_dadNode != null && d_isSingleNode){
			SimpleNode sn = rgetSimpleNode(runtime);
			if (sn == null){
				if (this.r_useDefaultForAbsent){
					returnVal = d_dadNode.getDefaultValue().rgetDefaultString();
				} else if (this.isTempVarBOT()){
					if (d_objectClass == Boolean.class){
						// BOT-typed temp variables format their zero or false through the
						// design-time converter; Integer uses the text "0" directly.
						returnVal = d_converter.stringFromObject(Boolean.FALSE);
					} else if (d_objectClass == Integer.class){
						returnVal = "0";
					} else if (d_objectClass == BigInteger.class){
						returnVal = d_converter.stringFromObject(ZERO_BIGINTEGER);
					} else if (d_objectClass == BigDecimal.class){
                        returnVal = d_converter.stringFromObject(ZERO_BIGDECIMAL);
					} else {
						if (!this.r_ignoreSourceAbsent){
							this.maybeThrow(runtime, AER_Scenario.SOURCE_ABSENT, null);
							// if not a fault then progress
						}
						returnVal = ABSENT_VALUE;
					}
				} else {
					if (!this.r_ignoreSourceAbsent){
						this.maybeThrow(runtime, AER_Scenario.SOURCE_ABSENT, null);
						// if not a fault then progress
					}
					returnVal = ABSENT_VALUE;
				}
			} else {
				returnVal = sn.getStringValue();
			}
		} else if (_literal != null) {
            returnVal = _literal.getInterpolatedString();
		} else if (d_valueGenerator != null) {
			returnVal = d_valueGenerator.generateValue((ActionRuntime)runtime).toString();
		} else if (!d_isSingleNode) {
	        AbstractMomPath mp = _pathNodeSpec.rgetMomPath(runtime);
			int repeatCount = mp.getAddresseeRepeatCount();
			if (repeatCount == -1){
				returnVal = "0";
			} else {
				returnVal = Integer.toString(repeatCount);
			}
		} else if (_nullValue != null) {
			returnVal = null;
		} else {
			throw new IllegalStateException("Cannot determine type of object in NodeSpec");
		}
		if (returnVal == null){
			if (d_dadNode != null && this.r_useDefaultForNull){
				returnVal = d_dadNode.getDefaultValue().rgetDefaultString();
			} else if (!this.r_ignoreSourceNull){
				this.maybeThrow(runtime, AER_Scenario.SOURCE_NULL, null);
				// if not a fault then progress
			}
		} else if ("".equals(returnVal)){
			if (d_dadNode != null && this.r_useDefaultForEmpty){
				returnVal = d_dadNode.getDefaultValue().rgetDefaultString();
			} else if (!this.r_ignoreSourceEmpty){
				this.maybeThrow(runtime, AER_Scenario.SOURCE_EMPTY_STRING, null);
			}
		}
		if (runtime.isDetailedTraceEnabled()){
			traceValue(runtime, returnVal);
		}
		return returnVal;
	}
	
	public final String rgetString(ActionRuntime runtime) throws ActionException, SkipAction {
		return rgetString((NodeSpecRuntimeContext)runtime);
	}
	
	/**
	 * Maps a scenario to its effective action. In condition mode every scenario counts as
	 * CONDITION_ABSENT. THROW_EXCEPTION, or a boolean action outside a condition, raises
	 * DataStateException; a boolean action in a condition raises DataStateExceptionNST;
	 * SKIP_OPERATION raises SkipAction. Any other action returns normally and the caller carries
	 * on.
	 */
	public void maybeThrow(final NodeSpecRuntimeContext runtime, int scenario, MomNodeException cause) throws ActionException, SkipAction {
		if (this.r_aerAsCondition){
			scenario = AER_Scenario.CONDITION_ABSENT;
		}
		int action = r_aerSet.getEffectiveAsInt(scenario);
		if (action == AER_Action.THROW_EXCEPTION 
			|| (BOOL_ACTIONS.contains(Integer.valueOf(action)) && scenario != AER_Scenario.CONDITION_ABSENT)
		){
			throw new DataStateException(new AER_Scenario(scenario), this, null, cause);
		} else if (BOOL_ACTIONS.contains(Integer.valueOf(action)) && scenario == AER_Scenario.CONDITION_ABSENT){
			throw new DataStateExceptionNST(new AER_Scenario(scenario), this, cause);
		} else if (action == AER_Action.SKIP_OPERATION){
			throw new SkipAction(runtime, scenario, cause == null ? null : cause.getMessage());
		}
	}
	
	private static final Integer ZERO_INTEGER = Integer.valueOf("0");
	private static final BigInteger ZERO_BIGINTEGER = BigInteger.ZERO;
	private static final BigDecimal ZERO_BIGDECIMAL = BigDecimal.ZERO;
	
	/**
	 * Actions that make a condition evaluate to true or false instead of failing.
	 */
	private static final Set<Integer> BOOL_ACTIONS
		= new HashSet<Integer>(Arrays.asList(new Integer[]{Integer.valueOf(AER_Action.EVALUATE_AS_TRUE), Integer.valueOf(AER_Action.EVALUATE_AS_FALSE)}));
	
	public void maybeThrow(ActionRuntime runtime, int scenario, MomNodeException cause) throws ActionException, SkipAction {
		maybeThrow((NodeSpecRuntimeContext)runtime, scenario, cause);
	}
	
	public static final int MAX_PATHSTRING_LENGTH = 30;
	
	/**
	 * Resolves the path and returns its simple node, or null when absent. A complex node is
	 * searched for its #value child, and a type without one raises a source structure exception.
	 * Callers must ensure the spec is a path.
	 */
	public SimpleNode rgetSimpleNode(NodeSpecRuntimeContext runtime) throws DataStateException {
        AbstractMomPath mp = _pathNodeSpec.rgetMomPath(runtime);
		MomNode addressee = mp.getAddressee();
		if (addressee instanceof SimpleNode) {
			return (SimpleNode)addressee;
		} else if (addressee == null){
			return null;
		} else if (addressee instanceof ComplexNode){
			ComplexNode cn = (ComplexNode)addressee;
			Path pathToSimple = new Path("#value");
			pathToSimple.setContextNode(cn.getDadNode());
			if (pathToSimple.isValid()){
		        MomPath mpToSimple = new MomPath(cn, pathToSimple);
				return (SimpleNode)mpToSimple.getAddressee();
			}else{
				AER_Scenario as = new AER_Scenario(AER_Scenario.SOURCE_STRUCTURE_EXCEPTION);
				throw new DataStateException(as, this, "Complex Content found when Simple Content required");
			}
		} else {
			throw new IllegalStateException("Unexpected addressee: " + addressee);
		}
	}

	public SimpleNode rgetSimpleNode(ActionRuntime runtime) throws DataStateException {
		return rgetSimpleNode((NodeSpecRuntimeContext)runtime);
	}
	
	/**
	 * Names the traced value after the outermost containing Property, since each Property further
	 * up replaces the last, or "Value" when there is none. For example, it might give " reading
	 * value of Amount as '12'".
	 */
	private void traceValue(NodeSpecRuntimeContext runtime, Object value){
		ConfigObject parent = this.getContainingObject();
		String propertyName = "Value";
		while(parent != null){
			if (parent instanceof Property){
				propertyName = parent.getName().toString();
			}
			parent = parent.getContainingObject();
		}
		String sb = new StringBuilder().append(" reading value of ")
                                       .append(propertyName)
                                       .append(" as '")
                                       .append(value)
                                       .append('\'').toString();
		runtime.trace(sb);
	}

}
