package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.Literal;

/**
 * Implemented by config objects whose tag an enclosed
 * interrupt-repeat action can refer to.
 *
 */
public interface
    Interuptable
{
   /**
    * The result may be null, meaning no tag, and it is then left out of the allowed list.
    */
   public Literal 
   	getTag();

	
}
