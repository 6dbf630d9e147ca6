package com.zenvavio.transformer.tbeans.html;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.SimpleNode;

import java.util.Map;

/**
 * Sets the document type of the HTML output. The optional PublicID and SystemID properties are
 * stored in setProperties. When the node is formatted, or even when it is absent, those
 * identifiers are passed to the serializer held by the writable content. No element text is
 * written, and the node must be a simple one used on a component.
 */
public class DocTypeParser extends HTMLParser
{

  /**
   * Either identifier may be null when its property is not configured, and then it is not passed
   * to the serializer.
   */
  private String _publicID;
  private String _systemID;

  private final static String PUBLIC_ID = "PublicID";
  private final static String SYSTEM_ID = "SystemID";


  /**
   * The same rules apply as for AttributeParser: a DAD node is required, and it must not have
   * complex content.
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
      configuration.setReferenceUnusable("DocTypeParser cannot be used with a complex node");
    }
  }


  public void setProperties(ConfigObject owner,
                            Map properties,
                            TBeanConfiguration config)
  {
    super.setCommonProperties(properties);
    _publicID = (String) properties.get(PUBLIC_ID);
    _systemID = (String) properties.get(SYSTEM_ID);
  }


  void format(HTMLSerializerWMC wmc,
              SimpleNode momNode)
  {
    if (_publicID != null)
    {
      wmc.getSerializer().setPublicId(_publicID);
    }
    if (_systemID != null)
    {
      wmc.getSerializer().setSystemId(_systemID);
    }

  }


  void formatAbsent(HTMLSerializerWMC wmc)
  {
    // The node is not used, so an absent node still sets the document type.
    format(wmc, null);
  }


  void formatBeforeChildren(HTMLSerializerWMC wmc,
                            ComplexNode momNode)
  {
  }

  void formatAfterChildren(HTMLSerializerWMC wmc)
  {
  }

}
