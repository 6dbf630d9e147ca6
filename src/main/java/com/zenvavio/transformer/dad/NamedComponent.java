/*
 * Models one named component of a message definition group, which can act as an XML Schema
 * element, attribute, attribute group or model group depending on its schema equivalent. Five
 * optional fields are each held as a single optional attribute, and every setter fires a change
 * notification carrying the old and new values. During the design-time build the namespace
 * override is checked against the defining group. The substitution group head chain is resolved by
 * passing a shared list of in-progress components along it, so cycles are detected, and type
 * checks against the head run at once or are deferred until the head's type is instantiated. While
 * the type comes from the head, type, format, converter and parser lookups are forwarded to the
 * head, and inner classes expose the component as schema components for export.
 */
package com.zenvavio.transformer.dad;

import com.ellaria.translator.dad.TNSIndividuallyDefined;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.NamespaceRelatedReference;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RefereeChangedEvent;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.w3c.xmlschema.components.AttributeDeclarationCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.CanCorrespondToConfigFile;
import com.zenvavio.transformer.w3c.xmlschema.components.ElementDeclarationCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.ModelGroupCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponents;
import com.zenvavio.transformer.w3c.xmlschema.components.SchemaComponentsDadNode;
import com.zenvavio.transformer.w3c.xmlschema.components.WildcardCompImpl;
import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.AttributeDeclarationComponent;
import com.zenvavio.w3c.xmlschema.AttributeGroupDefinitionComponent;
import com.zenvavio.w3c.xmlschema.AttributeUseComponent;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ElementDeclarationComponent;
import com.zenvavio.w3c.xmlschema.ModelGroupComponent;
import com.zenvavio.w3c.xmlschema.ModelGroupDefinitionComponent;
import com.zenvavio.w3c.xmlschema.WildcardComponent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class NamedComponent extends NamedComponentDefinition implements SchemaComponentsDadNode {
	private XmlBlock _explicitXmlFinal;
	private boolean _discoverElementSubstitutions;
	private NamedComponentReference _substitutionGroupReference;
	private Literal _namespace;
	private String _rootElementName;
	/**
	 * Status codes returned by the substitution group resolution and compared with
	 * getReferenceState() when this component is asked to act as a head.
	 */
	static final short REFERENCE_RESOLVED = 0;
	static final short REFERENCE_CIRCULAR = 2;

	public NamedComponent() {super();}

	public XmlBlock getExplicitXmlFinal() {return _explicitXmlFinal;}
	/**
	 * The old value is captured before assignment so the notification carries both values; -1 is
	 * the index argument passed for each of these single-valued fields.
	 */
	public void setExplicitXmlFinal(XmlBlock aValue, ConfigUpdater originator) {
		XmlBlock existing = getExplicitXmlFinal();
		_explicitXmlFinal = aValue;
		fireChangedNotification("explicitXmlFinal", -1, existing, aValue, originator);
	}

	public boolean getDiscoverElementSubstitutions() {return _discoverElementSubstitutions;}
	public void setDiscoverElementSubstitutions(boolean aValue, ConfigUpdater originator) {
		boolean existing = getDiscoverElementSubstitutions();
		_discoverElementSubstitutions = aValue;
		fireChangedNotification("discoverElementSubstitutions", -1, existing, aValue, originator);
	}
	public NamedComponentReference getSubstitutionGroupReference() {return _substitutionGroupReference;}
	public void setSubstitutionGroupReference(NamedComponentReference aValue, ConfigUpdater originator) {
		// Precondition: a new reference must already be owned by this component. The old reference
		// is finished before it is dropped, and the event uses the descriptor name
		// "substitutionGroup" rather than the field name.
		assert (aValue == null) || (aValue.getContainingObject() == this);
		NamedComponentReference existing = getSubstitutionGroupReference();
		if (existing != null) {
			existing.finished();
		}
		_substitutionGroupReference = aValue;
		setReferenceState(aValue);
		fireChangedNotification("substitutionGroup", -1, existing, aValue, originator);
	}
	/**
	 * A null name clears the reference; any other name builds a new reference owned by this
	 * component.
	 */
	public void setSubstitutionGroupReference(String aName, ConfigUpdater originator) {
		NamedComponentReference ref = null;
		if (aName != null) {
			ref = new NamedComponentReference(this, aName);
		}
		setSubstitutionGroupReference(ref, originator);
	}

	public Literal getNamespace() {return _namespace;}
	public void setNamespace(Literal aValue, ConfigUpdater originator) {
		Literal existing = getNamespace();
		_namespace = aValue;
		fireChangedNotification("namespace", -1, existing, aValue, originator);
	}

	public String getRootElementName() {return _rootElementName;}
	public void setRootElementName(String aValue, ConfigUpdater originator) {
		String existing = getRootElementName();
		_rootElementName = aValue;
		fireChangedNotification("rootElementName", -1, existing, aValue, originator);
	}

	@Override
	public void init() {
		super.init();
		_explicitXmlFinal = null;
		_discoverElementSubstitutions = false;
		_substitutionGroupReference = null;
		_namespace = null;
		_rootElementName = null;
	}

	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
				throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(NamedComponentDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				NamedComponentDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
				false,	// errorsAreFatal
				this);
	}

	/**
	 * The container is built when the holder class is first touched, joining the parent's
	 * descriptors with the local list from makeNamedComponentDescriptors.
	 */
	private static class NamedComponentDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
				new DescriptorsContainer(NamedComponent.class,
						NamedComponentDefinition.getNamedComponentDefinitionDescriptors(),
						makeNamedComponentDescriptors(),
						null); // classIfNoLocalDescriptors
	}
	private static Collection<XMLFieldDescriptor> makeNamedComponentDescriptors() {
		// Every entry is an XML attribute with minimum 0 and maximum 1, so each field may be
		// absent from the file; the names here are the XML names used in change notifications.
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		l.add(new XMLFieldDescriptor("explicitXmlFinal", "tmd:XmlBlock",
				XMLFieldDescriptor.ATTRIBUTE_REP,
				0,
				1));
		l.add(new XMLFieldDescriptor("discoverElementSubstitutions", "xs:boolean",
				XMLFieldDescriptor.ATTRIBUTE_REP,
				0,
				1));
		l.add(new XMLFieldDescriptor("substitutionGroup", "tmd:NamedComponentReference",
				XMLFieldDescriptor.ATTRIBUTE_REP,
				0,
				1));
		l.add(new XMLFieldDescriptor("namespace", "tmd:Literal",
				XMLFieldDescriptor.ATTRIBUTE_REP,
				0,
				1));
		l.add(new XMLFieldDescriptor("rootElementName", "xs:QName",
				XMLFieldDescriptor.ATTRIBUTE_REP,
				0,
				1));
		return(l);
	}
	protected static OrderedXMLFieldDescriptors getNamedComponentDescriptors() {
		return NamedComponentDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getNamedComponentDescriptors();
	}

	@Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference() {
		Object list = super.getFieldValuesOfTypeSmartReference();
		if (_substitutionGroupReference != null) {
			list = LazyList.add(list, _substitutionGroupReference);
		}
		int size = LazyList.size(list);
		if (size == 0) {
			return EMPTY_SMARTREF_ARRAY;
		} else if (list instanceof SmartReference[]) {
			return (SmartReference[])list;
		} else {
			SmartReference[] a = new SmartReference[size];
			for (int i=0; i<size; ++i) {
				a[i] = (SmartReference)LazyList.get(list, i);
			}
			return a;
		}
	}

	@Override
	protected ValidatedValue[] getFieldValuesOfTypeSimple() {
		Object list = super.getFieldValuesOfTypeSimple();
		if (_explicitXmlFinal != null) {
			list = LazyList.add(list, _explicitXmlFinal);
		}
		if (_namespace != null) {
			list = LazyList.add(list, _namespace);
		}
		int size = LazyList.size(list);
		if (size == 0) {
			return EMPTY_SIMPLE_ARRAY;
		} else if (list instanceof ValidatedValue[]) {
			return (ValidatedValue[])list;
		} else {
			ValidatedValue[] a = new ValidatedValue[size];
			for (int i=0; i<size; ++i) {
				a[i] = (ValidatedValue)LazyList.get(list, i);
			}
			return a;
		}
	}

	/**
	 * Chain of components being resolved, handed in by a dependent through
	 * instantiateAsSubstitutionGroupHead before this component's own resolution runs.
	 */
	private List _substitutionGroupDependents = null;
	/**
	 * Holds -1 until a resolution result is stored by bdt1PostBuildType or
	 * instantiateAsSubstitutionGroupHead.
	 */
	private short _subgroupDependentsStatus = -1;

	protected void buildDesignTime1PostChildren() {
		// A namespace override is usable only when the defining group reports its namespace as
		// defined by message; otherwise it is marked unusable with the OVERRIDDEN reason. The else
		// branch marks it usable again so an earlier mark is cleared on rebuild.
		super.buildDesignTime1PostChildren();
		if (_namespace != null) {
			MessageDefinitionGroup dg = getDefiningGroup();
			if (!dg.dHasNamespaceDefinedByMessage()) {
				_namespace.setUnusable(
						"Overridden namespace is allowed only if the group namespace is '" +
							TNSIndividuallyDefined.TRANSLATOR_TNS_INDIVIDUALLY_DEFINED.toString() +
							"'",
						com.zenvavio.transformer.dad.ComponentDefinition.UnusableReason.OVERRIDDEN);
			} else {
					_namespace.setUsable(
							com.zenvavio.transformer.dad.ComponentDefinition.UnusableReason.OVERRIDDEN);
			}
		}
		checkPrimitiveProblems();
	}

	protected void bdt1PostBuildType() {
		// Resolves the head using any chain a dependent stored earlier, then clears the type
		// dependents and lets the type specification validate its substitution group. Both steps
		// run before the superclass step, with problems rechecked after them.
		_subgroupDependentsStatus = instantiateSubstitutionGroupHead(_substitutionGroupDependents);
		_typeDependents = null;
		getTypeSpecification().validateSubstitutionGroup();
		checkPrimitiveProblems();
		super.bdt1PostBuildType();
	}

	private short instantiateSubstitutionGroupHead(List dependents) {
		// Without a reference the result stays REFERENCE_RESOLVED and nothing is checked. With
		// one, this component is appended to the chain, so the list always ends with the component
		// currently resolving.
		short retVal = REFERENCE_RESOLVED;
		if (_substitutionGroupReference != null) {
			if (dependents == null) {
				dependents = new ArrayList();
			}
			dependents.add(this);
			// Marked usable first so that a message left by an earlier build does not survive when
			// the checks below pass.
			_substitutionGroupReference.setUsable();
			NamedComponent referee = (NamedComponent)_substitutionGroupReference.getObject();
			// A head already in the chain means a cycle. For example, when B arrives with chain
			// [A] and its head is A, the list becomes [A, B], A is found, and B's reference gets
			// "Substitution group references are circular A,B".
			if (dependents.contains(referee)) {
				retVal = REFERENCE_CIRCULAR;
				StringBuilder sb = new StringBuilder("Substitution group references are circular ");
				for (int i=0; i<dependents.size(); ++i) {
					NamedComponent nc = (NamedComponent)dependents.get(i);
					sb.append(nc.getName());
					if (i < dependents.size() - 1) {
						sb.append(",");
					}
				}
				String error = sb.toString();
				_substitutionGroupReference.setUnusable(error);
				referee = null;
			}

			if (referee != null) {
				// The head resolves its own head with the same chain; a circular result is passed
				// down by copying the head's reference message onto this reference.
				retVal = referee.instantiateAsSubstitutionGroupHead(dependents);
				if (retVal == REFERENCE_CIRCULAR) {
					String error = referee._substitutionGroupReference.getValidationMessage();
					_substitutionGroupReference.setUnusable(error);
				} else if (referee.getSchemaEquivalentAsInt() != SchemaEquivalent.ELEMENT) {
					_substitutionGroupReference.setUnusable("Substitution Group Affiliation must be an ELEMENT");
				} else if (referee.d_typeIsInstantiated == TYPE_INSTANTIATION_DONE) {
					validateSubstitutionGroupHeadType(referee);
				} else {
					referee.addWaiter(new DeferredSubGroupHeadTypeValidator());
				}
			}

			// Nested calls remove their own entries before returning, so this component must be
			// last. Removing it leaves the shared list holding only the callers still in progress.
			assert dependents.get(dependents.size()-1) == this;
			dependents.remove(this);
			checkPrimitiveProblems();
		}
		return retVal;
	}

	private void validateSubstitutionGroupHeadType(NamedComponent referee) {
		// The member's effective type must derive from the head's effective type before the head's
		// effective final block is examined. A NONE block imposes no further limit.
		TypeSpecification myTs = getEffectiveTypeSpecification();
		TypeSpecification headTs = referee.getEffectiveTypeSpecification();
		if (!myTs.isDerivedFrom(headTs)) {
			_substitutionGroupReference.setUnusable("Substitution Group Affiliation type specification is incompatible");
		} else {
			// Validate according to the limitations the 'final' attribute imposes on the current class
			// and its super classes and subset
			XmlBlock xb = referee.getEffectiveXmlFinal();
			if (!xb.isNone()) {
				// When canExtend() is true only the extension test runs. The restriction walk runs
				// only when canExtend() is false and canRestrict() is true, and when both are
				// false the head is reported as FINAL.
				if (xb.canExtend()) {
					if (!myTs.containsAsXsd(headTs)) {
						_substitutionGroupReference.setUnusable(
								"" + referee.getName() + " requires affiliates to be EXTENSIONS");
					}
				} else if (xb.canRestrict()) {
					// Walks from the member's type toward the head's type object by identity,
					// following base types. Each step must be a complex or simple restriction. A
					// missing base stops the loop with an error before the update expression would
					// dereference it.
					for ( ; myTs != headTs; myTs = myTs.dgetBaseNamedComponentType().getEffectiveTypeSpecification()) {
					if ( (myTs.getNamedType().getComplexTypeXsdRestriction() == null) &&
							(myTs.getNamedType().getSimpleTypeRestriction() == null) ) {
						_substitutionGroupReference.setUnusable(
									"" + referee.getName() + " requires affiliates to be RESTRICTIONS");
						break;
					} else if (myTs.dgetBaseNamedComponentType() == null) {
						_substitutionGroupReference.setUnusable(
								"" + referee.getName() + " requires affiliates to be RESTRICTIONS");
						break;
					}
					}
				} else {
					_substitutionGroupReference.setUnusable(
							"" + referee.getName() + " is FINAL");
				}
			}
		}
	}

	private short instantiateAsSubstitutionGroupHead(List dependents) {
		// A component whose reference state is circular resolves again at once with the caller's
		// chain. Otherwise the chain is stored for bdt1PostBuildType and all references are
		// instantiated, and the status returned is whatever the field holds once that call
		// returns.
		if (getReferenceState() == REFERENCE_CIRCULAR) {
			_subgroupDependentsStatus = instantiateSubstitutionGroupHead(dependents);
		} else {
			_substitutionGroupDependents = dependents;
			instantiateAllReferences();
		}
		return _subgroupDependentsStatus;
	}

	public boolean typeIsFromSubstitutionGroupHead() {
		// True when this component has a type specification and that specification names a
		// substitution group, meaning the type is taken from the head.
		TypeSpecification ts = getTypeSpecification();
		return (ts != null) && (getTypeSpecification().getSubstitutionGroup() != null);
	}
	private TypeSpecification getSignificantTypeSpecification() {
		// When the type comes from the head, returns the head's own type specification, not its
		// effective one. It returns null if there is no reference or the reference does not
		// resolve, and no validity check is made here.
		if (typeIsFromSubstitutionGroupHead()) {
			NamedComponent nc = _substitutionGroupReference == null ? null
					: (NamedComponent)_substitutionGroupReference.getObject();
			return nc == null ? null : nc.getTypeSpecification();
		} else {
			return getTypeSpecification();
		}
	}

	public TypeSpecification getEffectiveTypeSpecification() {
		// Recurses up the chain of heads while each reference is valid; an invalid or unresolved
		// reference yields null rather than this component's own type.
		if (typeIsFromSubstitutionGroupHead()) {
			NamedComponent nc = _substitutionGroupReference != null && _substitutionGroupReference.isValid()
					? (NamedComponent)_substitutionGroupReference.getObject() : null;
			return nc == null ? null : nc.getEffectiveTypeSpecification();
		} else {
			return super.getEffectiveTypeSpecification();
		}
	}

	public NamedComponentType dgetDefiningNamedComponentType() {
		// Same validity rule as getEffectiveTypeSpecification, applied to the defining named
		// component type.
		if (typeIsFromSubstitutionGroupHead()) {
			NamedComponent nc = _substitutionGroupReference != null && _substitutionGroupReference.isValid()
					? (NamedComponent)_substitutionGroupReference.getObject() : null;
			return nc == null ? null : nc.dgetDefiningNamedComponentType();
		} else {
			return super.dgetDefiningNamedComponentType();
		}
	}
	public NamedComponent dgetDefiningNamedComponent() {
		return this;
	}

	public FormatSpecifications dgetFormatSpecifications() {
		// Takes format specifications from the head whenever the reference resolves, without the
		// validity check used for the effective type.
		if (typeIsFromSubstitutionGroupHead()) {
			NamedComponent nc = _substitutionGroupReference == null ? null
					: (NamedComponent)_substitutionGroupReference.getObject();
			return nc == null ? null : nc.dgetFormatSpecifications();
		} else {
			return getFormatSpecifications();
		}
	}
	public final Converter dgetConverter() {
		// Converter and parser both come from the format specifications chosen above and are null
		// when those are null.
		FormatSpecifications fs = dgetFormatSpecifications();
		return fs == null ? null : fs.dgetConverter();
	}
	public Parser dgetParser() {
		FormatSpecifications fs = dgetFormatSpecifications();
		return fs == null ? null : fs.dgetParser();
	}

	public ComplexContentInterface dgetComplexContent(short usage) {
		TypeSpecification ts = getSignificantTypeSpecification();
		return ts == null ? null : ts.dgetComplexContent(usage);
	}
	public XmlBlock getEffectiveXmlFinal() {
		// Resolution order: explicit final on this component, then the defining group's default,
		// then XmlBlock.NONE when there is no defining group.
		XmlBlock xmlFinal = getExplicitXmlFinal();
		if (xmlFinal != null) {
			return xmlFinal;
		} else {
			MessageDefinitionGroup mdg = getDefiningGroup();
			if (mdg != null) {
				return mdg.getFinalDefault();
			} else {
				return XmlBlock.NONE;
			}
		}
	}

	public static NamedComponent getNamedComponentRunTime(Project project,
			String groupName,
			String componentName)
					throws ConfigFileStructureException, ConfigFileContentException {
		// Looks the object up under the message definition groups folder by group name, then under
		// the components folder by component name. The cast throws ClassCastException if the
		// object found is not a NamedComponent.
		ConfigObject md = project.getRunTimeObject(GroupName.MESSAGE_DEFINITION_GROUPS.toString(),
				groupName, GroupName.COMPONENTS.toString(), componentName);
		return (NamedComponent)md;
	}

	public boolean discoverOverrides() {
		return _discoverElementSubstitutions;
	}

	ComplexContentInterface dgetContentModel(short usage) {
		// Only in the component view and mapping view trees with discovery switched on is the
		// concrete model of substitutes used; every other usage gets this component's own complex
		// content.
		if (((usage == DadNode.COMPONENT_VIEW_TREE) || (usage == DadNode.MAPPING_VIEW_TREE)) &&
				discoverOverrides()) {
			return dgetConcreteModel();
		} else {
			return dgetComplexContent(usage);
		}
	}

	ConcreteChoiceImpl makeConcreteChoice(Object detailsForSuperModel) {
		// getDetailsForSuperModel always returns null, so only null is accepted here; any other
		// value throws with its text as the message.
		if (detailsForSuperModel != null) {
			throw new IllegalArgumentException(detailsForSuperModel.toString());
		}
		return new MyConcreteChoice();
	}
	void buildConcreteModel() {
		// After the superclass builds the concrete model, the child holding this component's own
		// content is made optional and treated as an unnamed model group. For a component named
		// Order its description reads "Information defined in Order itself".
		super.buildConcreteModel();
		BaseContentVirtualChild bcvc = dgetBaseContentVirtualChild();
		if (bcvc != null) {
			bcvc._minOccurs = Occurrence.OCCURS_ZERO;
			bcvc._schemaEquivalent = new SchemaEquivalent(SchemaEquivalent.UNNAMED_MODELGROUP);
			bcvc._descriptionString = "Information defined in " + getName() + " itself";
		}
	}

	public NamedComponentDefinition getNodeForSuperModel() {
		// The super model node is the substitution group head when a reference is set, or null if
		// the reference does not resolve.
		if (_substitutionGroupReference != null) {
			return (NamedComponent)_substitutionGroupReference.getObject();
		} else {
			return null;
		}
	}
	public Object getDetailsForSuperModel() {
		return null;
	}
	String getFolderName() {
		return GroupName.COMPONENTS.toString();
	}

	/**
	 * One selectable substitute in the concrete choice, identified by a reference to the
	 * substituting component's file.
	 */
	private class MyConcreteChoice extends NamedComponentDefinition.ConcreteChoiceImpl {
		public void init() {}
		SmartReference makeReference(ConfigObject owner, ConfigFile referee) {
			return new ConcreteChoiceReference(owner, referee);
		}
		/**
		 * Two choices match only when both are of this class and their references compare equal as
		 * strings.
		 */
		boolean isSameAs(ConcreteChoice other) {
			return other instanceof MyConcreteChoice &&
					other.getReference().strequals(getReference());
		}
		ComplexContentInterface dgetComplexContent() {
			// Uses the referee's content model for usage value 2, or null when the reference does
			// not resolve.
			NamedComponent referee = (NamedComponent)getReferenceObject();
			return (referee == null) ? null : referee.dgetContentModel((short) 2);
		}
		public DadNode getRuntimeParentOverride(DadNode base) {
			// At run time the base node is wrapped in a SubstitutedDadNode bound to the
			// substituting component.
			return new SubstitutedDadNode(base, (NamedComponent)getReferenceObject());
		}
		public com.zenvavio.transformer.dad.DadNode getEquivalentRuntimeNode() {
			return null;
		}
		public boolean equivalentRuntimeNodeExistsInMappingTree() {
			return false;
		}
		public int getSchemaEquivalentAsInt() {
			// A missing referee, or one that itself discovers overrides, is reported as an unnamed
			// model group because its content depends on the data; otherwise the referee's own
			// schema equivalent is used.
			com.zenvavio.transformer.dad.NamedComponentDefinition referee = getReferenceObject();
			if ((referee == null) || referee.discoverOverrides()) {
				return SchemaEquivalent.UNNAMED_MODELGROUP;
			}
			return referee.getSchemaEquivalentAsInt();
		}
		public BusinessObjectType dgetBOT() {
			com.zenvavio.transformer.dad.NamedComponentDefinition referee = getReferenceObject();
			if ((referee == null) || referee.discoverOverrides()) {
				return null;	//NULL means It depends on data at run time
			}
			return referee.dgetBOT();
		}
		public String dgetDefinedBOTName() {
			NamedComponentDefinition referee = getReferenceObject();
			if ((referee == null) || referee.discoverOverrides()) {
				return null;	//NULL means It depends on data at run time
			}
			return referee.dgetDefinedBOTName();
		}
		public String dgetEffectiveBOTName() {
			com.zenvavio.transformer.dad.NamedComponentDefinition referee = getReferenceObject();
			if ((referee == null) || referee.discoverOverrides()) {
				return null;	//NULL means It depends on data at run time
			}
			return referee.dgetEffectiveBOTName();
		}
		public boolean isNillable() {
			// Under the same missing or discovering condition, nillability falls back to whether
			// this choice can be empty.
			com.zenvavio.transformer.dad.NamedComponentDefinition referee = getReferenceObject();
			if ((referee == null) || referee.discoverOverrides()) {
				return DadNodeUtils.isEmptiable(this);
			}
			return referee.isNillable();
		}

		public FormatSpecifications dgetFormatSpecifications() {
			com.zenvavio.transformer.dad.NamedComponentDefinition referee = getReferenceObject();
			// FormatSpecs are meaningless unless it can be resolved at design time
			if ((referee == null) || referee.discoverOverrides()) {
				return null;
			}
			return referee.dgetFormatSpecifications();
		}
	}

	private class ConcreteChoiceReference extends NamedComponentReference {
		/**
		 * The reference name is derived from the referee file relative to this component, so it is
		 * written the way this component would name that file.
		 */
		ConcreteChoiceReference(ConfigObject owner, ConfigFile referee) {
			super(owner,
					NamespaceRelatedReference.getNameStringForFile(NamedComponent.this, referee));
		}
		public void refereeChanged(RefereeChangedEvent e) {
			// Changes are ignored when this component has no config file yet or when the event
			// came from its own file; every other change gets the default handling.
			ConfigFile cf = NamedComponent.this.getConfigFile();
			if (cf == null) {
				return;
			}
			if (e.hasComeFrom(cf)) {
				return;
			}
			super.refereeChanged(e);
		}
	} // ConcreteChoiceReference

	private class DeferredSubGroupHeadTypeValidator implements NamedType.DeferredResolutionCallback {
		/**
		 * Called with the head once its type is instantiated, running the deferred type check and
		 * then rechecking problems.
		 */
		public void callback(ComponentDefinition cd) {
			validateSubstitutionGroupHeadType((NamedComponent)cd);
			checkPrimitiveProblems();
		}
	} // DeferredSubGroupHeadTypeValidator

	public AttributeDeclarationComponent getAttributeDeclarationComponent() {
		// Each call builds a new wrapper, and only when the schema equivalent matches; otherwise
		// null.
		if (getSchemaEquivalentAsInt() == SchemaEquivalent.ATTRIBUTE) {
			return new MyAttributeDeclarationCompImpl();
		}
		return null;
	}

	public ElementDeclarationComponent getElementDeclarationComponent() {
		if (getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT) {
			return new MyElementDeclarationCompImpl();
		}
		return null;
	}

	public AttributeUseComponent getAttributeUseComponent(boolean returnIfProhibited) {
		// Always returns null for a named component, whatever the flag says.
		return null;
	}

	public Object getAttributeNodes() {
		// These four queries delegate directly to the DOM structures of this component.
		return getDomStructures().getAttributeNodes();
	}

	public boolean hasAttributeWildcard() {
		return getDomStructures().hasAttributeWildcard();
	}

	public boolean hasText() {
		return getDomStructures().hasText();
	}

	public boolean hasChildElements() {
		return getDomStructures().hasChildElements();
	}

	public AttributeGroupDefinitionComponent getAttributeGroupDefinitionComponent() {
		if (getSchemaEquivalentAsInt() == SchemaEquivalent.ATTRIBUTE_GROUP) {
			return new AttributeGroupDefinitionCompImpl();
		}
		return null;
	}

	public ModelGroupDefinitionComponent getModelGroupDefinitionComponent() {
		if (getSchemaEquivalentAsInt() == SchemaEquivalent.GROUP) {
			return new ModelGroupDefinitionCompImpl();
		}
		return null;
	}

	public String getEffectiveRootElementName() {
		// Falls back to the component name's string form, whereas getXMLName falls back to the
		// superclass XML name.
		String myName = getRootElementName();
		if (myName != null) {
			return myName;
		}
		return getName().toString();
	}

	public String getXMLName() {
		String myName = getRootElementName();
		if (myName == null) {
			return super.getXMLName();
		}
		return myName;
	}

	public String getNamespaceURI() {
		// A namespace override is returned as its interpolated string; without one the inherited
		// namespace URI is used.
		if (_namespace != null) {
			return _namespace.getInterpolatedString();
		}
		return super.getNamespaceURI();
	}

	private class MyAttributeDeclarationCompImpl extends AttributeDeclarationCompImpl {
		MyAttributeDeclarationCompImpl() {super(NamedComponent.this);}
		/**
		 * A null attribute list from the caller is replaced with a new one so the form attribute
		 * can be added before superclass serialization.
		 */
		public void serialize(ExportSerializer sz, AttributesImpl discovered) throws SAXException {
			if (discovered == null) discovered = new AttributesImpl();
			sz.addFormAttribute(discovered, NamedComponent.this.getXmlNameForm());
			super.serialize(sz, discovered);
		}
	}

	private class MyElementDeclarationCompImpl extends ElementDeclarationCompImpl {
		MyElementDeclarationCompImpl() {super(NamedComponent.this);}
		public ElementDeclarationComponent getSubstitutionGroupAffiliation() {
			// The affiliation is the head's element declaration, or null when there is no
			// reference, it does not resolve, or the head is not an ELEMENT.
			if (NamedComponent.this._substitutionGroupReference != null) {
				NamedComponent nc = (NamedComponent)NamedComponent.this._substitutionGroupReference.getObject();
				return nc == null ? null : nc.getElementDeclarationComponent();
			} else {
				return null;
			}
		}
		public String getName() {
			// Reads the root element name from the node this wrapper was built on, and uses the
			// superclass name when none is set.
			NamedComponent nc = (NamedComponent)_dadNode;
			String elementName = nc.getRootElementName();
			return elementName != null ? elementName : super.getName();
		}
		public ComponentBlockValues getSubstitutionGroupExclusions() {
			// Exclusions use the effective final block, so a group default applies when no
			// explicit value is set.
			return NamedComponent.this.getEffectiveXmlFinal();
		}
		public boolean isAbstract() {
			return NamedComponent.this.getAbstract();
		}
		public void serialize(ExportSerializer sz, AttributesImpl discovered) throws SAXException {
			if (discovered == null) discovered = new AttributesImpl();
			// Writes the substitutionGroup reference only when a head resolves. The final
			// attribute is written from the explicit value, not the effective one.
			ElementDeclarationComponent subGroupHead = getSubstitutionGroupAffiliation();
			if (subGroupHead != null) {
				sz.addStringAttribute(discovered, "substitutionGroup", sz.getReference(subGroupHead));
			}
			sz.addFormAttribute(discovered, NamedComponent.this.getXmlNameForm());
			sz.addBlockAttribute(discovered, "final", NamedComponent.this.getExplicitXmlFinal());
			super.serialize(sz, discovered);
		}
	}

	private class AttributeGroupDefinitionCompImpl
	extends NamedSchemaCompImpl
	implements AttributeGroupDefinitionComponent {
		private AttributeGroupDefinitionCompImpl() {
			super();
		}

		// Methods required by the AttributeGroupDefinitionComponent interface
		public List getAttributeUses() {return SchemaComponents.getAttributeUses(NamedComponent.this);}
		/**
		 * A wildcard component is created only when the DOM structures report an attribute
		 * wildcard.
		 */
		public WildcardComponent getAttributeWildcard() {
			if (NamedComponent.this.hasAttributeWildcard()) {
				return new WildcardCompImpl(NamedComponent.this);
			} else {
				return null;
			}
		}

		public void serialize(ExportSerializer sz) throws SAXException {
			// Emits an attributeGroup element containing the name, the annotation and the
			// attribute uses taken from the definition tree, closed with the same element name.
			AttributesImpl atts = new AttributesImpl();
			sz.addNameAttribute(atts, this);
			sz.startElement(null, null, sz.xsdAttributeGroup(), atts);
			sz.addAnnotation(NamedComponent.this);
			sz.serializeAttributeUse(NamedComponent.this, DadNode.DEFINITION_TREE);
			sz.endElement(sz.xsdAttributeGroup());
		}
	}

	private class ModelGroupDefinitionCompImpl extends NamedSchemaCompImpl implements ModelGroupDefinitionComponent {
		private ModelGroupDefinitionCompImpl() {
			super();
		}
		// Methods required by the ModelGroupDefinitionComponent interface
		public ModelGroupComponent getModelGroup() {return ModelGroupCompImpl.getModelGroupComponent(NamedComponent.this);}

		/**
		 * Emits a group element containing the name, the annotation and the serialized model group
		 * of this component.
		 */
		public void serialize(ExportSerializer sz) throws SAXException {
			AttributesImpl atts = new AttributesImpl();
			sz.addNameAttribute(atts, this);
			sz.startElement(null, null, sz.xsdGroup(), atts);
			sz.addAnnotation(NamedComponent.this);
			getModelGroup().serialize(sz, null);
			sz.endElement(sz.xsdGroup());
		}
	}

	private abstract class NamedSchemaCompImpl implements CanCorrespondToConfigFile {
		/**
		 * Shared by both definition wrappers: the XML local name, the defining group's target
		 * namespace, and this component as root object.
		 */
		public String getName() {return NamedComponent.this.getName().getXMLLocalName();}
		public String getTargetNamespace() {return NamedComponent.this.getDefiningGroup().getTargetNamespace();}
		public RootObject getRootObject() {return NamedComponent.this;}
	}

	public String getCanonicalConfigFileName() {
		// The file name is derived from this component's group-related position under the
		// components folder.
		return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(
				this, GroupName.COMPONENTS);
	}

	public void setNamespace(String aValue, ConfigUpdater originator) {
		// Convenience overload that wraps the text in a Literal and goes through the notifying
		// setter.
		setNamespace(new Literal(aValue), originator);
	}

}
