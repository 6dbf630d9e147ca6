/*
 * Models a named type that holds a required "type" attribute, kept as a
 * NamedComponentTypeReference, plus up to one of five mutually exclusive derivation choices: four
 * complex forms and a simple restriction. Each choice setter displaces the current choice,
 * finishes the displaced object and fires either a changed or a choice-replaced notification. XML
 * field descriptors are built once in a static holder, and they drive construction and the nested,
 * smart-reference and simple field listings. At design time, unbuildDesignTime clears the cached
 * content, and then instantiateReferredToType resolves the referenced type, detects cycles through
 * the dependents chain and fills three complex-content caches that dgetComplexContent returns.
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
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Empty;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.dad.stubs.EmptyComplexContent;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class NamedType extends ConfigObject {

	/**
	 * Only one of the five choice fields below is meant to be set at a time, but during
	 * construction the setters do not clear the others, so several can be non-null.
	 */
	private ComplexTypeExtension _complexTypeExtension;
	private ComplexTypeRestriction _complexTypeRestriction;
	private ComplexTypeXsdRestriction _complexTypeXsdRestriction;
	private ComplexTypeXsdExtension _complexTypeXsdExtension;
	private Empty _simpleTypeRestriction;
	private NamedComponentTypeReference _typeReference;
	/**
	 * Return codes of instantiateReferredToType, matched against the codes returned by the
	 * referee's instantiateAsReferredToType.
	 */
	static final short REFERENCE_RESOLVED = 0;
	static final short REFERENCE_DEFERRED = 1;
	static final short REFERENCE_CIRCULAR = 2;

	public ComplexTypeExtension getComplexTypeExtension() {
		return _complexTypeExtension;
	}

	public void setComplexTypeExtension(ComplexTypeExtension aValue, ConfigUpdater originator) {
		ComplexTypeExtension existing = getComplexTypeExtension();
		String oldFieldName = "ComplexTypeExtension";
		Object existingChoice = null;
		// Another choice is displaced only when a non-null value fills an empty slot outside
		// construction. Its XML name then replaces oldFieldName, so a choice-replaced notification
		// fires instead of a plain change. For example, with a restriction set, passing an
		// extension here finishes and clears the restriction and reports ComplexTypeRestriction
		// replaced by ComplexTypeExtension.
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		// Replacing or clearing a value in the same slot finishes the old child and still reports
		// a plain change.
		if (existing != null) {
			existing.finished();
		}
		_complexTypeExtension = aValue;
		if (aValue != null) {
			// The container name given here matches the descriptor name, so the child can be
			// located under its field.
			aValue.setContainingObject(this, "ComplexTypeExtension");
			setChildState(aValue);
		}
		if (("ComplexTypeExtension").equals(oldFieldName)) {
			fireChangedNotification("ComplexTypeExtension", -1,
					existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "ComplexTypeExtension",
					existingChoice, aValue, originator);
		}
	}

	public ComplexTypeRestriction getComplexTypeRestriction() {
		return _complexTypeRestriction;
	}

	public void setComplexTypeRestriction(ComplexTypeRestriction aValue, ConfigUpdater originator) {
		ComplexTypeRestriction existing = getComplexTypeRestriction();
		String oldFieldName = "ComplexTypeRestriction";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		if (existing != null) {
			existing.finished();
		}
		_complexTypeRestriction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ComplexTypeRestriction");
			setChildState(aValue);
		}
		if (("ComplexTypeRestriction").equals(oldFieldName)) {
			fireChangedNotification("ComplexTypeRestriction", -1,
					existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "ComplexTypeRestriction",
					existingChoice, aValue, originator);
		}
	}

	public ComplexTypeXsdRestriction getComplexTypeXsdRestriction() {
		return _complexTypeXsdRestriction;
	}

	public void setComplexTypeXsdRestriction(ComplexTypeXsdRestriction aValue, ConfigUpdater originator) {
		ComplexTypeXsdRestriction existing = getComplexTypeXsdRestriction();
		String oldFieldName = "ComplexTypeXsdRestriction";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		if (existing != null) {
			existing.finished();
		}
		_complexTypeXsdRestriction = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ComplexTypeXsdRestriction");
			setChildState(aValue);
		}
		if (("ComplexTypeXsdRestriction").equals(oldFieldName)) {
			fireChangedNotification("ComplexTypeXsdRestriction", -1,
					existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "ComplexTypeXsdRestriction",
					existingChoice, aValue, originator);
		}
	}

	public ComplexTypeXsdExtension getComplexTypeXsdExtension() {
		return _complexTypeXsdExtension;
	}

	public void setComplexTypeXsdExtension(ComplexTypeXsdExtension aValue, ConfigUpdater originator) {
		ComplexTypeXsdExtension existing = getComplexTypeXsdExtension();
		String oldFieldName = "ComplexTypeXsdExtension";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		if (existing != null) {
			existing.finished();
		}
		_complexTypeXsdExtension = aValue;
		if (aValue != null) {
			aValue.setContainingObject(this, "ComplexTypeXsdExtension");
			setChildState(aValue);
		}
		if (("ComplexTypeXsdExtension").equals(oldFieldName)) {
			fireChangedNotification("ComplexTypeXsdExtension", -1,
					existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "ComplexTypeXsdExtension",
					existingChoice, aValue, originator);
		}
	}

	public Empty getSimpleTypeRestriction() {
		return _simpleTypeRestriction;
	}

	/**
	 * Unlike the complex setters, this one neither finishes the old Empty value nor attaches the
	 * new one as a child, and getFieldValuesOfTypeSimple lists it as a simple value.
	 */
	public void setSimpleTypeRestriction(Empty aValue, ConfigUpdater originator) {
		Empty existing = getSimpleTypeRestriction();
		String oldFieldName = "SimpleTypeRestriction";
		Object existingChoice = null;
		if (aValue != null && existing == null && !isUnderConstruction()) {
			existingChoice = getCurrentChoice();
			if (existingChoice != null) {
				oldFieldName = getXmlConfigNameOfCurrentChoice();
				if (existingChoice instanceof Finishable) {
					((Finishable) existingChoice).finished();
				}
				clearAllChoices();
			}
		}
		_simpleTypeRestriction = aValue;
		if (("SimpleTypeRestriction").equals(oldFieldName)) {
			fireChangedNotification("SimpleTypeRestriction", -1, existing, aValue, originator);
		} else {
			fireChoiceReplacedNotification(oldFieldName, "SimpleTypeRestriction",
					existingChoice, aValue, originator);
		}
	}

	public NamedComponentTypeReference getTypeReference() {
		return _typeReference;
	}

	public void setTypeReference(NamedComponentTypeReference aValue, ConfigUpdater originator) {
		// The reference must already name this object as its container; the String overload below
		// builds it that way.
		assert aValue == null || aValue.getContainingObject() == this;
		NamedComponentTypeReference existing = getTypeReference();
		if (existing != null) {
			existing.finished();
		}
		_typeReference = aValue;
		setReferenceState(aValue);
		// "type" is the attribute name from the descriptors, not the field name.
		fireChangedNotification("type", -1, existing,
				aValue, originator);
	}

	/**
	 * A null name clears the reference, and the old one is still finished by the other overload.
	 */
	public void setTypeReference(String aName, ConfigUpdater originator) {
		NamedComponentTypeReference ref = null;
		if (aName != null) {
			ref = new NamedComponentTypeReference(this, aName);
		}
		setTypeReference(ref, originator);
	}

	/**
	 * The order of these tests sets precedence: if construction left several choices set, the
	 * first non-null one in this order wins, and getXmlConfigNameOfCurrentChoice follows the same
	 * order.
	 */
	public Object getCurrentChoice() {
		if (getComplexTypeExtension() != null) {
			return getComplexTypeExtension();
		}
		if (getComplexTypeRestriction() != null) {
			return getComplexTypeRestriction();
		}
		if (getComplexTypeXsdRestriction() != null) {
			return getComplexTypeXsdRestriction();
		}
		if (getComplexTypeXsdExtension() != null) {
			return getComplexTypeXsdExtension();
		}
		if (getSimpleTypeRestriction() != null) {
			return getSimpleTypeRestriction();
		}
		return null;
	}

	public String getXmlConfigNameOfCurrentChoice() {
		if (getComplexTypeExtension() != null) {
			return "ComplexTypeExtension";
		}
		if (getComplexTypeRestriction() != null) {
			return "ComplexTypeRestriction";
		}
		if (getComplexTypeXsdRestriction() != null) {
			return "ComplexTypeXsdRestriction";
		}
		if (getComplexTypeXsdExtension() != null) {
			return "ComplexTypeXsdExtension";
		}
		if (getSimpleTypeRestriction() != null) {
			return "SimpleTypeRestriction";
		}
		return null;
	}

	/**
	 * Nulls the fields without finishing or notifying; the setters finish the displaced choice
	 * before calling this. The type reference is left untouched.
	 */
	private void clearAllChoices() {
		_complexTypeExtension = null;
		_complexTypeRestriction = null;
		_complexTypeXsdRestriction = null;
		_complexTypeXsdExtension = null;
		_simpleTypeRestriction = null;
	}

	@Override
	public void init() {
		_complexTypeExtension = null;
		_complexTypeRestriction = null;
		_complexTypeXsdRestriction = null;
		_complexTypeXsdExtension = null;
		_simpleTypeRestriction = null;
		_typeReference = null;
	}

	
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
	{
		// The superclass part runs first, then this class's local descriptors at their offset
		// within the full descriptor order.
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(NamedTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				NamedTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
									 true, this);
	}


	/**
	 * As a static nested class, it builds the descriptors only when first used by
	 * getNamedTypeDescriptors or endConstructionImpl.
	 */
	private static class NamedTypeDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				NamedType.class, null, makeNamedTypeDescriptors(), null);
	}

	/**
	 * Five optional single elements (0..1) for the choices and one required attribute "type"
	 * (1..1). The simple restriction is encoded as tmd:Empty.
	 */
	private static Collection<XMLFieldDescriptor> makeNamedTypeDescriptors() {
		List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
		descriptors.add(new XMLFieldDescriptor("ComplexTypeExtension",
				"tmd:ComplexTypeExtension", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		descriptors.add(new XMLFieldDescriptor("ComplexTypeRestriction",
				"tmd:ComplexTypeRestriction", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		descriptors.add(new XMLFieldDescriptor("ComplexTypeXsdRestriction",
				"tmd:ComplexTypeXsdRestriction", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		descriptors.add(new XMLFieldDescriptor("ComplexTypeXsdExtension",
				"tmd:ComplexTypeXsdExtension", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		descriptors.add(new XMLFieldDescriptor("SimpleTypeRestriction",
				"tmd:Empty", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		descriptors.add(new XMLFieldDescriptor("type",
				"tmd:NamedComponentTypeReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
		return descriptors;
	}

	protected static OrderedXMLFieldDescriptors getNamedTypeDescriptors() {
		return NamedTypeDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getNamedTypeDescriptors();
	}

	/**
	 * Extends the superclass's lazy list with the complex choices only; the simple restriction and
	 * the type reference are listed by the two methods below.
	 */
	protected ConfigObject[] getFieldValuesOfTypeNested() {
		Object list = super.getFieldValuesOfTypeNested();
		if (_complexTypeExtension != null) {
			list = LazyList.add(list, _complexTypeExtension);
		}
		if (_complexTypeRestriction != null) {
			list = LazyList.add(list, _complexTypeRestriction);
		}
		if (_complexTypeXsdRestriction != null) {
			list = LazyList.add(list, _complexTypeXsdRestriction);
		}
		if (_complexTypeXsdExtension != null) {
			list = LazyList.add(list, _complexTypeXsdExtension);
		}
		int size = LazyList.size(list);
		ConfigObject[] array;
		// An empty result shares the constant array, a list already held as a ConfigObject array
		// is returned as is, and anything else is copied element by element.
		if (size == 0) {
			array = EMPTY_NESTEDOBJ_ARRAY;
		} else if (list instanceof ConfigObject[]) {
			array = (ConfigObject[]) list;
		} else {
			array = new ConfigObject[size];
			for (int i = 0; i < size; i++) {
				array[i] = (ConfigObject) LazyList.get(list, i);
			}
		}
		return array;
	}

	/**
	 * Same conversion pattern, adding the type reference when present.
	 */
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
		Object list = super.getFieldValuesOfTypeSmartReference();
		if (_typeReference != null) {
			list = LazyList.add(list, _typeReference);
		}
		int size = LazyList.size(list);
		SmartReference[] array;
		if (size == 0) {
			array = EMPTY_SMARTREF_ARRAY;
		} else if (list instanceof SmartReference[]) {
			array = (SmartReference[]) list;
		} else {
			array = new SmartReference[size];
			for (int i = 0; i < size; i++) {
				array[i] = (SmartReference) LazyList.get(list, i);
			}
		}
		return array;
	}

	/**
	 * Same conversion pattern, adding the simple restriction when present.
	 */
	protected ValidatedValue[] getFieldValuesOfTypeSimple() {
		Object list = super.getFieldValuesOfTypeSimple();
		if (_simpleTypeRestriction != null) {
			list = LazyList.add(list, _simpleTypeRestriction);
		}
		int size = LazyList.size(list);
		ValidatedValue[] array;
		if (size == 0) {
			array = EMPTY_SIMPLE_ARRAY;
		} else if (list instanceof ValidatedValue[]) {
			array = (ValidatedValue[]) list;
		} else {
			array = new ValidatedValue[size];
			for (int i = 0; i < size; i++) {
				array[i] = (ValidatedValue) LazyList.get(list, i);
			}
		}
		return array;
	}


	interface DeferredResolutionCallback
	{
		void callback(ComponentDefinition someValue);
	}

	/**
	 * Each reason is tracked separately on the type reference: setReferenceUsable clears one, and
	 * setReferenceUnusable sets one with a message.
	 */
	enum UnusableReason
	{
		CIRCULAR,
		UNSUPPORTED,
		NTUD,
	}


	/**
	 * Stays null until instantiateReferredToType meets an XSD extension; after that it is kept
	 * across rebuilds.
	 */
	public DadNode getBaseContentDadNode()
	{
		return d_baseContent;
	}


	//-----------------------------------------------------------------
	//
	//    DadNode overrides...
	//
	//------------------------------------------------------------------
	private boolean d_typeIsInstantiated = false;

	/**
	 * Design-time pass 1 only clears the caches, so that pass 2 and instantiateReferredToType
	 * start from empty content.
	 */
	protected void buildDesignTime1PostChildren()
	{
		 unbuildDesignTime();
	}

	/**
	 * d_baseContent is deliberately not cleared here; instantiateReferredToType reuses it and only
	 * repoints it at the current referee.
	 */
	protected void unbuildDesignTime()
	{
		d_complexCv = null;
		d_complexMv = null;
		d_complexRt = null;
		d_typeIsInstantiated = false;
		d_cc = null;
	}

	protected void buildDesignTime2PostChildren()
	{
		// Clears any earlier NTUD state first, so the NTUD state reflects only the check below.
		setReferenceUsable(UnusableReason.NTUD);
		if (_typeReference.isValid())
		{
			NamedComponentType base = (NamedComponentType)  getTypeReference().getObject();
			DadNode dn = ComponentDefinition.getDadNode(this);
			if (base != null && dn != null)
			{
				// Checks this object's derivation option against the options allowed for the base
				// type at this node. This runs only when both the resolved base and the DadNode
				// exist.
				NamedTypeUsageDependencies ntud = NamedTypeUsageDependencies.getAllowableOptions(dn, base);
				short usage = NamedTypeUsageDependencies.getOption(this);
				String errorMessage = ntud.getError(usage);
				if (errorMessage != null) setReferenceUnusable(UnusableReason.NTUD, errorMessage);
			}
			checkPrimitiveProblems();
		}
	}

	/**
	 * Component-view, mapping-view and runtime content caches, filled by instantiateReferredToType
	 * and returned by dgetComplexContent for arguments 2, 1 and 3.
	 */
	private ComplexContentInterface d_complexCv;
	private ComplexContentInterface d_complexMv;
	private ComplexContentInterface d_complexRt;
	private BaseContent d_baseContent;
	private ComplexContentForXsdExtension d_cc;

	/**
	 * Virtual content with exactly two children: index 0 is the referee's base content and index 1
	 * is the XSD extension itself.
	 */
	private class ComplexContentForXsdExtension extends VirtualComplexContentAdapter {

		public Compositor dgetCompositor() {
			 // An extension made only of attributes keeps the attributes compositor; any other
			 // compositor value is presented as a sequence.
			 if (_complexTypeXsdExtension.getCompositor().asInt() == Compositor.ATTRIBUTES)
			 {
				 return Compositor.ATTRIBUTES_COMPOSITOR;
			 }

			 return Compositor.SEQUENCE_COMPOSITOR;
		}

		public int dgetChildCount() {
			return 2;
		}

		/**
		 * Any object that is neither a BaseContent nor a ComplexTypeXsdExtension gets -1, as a
		 * not-found result.
		 */
		public int dgetIndexOfChild(Object child) {
			if (child instanceof BaseContent) return 0;
			if (child instanceof ComplexTypeXsdExtension) return 1;
			return -1;
		}

		public DadNode dgetChild(int index) {
			if (index==0) return d_baseContent;
			if (index==1) return getComplexTypeXsdExtension();
			return null;
		}

		/**
		 * Looks up by name, base content first, so on a name clash index 0 wins; the same holds in
		 * rgetChildIndexForName.
		 */
		public DadNode dgetChildOfName(String name) {
			if (d_baseContent != null && d_baseContent.getName().strequals(name)) return d_baseContent;
			ComplexTypeXsdExtension cte = getComplexTypeXsdExtension();
			if (cte != null && cte.getName().strequals(name)) return cte;
			return null;
		}

		public int rgetChildIndexForName(String name_token) {
			if (d_baseContent != null && d_baseContent.getName().strequals(name_token)) return 0;
			ComplexTypeXsdExtension cte = getComplexTypeXsdExtension();
			if (cte != null && cte.getName().strequals(name_token)) return 1;
			return -1;
		}

		public int rgetCompositorType() {
			return dgetCompositor().asInt();
		}
	}

	/**
	 * dependents is the chain of objects whose referenced types are being instantiated. A referee
	 * already in the chain means a cycle. A DEFERRED result from the referee returns at once,
	 * before any content is wired.
	 */
	protected short instantiateReferredToType(List<ConfigObject> dependents)
	{
		short retVal = REFERENCE_RESOLVED;

		// Clears stale CIRCULAR and UNSUPPORTED states from an earlier pass before they are
		// re-evaluated.
		setReferenceUsable(UnusableReason.CIRCULAR);
		setReferenceUsable(UnusableReason.UNSUPPORTED);

		NamedComponentType referee = (NamedComponentType) _typeReference.getObject();

		if (dependents.contains(referee))
		{
			retVal = REFERENCE_CIRCULAR;
			// With dependents [A, B] and referee A, the message reads "Named Component Type
			// references are circular A,B". Nulling referee then skips all content wiring below.
			StringBuilder sb = new StringBuilder("Named Component Type references are circular ");
			for (int i=0; i<dependents.size();i++)
			{
				ConfigObject def = dependents.get(i);
				sb.append(def.getName());
				if (i < dependents.size() -1)
				{
					sb.append(",");
				}
			}
			String error = sb.toString();
			TransformerEnv.printError(error);
			setReferenceUnusable(UnusableReason.CIRCULAR, error);
			referee = null;
		}

		if (referee != null)
		{
			// The referee instantiates itself with this object and the chain. Its result decides
			// whether this reference is usable.
			retVal = referee.instantiateAsReferredToType(this, dependents);
			switch (retVal)
			{
			case REFERENCE_RESOLVED:
				setReferenceUsable(UnusableReason.CIRCULAR);
				break;
				
			// Returning here skips the circularity checks and leaves d_typeIsInstantiated and the
			// content caches as they were.
			case REFERENCE_DEFERRED:
				return retVal;
			
			case REFERENCE_CIRCULAR:
				{
					// The referee's own reference message is reused when there is one. Without it,
					// the failure is recorded as UNSUPPORTED with a generic message.
					NamedComponentTypeReference rts = referee.getTypeSpecification().getNamedTypeReference();
					if (rts != null)
					{
						String error = rts.getValidationMessage();
						setReferenceUnusable(UnusableReason.CIRCULAR,  error);
					}
					else
					{
						String error = "Circular Reference but with unknown specific error";
						setReferenceUnusable(UnusableReason.UNSUPPORTED,  error);
					}
					referee = null;
				}
				break;
				
			default:
				break;
			}
		}

		// A variant restriction whose referenced type is this object's own root would restrict
		// itself, so it is rejected.
		if (getRootObject() == referee && getComplexTypeRestriction() != null && getComplexTypeRestriction().getVariant())
		{
			String error = "Restricted variant cannot be based on itself";
			setReferenceUnusable(UnusableReason.UNSUPPORTED, error);
		}

		checkPrimitiveProblems();
		// Already instantiated and reached again through a chain of dependents: keep the result obtained above
		if (d_typeIsInstantiated && dependents.size() > 1) return retVal;
		// With a chain of one or no dependents, the content below is rebuilt even if it was
		// already instantiated.
		d_typeIsInstantiated = true;


		// Check that our extensions and our restrictions are consistent with the referred-to type
		if (referee == null)
		{
			// Already dealt with
		}
		else if (_typeReference.strequals("sys:anyNode"))
		{
			// This reference is marked unusable, and no content is wired for it.
			setReferenceUnusable(UnusableReason.UNSUPPORTED,  "Cannot incorporate anyNode into message structures");
		}
		else
		{
			// The content is wired only when the derivation option is compatible with the
			// referee's type specification.
			short myDerivation = NamedTypeUsageDependencies.getOption(this);
			TypeSpecification rts = referee.getTypeSpecification();
			String derivationBadMessage = NamedTypeUsageDependencies.derivationBad(myDerivation, rts);
			if (derivationBadMessage != null)
			{
				setReferenceUnusable(UnusableReason.UNSUPPORTED, derivationBadMessage);
			}
			else
			{
				// The same adapter serves all three views. Its base-content child is created once
				// and repointed at the current referee on every pass.
				if (_complexTypeXsdExtension != null)
				{
					DadNode dn = ComponentDefinition.getDadNode(this);

					if (d_baseContent == null)
					{
						d_baseContent = new BaseContent(dn);
					}
					d_baseContent.setNamedComponentType(referee);

					if (d_cc == null)
					{
						d_cc = new ComplexContentForXsdExtension();
					}
					d_complexCv = d_cc;
					d_complexMv = d_cc;
					d_complexRt = d_cc;

				}
				else if (_complexTypeExtension != null)
				{
					// The extension is built over the referee's runtime content. If the referee
					// has none, the three caches stay null from unbuildDesignTime.
					ComplexContentInterface baseComplex = referee.dgetComplexContent(DadNode.RUNTIME_TREE);
					if (baseComplex != null)
					{
						_complexTypeExtension.buildExtension(baseComplex);
						d_complexCv = _complexTypeExtension;
						d_complexMv = _complexTypeExtension;
						d_complexRt = _complexTypeExtension;
					}
				}
				else if (_complexTypeRestriction != null)
				{
					// The mapping view asks the restriction for its true-flag content, while the
					// component and runtime views use the false-flag content.
					_complexTypeRestriction.buildRestriction();
					d_complexCv = _complexTypeRestriction.dgetComplexContent(false);
					d_complexMv = _complexTypeRestriction.dgetComplexContent(true);
					d_complexRt = _complexTypeRestriction.dgetComplexContent(false);
				}
				else if (_complexTypeXsdRestriction != null)
				{
					_complexTypeXsdRestriction.buildRestriction();
					d_complexCv = _complexTypeXsdRestriction.dgetComplexContent(false);
					d_complexMv = _complexTypeXsdRestriction.dgetComplexContent(true);
					// A structurally incompatible XSD restriction exposes its mapping view at
					// runtime; otherwise runtime shares the component view.
					if (!_complexTypeXsdRestriction.dIsStructurallyCompatible())
					{
						d_complexRt = d_complexMv;
					}
					else
					{
						d_complexRt = d_complexCv;
					}
				}

				// Discover/Known types that are not abstract inherit all content
				else
				{
					boolean useConcreteModel = false;

					// The concrete model is used only when the referee allows overrides and the
					// defining component is missing or not abstract; a named component type node,
					// or no node at all, never uses it.
					if (referee.getDiscoverTypeOverrides())
					{
						DadNode dn = ComponentDefinition.getDadNode(this);
						if (dn != null && !(dn instanceof NamedComponentType))
						{
							NamedComponent nc = dn.dgetDefiningNamedComponent();
							if (nc == null || !nc.getAbstract()) useConcreteModel = true;
						}
					}

					if (useConcreteModel)
					{
						// The concrete model serves as both the component view and the mapping
						// view, while runtime below always takes the referee's runtime tree.
						d_complexCv = referee.dgetConcreteModel();
						d_complexMv = d_complexCv;
					}
					else
					{
						d_complexCv = referee.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
						d_complexMv = referee.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
					}

					d_complexRt = referee.dgetComplexContent(DadNode.RUNTIME_TREE);
				}
			}
		}

		// Runs again now that the content caches may have changed.
		checkPrimitiveProblems();
		return retVal;
	}


	public ComplexContentInterface dgetComplexContent(short whichFunction)
	{
		// The argument 1, 2 or 3 returns the mapping, component or runtime cache, which is null
		// before instantiation. 4 returns the definition content of the current choice. Any other
		// value, such as 0 or 5, throws.
		switch (whichFunction)
		{
		case 1:
			return d_complexMv;

		case 2:
			return d_complexCv;

		case 3:
			return d_complexRt;

		case 4:
			if (getComplexTypeExtension() != null) return getComplexTypeExtension().dgetDefinitionCci();
			if (getComplexTypeXsdExtension() != null) return getComplexTypeXsdExtension();

			// ComplexTypeRestriction: same as modelled variable
			if (getComplexTypeRestriction() != null) return d_complexMv;
			if (getComplexTypeXsdRestriction() != null) return getComplexTypeXsdRestriction();
			
			// No ComplexContent part
			return EmptyComplexContent.getInstance(Compositor.SEQUENCE_COMPOSITOR);

		default:
			throw new IllegalArgumentException("Illegal usage " + whichFunction);
		}
	}



	//-----------------------------------------------------------------
	//
	//    Traits...
	//
	//------------------------------------------------------------------

	public boolean isSpecialization()
	{
		// True when any derivation choice is set; a type reference on its own does not count as a
		// specialization.
		return (_complexTypeExtension     != null) || 
		       (_complexTypeRestriction   != null) || 
		       (_complexTypeXsdExtension  != null) || 
		       (_complexTypeXsdRestriction!= null) || 
		       (_simpleTypeRestriction    != null);
	}

	/**
	 * A plain extension is independent only when its compositor is not a sequence; an
	 * attributes-only extension, for example, returns true. A plain restriction is always
	 * independent, and a simple restriction or no choice returns false.
	 */
	public boolean isIndependentSchemaType()
	{
			// XSD extensions and restrictions are never independent
			if (getComplexTypeXsdExtension() != null) return false;
			if (getComplexTypeXsdRestriction() != null) return false;
		
			// ComplexTypeExtension
			ComplexTypeExtension cte = getComplexTypeExtension();
			if (cte != null)
			{
				int compositor = cte.dgetCompositor().asInt();
				return (compositor != Compositor.SEQUENCE);
			}

			// ComplexTypeRestriction
			ComplexTypeRestriction ctr = getComplexTypeRestriction();
			if (ctr != null)
			{
				return true;
			}
			return false;
	}


	// Reference usability

	private void setReferenceUnusable(UnusableReason reason, String message)
	{
		// The cases fall through: CIRCULAR clears UNSUPPORTED and NTUD, UNSUPPORTED clears NTUD,
		// and NTUD clears nothing. The given reason is then set with its message.
		switch (reason)
		{
		case CIRCULAR:
			_typeReference.setUsable(UnusableReason.UNSUPPORTED);
		case UNSUPPORTED:
			_typeReference.setUsable(UnusableReason.NTUD);
			break;
		default:
			break;
		}
		_typeReference.setUnusable(message, reason);
	}
	private void setReferenceUsable(UnusableReason reason)
	{
		// Clears only the given reason; the other reasons keep their state.
		_typeReference.setUsable(reason);
	}
}
