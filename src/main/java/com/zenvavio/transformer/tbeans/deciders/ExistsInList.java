/*
 * Decides whether a node's string value equals one entry of a fixed list of strings given in the
 * configuration. setProperties stores the value path and extracts the list from its property
 * value. decide resolves the value at run time and tests membership.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;

import java.util.List;
import java.util.Map;

public class ExistsInList extends Decider {
  public static final String VALUE_NAME = "Value";
  public static final String LIST_NAME = "List";

  private NodeSpec _valueSpec;
  private List<String> _list;

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    _valueSpec = (NodeSpec) (properties.get(VALUE_NAME));
    ListPropertyValue lpv = (ListPropertyValue) (properties.get(LIST_NAME));
    // The list is taken once, when properties are set, and reused for every decision.
    _list = lpv.getListOfStrings();
  }

  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction {
    // Membership uses String equality, so it is exact and case-sensitive. For example, "abc" does
    // not match "ABC" or " abc".
    return (_list.contains(runtime.getStringFromNodeSpec(_valueSpec)));
  }

}
