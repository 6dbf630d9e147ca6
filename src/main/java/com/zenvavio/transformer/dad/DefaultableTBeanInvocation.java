package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.tbeans.TBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Abstract invocation whose TBean reference can fall back to a default taken from a base
 * invocation of the same class, so a config can be "base + design changes".
 */
public abstract class DefaultableTBeanInvocation extends PropertyValueSet {

   //-------------------------------------------------------------------------------------------
   // ConfigObject methods
   //-------------------------------------------------------------------------------------------

   public void init() {
      super.init();
   }

   protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
      super.endConstructionImpl(decoder, parent);
      // Runs after the superclass has finished, so the superclass fields are complete before this
      // class's local descriptors, found at their offset, are processed.
      ConfigObject.endConstruction(DefaultableTBeanInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), DefaultableTBeanInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
   }

   //Handles Class Descriptions
   private static class DefaultableTBeanInvocationDescriptorsHolder {
      /**
       * Holder idiom: the container is built on the first access to the holder class, after the
       * PropertyValueSet descriptors it extends are available.
       */
      private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(DefaultableTBeanInvocation.class, PropertyValueSet.getPropertyValueSetDescriptors(), makeDefaultableTBeanInvocationDescriptors(), null);
   }

   //Called to build the DESCRIPTORS_CONTAINER
   private static Collection<XMLFieldDescriptor> makeDefaultableTBeanInvocationDescriptors() {
      List<XMLFieldDescriptor> l = new ArrayList<>();
      //No descriptors
      return l;
   }

   //Ensures that DESCRIPTORS_CONTAINER is built before its descriptors are returned
   protected static OrderedXMLFieldDescriptors getDefaultableTBeanInvocationDescriptors() {
      // Touching the holder here is what triggers the container's construction, so callers always
      // see a fully built descriptor set.
      return DefaultableTBeanInvocationDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
   }

   //used to obtain the set of XMLFieldDescriptors that can be directly decoded by this class
   //If multiple ClassDescriptors are supported, this should be overridden in those subclasses
   //so as to return the correct set of OrderedXMLFieldDescriptors
   protected OrderedXMLFieldDescriptors getDescriptors() {
      return getDefaultableTBeanInvocationDescriptors();
   }

   //-------------------------------------------------------------------------------------------
   // DefaultableTBeanInvocation specifics
   //-------------------------------------------------------------------------------------------

   protected abstract void setTBean(TBean tbean);

   /**
    * May return null, meaning no explicit reference; dgetEffectiveTBeanInfoReference then falls
    * back to the default reference.
    */
   protected abstract SmartReference getTBeanInfoReference();

   //-------------------------------------------------------------------------------------------
   //  Mutable fields
   //-------------------------------------------------------------------------------------------

   private DefaultableTBeanInvocation d_base;                   //This = base + design changes(this config)
   /**
    * Set only by makePropertySet, from the base's effective reference, and cleared at each
    * design-time rebuild.
    */
   private DefaultSmartReference   d_defaultTBeanReference;

   //-------------------------------------------------------------------------------------------
   // Design Time methods
   //-------------------------------------------------------------------------------------------

   protected void unbuildDesignTime() {
      d_base                  = null;
      d_defaultTBeanReference   = null;
      // The TBean is cleared before the superclass unbuilds, so nothing keeps using a TBean built
      // from references that no longer hold.
      setTBean(null); //Unset run-time TBean until TBean revalidated, if needed
      super.unbuildDesignTime();
   }

   protected void buildDesignTime1PostChildren() {
      // Both links are reset before children are built again; makePropertySet is expected to set
      // them later in the build.
      d_base                  = null;
      d_defaultTBeanReference = null;
      setTBean(null); //Unset run-time TBean until TBean revalidated, if needed
      super.buildDesignTime1PostChildren();
   }

   //-------------------------------------------------------------------------------------------
   // PropertyValueSet specific design time methods
   //-------------------------------------------------------------------------------------------

   public DefaultSmartReference dgetDefaultMTIReference() {
      return d_defaultTBeanReference;
   }

   protected SmartReference dgetEffectiveTBeanInfoReference() {
      SmartReference effective = getTBeanInfoReference();
      // An explicit reference always wins; the default is used only when none is set. The result
      // is null if neither exists.
      if (effective == null && d_defaultTBeanReference != null)
         effective = d_defaultTBeanReference.getSmartReference();
      return effective;
   }

   protected void buildDesignTime2PostChildren() {
      super.buildDesignTime2PostChildren();

      // A TBean is only set up when neither this object nor any child has an error; otherwise the
      // previous TBean, cleared earlier in the build, stays unset.
      boolean hasError = isInError() || isChildInError();
      if (!hasError) {

         //Established the run-time TBean, if we can
         TBeanConfiguration config = null;

         SmartReference effectiveTBeanRef = dgetEffectiveTBeanInfoReference();

         if (effectiveTBeanRef != null) {
            // A reference that does not resolve to an object is treated like a missing one, so the
            // default reference below is tried instead.
            TBeanInfo mtiInfo = (TBeanInfo) effectiveTBeanRef.getObject();
            if (mtiInfo != null) {
               config = new TBeanConfiguration(effectiveTBeanRef, this);
               config.setDynamicProperties();
            }
         }
         // Also reached when the explicit reference exists but resolves to nothing.
         if (config == null && d_defaultTBeanReference != null) {
            config = new TBeanConfiguration(d_defaultTBeanReference, this);
            config.setDynamicProperties();
         }

         if (config != null) {
            config.validate();
            // An invalid configuration still hands its TBean over; the error flag is what marks it
            // unusable.
            hasError = !config.isValid();
            setTBean(config.getTBean());
            setHasNonPrimitiveContentError(hasError);
         }
      }

      checkPrimitiveProblems();

      // Child error flags are reset on every property and then on this config, so error state is
      // recomputed at the next build.
      for (int i=getPropertyCount()-1; i>=0; i--) {
         Property property = getProperty(i);
         property.resetChildErrorFlags();
      }

      resetChildErrorFlags(); //This config only
   }

   public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {

      // The default reference is reported only when no explicit reference hides it.
      if (getTBeanInfoReference() == null) {
         if (d_defaultTBeanReference != null) {
            if (!d_defaultTBeanReference.isValid())
               recursion.appendErrorMessage("Default MessageTypeIdentifier cannot be used: " + d_defaultTBeanReference.getValidationMessage());
         }
      }

      super.reportNonPrimitiveProblems(recursion);
   }

   void makePropertySet(DefaultableTBeanInvocation base) {

      // The base must be of this object's own class or a subclass, else IllegalArgumentException.
      // A null base clears the default.
      if (base != null)
         if (!getClass().isAssignableFrom(base.getClass()))
            throw new IllegalArgumentException();

      d_base = base;

      // We set the Effective MessageTypeIdentifier for this to the MTI used on the invocation
      // of the base
      d_defaultTBeanReference = null;
      if (base != null) {
         // The default is the base's effective reference, so a chain of bases hands down the first
         // explicit reference it finds.
         SmartReference ref = d_base.dgetEffectiveTBeanInfoReference();
         if (ref != null)
            d_defaultTBeanReference = new DefaultSmartReference(ref);
      }

      // We must now get the effective MTI implied for this by explicit MTI or the base's default MTI

      SmartReference ref = null;
      // Explicit reference first, then the inherited default; ref stays null when neither exists.
      if (getTBeanInfoReference() != null)
         ref = getTBeanInfoReference();
      else if (d_defaultTBeanReference != null)
         ref = d_defaultTBeanReference.getSmartReference();

      super.makePropertySet(ref, d_base);
   }
}
