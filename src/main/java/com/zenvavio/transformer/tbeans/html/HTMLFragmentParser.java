/*
 * Writes a fixed HTML fragment, taken from the Fragment property, without escaping it. Every
 * format path writes the same fragment, whatever the node holds. A complex node gets the fragment
 * once, before its children, and nothing after them.
 */
package com.zenvavio.transformer.tbeans.html;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.util.HTMLSerializer;

import java.util.Map;

import org.xml.sax.SAXException;

public class HTMLFragmentParser extends HTMLParser
{

  private char[] _fragment;

  public final static String FRAGMENT_NAME = "Fragment";


  /**
   * The Fragment property must be present, because a null value fails at toCharArray.
   */
  public void setProperties(ConfigObject owner,
                            Map properties,
                            TBeanConfiguration config)
  {
    String s = (String) properties.get(FRAGMENT_NAME);
    _fragment = s.toCharArray();
  }


  public String getTagForDisplay(FormatSpecifications fs)
  {
    return "HTML Fragment";
  }


  void formatAbsent(HTMLSerializerWMC wmc)
      throws SAXException
  {
    HTMLSerializer sz = wmc.getSerializer();

    // Non-escaping mode lets markup in the fragment reach the output as is. It is switched off
    // straight afterwards, so later text is escaped again.
    sz.startNonEscaping();
    sz.characters(_fragment, 0, _fragment.length);
    sz.endNonEscaping();

    wmc.incrementWriteCount();
  }


  void formatBeforeChildren(HTMLSerializerWMC wmc,
                            ComplexNode momNode)
      throws SAXException
  {
    formatAbsent(wmc);
  }

  
  void formatAfterChildren(HTMLSerializerWMC wmc)
  {
  }

  void format(HTMLSerializerWMC wmc,
              SimpleNode momNode)
      throws SAXException
  {
    formatAbsent(wmc);
  }
}
