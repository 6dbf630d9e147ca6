/*
 * Supplies message content for HTML output only. setProperties reads an optional XHTML flag, which
 * defaults to false. makeDefaultWMC passes that flag to a new serializer-backed writable content.
 * Both ways of making readable content throw, because HTML can be written by these beans but not
 * parsed.
 */
package com.zenvavio.transformer.tbeans.html;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.tbeans.MessageContentFactoryTBean;

import java.util.Map;

public class HTMLContentFactory extends MessageContentFactoryTBean
{
  private boolean _xhtml = false;

  public void setProperties(ConfigObject owner,
                            Map properties,
                            TBeanConfiguration configuration)
  {
    // A missing XHTML property keeps the current value, which starts as false.
    Boolean xhtml = (Boolean) properties.get("XHTML");
    if (xhtml != null)
      _xhtml = xhtml;
  }


  public WritableMessageContent makeDefaultWMC(ConfigObject owner,
                                               Map properties)
  {
    return new HTMLSerializerWMC(_xhtml);
  }


  public ReadableMessageContent makeDefaultRMC(byte[] content,
                                               ConfigObject owner,
                                               Map properties)
  {
    // Reading HTML is not supported, whether from bytes or from a String.
    throw new HTMLParser.HTMLIncorrectlyUsedException(null);
  }


  public ReadableMessageContent makeDefaultRMC(String content,
                                               ConfigObject owner,
                                               Map properties)
  {
    throw new HTMLParser.HTMLIncorrectlyUsedException(null);
  }


  public boolean supportsStringContent()
  {
    return true;
  }

}
