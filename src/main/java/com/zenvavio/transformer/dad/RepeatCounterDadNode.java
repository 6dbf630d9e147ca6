/*
 * Provides a named node for a repeat counter that delegates to the project's Integer business
 * object type, so the counter behaves as an integer while carrying its own name.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.configfilegroups.BusinessObjectTypes;
import com.zenvavio.transformer.dad.simpletypes.Name;

public class RepeatCounterDadNode extends DelegatedDadNodeAdapter {

  public RepeatCounterDadNode(Project p, String s) {
    this(p, new Name(s));
  }
  
  public RepeatCounterDadNode(Project p, Name n) {
    super(getIntegerBotDadNode(p));
    setName(n);
  }

  public final void setName(Name name) {
    _name = name;
  }

  public Name getName() {
    return _name;
  }
  
  private static DadNode getIntegerBotDadNode(Project p) {
    BusinessObjectTypes types = BusinessObjectTypes.getBusinessObjectTypes(p);
    // Fails with IllegalStateException if the project defines no "Integer" type.
    BusinessObjectType bot = types.getBOTForName("Integer");
    if (bot == null) {
      throw new IllegalStateException("Stdlib not available");
    }
    return bot.getSimpleDadNode();
  }
  
  /* ===== Fields. ===== */
  private Name _name;

}
