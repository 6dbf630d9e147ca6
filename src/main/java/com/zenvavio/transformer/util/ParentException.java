package com.zenvavio.transformer.util;

/**
 * Exception to indicate that a {@link NestedMap} already has a parent, and we are
 * trying to give it a new one.
 */
public class ParentException extends NestedMapException {

   /**
    * Package-private; thrown when a map that already has a parent is given a new one.
    */
   ParentException() {
      super("NestedMap cannot have two parents at once");
   }

}
