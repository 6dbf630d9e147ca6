/*
 * Writes one HTML element through the serializer. It has a configured tag, fixed attributes taken
 * from every extra property, and further attributes drawn from child nodes that use
 * AttributeParser. setProperties builds the fixed attribute list and records the indices of
 * attribute children, both from the owner's DAD node. startElement later merges these with the
 * current message's child values. A simple node gets a start tag, text and an end tag. A complex
 * node gets its start tag before the children and its end tag after them. Each write bumps the
 * content's write count.
 */
package com.zenvavio.transformer.tbeans.html;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.TableEntry;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.util.HTMLSerializer;

import java.util.ArrayList;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributeListImpl;

public class ElementParser extends HTMLParser
{
  private String _tag;
  /**
   * This stays null when no extra properties are configured.
   */
  private AttributeListImpl _attributeProperties;
  /**
   * Indices are held in descending order. This stays null when there are no attribute children.
   */
  private ArrayList<Integer> _attChildIndices;

  public final static String TAG_NAME = "Tag";


  public void validateConfiguration(ConfigObject owner,
                                    TBeanConfiguration configuration)
  {
    PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) configuration.getReference().getObject();
    DadNode dn = ComponentDefinition.getDadNode(owner);
    if (dn == null)
    {
      return;
    }
  }


  public int instancePattern()
  {
    return CONTEXT_SPECIFIC;
  }


  public void setProperties(ConfigObject owner,
                            Map properties,
                            TBeanConfiguration config)
  {
    super.setCommonProperties(properties);
    _tag = (String) properties.get(TAG_NAME);

    // Any property that is not a common or Tag property becomes a fixed attribute. A LookupTable
    // value adds one attribute per entry, using the entry's in value as the name and its out value
    // as the value.
    for (Object o:properties.entrySet())
    {
      Map.Entry entry = (Map.Entry)o;

      if (isKnownProperty((String) entry.getKey())) continue;

      if (_attributeProperties == null)
      {
        _attributeProperties = new AttributeListImpl();
      }
      Object value = entry.getValue();
      if (value instanceof LookupTable)
      {
        LookupTable lt = (LookupTable) value;
        // Table entries are added as attributes from last to first
        for (int i=lt.getTableEntryCount()-1; i>=0 ; i--)
        {
          TableEntry te = lt.getTableEntry(i);
          _attributeProperties.addAttribute(te.getIn().toString(), "xsd:string", te.getOut().toString());
        }
      }
      else
      {
        _attributeProperties.addAttribute(entry.getKey().toString(), "xsd:string", value.toString());
      }
    }

    DadNode dn = ComponentDefinition.getDadNode(owner);
    if (dn == null)
    {
      return;
    }
    ComplexContentInterface cci = dn.dgetComplexContent(DadNode.RUNTIME_TREE);
    if (cci == null)
    {
      return;
    }

    // For example, with attribute children at 1 and 3 of four children, the list becomes [3, 1].
    // startElement walks it backwards, so attributes follow child order: 1, then 3.
    for (int i=cci.dgetChildCount() - 1 ; i>=0 ; i--)
    {
      DadNode child = cci.dgetChild(i);
      FormatSpecifications fs = child.dgetFormatSpecifications();
      Parser p = fs==null ? null : fs.dgetParser();
      if (p instanceof AttributeParser)
      {
        if (_attChildIndices == null)
        {
          _attChildIndices= new ArrayList<Integer>();
        }
        _attChildIndices.add(i);
      }
    }

  }

  /**
   * This gives for example "<p>", or "<p> X Text" when the parent reports an escape description X.
   */
  public String getTagForDisplay(FormatSpecifications fs)
  {
    StringBuilder sb = new StringBuilder();
    sb.append('<').append(_tag).append('>');

    String s = super.getTextEscapeDescription();
    if (s !=null)
    {
      sb.append(' ').append(s).append(" Text");
    }
    return sb.toString();
  }

  void format(HTMLSerializerWMC wmc,
              SimpleNode momNode)
      throws SAXException
  {
    HTMLSerializer sz = wmc.getSerializer();
    startElement(sz, momNode);
    formatChars(sz, momNode);
    endElement(sz);
    wmc.incrementWriteCount();
  }


  void formatAbsent(HTMLSerializerWMC wmc)
      throws SAXException
  {
    HTMLSerializer sz = wmc.getSerializer();
    startElement(sz, null);
    endElement(sz);
    wmc.incrementWriteCount();
  }


  void formatBeforeChildren(HTMLSerializerWMC wmc,
                            ComplexNode momNode)
      throws SAXException
  {
    startElement(wmc.getSerializer(), momNode);
    wmc.incrementWriteCount();
  }

  
  void formatAfterChildren(HTMLSerializerWMC wmc)
      throws SAXException
  {
    endElement(wmc.getSerializer());
    wmc.incrementWriteCount();
  }

  /**
   * Adding Tag here stops the tag name from also being emitted as an attribute.
   */
  boolean isKnownProperty(String propertyName)
  {
    return super.isKnownProperty(propertyName) || propertyName.equals(TAG_NAME);
  }

  private void startElement(HTMLSerializer sz,
                            MomNode momNode)
      throws SAXException
  {
    AttributeListImpl attList;
    // Only a complex node can have attribute children, and without a node no child values exist.
    if (_attChildIndices != null && momNode != null)
    {
      ComplexNode cn = (ComplexNode)momNode;
      if (_attributeProperties == null)
      {
        attList = new AttributeListImpl();
      }
      else
      {
        // The fixed list is copied so that per-message child values never build up on the shared
        // list.
        attList = new AttributeListImpl(_attributeProperties);
      }
      for (int i=_attChildIndices.size() - 1 ; i>=0 ; i--)
      {
        Integer childIndex = _attChildIndices.get(i);
        // Only the first occurrence of each attribute child is used. A child that is absent adds
        // no attribute.
        SimpleNode sn = (SimpleNode) cn.getChild(childIndex, 0);
        if (sn != null)
        {
          attList.addAttribute(sn.getDadNode().getName().toString(), "xsd:string", sn.getStringValue());
        }
      }
    }
    else
    {
      // This may be null when there are no fixed attributes.
      attList = _attributeProperties;
    }
    sz.startElement(_tag, attList);
  }


  private void endElement(HTMLSerializer sz)
      throws SAXException
  {
    sz.endElement(_tag);
  }
}
