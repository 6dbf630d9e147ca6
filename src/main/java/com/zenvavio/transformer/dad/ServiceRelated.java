package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.Name;

/** Provides access to the name of a service.
  */
public interface ServiceRelated
{
    /** Get the name of the Service Reference.
      * @return the name of the service of which this object is part, or
      * <tt>null</tt> if not part of a service.
      */
    public Name getServiceReference();
}
