/*
 * Builds a MomNode tree from a plain Java object, guided by the object's message definition group.
 * makeMom resolves the group, its external object manager and the component type for the object's
 * class, then creates the root node with dynamic structure validation suppressed. populateMom sets
 * simple nodes directly and hands complex nodes to populateComplexNode. That method reads each
 * declared child through a getter on the object and passes every non-null value to appendChild,
 * which creates the child node, may retype it to the value's runtime class, and recurses into
 * populateMom.
 */
package com.zenvavio.transformer.externalobjects;

import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DomChildOrAttribute;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TypeOverriddenDadNode;
import com.zenvavio.transformer.externalobjects.plugins.CollectionGetter;
import com.zenvavio.transformer.externalobjects.plugins.FieldGetter;
import com.zenvavio.transformer.externalobjects.plugins.Getter;
import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverter;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.TypeException;
import com.zenvavio.transformer.util.LazyList;

import java.util.Collection;

public class ObjectToMom {

	/**
	 * Always throws, so the class is used only through its static methods.
	 */
	private ObjectToMom() {
		throw new UnsupportedOperationException("non-instantiable");
	}

	/**
	 * Each lookup (group, external object manager, component type for obj's class) must succeed or
	 * a RuntimeException names what is missing; obj must be non-null because its class is read.
	 */
	public static MomNode makeMom (Object obj, Project project, String mdgName)
			throws DataException, ConfigFileStructureException, ConfigFileContentException {

		MessageDefinitionGroup mdg =
			MessageDefinitionGroup.getMessageDefinitionGroupRunTime(project, mdgName);
		if (mdg == null)
			throw new RuntimeException("Message definition group " +
										mdgName + " does not exist");
		ExternalObjectManager eom = mdg.dgetExternalObjectManager();
		if (eom == null)
			throw new RuntimeException("Message definition group " +
										mdgName + " does not have an external object manager");

		NamedComponentType nct = eom.componentTypeFromClassName(obj.getClass().getName());
		if (nct == null)
			throw new RuntimeException("A Component Type for class " + obj.getClass().getName() +
										" could not be identified.");

		MomNode momNode = MomNode.makeMom(nct);

		// We will populate the Mom, then validate it, and fix up any problems
		// So, for the moment, we pretend the Mom is valid to maximize the chances
		// we can get it all populated.
		momNode.setSuppressDynamicStructureValidation(true);

		// A simple root gets the converter's form of the value, since setObjectValue expects it; a
		// complex root is passed unchanged because its children are read through getters.
		Object objToPopulate = obj;
		if (momNode instanceof SimpleNode) {
			SimpleObjectConverter soc = eom.getSimpleObjectConverter(obj.getClass());
			if (soc != null)
				objToPopulate = soc.transformerFromExternalObject(obj);
		}

		populateMom(momNode, objToPopulate, eom);
		// Validation runs only after the whole tree is filled, and suppression is lifted only
		// after that.
		momNode.validateStructure();
		momNode.setSuppressDynamicStructureValidation(false);
		return momNode;
	}

	/**
	 * A ClassCastException from setObjectValue means the value's class does not fit the node's
	 * definition and is reported with the node name and class. A MomNodeException should not occur
	 * under MaskEverything, so it becomes an IllegalStateException. Every non-simple node is
	 * treated as a ComplexNode.
	 */
	@SuppressWarnings({"unchecked"})
	public static void populateMom(MomNode momNode, Object obj, ExternalObjectManager eom)
			throws DataException {
		try {
			if (momNode instanceof SimpleNode) {
				SimpleNode sn = (SimpleNode) momNode;
				try {
					sn.setObjectValue(obj, ExceptionMask.MaskEverything);
				} catch (ClassCastException e) {
					throw new IllegalStateException (
							sn.getName() + " could not be created from a " + obj.getClass() +
							". Either change the definition or re-import.", e);
				}
			}
			else {
				ComplexNode cn = (ComplexNode) momNode;
				populateComplexNode (cn, obj, eom);
			}
		} catch (MomNodeException ignore) {
			throw new IllegalStateException("MaskEverything Failed");
		}
	}

