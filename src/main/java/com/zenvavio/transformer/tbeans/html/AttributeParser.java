/*
 * Marks a simple child of an HTML element as an attribute of that element. It writes nothing
 * itself. ElementParser finds children that use this parser and adds their values to its start
 * tag, which is why every format method here is empty.
 */
package com.zenvavio.transformer.tbeans.html;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.SimpleNode;

public class AttributeParser extends HTMLParser
{
  /**
   * This is only valid on a component with a DAD node that has no complex content. Used as a
   * default parser, or on a complex node, the reference is marked unusable.
   */
  public void validateConfiguration(ConfigObject owner,
                                    TBeanConfiguration configuration)
  {
    DadNode dn = ComponentDefinition.getDadNode(owner);
    if (dn == null)
    {
      configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
    } else
    if (dn.dgetComplexContent(DadNode.RUNTIME_TREE) != null)
    {
      configuration.setReferenceUnusable("AttributeParser cannot be used with a complex node");
    }
  }


  void format(HTMLSerializerWMC wmc,
              SimpleNode momNode)
  {
  }


  void formatAbsent(HTMLSerializerWMC wmc)
  {
  }


  void formatBeforeChildren(HTMLSerializerWMC wmc,
                            ComplexNode momNode)
  {
  }

  
  void formatAfterChildren(HTMLSerializerWMC wmc)
  {
  }

}
