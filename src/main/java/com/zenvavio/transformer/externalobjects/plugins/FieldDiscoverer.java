/*
 * Contract for listing the field details of a class, using the ExternalObjectManager for lookups.
 */
package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.externalobjects.ExternalObjectManager;

import java.util.List;

public interface FieldDiscoverer {

  public List<FieldDetails> discoverFields(Class clazz, ExternalObjectManager eom);

}
