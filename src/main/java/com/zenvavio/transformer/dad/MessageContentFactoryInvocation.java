/*
 * Names a message content factory through an optional reference and holds the factory bean it
 * resolves to. The reference is set by object or by name, finished when it is replaced, and
 * exposed to the superclass through getTBeanInfoReference and the smart-reference list. The bean
 * is supplied through setTBean, which accepts only MessageContentFactoryTBean or null. The four
 * charset replacement methods delegate to that bean when it also implements
 * CharsetReplacementDecisionMaker. Otherwise they return the defaults true and "?".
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
import com.zenvavio.transformer.dad.smartreferences.MessageContentFactoryInfoReference;
import com.zenvavio.transformer.plugin.CharsetReplacementDecisionMaker;
import com.zenvavio.transformer.tbeans.MessageContentFactoryTBean;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.util.LazyList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes which message content factory object is called.
 **/

public class MessageContentFactoryInvocation extends DefaultableTBeanInvocation implements CharsetReplacementDecisionMaker {

  private MessageContentFactoryInfoReference _msgConFactoryReference;

  /**
   * This represents the MessageContentFactory
   */
  public MessageContentFactoryInfoReference getMsgConFactoryReference() {
    return _msgConFactoryReference;
  }

  /**
   * This represents the MessageContentFactory
   */
  public void setMsgConFactoryReference(MessageContentFactoryInfoReference aValue, ConfigUpdater originator) {
    // make sure not reparenting
    assert ((aValue == null) || aValue.getContainingObject() == this);

    // Captured so the replaced reference can be finished and passed as the old value in the
    // notification.
    final MessageContentFactoryInfoReference existing = getMsgConFactoryReference(); // might be null

    if (existing != null) {
      existing.finished();
    }
    _msgConFactoryReference = aValue;
    // The reference is registered as a reference, not reparented; the assert expects it was
    // already created with this object as its container.
    setReferenceState(aValue);

    // There is only one field, so no choice logic is needed and the plain change notification
    // always fires.
    fireChangedNotification("msgConFactoryReference", -1, existing, aValue, originator);
  }

  /**
   * A null name clears the reference through the same path as passing a null object.
   */
  public void setMsgConFactoryReference(String aName, ConfigUpdater originator) {
    MessageContentFactoryInfoReference ref = null;
    if (aName != null) {
      ref = new MessageContentFactoryInfoReference(this, aName);
    }
    setMsgConFactoryReference(ref, originator);
  }

  public void init() {
    super.init();
    // Only the reference is reset; the resolved bean d_mcf is not touched here.
    _msgConFactoryReference = null;

  }

  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
    super.endConstructionImpl(decoder, parent);
    ConfigObject.endConstruction(MessageContentFactoryInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), MessageContentFactoryInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }

  private static class MessageContentFactoryInvocationDescriptorsHolder { //lazy holder
    /**
     * Chains the DefaultableTBeanInvocation descriptors with this class's single local descriptor.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(MessageContentFactoryInvocation.class, DefaultableTBeanInvocation.getDefaultableTBeanInvocationDescriptors(), MessageContentFactoryInvocation.makeMessageContentFactoryInvocationDescriptors(), null);
  }

  private static Collection<XMLFieldDescriptor> makeMessageContentFactoryInvocationDescriptors() {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

    // Declared with bounds 0 and 1 and as an attribute, in contrast to the element fields of
    // MessageContent.
    l.add(new XMLFieldDescriptor("msgConFactoryReference", "tmd:MessageContentFactoryInfoReference", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
    return l;
  }

  protected static OrderedXMLFieldDescriptors getMessageContentFactoryInvocationDescriptors() {
    return MessageContentFactoryInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getMessageContentFactoryInvocationDescriptors();
  }

  protected SmartReference[] getFieldValuesOfTypeSmartReference() {
    // Adds the factory reference, when set, to the superclass's smart references; an empty result
    // returns the shared empty array, and a non-array result is copied out element by element.
    Object list = (Object) super.getFieldValuesOfTypeSmartReference();
    if (_msgConFactoryReference != null) {
      list = LazyList.add(list, _msgConFactoryReference);
    }

    final int size = LazyList.size(list);
    if (size == 0) {
      return EMPTY_SMARTREF_ARRAY;
    }
    if (list instanceof SmartReference[]) {
      return (SmartReference[]) list;
    }

    SmartReference a[] = new SmartReference[size];
    for (int i = 0; i < size; i++) {
      a[i] = (SmartReference) LazyList.get(list, i);
    }

    return a;
  }

  /**
   * Hands the superclass the same reference object that the setters store.
   */
  protected SmartReference getTBeanInfoReference() {
    return _msgConFactoryReference;
  }

  protected void setTBean(TBean bean) {
    // A bean of any other type is rejected before the cast below, so the cast cannot fail; null is
    // accepted and clears the bean.
    if (bean != null && !(bean instanceof MessageContentFactoryTBean)) {
      throw new IllegalArgumentException();
    }

    d_mcf = (MessageContentFactoryTBean) bean;
  }

  /**
   * Stays null until setTBean receives a bean, and while it is null the replacement methods fall
   * back to their defaults.
   */
  private MessageContentFactoryTBean d_mcf;

  public final MessageContentFactoryTBean dgetMessageContentFactoryTBean() {
    return d_mcf;
  }

  public boolean replaceInput() {
    // The delegation applies only if the factory bean implements CharsetReplacementDecisionMaker;
    // a null bean fails the instanceof check and gets the default.
    if (d_mcf instanceof CharsetReplacementDecisionMaker) {
      CharsetReplacementDecisionMaker dm = (CharsetReplacementDecisionMaker) d_mcf;
      return dm.replaceInput();
    } else {
      return true; // we don't have an opinion, so true is the default behavior
    }
  }

  public boolean replaceOutput() {
    if (d_mcf instanceof CharsetReplacementDecisionMaker) {
      CharsetReplacementDecisionMaker dm = (CharsetReplacementDecisionMaker) d_mcf;
      return dm.replaceOutput();
    } else {
      return true; // we don't have an opinion, so true is the default behavior
    }
  }

  public String getInputReplacement() {
    // Same delegation rule as the two boolean methods; without a deciding bean the replacement
    // string is "?".
    if (d_mcf instanceof CharsetReplacementDecisionMaker) {
      CharsetReplacementDecisionMaker dm = (CharsetReplacementDecisionMaker) d_mcf;
      return dm.getInputReplacement();
    } else {
      return "?"; // we don't have an opinion, so "?" is the default behavior
    }
  }

  public String getOutputReplacement() {
    if (d_mcf instanceof CharsetReplacementDecisionMaker) {
      CharsetReplacementDecisionMaker dm = (CharsetReplacementDecisionMaker) d_mcf;
      return dm.getOutputReplacement();
    } else {
      return "?"; // we don't have an opinion, so "?" is the default behavior
    }
  }

}
