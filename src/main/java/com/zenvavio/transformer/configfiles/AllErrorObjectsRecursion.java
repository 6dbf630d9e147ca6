/*
 * Collects into the given list every visited object that is in error, and descends only into
 * branches reporting an erroneous child.
 */
package com.zenvavio.transformer.configfiles;

import java.util.List;

class AllErrorObjectsRecursion extends ConfigObjectRecursion
{
  private List<ConfigObject> _list;


    // Standard Constructor
  AllErrorObjectsRecursion (List<ConfigObject> list)
  {
    _list = list;
  }



    // preCallback
  public boolean preCallback (ConfigObject root, ConfigObject branch)
  {
    if (branch.isInError ())
      _list.add (branch);

    return branch.isChildInError ();
  }
}