	/**
	 * The overriding type is used for a type-overridden node, so the fields of the subtype are
	 * walked. A collection getter appends one child per element and a null collection adds
	 * nothing; a field getter skips a null value. A child name with no getter on obj's class is an
	 * error.
	 */
	private static void populateComplexNode (ComplexNode cn, Object obj, ExternalObjectManager eom)
			throws DataException, MomNodeException {
		Class clazz = obj.getClass();
		DadNode dn = cn.getDadNode();
		ComponentDefinition cd;
		if (dn instanceof TypeOverriddenDadNode)
			cd = ((TypeOverriddenDadNode)dn).getOverridingType();
		else
			cd = dn.dgetComponentDefinition();

		for (Object o : cd.getAllDomChildren()) {
			if (o instanceof DomChildOrAttribute == false) {
				// An entry that is not a single DomChildOrAttribute holds several children sharing
				// one name; its first element names the clash.
				DomChildOrAttribute dc1 = (DomChildOrAttribute)LazyList.get(o,0);
				throw new IllegalStateException("Duplicate element name not supported: "
						+ dc1.dadNode.getName() + " in " + dn.getName());
			}
			DomChildOrAttribute dc = (DomChildOrAttribute)o;
			DadNode child = dc.dadNode;
			String name = child.getName().toString();
			Getter getter =	eom.getGetter(clazz, name);
			if (getter == null) {
				throw new IllegalStateException("Accessor could not be found for field "
					+ name + " in parent " + cn.getName());
			}

			if (getter instanceof CollectionGetter) {
				CollectionGetter collectionGetter = (CollectionGetter)getter;
				Collection collection = collectionGetter.getCollection(obj);
				if (collection != null) {
					for (Object aCollection : collection) {
						appendChild(cn, dc, aCollection, eom);
					}
				}
			}
			else if (getter instanceof FieldGetter) {
				FieldGetter fieldGetter = (FieldGetter)getter;
				Object childObj = fieldGetter.getValue(obj);
				if (childObj != null)
					appendChild(cn, dc, childObj, eom);
			}
			else {
				throw new IllegalStateException("Accessor for field " + name + " in parent " +
					cn.getName() + " has unrecognized class " + getter.getClass());
			}
		}
	}

	/**
	 * Creates the child node first, then fills it. If the runtime class has a simple converter,
	 * the converted value is used. Otherwise, if the runtime class maps to a component type other
	 * than the declared one, the child is retyped. For example, a field declared as Shape holding
	 * a Circle gets Circle's type, so Circle's fields are found. A TypeException leaves the
	 * declared type in place.
	 */
	private static void appendChild(ComplexNode cn, DomChildOrAttribute dc, Object childObj,
	                                ExternalObjectManager eom)
			throws DataException, MomNodeException {
		if (childObj != null) {
			MomNode childMom = appendChild(cn, dc, 0);
			SimpleObjectConverter soc = eom.getSimpleObjectConverter(childObj.getClass());
			if (soc != null)
				populateMom(childMom, soc.transformerFromExternalObject(childObj), eom);
			else {
				NamedComponentType actualNct =
					eom.componentTypeFromClassName(childObj.getClass().getName());
				if (actualNct != null) {
					NamedComponentType expectedNct =
						childMom.getDadNode().dgetDefiningNamedComponentType();
					if (actualNct != expectedNct && expectedNct != null) {
						try {
							childMom.overrideType(actualNct, ExceptionMask.MaskNothing);
						} catch (TypeException ignore) {
							// keep the expected type
						}
					}
				}
				populateMom(childMom, childObj, eom);
			}
		}
	}

	/**
	 * Descends through dc.invisibleAncestors, the unnamed wrapper nodes between cn and the target
	 * child. ancestorIndex[level] is the wrapper's child index at each level. For example, with
	 * two wrappers, level 0 finds or creates wrapper A in cn, level 1 wrapper B in A, and level 2
	 * creates the child at dc.childIndex inside B. A repeating wrapper is rejected because only
	 * occurrence 0 is ever reused.
	 */
	private static MomNode appendChild(ComplexNode cn, DomChildOrAttribute dc, int level)
			throws MomNodeException {
		int ancestorsCount =
			(dc.invisibleAncestors == null) ? 0 : dc.invisibleAncestors.length;
		if (level == ancestorsCount)
			return cn.createChild(dc.childIndex, // to hold the mom
				ExceptionMask.MaskEverything  // to ignore all failures
			);
		else {
			if (cn.getMaxRepeats(dc.ancestorIndex[level]).isRepeating())
				throw new IllegalStateException (
					"Repeating intervening node not supported; " +
					((dc.invisibleAncestors == null)
						? "" : dc.invisibleAncestors[level].getName()
					) +
					" in " + cn.getName()
				);
			// Reusing occurrence 0 puts siblings that share a wrapper into one wrapper instead of
			// creating a new one per child.
			ComplexNode intervening = (ComplexNode)cn.getChild(dc.ancestorIndex[level], 0);
			if (intervening == null)
				intervening = (ComplexNode)cn.createChild(dc.ancestorIndex[level], // to hold the mom
					ExceptionMask.MaskEverything  // to ignore all failures
				);
			return appendChild(intervening, dc, level + 1);
		}
	}

}
