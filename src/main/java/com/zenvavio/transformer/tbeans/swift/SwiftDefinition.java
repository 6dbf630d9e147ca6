/*
 * Looks up a static definition property for the input node: the root message definition's ID, or a
 * property from the format specifications of the nearest fitting parse node among the input's
 * ancestors. setProperties chooses the item, doWork climbs from the input through its parents and
 * chooses by the parser type it meets, and updateDestination writes the result.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;

/**
 * This class supports finding static properties from parse nodes and message
 * definitions.
 */
public class SwiftDefinition extends AER_Aware_ActionFunction
{
  private static final String INPUT = "Input";
  private static final String ITEM = "DefinitionItem";
  private static final String MESSAGE_ID = "MessageID";

  private String _item;
  /**
   * When the item is FormatOption, the value comes from a FormatOptionParser node or from the
   * third character of the nearest field's Tag.
   */
  private boolean _seekFormatOption;

  @Override
  public void validateConfiguration(ConfigObject owner,
    TBeanConfiguration configuration)
  {
    NodeSpec n = (NodeSpec) configuration.getPropertyValue(INPUT);
    // The input must be a path into the message definition; otherwise the property is marked
    // unusable.
    if (n.getPathNodeSpec() == null)
    {
      configuration.setPropertyUnusable(INPUT,
        "Property must refer to field of message definition");
    }
  }

  @Override
  public void setProperties(ConfigObject owner, Map properties,
    TBeanConfiguration configuration)
  {
    OptionPropertyValue o = (OptionPropertyValue) properties.get(ITEM);
    _item = o.value;
    _seekFormatOption = _item.equals("FormatOption");
  }

  @Override
  protected boolean doWorkAffectsDestination()
  {
    return false;
  }

  @Override
  protected Object getValidObject(NodeSpec mns, ActionRuntime rt)
    throws ActionException, StructureException, ParseException, SkipAction
  {
    // The source node itself is the input, not its value.
    return mns.rgetSource(rt);
  }

  /**
   * Get a property from the format specifications of the parse node.
   *
   * @param fs
   * @param item
   * @return the property value, or null if not set
   */
  private Object getProperty(FormatSpecifications fs, String item)
  {
    Map ph = fs.dgetPropertiesMap();
    Object prop = ph.get(item);
    return prop;
  }

  /**
   * Returns the substring between start and end of a string property, with end
   * clamped to the property length.
   *
   * @param fs
   * @param item
   * @param start
   * @param end
   * @return the substring, or null if the property is missing or too short
   */
  private Object getPropertySubstring(FormatSpecifications fs, String item,
    int start, int end)
  {
    String s = (String) getProperty(fs, item);
    if (s != null)
    {
      // For example, with Tag "98A", (0, 2) gives "98" and (2, 3) gives "A". With "20", (2, 3)
      // clamps end to 2 and gives "". Only a string shorter than start, such as "9", gives null.
      if (end > s.length())
        end = s.length();
      if (start > end)
        return null;
      return s.substring(start, end);
    }
    return null;
  }

  @Override
  protected Object doWork(Object input, Object dest, ActionRuntime rt)
    throws MomNodeException, SkipAction, ActionException
  {
    MomNode m = (MomNode) input;

    // MessageID ignores the parse nodes and reads only the root's definition.
    if (_item.equals(MESSAGE_ID))
    {
      m = m.getRoot();
      DadNode d = m.getDadNode();
      if (d instanceof MessageDefinition)
        return ((MessageDefinition) d).getMessageID();
      return null;
    }
    // Nodes whose parser matches neither branch are skipped; passing the root gives null.
    for (; m != null; m = m.getParent())
    {
      DadNode d = m.getDadNode();
      FormatSpecifications fs = d.dgetFormatSpecifications();
      Parser p = d.dgetParser();

      // A FormatOptionParser node answers only FormatOption; for other items the climb goes on.
      if (p instanceof FormatOptionParser)
      {
        if (_seekFormatOption)
        {
          return getProperty(fs, _item);
        }
      }
      else if ((p instanceof LabelledSequenceParser) ||
       (p instanceof FieldParser && !(_item.equals("Sequence"))))
      {
        if (_item.equals("Tag"))
        {
          return getPropertySubstring(fs, _item, 0, 2);
        }

        if (_seekFormatOption)
        {
          return getPropertySubstring(fs, "Tag", 2, 3);
        }
        // For example, a field with Exclusions but no Qualifier defers to its ancestors.
        if (_item.equals("Qualifier") && getProperty(fs, "Qualifier") == null &&
          getProperty(fs, "Exclusions") != null)
        {
          // No qualifier here but exclusions are defined: keep looking in the
          // ancestors.
          continue;
        }
        if (_item.equals("Sequence"))
        {
          return getProperty(fs, "BlockLabel");
        }
        // Any other item is read under its own name. A missing value returns null at once rather
        // than continuing the climb.
        return getProperty(fs, _item);
      }
    }
    return null;
  }

  /**
   * The destination must be a SimpleNode; the output is stored as its object value under this
   * action's exception mask.
   */
  @Override
  protected void updateDestination(Object input, Object dest, Object output,
    ActionRuntime rt) throws MomNodeException
  {
    ((SimpleNode) dest).setObjectValue(output, getExceptionMask());
  }
}
