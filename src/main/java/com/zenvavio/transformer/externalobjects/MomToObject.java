/*
 * Fills an external object graph from a tree of MOM nodes, either building new objects or updating
 * existing ones. Both entry points find the manager through the node's defining message definition
 * group and obtain the target object from its root object factory. They fill the target through
 * updateComplexObject and return the result of getExternalFromPopulated. updateComplexObject
 * matches each child node to a field by name, recurses into complex children and converts simple
 * values with the field class's converter. In update mode, existing non-collection child objects
 * are reused instead of replaced.
 */
package com.zenvavio.transformer.externalobjects;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.externalobjects.plugins.ChildObjectFactory;
import com.zenvavio.transformer.externalobjects.plugins.CollectionSetter;
import com.zenvavio.transformer.externalobjects.plugins.FieldDetails;
import com.zenvavio.transformer.externalobjects.plugins.FieldGetter;
import com.zenvavio.transformer.externalobjects.plugins.FieldSetter;
import com.zenvavio.transformer.externalobjects.plugins.Setter;
import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverter;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.SimpleNode;

import java.util.List;

public class MomToObject
{

  private MomToObject() { throw new UnsupportedOperationException("non-instantiable"); }

  public static Object makeObject(MomNode mom)  throws DataException
  {
    validateMomNodeParameter(mom);
    DadNode dn = mom.getDadNode();
    MessageDefinitionGroup mdg = dn.getDefiningGroup();
    ExternalObjectManager eom = mdg.dgetExternalObjectManager();
    if (eom == null)
    {
      throw new NullPointerException("Unable to determine the external object manager");
    }
    Object target = eom.createObjectToPopulate(mom);
    // False means every complex child below is created fresh by its field's child object factory.
    updateComplexObject((ComplexNode)mom, eom, target, false);
    return eom.getExternalFromPopulated(target, mom);
  }

  public static Object updateObject(MomNode mom, Object existingObject) throws DataException
  {
    validateMomNodeParameter(mom);
    DadNode dn = mom.getDadNode();
    MessageDefinitionGroup mdg = dn.getDefiningGroup();
    ExternalObjectManager eom = mdg.dgetExternalObjectManager();
    if (eom == null)
    {
      throw new NullPointerException("Unable to determine the external object manager");
    }
    Object objectToUpdate = eom.getObjectToPopulate(existingObject, mom);
    // True lets existing non-collection child objects be read back and updated in place.
    updateComplexObject((ComplexNode)mom, eom, objectToUpdate, true);
    return eom.getExternalFromPopulated(objectToUpdate, mom);
  }

  private static void validateMomNodeParameter(MomNode mom)
  {
    if (mom == null)
    {
      throw new IllegalArgumentException("Mom node can not be null");
    }
    if (!(mom instanceof ComplexNode))
    {
      throw new UnsupportedOperationException("Only ComplexNodes are supported by MomToObject");
    }
  }

  /**
   * The current child value is reused only in update mode, for a non-collection field whose getter
   * is a FieldGetter. Otherwise, or when that value is null, the field's ChildObjectFactory
   * creates the child, so collection elements are always new objects.
   */
  private static Object getUpdatedChildObject(Object parentObject, MomNode mom, FieldDetails fd, ExternalObjectManager eom, boolean preserveExistingFields) throws DataException
  {
    if (mom instanceof ComplexNode)
    {
      Object childObj = null;
      if (preserveExistingFields)
      {
        if (!fd.isCollection())
        {
          if (fd.getGetter() instanceof FieldGetter)
          {
            childObj = ((FieldGetter)fd.getGetter()).getValue(parentObject);
          }
        }
      }

      if (childObj == null)
      {
        ChildObjectFactory objectFactory = fd.getChildObjectFactory();
        if (objectFactory == null)
        {
          throw new IllegalStateException("Factory is null when setter is not null for field "
              + fd.getFieldName() + " in class " + parentObject.getClass().getName());
        }
        childObj = objectFactory.getExternalObject(parentObject, mom, eom);
      }
      updateComplexObject((ComplexNode)mom, eom, childObj, preserveExistingFields); // recurse into the child
      return childObj;
    }
    else
    {
      return createSimpleObject(fd, (SimpleNode)mom, eom);
    }
  }

  private static void updateComplexObject(ComplexNode cn, ExternalObjectManager eom, Object objectToPopulate, boolean preserveExistingFields) throws DataException
  {

    // The class is resolved once per complex node, and every child is looked up among its fields
    // by the child's name.
    Class targetClass = eom.getClassFromDadNode(cn.getDadNode());

    List<MomNode> domChildren = cn.getDomChildren();
    for (int i = 0; i < domChildren.size(); i++)
    {
      MomNode childMom = domChildren.get(i);
      String fieldName = childMom.getName();
      FieldDetails fd = eom.getFieldDetails(targetClass, fieldName);
      if (fd == null)
      {
        throw new IllegalStateException("Accessor could not be found for field " + fieldName + " in parent " + cn.getName());
      }
      Setter setter = fd.getSetter();
      // Fields without a setter are skipped; each child of such a field is still looked up, so
      // none of them may be missing from the field map.
      if (fd.getSetter() != null)
      {
        if (fd.isCollection())
        {
          CollectionSetter.ElementAdder elementAdder = null;
          // If the setter is not a CollectionSetter, no elements are built, but the run of
          // children is still consumed.
          if (setter instanceof CollectionSetter)
          {
            elementAdder = ((CollectionSetter)setter).initializeCollection(objectToPopulate);
          }
          // consecutive children with the same name are the elements of the collection
          for (; i < domChildren.size(); i++)
          {
            MomNode listElementMom = domChildren.get(i);
            if (!listElementMom.getName().equals(fieldName))
            {
              i--;
              break;
            }
            if (elementAdder != null)
            {
              elementAdder.addElement(getUpdatedChildObject(objectToPopulate, listElementMom, fd, eom, preserveExistingFields));
            }
          }
          if (elementAdder != null)
          {
            // Called once per run, after every element of the collection has been added.
            elementAdder.allElementsAdded();
          }
        } // end if (fd.isCollection())
        else
        {
          Object childObj = getUpdatedChildObject(objectToPopulate, childMom, fd, eom, preserveExistingFields);
          // A non-collection field must carry a FieldSetter; any other Setter type makes this cast
          // throw ClassCastException.
          FieldSetter fieldSetter = (FieldSetter)setter;
          fieldSetter.setValue(objectToPopulate, childObj);
        }
      }
    }
  }

  /**
   * The node's value is returned unchanged unless the manager has a converter for the field's
   * declared class.
   */
  private static Object createSimpleObject(FieldDetails fd, SimpleNode sn, ExternalObjectManager eom) throws DataException
  {
    Object value = sn.getObjectValue();
    SimpleObjectConverter soc = eom.getSimpleObjectConverter(fd.getFieldClass());
    if (soc != null)
    {
      value = soc.externalObjectFromTransformer(value);
    }
    return value;
  }
}
