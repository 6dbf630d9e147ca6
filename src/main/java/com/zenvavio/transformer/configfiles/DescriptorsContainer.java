package com.zenvavio.transformer.configfiles;

import java.util.Collection;

/**
 * Holds the XML field descriptors of a config object class: those
 * inherited from its superclasses followed by its own.
 */
public class DescriptorsContainer
{
  private Class<? extends ConfigObject> _targetClass;
  private OrderedXMLFieldDescriptors _localDescriptors;
  private OrderedXMLFieldDescriptors _descriptors;
  private int _localDescriptorsOffset;

  /**
   * Gets the class whose fields the descriptors describe.
   */
  public Class<? extends ConfigObject> getTargetClass()  { return _targetClass; }

  /**
   * Gets the descriptors for only the fields actually implemented by the
   * target class (as opposed to any of its superclasses)
   */
  public OrderedXMLFieldDescriptors getLocalDescriptors()  { return _localDescriptors; }

  public OrderedXMLFieldDescriptors getDescriptors()  { return _descriptors; }

  /**
   * The number of descriptors defined by superclasses, which come first
   * in <tt>getDescriptors()</tt>.
   */
  public int getLocalDescriptorsOffset()  { return _localDescriptorsOffset; }

  /**
   * Constructs a descriptors container from the superclass descriptors
   * and two collections of newly generated descriptors. Any descriptors
   * in <tt>superClassDescriptors</tt> will also be copied to
   * <tt>descriptors</tt>. If <tt>superClassDescriptors</tt> is
   * <tt>null</tt>, that's OK. The descriptors it
   * makes will be in the order:
   * <pre>
   *   superclass, first
   *   superclass, second
   *   ...
   *   superclass, last
   * 
   *   this class, first
   *   this class, second
   *   ...
   *   this class, last
   * </pre>
   *
   * The generated descriptors are added before the virtual ones; either
   * collection may be <tt>null</tt>.
   */
  public DescriptorsContainer(Class<? extends ConfigObject> targetClass,
                              OrderedXMLFieldDescriptors superClassDescriptors,
                              Collection<XMLFieldDescriptor> generatedDescriptors,
                              Collection<XMLFieldDescriptor> virtualDescriptors)
  {
    try
    {
      _targetClass = targetClass;
      _descriptors = new OrderedXMLFieldDescriptors();

      // copy all existing descriptors. The field descriptor objects may be the
      // same as those passed to us, so we cannot call any of their mutators.
      if (superClassDescriptors != null)
      {
        // The descriptors are the same objects as the superclass's. They are only put here; they
        // are never completed again or mutated.
        for (int i = 0; i < superClassDescriptors.size(); ++i)
        {
          XMLFieldDescriptor desc = superClassDescriptors.get(i);
          _descriptors.put(desc);
        }
      }

      // Records how many superclass descriptors come first, for example 3 inherited fields gives
      // an offset of 3, before any local descriptors are appended.
      _localDescriptorsOffset = _descriptors.size();
      _localDescriptors = new OrderedXMLFieldDescriptors();

      processCollection(generatedDescriptors);
      processCollection(virtualDescriptors);
    }
    catch (Exception e)
    {
      // Any reflection failure while completing a descriptor, including a ClassNotFoundException
      // or NoSuchMethodException, is rethrown as an unchecked error.
      throw new RuntimeException("Error in generated code", e);
    }
  }

  private void processCollection(Collection<XMLFieldDescriptor> collection) throws ClassNotFoundException, NoSuchMethodException
  {
    if (collection != null)
    {
      for (XMLFieldDescriptor desc : collection)
      {
        // Binds the descriptor to the target class before it is stored. If this throws, the
        // descriptor is never added.
        desc.completeReflection(_targetClass);
        _descriptors.put(desc);
        _localDescriptors.put(desc);
      }
    }
  }
}
