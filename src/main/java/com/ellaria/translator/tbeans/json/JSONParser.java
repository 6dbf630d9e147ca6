/*
 * Converts between parsed JSON trees and message object model (MOM) nodes for nodes that use a
 * JSON parser. It also checks at design time that a node's definition can be handled that way.
 * validateConfiguration runs a fixed chain of checks and records problems on the
 * TBeanConfiguration instead of throwing. setProperties builds per-node runtime state: the
 * JSON-named children, the array flag, the additional-properties child and a choice evaluator. The
 * population and extraction methods read that state. Parsing walks the JSONParserResult tree
 * top-down, handing each child to its own DadNode's parser through getParser; extraction walks MOM
 * nodes the same way to build LinkedHashMaps and Lists, and broken invariants throw
 * IllegalStateException.
 */
package com.ellaria.translator.tbeans.json;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.json.parserresult.JSONParserResultList;
import com.ellaria.translator.json.parserresult.JSONParserResultMap;
import com.ellaria.translator.json.parserresult.JSONParserResultNull;
import com.ellaria.translator.json.parserresult.JSONParserResultString;
import com.ellaria.translator.tbeans.json.choiceevaluation.ChoiceOption;
import com.ellaria.translator.tbeans.json.choiceevaluation.evaluator.ChoiceOptionEvaluator;
import com.ellaria.translator.tbeans.json.choiceevaluation.evaluator.ChoiceOptionEvaluatorComplexAll;
import com.ellaria.translator.tbeans.json.choiceevaluation.evaluator.ChoiceOptionEvaluatorComplexChoice;
import com.ellaria.translator.tbeans.json.choiceevaluation.evaluator.ChoiceOptionEvaluatorRepeatable;
import com.ellaria.translator.tbeans.json.choiceevaluation.evaluator.ChoiceOptionEvaluatorSimpleBOT;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ChildType;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComplexTypeXsdExtension;
import com.zenvavio.transformer.dad.ComplexTypeXsdRestriction;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DomChildOrAttribute;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.JsonDomChildren;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedType;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.UnrecognizedContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class JSONParser extends CoreJSONParser
{
	/**
	 * Set only by setProperties(DadNode), when exactly one child qualifies as the
	 * additional-properties child. populateJSONMap reads it to decide whether unknown keys are
	 * kept or reported as unrecognized.
	 */
	protected boolean additionalPropertiesAllowed = false;

	public static final String ADDITIONAL_PROPERTIES_PARSER_NAME = "JSONAdditionalProperties";
	/**
	 * Both names appear in validation messages. ARRAY_PARSER_NAME is also compared with the parser
	 * reference's XML local name in CircularReferenceDetector.isArrayParser.
	 */
	public static final String ARRAY_PARSER_NAME = "JSONArray";


	/**
	 * The first checks end validation early: a missing DAD node is ignored, and a non-JSON group,
	 * a non-JSON parent or a bad schema equivalent each mark the configuration and return. Later
	 * checks keep going and add messages. The subtree walk in ParserChildrenValidator runs only
	 * when everything before it left the configuration valid.
	 */
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		DadNode ownerNode = ComponentDefinition.getDadNode(owner);

		if (ownerNode == null)
			return;

		if (ownerNode.getDefiningGroup().getGroupType() != MessageDefinitionGroup.MdgGroupType.JSON) {
			configuration.setReferenceUnusable	("JSON Parser is only supported in a Message Definition Group with a JSON Template");
			return;
		}

		DadNode parent = ownerNode.getParentDadNode();
		if (parent != null)
		{
			ParserInfo pInfo = getEffectiveParserInfo(parent);
			
			// A parent that is an XSD extension or restriction is accepted whatever its parser.
			// Any other parent needs an effective parser whose class is JSONParser or a subclass,
			// so a parent with no parser at all is rejected.
			if (!(parent instanceof ComplexTypeXsdExtension)
				&& !(parent instanceof ComplexTypeXsdRestriction) 
				&& (pInfo == null || !JSONParser.class.isAssignableFrom(pInfo.getJavaClassName().getJavaClass())))	
			{
				configuration.setReferenceUnusable	("JSON Parser is not supported when the parent node is not JSON");
				return;
			}
		}
		
		if (!schemaEquivalentCheck(ownerNode, configuration))
			return;		
		
		// 8: WILDCARD
		if (ownerNode.getSchemaEquivalentAsInt() == SchemaEquivalent.WILDCARD
			&& !isJsonValueReference(ownerNode))
		{
			configuration.setReferenceUnusable	("A node, having WILDCARD as XML Schema Equivalent, must be based on json:JsonValue, without specialization");
		}

		// jsonChildren stays null exactly when the mapping-view tree has no complex content.
		// commonValidateConfiguration therefore relies on a non-null jsonChildren meaning cci is
		// non-null too.
		JsonDomChildren jsonChildren = null;
		ComplexContentInterface cci = ownerNode.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
		
		if (cci != null)
		{
			jsonChildren = new JsonDomChildren();
			jsonChildren.build(cci);
		}
		
		// Only a Boolean true under "ArrayNode" marks an array node; a missing or non-Boolean
		// value counts as false.
		Object arrayNodeProperty = ((FormatSpecifications)owner).dgetPropertiesMap().get(ARRAY_NODE_PROPERTY);			
		boolean isArrayNodeFlag = arrayNodeProperty instanceof Boolean && ((Boolean) arrayNodeProperty).booleanValue();	
		
		commonValidateConfiguration(owner, ownerNode, isArrayNodeFlag, configuration, cci, jsonChildren);
		extraValidateConfiguration(ownerNode, configuration, cci);
		
		if (!configuration.isValid())
			return;
		
		ParserChildrenValidator validator = new ParserChildrenValidator();
		String error = validator.validate(ownerNode, jsonChildren);		
		
		if (error != null) 
			configuration.setReferenceUnusable(error);
	}

	/**
	 * True only for a plain reference to json:JsonValue: the namespace and local name must both
	 * match and the named type must not be a specialization. A null anywhere along the component
	 * definition chain yields false.
	 */
	private boolean isJsonValueReference(DadNode ownerNode) {		
			Optional<NamedType> nt = Optional.ofNullable(ownerNode.dgetComponentDefinition())
			        .map(ComponentDefinition::getTypeSpecification)
			        .map(TypeSpecification::getNamedType);
		    	
			Optional<NamedComponentTypeReference> tr = nt.map(NamedType::getTypeReference);

			return tr.isPresent() 
				&& "json".equals(tr.get().getNamespaceName()) 
					&& "JsonValue".equals(tr.get().getLocalName()) 
						&& nt.isPresent() && !nt.get().isSpecialization();
	}

	/**
	 * Returns false after marking the configuration unusable, which makes validateConfiguration
	 * stop. Subclasses may override it to accept a different set of schema equivalents.
	 */
	protected boolean schemaEquivalentCheck(DadNode ownerNode, TBeanConfiguration configuration) {
        
		// 0: ELEMENT, 4: UNNAMED_MODELGROUP, 11: TYPE, 8: WILDCARD
		if (ownerNode.getSchemaEquivalentAsInt() != SchemaEquivalent.ELEMENT
         	&& ownerNode.getSchemaEquivalentAsInt() != SchemaEquivalent.UNNAMED_MODELGROUP
			&& ownerNode.getSchemaEquivalentAsInt() != SchemaEquivalent.TYPE
         	&& ownerNode.getSchemaEquivalentAsInt() != SchemaEquivalent.WILDCARD)
		{
				configuration.setReferenceUnusable	("JSON Parser can only be used on a node with a Schema Equivalent of ELEMENT, TYPE, UNNAMED_MODELGROUP or WILDCARD");
				return false;
		}
		return true;
	}
	
	/**
	 * Nothing here returns early, so every applicable check runs and one node can collect several
	 * messages.
	 */
	private void commonValidateConfiguration(ConfigObject owner, DadNode ownerNode, boolean isArrayNode, TBeanConfiguration configuration, ComplexContentInterface cci, JsonDomChildren jsonChildren)
	{
		// Root nodes of component types must not carry a JSON name. The message is set on the
		// JsonName property itself, and a null or empty value is accepted.
		if (ownerNode instanceof NamedComponentType && owner instanceof FormatSpecifications)
		{
			((FormatSpecifications) owner).getProperty("JsonName").ifPresent(prop -> {
				if (prop.getValue() != null && ((String)prop.getValue()).length() > 0)
					prop.setUnusable("Root Nodes of ComponentTypes do not allow JSON Name to be specified");
			});			
		}

		//check children
		if (jsonChildren != null)
		{
			CircularReferenceDetector circularReferenceDetector = null;
			TypeSpecification typeSpecification = null;
			
			// A circular-reference walk runs for named components and for child nodes whose local
			// component refers to a named type. Only in the second case is the error also placed
			// on that type reference.
			if (ownerNode instanceof NamedComponent)
			{								
				circularReferenceDetector = new CircularReferenceDetector();
			}
			
			if (ownerNode instanceof ChildType
				&& ((ChildType) ownerNode).getLocalComponent() != null
					&& ((ChildType) ownerNode).getLocalComponent().getTypeSpecification() != null
						&& ((ChildType) ownerNode).getLocalComponent().getTypeSpecification().getNamedType() != null)
			{
								
				circularReferenceDetector = new CircularReferenceDetector();
				typeSpecification = ((ChildType) ownerNode).getLocalComponent().getTypeSpecification();					
			}

			if (circularReferenceDetector != null)
			{				
					String error = circularReferenceDetector.validate(ownerNode);
				
					if (error != null)
					{
						if (typeSpecification != null)	
							typeSpecification.getNamedType().getTypeReference().setUnusable(error);
						
						configuration.setReferenceUnusable(error);
					}					
			}
			
			
						
			if (ownerNode.isNillable())
			{
				if (!jsonChildren.getAllDomChildrenAndAttributes().isEmpty())				
				{
           			configuration.setReferenceUnusable	("If the node has child nodes, the node cannot be Nillable");
				}
			}
			
			// Array nodes must have at most one child, must not be an unnamed model group and must
			// have CHOICE content. No child with max occurs other than zero may be an unnamed
			// model group.
			if (isArrayNode)
			{
				if (jsonChildren.getAllDomChildrenAndAttributes().size() > 1)
				{
           			configuration.setReferenceUnusable	("Nodes with " + ARRAY_PARSER_NAME + " or " + ADDITIONAL_PROPERTIES_PARSER_NAME + " parser assigned, can only have 1 child");
				}
				
				if (ownerNode.getSchemaEquivalentAsInt() == SchemaEquivalent.UNNAMED_MODELGROUP)
				{
           			configuration.setReferenceUnusable	("Nodes with " + ARRAY_PARSER_NAME + " or " + ADDITIONAL_PROPERTIES_PARSER_NAME + " parser assigned, cannot have Unnamed Modelgroup as XML Schema Equivalent");
				}
				
				if (cci != null)
				{
					// 1: CHOICE
					if (cci.dgetCompositor() == null
						|| cci.dgetCompositor().asInt() != Compositor.CHOICE)
					{
						configuration.setReferenceUnusable	("Nodes with " + ARRAY_PARSER_NAME + " or " + ADDITIONAL_PROPERTIES_PARSER_NAME + " parser assigned, must be a Complex Structure CHOICE");
					}
					
					for (int i = 0; i < cci.dgetChildCount(); i++)
					{
						DadNode child = cci.dgetChild(i);
						if (child.getMaxOccurs().getValue() != 0
							&& child.getSchemaEquivalentAsInt() == SchemaEquivalent.UNNAMED_MODELGROUP)
						{
							configuration.setReferenceUnusable	("Repeating element (child of a node with " + ARRAY_PARSER_NAME + " or " + ADDITIONAL_PROPERTIES_PARSER_NAME + " parser assigned) cannot have Unnamed Modelgroup as XML Schema Equivalent");
						}
					}					
				}							
			}
			else
			{
				// cci is non-null here because jsonChildren was built from it.
				if (cci.dgetCompositor() != null)
				{				
					// A LazyList result is treated as more than one candidate and reported. A
					// single candidate must be optional, have max 1 and sit in SEQUENCE or ALL
					// content. It is still registered on jsonChildren even when one of those
					// checks fails.
					Object appPropNodeCandidate = jsonChildren.getAdditionalPropertiesCandidate();
					if (appPropNodeCandidate != null)
					{
						if (appPropNodeCandidate instanceof LazyList)
						{
	              			configuration.setReferenceUnusable	("Only 1 child can have AdditionalProperties parser assigned");
						}
						else
						{
							// 0: SEQUENCE, 2: ALL
							if (cci.dgetCompositor().asInt() != Compositor.SEQUENCE && cci.dgetCompositor().asInt() != Compositor.ALL)
								configuration.setReferenceUnusable	("Only Complex Structure SEQUENCE or ALL can have Additional Properties");					
							
							DomChildOrAttribute appPropNodeCandidateDC = (DomChildOrAttribute)appPropNodeCandidate;
							
							if (appPropNodeCandidateDC.dadNode.getMinOccurs().getValue() != 0)
								configuration.setReferenceUnusable	("The Additional Properties child element must be optional");
							
							if (appPropNodeCandidateDC.dadNode.getMaxOccurs().getValue() != 1)
								configuration.setReferenceUnusable	("The Additional Properties child element must be non-repeating, having Max 1");
								
							jsonChildren.setAdditionalPropertiesChild(appPropNodeCandidateDC);						
						}
	
					}
				}	

				// Outside array nodes a repeating child is rejected. Repetition is only mapped
				// through a child node that has the array parser assigned.
				for (Map.Entry<String, Object> child : jsonChildren.getAllDomChildrenAndAttributes().entrySet())			
				{										
					if (child.getValue() instanceof DomChildOrAttribute
						&& isRepeating(((DomChildOrAttribute)child.getValue()).dadNode))
                	{
              			configuration.setReferenceUnusable	("If the node contains a repeating child element, it must have the Array Parser assigned");			
                	}
				}
		
			}
		}
		else
		{
			// Without complex content an array node has no element to repeat, so the flag itself
			// is reported.
			if (isArrayNode)
			{
              	configuration.setReferenceUnusable	("Nodes with ArrayParser assigned, must be a Complex Structure CHOICE");							
			}
		}

	}

	/**
	 * Hook run after the common checks and before the children walk; empty here.
	 */
	protected void extraValidateConfiguration(DadNode ownerNode, TBeanConfiguration configuration, ComplexContentInterface cci)
	{
	}
	
	/**
	 * Messages, named components and component types never count as repeating, whatever their max
	 * occurs says.
	 */
	protected static boolean isRepeating(DadNode dadNode)
	{
		return !(dadNode instanceof MessageDefinition) 
			&& !(dadNode instanceof NamedComponent) 
				&& !(dadNode instanceof NamedComponentType)
                	&& dadNode.getMaxOccurs().isRepeating() ;
	}

	/**
	 * The display tag is the node's JsonName property.
	 */
	@Override
	public String getTagForDisplay(FormatSpecifications fs)
	{
		return getFsStringProperty(fs, "JsonName");
	}
	
	/**
	 * Owner categories used only by getDynamicPropertyDefinitions to decide whether JsonName is
	 * removed.
	 */
	private static enum MyOwnerType {
		MESSAGE,
		COMPONENT_TYPE,
		COMPONENT,
		CHILD,
		CHILD_UNNAMED_GROUP
	}

	/**
	 * Content categories taken from the component-view tree. CircularReferenceDetector also uses
	 * COMPLEX_CHOICE to pick which nodes to descend into.
	 */
	private static enum MyContentType {
		BOT,
		COMPLEX_SEQUENCE_OR_ALL,
		COMPLEX_CHOICE,
		UNKNOWN;
	}

	/**
	 * Returns a modified definition set only for messages and unnamed-group children with
	 * SEQUENCE, ALL or CHOICE content; that copy lacks the JsonName property. Every other case,
	 * including simple content, returns null.
	 */
	@Override
	public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
		DadNode ownerNode = ComponentDefinition.getDadNode(owner);
		boolean removeDefaultProperties = false;

		MyOwnerType myOwnerType = getMyOwnerType(ownerNode);
		MyContentType myContentType = getMyContentType(ownerNode);

		if (myContentType == MyContentType.BOT || myContentType == MyContentType.UNKNOWN)
			return null;

		if (myOwnerType == MyOwnerType.MESSAGE || myOwnerType == MyOwnerType.CHILD_UNNAMED_GROUP) {
			removeDefaultProperties = true;
		}

		PropertyDefinitionSet newDefinitionSet = cloneDefinitionSet(configuration);

		if (removeDefaultProperties) {
			removeDefaultProperties(newDefinitionSet);
			return newDefinitionSet;
		}
		else
			return null;
	}

	/**
	 * The checks are ordered, so a node matching more than one interface gets the first category.
	 * The unnamed-group test only applies to nodes that are none of the three.
	 */
	private static MyOwnerType getMyOwnerType(DadNode ownerNode) {
		if (MessageDefinition.class.isAssignableFrom(ownerNode.getClass()))
			return MyOwnerType.MESSAGE;

		if (NamedComponentType.class.isAssignableFrom(ownerNode.getClass()))
			return MyOwnerType.COMPONENT_TYPE;

		if (NamedComponent.class.isAssignableFrom(ownerNode.getClass()))
			return MyOwnerType.COMPONENT;

		if (ownerNode.getSchemaEquivalentAsInt() == SchemaEquivalent.UNNAMED_MODELGROUP)
			return MyOwnerType.CHILD_UNNAMED_GROUP;

		return MyOwnerType.CHILD;
	}

	/**
	 * No complex content counts as BOT. Complex content with no compositor, or with one outside
	 * SEQUENCE, ALL and CHOICE, counts as UNKNOWN.
	 */
	private static MyContentType getMyContentType(DadNode ownerNode) {
		ComplexContentInterface cci = ownerNode.dgetComplexContent(DadNode.COMPONENT_VIEW_TREE);
		if (cci == null)
			return MyContentType.BOT;

		if (cci.dgetCompositor() != null) {
			switch (cci.dgetCompositor().asInt()) {
				case Compositor.SEQUENCE:
				case Compositor.ALL:
					return MyContentType.COMPLEX_SEQUENCE_OR_ALL;
				case Compositor.CHOICE:
					return MyContentType.COMPLEX_CHOICE;
				default:
					return MyContentType.UNKNOWN;
			}
		} else
			return MyContentType.UNKNOWN;
	}


	/**
	 * The configuration must reference a TBeanInfo, or the cast fails. The clone is given the
	 * original's project before properties are removed from it.
	 */
	private static PropertyDefinitionSet cloneDefinitionSet(TBeanConfiguration config) {
		PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) config.getReference().getObject();
		PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
		newDefinitionSet.setProject(baseDefinitionSet.getProject());
		return newDefinitionSet;
	}

	private static void removeDefaultProperties(PropertyDefinitionSet newDefinitionSet) {
		newDefinitionSet.removePropertyDefinitionByName("JsonName", null);
	}	
		
	/**
	 * super.setProperties runs first. arrayNode must be updated before setProperties(DadNode),
	 * because that method reads isArrayNode to choose the evaluator and the repeating child. A
	 * missing or non-Boolean flag leaves arrayNode at its previous value.
	 */
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		super.setProperties(owner, properties, configuration);
		Object o = properties.get(ARRAY_NODE_PROPERTY);			
		if (o instanceof Boolean)
		{
			arrayNode = ((Boolean)o).booleanValue();
		}	
		DadNode dn = ComponentDefinition.getDadNode(owner);
		setProperties(dn);
	}
	
	/**
	 * Works on the runtime tree, and a node counts as optional when min occurs is zero. With
	 * complex content it builds domChildren and a complex evaluator. Without it, domChildren is
	 * cleared and a simple evaluator is made only when the node has a BOT.
	 */
	protected void setProperties(DadNode dn) {
		additionalPropertiesAllowed = false;
		if (dn != null)
		{
			boolean isOptional = (dn.getMinOccurs().getValue() == 0);
			ComplexContentInterface cci = dn.dgetComplexContent(DadNode.RUNTIME_TREE);
			if (cci != null)
			{
				domChildren = new JsonDomChildren();
				domChildren.build(cci);
				
				setComplexChoiceEvaluator(dn, isOptional, cci.dgetCompositor());																										
			}
			else
			{
				domChildren = null;
				setSimpleChoiceEvaluator(dn, isOptional);
			}		

			if (isArrayNode())
			{
				if (domChildren != null && domChildren.getAllDomChildrenAndAttributes().size() > 0)
				{
					// For an array node, the first entry in JsonDomChildren order becomes the
					// element that every array item is parsed into.
					Object domChild = domChildren.getAllDomChildrenAndAttributes().entrySet().iterator().next().getValue();
					if (domChild instanceof DomChildOrAttribute)
						arrayNodeRepeatingElementDc = (DomChildOrAttribute)domChild;					
				}				
			}
			else 
			{
				if (cci != null)
				{					
					// Unlike validation, a LazyList candidate is ignored here and additional
					// properties stay disallowed.
					Object appPropNodeCandidate = domChildren.getAdditionalPropertiesCandidate();
					if (appPropNodeCandidate instanceof DomChildOrAttribute)
					{
						domChildren.setAdditionalPropertiesChild((DomChildOrAttribute)appPropNodeCandidate);
						additionalPropertiesAllowed = true;
					}
				}	
			}
		}
	}

	private void setSimpleChoiceEvaluator(DadNode dn, boolean isOptional) {
		if (dn.dgetBOT() != null)
			choiceOptionEvaluator = new ChoiceOptionEvaluatorSimpleBOT(	dn.isNillable(),
																		isOptional,
																		dn.dgetBOT().getBOTValueAdapter());
	}

	/**
	 * SEQUENCE and ALL share one evaluator, while CHOICE uses the repeatable evaluator on array
	 * nodes. Any other compositor value leaves choiceOptionEvaluator as it was.
	 */
	protected void setComplexChoiceEvaluator(DadNode dn, boolean isOptional, Compositor compositor) {
		switch (compositor.asInt())
		{
			case Compositor.SEQUENCE: 
			case Compositor.ALL: 
				choiceOptionEvaluator = new ChoiceOptionEvaluatorComplexAll(dn.isNillable(),
                                                                            isOptional,
                                                                            JSONParser.this,
                                                                            domChildren);
				break;
			case Compositor.CHOICE: 
				{										
					if (isArrayNode())
						choiceOptionEvaluator = new ChoiceOptionEvaluatorRepeatable(dn.isNillable(), isOptional, JSONParser.this);
					else
						choiceOptionEvaluator = new ChoiceOptionEvaluatorComplexChoice( dn.isNillable(), 
																						isOptional, 
																						JSONParser.this, 
																						domChildren);
				}
				break;																								
		}
	}

	/**
	 * Mirrors the ArrayNode property. It is read during evaluator selection, population and
	 * extraction.
	 */
	private boolean arrayNode = false;

	public boolean isArrayNode()
	{
		return this.arrayNode;
	}
	
	/**
	 * Filled by setProperties for array nodes. While it is null, every array item is reported as
	 * an unrecognized child.
	 */
	private DomChildOrAttribute arrayNodeRepeatingElementDc = null;

	public DomChildOrAttribute getArrayNodeRepeatingElementDC() {
		return arrayNodeRepeatingElementDc;
	}
	
	private static final String ARRAY_NODE_PROPERTY = "ArrayNode";

	/**
	 * The node's children keyed by JSON name, built from the runtime tree; null for nodes without
	 * complex content. Other parsers read it directly through getParser(...).domChildren.
	 */
	protected JsonDomChildren domChildren;
	/**
	 * findProperChoice wraps the child parser's evaluator in a ChoiceOption through
	 * getChoiceEvaluatorInvocation.
	 */
	private ChoiceOptionEvaluator choiceOptionEvaluator;
	public ChoiceOptionEvaluator getChoiceOptionEvaluator() { return choiceOptionEvaluator; }

	@Override
	public int instancePattern()
	{
		return CONTEXT_SPECIFIC;
	}

	/**
	 * Verification is a no-op; problems are attached to MOM nodes as exceptions during population
	 * instead.
	 */
	@Override
	protected void verifyComplexResult(DadNode owner, JSONParserResult result) { /* Skip verification step */ }	

	/**
	 * Population starts at the root with no DomChildOrAttribute, using the owner's local name as
	 * the field name. It throws if cn belongs to a different DAD node.
	 */
	@Override
	protected void populateComplexNode(	DadNode owner, ComplexNode cn, JSONParserResult result) throws MomNodeException
	{		
		if (owner != cn.getDadNode())
			throw new IllegalStateException("The owner is expected to be the moms dadnode");

		populateMomNode(null, cn, cn, result, owner.getName().getLocalName());
	}
	
	/**
	 * For a JSON null, a nillable node only records its payload location. A non-nillable node gets
	 * an exception unless it is a non-array CHOICE, where null falls through so a choice option
	 * may still accept it. Array nodes append one child per list item through the repeating
	 * element, all sharing fieldName. A non-list value for an array node becomes a parse
	 * exception.
	 */
	protected void populateMomNode( DomChildOrAttribute dc, MomNode momNode, ComplexNode parentMomNode, JSONParserResult jsonParserResult, String fieldName ) throws MomNodeException
	{
		DadNode dadNode = momNode.getDadNode();
		
		boolean choiceNode = false;
		if (momNode instanceof ComplexNode)
		{
			// Whether the node is a CHOICE comes from the MOM node's runtime content type,
			// independent of the array flag.
			int compInt = ((ComplexNode)momNode).getComplexContentType().rgetCompositorType();
			choiceNode = (compInt == Compositor.CHOICE);
		}
		
		if (jsonParserResult instanceof JSONParserResultNull)
		{
			if (dadNode.isNillable())
			{
				momNode.setPayloadLocation(jsonParserResult.getStart(), jsonParserResult.getEnd());			
				return;
			}
			else if (!choiceNode || isArrayNode())
			{
				momNode.addException(makeUnrecognizedContentException("Node not nillable", jsonParserResult));
				return;
			}
		}		
				
		if (isArrayNode())
		{
			if (jsonParserResult instanceof JSONParserResultList)
			{
				for (Iterator<JSONParserResult> iter = ((JSONParserResultList)jsonParserResult).iterator(); iter.hasNext();)
				{
					JSONParserResult jpr = iter.next();
		
					if (getArrayNodeRepeatingElementDC() == null)
					{
						String data;
						if (jpr instanceof JSONParserResultList)
							data = "Array with "  + ( (JSONParserResultList)jpr).size() + " items";
						else if (jpr instanceof JSONParserResultMap)
							data = "Object with "  + ( (JSONParserResultMap)jpr).size() + " properties";
						else
							data = jpr.toString();
						momNode.addException(makeUnrecognizedContentException("Unrecognized child: " + data, jpr));
					}
					else
					{
						appendChild((ComplexNode)momNode, getArrayNodeRepeatingElementDC(), jpr, fieldName);
					}
				}
			}
			else
				momNode.addException(makeParseException("Single object found where an Array is expected", jsonParserResult));					
		}
		else
		{ 
			if (choiceNode)
				populateChoiceNode(momNode, fieldName, dadNode, jsonParserResult);
			else 
				populateSingleMomNode(momNode, jsonParserResult);
		}				
	}

	/**
	 * When no option fits, arrays and objects are described by size, e.g. "Unrecognized child:
	 * Object with 3 properties".
	 */
	protected void populateChoiceNode(MomNode momNode, String fieldName, DadNode dadNode, JSONParserResult item) throws MomNodeException {
		boolean choiceFound = findProperChoice(dadNode, (ComplexNode)momNode, item, fieldName);

		if (!choiceFound)
		{
			String data;
			if (item instanceof JSONParserResultList)
				data = "Array with "  + ( (JSONParserResultList)item).size() + " items";
			else if (item instanceof JSONParserResultMap)
				data = "Object with "  + ( (JSONParserResultMap)item).size() + " properties";
			else
				data = item.toString();
			momNode.addException(makeUnrecognizedContentException("Unrecognized child: " + data, item));
		}
	}

	/**
	 * Simple nodes accept only scalar values and complex nodes only JSON objects. A mismatch
	 * becomes a parse exception on the node instead of a thrown error.
	 */
	protected void populateSingleMomNode(MomNode mn, JSONParserResult jsonParserResult) throws MomNodeException {
		if (jsonParserResult instanceof JSONParserResultNull)
		{
			if (mn.getDadNode().isNillable()) return;
			mn.addException(makeUnrecognizedContentException("Node not nillable", jsonParserResult));
		}

		if (mn instanceof SimpleNode)
		{
			if (jsonParserResult instanceof JSONParserResultMap)
			{
				mn.addException(makeParseException("Complex object found when simple object expected", jsonParserResult));
			}
			else if (jsonParserResult instanceof JSONParserResultList)
			{
				mn.addException(makeParseException("Array found when simple object expected", jsonParserResult));
			}
			else
			{
				populateSimpleNode((SimpleNode)mn, jsonParserResult);
			}
		}
		else 
		{	
			if (jsonParserResult instanceof JSONParserResultMap)
			{
				mn.setPayloadLocation(jsonParserResult.getStart(), jsonParserResult.getEnd());
				populateJSONMap((ComplexNode)mn, jsonParserResult);
			}
			else if (jsonParserResult instanceof JSONParserResultList)
				mn.addException(makeParseException("Array found when complex object expected", jsonParserResult));
			else
				mn.addException(makeParseException("Simple object found when complex object expected", jsonParserResult));								
		}
	}	

	/**
	 * Keys are matched against the children of the overriding type's parser when the node is
	 * type-overridden. For example, with {"a":1,"x":2} where only a is known, a becomes a child
	 * and {"x":2} is left over. The leftover either goes to additional properties or yields
	 * "Unrecognized child: x".
	 */
	private void populateJSONMap(ComplexNode complexNode, JSONParserResult mapResult) throws MomNodeException
	{
		DadNode dn;
		if (complexNode.getDadNode() instanceof TypeOverriddenDadNode)
			dn = ((TypeOverriddenDadNode) (complexNode.getDadNode())).getOverridingType();
		else
			dn = complexNode.getDadNode();
		JSONParser parser =  getParser(dn);
   		JSONParserResultMap additionalProperties = new JSONParserResultMap();

   		for (Map.Entry<String, JSONParserResult> entry : ((JSONParserResultMap)mapResult).entrySet()) 
		{
	   		String key = entry.getKey();

    	   	Object o = parser.domChildren.getDomChildrenOrAttribute(key);
	   		if (o==null) 
   			{
            	additionalProperties.put(key, entry.getValue());
    			continue;
	   		}

			DomChildOrAttribute dc = (DomChildOrAttribute) o;			

			appendChild(complexNode, dc, entry.getValue(), entry.getKey());			
		}
		
		if (!additionalProperties.isEmpty())
		{
			if (additionalPropertiesAllowed)
			{
				populateAdditionalProperties(complexNode, additionalProperties);
			}
			else
			{
				for (Map.Entry<String, JSONParserResult> entry : additionalProperties.entrySet()) 
					complexNode.addException(makeUnrecognizedContentException("Unrecognized child: " + entry.getKey(), entry.getValue()));
			}
		}		
	}
	
	/**
	 * Leftover keys are repackaged as Name/Value pairs under "Properties" and parsed into the
	 * additional-properties child. For example, {"x":2} becomes
	 * {"Properties":[{"Name":"x","Value":2}]}. Callers pass a non-empty map, so "Properties" is
	 * always present here.
	 */
	protected void populateAdditionalProperties(ComplexNode complexNode, JSONParserResultMap additionalProperties) throws MomNodeException
	{
		DomChildOrAttribute propertiesChild =  getAdditionalPropertiesChild();
		if (propertiesChild == null)	
			throw new IllegalStateException("Complex Node should have an AdditionalProperties child");
		
		JSONParserResultMap m = (JSONParserResultMap) prepareGenericValue(additionalProperties);			
		
		appendChild(complexNode, propertiesChild, m.get("Properties"), propertiesChild.dadNode.getName().getLocalName());
	}

	private static JSONParserResultMap prepareGenericProperty(Map.Entry<String, JSONParserResult> entry)
	{
		JSONParserResultMap m = new JSONParserResultMap();
		m.put("Name", new JSONParserResultString(entry.getKey()));
		m.put("Value", entry.getValue());
		return m;
	}

	/**
	 * Values that are not maps pass through unchanged. An empty map yields an empty map with no
	 * "Properties" key.
	 */
	private static JSONParserResult prepareGenericValue(JSONParserResult o)
	{
		if (o instanceof JSONParserResultMap) 
		{
			JSONParserResultList<JSONParserResultMap> properties = new JSONParserResultList<>();
    		((JSONParserResultMap)o).entrySet().stream().forEach(e -> properties.add(prepareGenericProperty(e)));

			JSONParserResultMap jsonParserResultMap = new JSONParserResultMap();
			if (!properties.isEmpty())
				jsonParserResultMap.put("Properties", properties);
			return jsonParserResultMap;
    	}
		else
		{
			return o;
		}
	}
	
	/**
	 * Throws IllegalStateException when the node's parser is not a JSONParser;
	 * CircularReferenceDetector.isArrayParser relies on catching that.
	 */
	public JSONParser getParser(DadNode dn)
	{
		Parser parser = dn.dgetParser();
		
		if (!(parser instanceof JSONParser))
			throw new IllegalStateException("Expected a node with JSON parser");

		return (JSONParser) parser;
	}

	private DomChildOrAttribute getAdditionalPropertiesChild()
	{
		return domChildren.getAdditionalPropertiesChild();
	}

	/**
	 * Level 0 starts the walk through any invisible ancestors. The child's own parser then
	 * populates the child, using the overriding type's parser when the child is type-overridden.
	 * Settings such as the array flag therefore come from the child, not from this parser.
	 */
	protected void appendChild( ComplexNode complexNode, DomChildOrAttribute dc, JSONParserResult jsonParserResult, String fieldName ) throws MomNodeException
	{
		MomNode childMom = createChild(complexNode, dc, fieldName, 0);
		DadNode dn = childMom.getDadNode();
		if (dn instanceof TypeOverriddenDadNode) {
			dn = ((TypeOverriddenDadNode) dn).getOverridingType();
		}
		getParser(dn).populateMomNode(dc, childMom, complexNode, jsonParserResult, fieldName);	
	}

	/**
	 * Setting the payload location comes first, so it is recorded even when no option matches.
	 * With no children, the call succeeds only for a JSON null on a nillable node; a single child
	 * is appended without evaluation. If weighting leaves two candidates, the first is kept unless
	 * appending threw or left exceptions on complexNode. In that case all of complexNode's
	 * children are removed and the second candidate is tried.
	 */
	private boolean findProperChoice(DadNode dn, ComplexNode complexNode, JSONParserResult jsonParserResult, String fieldName) throws MomNodeException {
		complexNode.setPayloadLocation(jsonParserResult.getStart(), jsonParserResult.getEnd());
		if (domChildren.getAllDomChildrenAndAttributes().isEmpty())
        	return ((jsonParserResult instanceof JSONParserResultNull) && dn.isNillable());
		 
		if (domChildren.getAllDomChildrenAndAttributes().size() == 1)
		{
			appendChild(
				complexNode,		
				(DomChildOrAttribute)domChildren.getAllDomChildrenAndAttributes().entrySet().iterator().next().getValue(),
				jsonParserResult,
				fieldName);
			return true;
		}
	
		Collection<DomChildOrAttribute> possibleOptions = evaluateChoiceOptionsWeights(
				domChildren.getAllDomChildrenAndAttributes().entrySet().stream()
				.map(Map.Entry::getValue)
				.filter(DomChildOrAttribute.class::isInstance)
				.map(DomChildOrAttribute.class::cast)
				.map(domChildOrAttribute -> getParser(domChildOrAttribute.dadNode)
					.getChoiceEvaluatorInvocation(domChildOrAttribute, jsonParserResult))
				.collect(Collectors.toList()));
		
		if (possibleOptions.isEmpty())
			return false;
		
		if (possibleOptions.size() == 1)
		{
			appendChild(complexNode,	
						possibleOptions.iterator().next(),
						jsonParserResult,
						fieldName);
			return true;				
		}	
			
		// Try each remaining candidate; the first one parsing without errors wins
		for (DomChildOrAttribute candidateDc : possibleOptions)
		{
			Exception parseException = null;
			try 
			{
				appendChild(complexNode, candidateDc, jsonParserResult, fieldName);
			} 
			catch (Exception e) 
			{
				parseException = e;	
			}
			if (parseException != null || complexNode.hasExceptions())
			{
				complexNode.removeAllChildren();
			}
			else
			{
				return true;
			}
		}
					
		return false;
	}


	/**
	 * If any weight is 0, each option's final weight is computed and those still at 0 are
	 * returned. Otherwise, if some option has NON_FINAL_WEIGHT, options weighing below 1 are kept:
	 * a single survivor is returned, or else each computes its next-level weight and the loop
	 * repeats. If neither case holds, the one lowest-weight option is returned. An empty input, or
	 * a round that filters out everything, ends with an empty result.
	 */
	public Collection<DomChildOrAttribute> evaluateChoiceOptionsWeights(Collection<ChoiceOption> possibleOptions)
	{
		while (true) {
			if (possibleOptions.stream().anyMatch(opt -> opt.getCurrentWeight() == 0L)) {
				return possibleOptions.stream()
						.map(ChoiceOption::calculateFinalWeight)
						.filter(opt -> opt.getCurrentWeight() == 0L)
						.map(ChoiceOption::getSourceDomChildOrAttribute)
						.collect(Collectors.toCollection(ArrayList::new));
			} else if (possibleOptions.stream().anyMatch(opt -> opt.getCurrentWeight() == ChoiceOption.NON_FINAL_WEIGHT)) {
				possibleOptions = possibleOptions.stream()
						.filter(opt -> opt.getCurrentWeight() < 1)
						.collect(Collectors.toCollection(ArrayList::new));
				if (possibleOptions.size() == 1)
					return possibleOptions.stream()
							.map(ChoiceOption::getSourceDomChildOrAttribute)
							.collect(Collectors.toCollection(ArrayList::new));
				else
					possibleOptions.forEach(ChoiceOption::calculateNextLevelWeight);
			} else {
				Optional<ChoiceOption> co = possibleOptions.stream().min(Comparator.comparing(ChoiceOption::getCurrentWeight));
				if (co.isPresent())
					return Collections.singletonList(co.get().getSourceDomChildOrAttribute());
				else
					return Collections.emptyList();
			}
		}
	}
			
	/**
	 * Pairs the candidate child and the value with this parser's evaluator, so each option is
	 * judged by its own node's rules.
	 */
	public ChoiceOption getChoiceEvaluatorInvocation(DomChildOrAttribute sourceDomChildOrAttribute, JSONParserResult parserResult)
	{
		return new ChoiceOption(sourceDomChildOrAttribute, choiceOptionEvaluator, parserResult);		
	}
			
	/**
	 * Example with two invisible ancestors: level 0 reuses or creates the group at
	 * ancestorIndex[0] under complexNode, and level 1 does the same inside that group. Level 2
	 * then creates the real child at childIndex. Only instance 0 of a group is ever reused, and a
	 * repeating group throws.
	 */
	protected MomNode createChild(ComplexNode complexNode, DomChildOrAttribute dc, String fieldName, int level ) throws MomNodeException
	{
		int ancestorsCount = (dc.invisibleAncestors == null) ? 0 : dc.invisibleAncestors.length;
		if (level == ancestorsCount)
			return complexNode.createChild(dc.childIndex, ExceptionMask.MaskEverything);
		
		if( complexNode.getMaxRepeats(dc.ancestorIndex[level]).isRepeating() )
			throw new IllegalStateException("Repeating Unnamed Group is not supported by JSON Parser; " + ( (dc.invisibleAncestors==null) ? "unknown" : dc.invisibleAncestors[level].getName() ) + " in " + complexNode.getName());
		
		ComplexNode intervening = (ComplexNode) complexNode.getChild(dc.ancestorIndex[level], 0);
		if (intervening==null) 
			intervening = (ComplexNode) complexNode.createChild(dc.ancestorIndex[level], ExceptionMask.MaskEverything);
		return createChild(intervening, dc, fieldName, level+1);
	}	
		
	/**
	 * Both builders add the result's location to the message and carry its start and end offsets.
	 * The parse exception also records the start line and column.
	 */
	protected static MomNodeException makeUnrecognizedContentException(String msg, JSONParserResult jsonParserResult) { return new UnrecognizedContentException(addLocationInErrorMessage(msg, jsonParserResult), jsonParserResult.getStart().getOffset(), jsonParserResult.getEnd().getOffset()); }
	protected static MomNodeException makeParseException(String msg, JSONParserResult jsonParserResult)
	{ 
		ParseException pe = new ParseException(addLocationInErrorMessage(msg, jsonParserResult), null);
		pe.setRmcOffset(jsonParserResult.getStart().getOffset());
		pe.setRmcLimit(jsonParserResult.getEnd().getOffset());
		
		pe.setLineNumber(jsonParserResult.getStart().getLineNr());
		pe.setColumnNumber(jsonParserResult.getStart().getColumnNr());		
		
		return pe; 
	}

	public static final String UNRECOGNIZED_CHILD = "Unrecognized child";
	// Marker for a node that produced no value
	protected static final Object NONE_CHOICE = new Object();


	/**
	 * At the top level, a value that produced nothing is returned as null.
	 */
	@Override
	protected Object extractComplexNode(ComplexNode cn)
	{
		final Object o = extractMomNodes(cn.getDadNode(), cn);
		if (o != NONE_CHOICE)
			return o;
			
		return null;
	}
	
	/**
	 * For array nodes, items that extract to NONE_CHOICE are dropped. A nillable array with no
	 * items, or with a single null item, returns null; a non-nillable one returns an empty list.
	 * Non-array nodes throw on more than one MOM node. NONE_CHOICE becomes null only for nillable
	 * nodes; otherwise it is passed up so the parent omits the field.
	 */
	protected Object extractMomNodes(DadNode dadNode, Object momNodes)
	{
		validateMomNodeParameter(momNodes);
		
		if (isArrayNode())
		{
			List<Object> tempList = new ArrayList<>();
			Map<DadNode, Object> elementMap = populateDomChildrenTree((ComplexNode) momNodes);

			if (elementMap.size() > 1)
				throw new IllegalStateException("ArrayParser node can only contain 1 child");							
				
			
			if (elementMap.size() == 1)
			{
				Map.Entry<DadNode, Object> es = elementMap.entrySet().iterator().next();
				for (int i = 0; i < LazyList.size(es.getValue()); i++) 
				{
					JSONParser p = getParser(es.getKey());
					final Object o = p.extractMomNodes(es.getKey(), LazyList.get(es.getValue(), i));					
					if (o != NONE_CHOICE)
						tempList.add(o);
				}			
			}
			
			if (dadNode.isNillable())
			{
				if (tempList.isEmpty() || (tempList.size() == 1 && tempList.get(0) == null))
					return null;
				else
					return tempList;
			}
			else
			{
				return tempList;
			}			
		}
		else
		{
			if (LazyList.size(momNodes) > 1)
				throw new IllegalStateException("Repeating elements must be occur as child of an ArrayParser node.");
			
			final Object o = extractSingleMomNode(dadNode, momNodes);	
			if (o == NONE_CHOICE)
			{
				if (dadNode.isNillable())
					return null;
				else
					return o;
			}
			else
				return o;
		}
	}
	
	/**
	 * A null simple value on a non-nillable node becomes NONE_CHOICE, so extractComplexObject
	 * drops the field instead of writing null.
	 */
	protected Object extractSingleMomNode(DadNode dadNode, Object momNode)
	{
		if ( !(momNode instanceof MomNode))
			throw new IllegalStateException("A single MomNode is expected");
				
		if (momNode instanceof ComplexNode)
		{
			ComplexNode cn = (ComplexNode) momNode;
			return extractComplexValue(dadNode, cn, populateDomChildrenTree(cn));
		}
		else
		{
			Object o = extractSimpleValue((SimpleNode) momNode);

			if (o == null && !dadNode.isNillable()) {
				return NONE_CHOICE;
			}

			return o;
		}
	}

	/**
	 * The branch follows the MOM node's runtime compositor; any other value throws.
	 */
	protected Object extractComplexValue(DadNode dadNode, ComplexNode cn, Map<DadNode, Object> domChildrenTree)
	{
		switch (cn.getComplexContentType().rgetCompositorType())
		{
			case Compositor.SEQUENCE:
			case Compositor.ALL:
				return extractComplexObject(dadNode, domChildrenTree);				
			case Compositor.CHOICE:
				return extractComplexChoice(dadNode, domChildrenTree);				
		}
		
		throw new IllegalStateException("Only SEQUENCE, ALL or CHOICE compositor is expected");		
	}
	
	/**
	 * Empty content gives null when nillable, else an empty map. The additional-properties child
	 * extracts to a list of Name/Value maps that is flattened back into the result; for example,
	 * [{"Name":"x","Value":2}] adds "x":2. Other children are keyed by JSON name, NONE_CHOICE
	 * values are skipped, and a later equal name overwrites an earlier one.
	 */
	protected Object extractComplexObject(DadNode dadNode, Map<DadNode, Object> domChildrenTree)
	{
		if (domChildrenTree.isEmpty())
		{
			if (dadNode.isNillable())
				return null;
			else
				return new LinkedHashMap<String, Object>();
		}

		Map<String, Object> resultMap = new LinkedHashMap<String, Object>();
		for (Map.Entry<DadNode, Object> domChild : domChildrenTree.entrySet())
		{
			DadNode childDadNode = domChild.getKey();
			String fieldName = JsonDomChildren.getJsonName(childDadNode);

			if (domChildren.getAdditionalPropertiesChild() != null
				&& domChildren.getAdditionalPropertiesChild().dadNode == childDadNode)
			{
				List<Map<String, Object>> apList = (List<Map<String, Object>>)getParser(childDadNode).extractMomNodes(childDadNode, domChild.getValue());

				for (Map<String, Object> ap : apList) 
				{
					String propertyName = (String)ap.get("Name");
					Object propertyValue = ap.get("Value");
					resultMap.put(propertyName, propertyValue);
				}
			}
			else
			{
				Object childObj = getParser(childDadNode).extractMomNodes(childDadNode, domChild.getValue());					
				if (childObj != NONE_CHOICE)
					resultMap.put(fieldName, childObj);
			}
		}
		return resultMap;
	}

	/**
	 * At most one DAD node may appear. An empty choice gives null when nillable and NONE_CHOICE
	 * otherwise.
	 */
	protected Object extractComplexChoice(DadNode dadNode, Map<DadNode, Object> domChildrenTree)
	{
		if (domChildrenTree.size() > 1)
			throw new IllegalStateException("If MomNode is a CHOICE, it can only have one type of dadNode");						
							
		if (domChildrenTree.isEmpty())
		{
			if (dadNode.isNillable())
				return null;
			else
				return NONE_CHOICE;
		}

		Map.Entry<DadNode, Object> domChild = domChildrenTree.entrySet().iterator().next();
		DadNode childDadNode = domChild.getKey();
		return getParser(childDadNode).extractMomNodes(childDadNode, domChild.getValue());
	}
	
	/**
	 * Groups child MOM nodes by DAD node, attributes first and then children, in first-seen order.
	 * LazyList.add merges repeated occurrences into one value per DadNode, which LazyList.size and
	 * LazyList.get read later.
	 */
	private static Map<DadNode, Object> populateDomChildrenTree(ComplexNode cn)
	{
		Map<DadNode, Object> result = new LinkedHashMap<>();
		for (MomNode momNode : cn.getDomAttributes().values())
		{
			DadNode dadNode = momNode.getDadNode();
			result.compute(dadNode, (k, v) -> LazyList.add(v, momNode));
		}

		for (MomNode domChild : cn.getDomChildren())
		{
			DadNode dadNode = domChild.getDadNode();
			result.compute(dadNode, (k, v) -> LazyList.add(v, domChild));
		}

		return result;
	}


	private static void validateMomNodeParameter(final Object mom)
	{
		if (mom == null)
			throw new IllegalStateException("Mom node cannot be null");
	}

	/**
	 * Returns null when there are no format specifications, no effective parser reference, or the
	 * referenced object is not a ParserInfo.
	 */
	private static ParserInfo getEffectiveParserInfo(DadNode node)
	{
		if (node.dgetFormatSpecifications() != null 
			&& node.dgetFormatSpecifications().dgetEffectiveParserReference() != null)
		{
			ConfigObject co = node.dgetFormatSpecifications().dgetEffectiveParserReference().getObject();
			if (co instanceof ParserInfo)
				return (ParserInfo) co;
			else
				return null;
		
		}
		else
		{
			return null;
		}
	}


	/**
	 * Walks the owner's subtree and stops at the first offending node, keeping one message.
	 * Duplicate JSON names among the JSON children are checked only if the walk found nothing.
	 * Each validate call resets error and parent.
	 */
	private static class ParserChildrenValidator extends NodeCallback
	{

						
		private String error;		
		private DadNode parent;
		
		String validate(DadNode p, JsonDomChildren jsonDomChildren)
		{
			if (p == null)
				return null;
				
			parent = p;
			error = null;
			NodeWalker.walk(p, this, (short) 1);
			if (jsonDomChildren != null
				&& error == null)
			{
				checkDuplicateJsonNames(jsonDomChildren);
			}				
			return error;				
		}

		private void checkDuplicateJsonNames(JsonDomChildren jsonChildren) 
		{
			DomChildOrAttribute[] duplicates = jsonChildren.getFirstDuplicatedChildren();
			if (duplicates.length > 0)
				error = String.format("JSON Names are duplicated on some children. \"%s\" has %d conflicts. First occurrence: '%s'",
									  JsonDomChildren.getJsonName(duplicates[0].dadNode),
									  duplicates.length,
									  getNodePath(duplicates[0].dadNode));
		}

		/**
		 * Nodes defined inside a named component are not entered, and the root is entered without
		 * being checked. A valid ELEMENT, UNNAMED_MODELGROUP or WILDCARD node is not entered, so
		 * the walk does not go below the nearest JSON-parsed node. Other valid nodes are entered.
		 */
		@Override
		public boolean processPreChildren(DadNode node, AncestorNodes ancestors)
		{
			if (error != null)
				return false;
				
			if (node.dgetDefiningNamedComponent() != null)
				return false;
				
			if (node == parent)
				return true;
				
			boolean result = checkNodeParser(node);
			if (result)
			{	
				final int schemaEquivalent = node.getSchemaEquivalentAsInt();
				// ELEMENT, UNNAMED_MODELGROUP or WILDCARD
				if (schemaEquivalent == SchemaEquivalent.ELEMENT
				|| schemaEquivalent == SchemaEquivalent.UNNAMED_MODELGROUP
				|| schemaEquivalent == SchemaEquivalent.WILDCARD)
				{
					return false;
				}
			}
			return result;		
		}

		@Override
		public void processLeaf(DadNode node, AncestorNodes ancestors)
		{
			if (error == null)
				checkNodeParser(node);		
		}

		/**
		 * ELEMENT, UNNAMED_MODELGROUP and WILDCARD nodes need a JSON parser. Other nodes may have
		 * no parser but must not have a non-JSON one. On failure it sets error and returns false.
		 */
		private boolean checkNodeParser(DadNode node) 
		{
			ParserInfo pInfo = getEffectiveParserInfo(node);
				
			final int schemaEquivalent = node.getSchemaEquivalentAsInt();
			// ELEMENT, UNNAMED_MODELGROUP or WILDCARD
			if (schemaEquivalent == SchemaEquivalent.ELEMENT
			|| schemaEquivalent == SchemaEquivalent.UNNAMED_MODELGROUP
			|| schemaEquivalent == SchemaEquivalent.WILDCARD)
			{
				if (pInfo == null || !JSONParser.class.isAssignableFrom(pInfo.getJavaClassName().getJavaClass()))
				{				
					String nodePath = getNodePath(node);
					error = "ELEMENT, UNNAMED_MODELGROUP and WILDCARD nodes in a JSON Structure must have a JSON Parser. Child node \"" 
							+ nodePath
								+ "\" " 
									+ (	(pInfo == null) ? "has no parser assigned" : "has a '" 
                                    	+ pInfo.getName()													   
                                  			+ "' parser");

					return false;
				}
			}
			else
			{				
				if (pInfo != null && !JSONParser.class.isAssignableFrom(pInfo.getJavaClassName().getJavaClass()))
				{								
					String nodePath = getNodePath(node);
					error = "Non JSON Parsers are not allowed in a JSON structure. Child node \"" 
								+ nodePath        
									+ "\" has a '" + node.dgetFormatSpecifications().dgetParserInfo().getName() + "'  parser";		

					return false;
				}
			}

			return true;
		}

		/**
		 * Prepends each ancestor's local name; for example, c under b under a gives "a/b/c".
		 */
		private String getNodePath(DadNode to)
		{
			StringBuilder sb = new StringBuilder();
			
			sb.append(to.getName().getLocalName());
			
			DadNode p = to;
			while (p.getParentDadNode() != null)
			{
				p = p.getParentDadNode();
				sb.insert (0, p.getName().getLocalName() + "/");
			}
			
			return sb.toString();
		}
	}
	

	/**
	 * An inner class because isArrayParser calls the enclosing getParser. The walk enters only
	 * CHOICE nodes that are not array nodes. A loop is reported only when its path starts at the
	 * validated node.
	 */
	private class CircularReferenceDetector extends NodeCallback
	{						
		private String error;		
		private DadNode parent;
		
		String validate(DadNode p)
		{
			if (p == null)
				return null;
				
			parent = p;
			error = null;
			NodeWalker.walk(p, this, (short) 1);
			return error;				
		}
			
		
		@Override
		public boolean processPreChildren(DadNode node, AncestorNodes ancestors)
		{
			if (error != null)
				return false;

			if (isArrayParser(node))
				return false;
				
			if (!isChoice(node))
				return false;
				
			return super.processPreChildren(node, ancestors);
		}
		
		@Override
		public void infiniteLoopNotification(AncestorNodes path)
		{
			if (path.getPathComponent(0) == parent)
				error = "Circular path detected " + path.pathToString();
		}
			

		/**
		 * When the node has no JSONParser attached, it falls back to checking whether the format
		 * specifications' parser reference is named JSONArray.
		 */
		private boolean isArrayParser(DadNode dn) {
			try {
				return getParser(dn).isArrayNode();
			} catch (IllegalStateException e) {
				FormatSpecifications fs = dn.dgetFormatSpecifications();
				return fs != null 
					&& fs.getParserReference() != null 
						&& fs.getParserReference().getXMLLocalName().equals(ARRAY_PARSER_NAME);
			}
		}
		
		private boolean isChoice(DadNode dadNode)
		{
			return MyContentType.COMPLEX_CHOICE == getMyContentType(dadNode);				
		}
	}			
	
}
