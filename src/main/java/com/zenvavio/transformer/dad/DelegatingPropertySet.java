/*
 * Presents a PropertySet that forwards size, definitions, fixed and GUI flags, name lookup and
 * writes to whatever getDelegate returns, calling it afresh in each method. It keeps no values of
 * its own: getActualProperty and getContextObject always return null.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Name;

abstract public class DelegatingPropertySet implements PropertySet {

   abstract protected PropertySet getDelegate();
   
   public int size() {
      return getDelegate().size();
   }

   public PropertyDefinition getPropertyDefinition(int index) {
      return getDelegate().getPropertyDefinition(index);
   }

   /**
    * The delegate's effective property serves as this set's default as well as its effective
    * property.
    */
   public Property getDefaultProperty(int index) {
      return getDelegate().getEffectiveProperty(index);
   }

   public Property getActualProperty(int index) {
      return null;
   }

   public Property getEffectiveProperty(int index) {
      return getDelegate().getEffectiveProperty(index);
   }

   public boolean isFixed(int index) {
      return getDelegate().isFixed(index);
   }

   public boolean showInGui(int index) {
      return getDelegate().showInGui(index);
   }

   public boolean anyNonFixed() {
      return getDelegate().anyNonFixed();
   }

   public int indexForName(String name) {
      return getDelegate().indexForName(name);
   }

   public void setActualValue(int index, Object actualValue, ConfigUpdater originator) {
      getDelegate().setActualValue(index, actualValue, originator);
   }

   public void setActualValue(Name name, Object actualValue, ConfigUpdater originator) {
      // Resolves the Name through its string form and indexForName, then writes by index through
      // the delegate.
      setActualValue(indexForName(name.toString()), actualValue, originator);
   }

   public ConfigObject getContextObject() {
      return null;
   }
}
