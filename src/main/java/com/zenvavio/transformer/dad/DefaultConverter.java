/*
 * Holds a required reference to a business object type and an optional reference to a converter,
 * and resolves which converter is effective at design time. When no converter is set locally, the
 * lookup falls back through a chain of base DefaultConverter objects linked by makePropertySet.
 * Each setter finishes the reference it replaces and fires a change notification under the
 * reference's XML field name. The build phase 1 hook resets the base link, so makePropertySet must
 * run after it for the fallback to apply.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.dad.smartreferences.ConverterInfoReference;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultConverter 
  extends PropertyValueSet
{

  public DefaultConverter()
  {
    super();
  }


  // REFERENCE
  private BusinessObjectTypeReference _botReference;

  public BusinessObjectTypeReference getBotReference()
  {
    return _botReference;
  }

  /**
   * Passing null clears the field; any non-null value must already be owned by this object, as the
   * assertion checks.
   */
  public void setBotReference(BusinessObjectTypeReference aValue, ConfigUpdater originator)
  {
    assert (aValue == null) || (aValue.getContainingObject() == this);
    BusinessObjectTypeReference existing = getBotReference()
        ;



    // The outgoing reference is finished before the field is overwritten, so it is released while
    // still reachable.
    if (existing != null)
    {
      existing.finished();
    }
    _botReference = aValue;
    setReferenceState(aValue);

    // Listeners receive both the old and the new reference under the XML field name
    // "botReference"; the -1 is passed as the index argument.
    fireChangedNotification( "botReference", -1, existing, aValue, originator);
  }

  public void setBotReference(String aName, ConfigUpdater originator)
  {
    BusinessObjectTypeReference ref = null;
    if (aName != null)
    {
      ref = new BusinessObjectTypeReference(this, aName);
    }
    setBotReference(ref, originator);
  }

  // OPTIONALREFERENCE
  private ConverterInfoReference _converterReference;

  public ConverterInfoReference getConverterReference()
  {
    return _converterReference;
  }

  /**
   * Follows the same finish, store, notify sequence as setBotReference, using the field name
   * "converterReference".
   */
  public void setConverterReference(ConverterInfoReference aValue, ConfigUpdater originator)
  {
    assert (aValue == null) || (aValue.getContainingObject() == this);
    ConverterInfoReference existing = getConverterReference()
        ;



    if (existing != null)
    {
      existing.finished();
    }
    _converterReference = aValue;
    setReferenceState(aValue);

    fireChangedNotification( "converterReference", -1, existing, aValue, originator);
  }

  public void setConverterReference(String aName, ConfigUpdater originator)
  {
    ConverterInfoReference ref = null;
    if (aName != null)
    {
      ref = new ConverterInfoReference(this, aName);
    }
    setConverterReference(ref, originator);
  }

  

  /**
   * {@inheritDoc}
   */
  public void init()
  {
    super.init();
    _botReference = null;
    _converterReference = null;
  }

  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
      throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);
    // Passing false here, where DeciderCall passes true, is the only difference in the shared
    // end-of-construction call.
    ConfigObject.endConstruction(DefaultConverterDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                                 DefaultConverterDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false,
                                 this);
  }


  private static class DefaultConverterDescriptorsHolder
  {
    /**
     * Holding the container in a nested class defers building these descriptors until the
     * container is first used.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
        new DescriptorsContainer(DefaultConverter.class,
                                 PropertyValueSet.getPropertyValueSetDescriptors(),
                                 makeDefaultConverterDescriptors(),
                                 null);
  }

  private static Collection<XMLFieldDescriptor> makeDefaultConverterDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();


    {
      {
        // Written as an XML attribute and required once: its minimum and maximum counts are both
        // 1.
        l.add(new XMLFieldDescriptor(
              "botReference",
              "tmd:BusinessObjectTypeReference",
              XMLFieldDescriptor.ATTRIBUTE_REP
              , 1
              , 1
        ));
      }

    }


    {
      {
        // Also an attribute, but optional: its minimum count is 0.
        l.add(new XMLFieldDescriptor(
              "converterReference",
              "tmd:ConverterInfoReference",
              XMLFieldDescriptor.ATTRIBUTE_REP
              , 0
              , 1
        ));
      }

    }



    return l;
  }

  protected static OrderedXMLFieldDescriptors getDefaultConverterDescriptors()
  {
    return DefaultConverterDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getDefaultConverterDescriptors();
  }


  /**
   * Starts from the superclass's collected references and appends each non-null local one, in the
   * order bot reference and then converter reference.
   */
  protected SmartReference[] getFieldValuesOfTypeSmartReference()
  {
    Object list = super.getFieldValuesOfTypeSmartReference();

    if (_botReference != null) list = LazyList.add(list, _botReference );
    if (_converterReference != null) list = LazyList.add(list, _converterReference );

    final int size = LazyList.size(list);

    if (size == 0) return EMPTY_SMARTREF_ARRAY;
    // When no conversion is needed, the collected value is returned as is; otherwise each element
    // is copied into a new array.
    if (list instanceof SmartReference[]) return (SmartReference[]) list;

    SmartReference[] a = new SmartReference[size];
    for (int i = 0; i < a.length; ++i)
    {
      a[i] = (SmartReference) LazyList.get(list, i);
    }
    return a;
  }

  protected boolean autoValidateIncompleteness()
  {
    return false;
  }

  /**
   * The object is named by its business object type reference, so two entries with the same type
   * share a name.
   */
  public Name getName()
  {
    return getBotReference();
  }

  // Design-time
  public ConverterInfoReference dgetDefaultConverterReference()
  {
    // Delegates to the base's effective reference, not its local one, so the lookup walks up the
    // whole base chain.
    if (d_base != null)
    {
      return d_base.dgetEffectiveConverterReference();
    }
    return null;
  }

  public ConverterInfoReference dgetEffectiveConverterReference()
  {
    // For example, if this has no converter and its base names converter X, the result is X; if no
    // object in the chain has one, the result is null.
    ConverterInfoReference effective = _converterReference;
    if (effective == null)
    {
      effective = dgetDefaultConverterReference();
    }
    return effective;
  }

  /**
   * Set only by makePropertySet and reset to null during unbuild and build phase 1.
   */
  private DefaultConverter d_base;

  protected void unbuildDesignTime()
  {
    super.unbuildDesignTime();
    d_base = null;

  }

  protected void buildDesignTime1PostChildren()
  {
    super.buildDesignTime1PostChildren();
    // The base link is cleared after the superclass's phase 1 work, so a fallback from an earlier
    // build is not kept.
    d_base = null;
  }

  protected void buildDesignTime2PostChildren()
  {
    super.buildDesignTime2PostChildren();
    if (_converterReference != null)
    {
      ConfigObject co = _converterReference.getObject();
      // References of the target are instantiated only when it is a ConverterInfo; any other or
      // absent target is ignored.
      if (co instanceof ConverterInfo)
      {
        co.instantiateAllReferences();
      }

    }

  }


  /**
   * Recording the base first matters, because dgetEffectiveConverterReference reads d_base on the
   * next line.
   */
  void makePropertySet(DefaultConverter base)
  {
    d_base = base;
    super.makePropertySet(dgetEffectiveConverterReference(), d_base);
  }


}
