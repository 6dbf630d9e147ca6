package com.zenvavio.transformer.dad;

/**
 * Interface to allow retrieval of "exampleData".
 */
public interface HasExampleData {

   /**
    * Gets the example data.
    *
    * @return the example data
    */
   public String getExampleData();

   /**
    * Gets the component definition of this entry.  Used in conjunction with getExampleData.
    *
    * @return the component definition
    */
   public ComponentDefinition dgetComponentDefinition();
}
