/*
 * Marks named schema components that can report the RootObject they correspond to.
 */
package com.zenvavio.transformer.w3c.xmlschema.components;

import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.w3c.xmlschema.NamedSchemaComponent;

public abstract interface CanCorrespondToConfigFile
  extends NamedSchemaComponent
{
  public abstract RootObject getRootObject();
}
