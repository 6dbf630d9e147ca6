/*
 * Static helpers for message import. They infer a business-object type name and format from sample
 * field values, build skeleton message definitions and child components, and write them as new
 * config files. getBotNameAndFormat tries candidates in a fixed order: Boolean, then date and time
 * patterns, then Integer, then Decimal, and finally String, so the first match wins. The file-name
 * helpers find the target group under the project's message definition groups by the object's
 * group reference. The create-file methods pass those names through ConfigType, attach the object
 * and save.
 */
package com.zenvavio.transformer.tbeans.messageimporters;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigType;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.ChildType;
import com.zenvavio.transformer.dad.ComplexContentType;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageContent;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.TypeDefinition;
import com.zenvavio.transformer.dad.TypeSpecification;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.util.CalendarUtils;
import com.zenvavio.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.time.format.DateTimeFormatter;

public class MessageImportUtils
{
  /**
   * Used as the format element of an Integer or Decimal result when any value starts with "+".
   * SIGNED_MINUS is used when some value starts with "-" and none starts with "+".
   */
  public static final String SIGNED_PLUS_MINUS = "SIGNED_PLUS_MINUS";
  public static final String SIGNED_MINUS = "SIGNED_MINUS";

  private MessageImportUtils()
  {

  }

  public static String[] getBotNameAndFormat(String data, boolean isXml)
  {
    return getBotNameAndFormat(new String[]{data}, isXml);
  }

  /**
   * True when every item is null or whitespace-only, and also for an empty array.
   */
  public static boolean isFieldEmpty(String[] data)
  {
    for (String item : data)
    {
      if (item != null && item.trim().length() > 0)
      {
        return false;
      }
    }
    return true;
  }

  /**
   * True as soon as one item is null or blank, and false for an empty array. It is not the
   * negation of isFieldEmpty: {"a", ""} is optional but not empty.
   */
  public static boolean isFieldOptional(String[] data)
  {
    for (String item : data)
    {
      if (item == null || item.trim().length() == 0)
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns {type} or {type, format}. If every value is null or empty, no test passes and the
   * result is String. Whitespace-only values also end as String, because the numeric parses reject
   * them.
   */
  public static String[] getBotNameAndFormat(String[] data, boolean isXml)
  {
    boolean boolCheck = true;
    boolean doneSomething = false;
    for (String str : data)
    {
      if (str == null || str.length() == 0 || str.trim().length() == 0)
      {
        continue;
      }
      doneSomething = true;
      // The comparison ignores case, and the first non-boolean value ends the check. Example:
      // {"TRUE", "no"} fails and moves on to the date tests.
      if (!"true".equalsIgnoreCase(str) && !"false".equalsIgnoreCase(str))
      {
        boolCheck = false;
        break;
      }
    }

    if (data.length > 0 && boolCheck && doneSomething)
    {
      return new String[]{"Boolean"};
    }
    // The compact and day-first patterns are tried only for non-XML data. XML data goes straight
    // to the hyphen and colon patterns below.
    if (!isXml)
    {
      if (tryDateOrTimeOrDateTime(data, CalendarUtils.FORMATTER_DATE_YMD))
      {
        return new String[]{"Date", "yyyyMMdd"};
      }
      if (tryDateOrTimeOrDateTime(data, CalendarUtils.FORMATTER_DATE_DMY_WITH_HYPHEN))
      {
        return new String[]{"Date", "dd-MM-yyyy"};
      }
      if (tryDateOrTimeOrDateTime(data, CalendarUtils.FORMATTER_DATE_DMY_WITH_SLASH))
      {
        return new String[]{"Date", "dd/MM/yyyy"};
      }
      if (tryDateOrTimeOrDateTime(data, CalendarUtils.FORMATTER_DATE_YMD_TIME))
      {
        return new String[]{"DateTime", "yyyyMMddHHmmss"};
      }
      if (tryDateOrTimeOrDateTime(data, CalendarUtils.FORMATTER_TIME))
      {
        return new String[]{"Time", "HHmmss"};
      }
    }

    // Tried for XML and non-XML data alike, after the non-XML patterns have had their chance.
    if (tryDateOrTimeOrDateTime(data, CalendarUtils.FORMATTER_DATE_YMD_TIME_WITH_HYPHEN_AND_T))
    {
      return new String[]{"DateTime", "yyyy-MM-dd'T'HH:mm:ss"};
    }
    if (tryDateOrTimeOrDateTime(data, "yyyy-MM-dd"))
    {
      return new String[]{"Date", "yyyy-MM-dd"};
    }
    if (tryDateOrTimeOrDateTime(data, CalendarUtils.FORMATTER_TIME_WITH_SEPARATOR))
    {
      return new String[]{"Time", "HH:mm:ss"};
    }

    // integer format
    try
    {
      // Empty values are skipped, but whitespace-only values are not. Any value BigInteger
      // rejects, such as "1.5" or " ", throws into the catch, which passes control to the decimal
      // test. Examples: {"+5", "-3"} gives SIGNED_PLUS_MINUS, {"-3", "7"} gives SIGNED_MINUS, and
      // {"7"} gives plain Integer.
      doneSomething = false;
      boolean signedPlus = false;
      boolean signedMinus = false;
      for (String str : data)
      {
        if (str == null || str.length() == 0)
        {
          continue;
        }
        doneSomething = true;
        BigInteger val = new BigInteger(str);
        if (str.startsWith("+"))
        {
          signedPlus = true;
        }
        if (str.startsWith("-"))
        {
          signedMinus = true;
        }
      }
      if (doneSomething)
      {
        if (signedPlus)
        {
          return new String[]{"Integer", SIGNED_PLUS_MINUS};
        }
        else if (signedMinus)
        {
          return new String[]{"Integer", SIGNED_MINUS};
        }
        else
        {
          return new String[]{"Integer"};
        }
      }
    }
    catch (Exception e)
    {
      //to pass on handle the exception
    }

    // decimal format
    try
    {
      // Reached only when some value was not an integer. BigDecimal also accepts fractions and
      // exponents, so {"1.5", "-2e3"} gives Decimal with SIGNED_MINUS.
      doneSomething = false;
      boolean signedPlus = false;
      boolean signedMinus = false;
      for (String str : data)
      {
        if (str == null || str.length() == 0)
        {
          continue;
        }
        doneSomething = true;
        BigDecimal val = new BigDecimal(str);
        if (str.startsWith("+"))
        {
          signedPlus = true;
        }
        if (str.startsWith("-"))
        {
          signedMinus = true;
        }
      }
      if (doneSomething)
      {
        if (signedPlus)
        {
          return new String[]{"Decimal", SIGNED_PLUS_MINUS};
        }
        else if (signedMinus)
        {
          return new String[]{"Decimal", SIGNED_MINUS};
        }
        else
        {
          return new String[]{"Decimal"};
        }
      }
    }
    catch (Exception e)
    {
      //to pass on handle the exception
    }

    //The default format for these fields is String
    return new String[]{"String"};
  }

  /**
   * Builds the key from the group's full name, the MESSAGE_DEFINITIONS branch and the definition's
   * own name.
   */
  public static String createMessageFileName(MessageDefinition md)
  {
    String name = md.getName().toString();
    Project p = md.getProject();
    String groupName = md.getGroupReference().toString();
    ConfigFileGroup mdgs = (ConfigFileGroup) p.getProjectGroup().getBranch(GroupName.MESSAGE_DEFINITION_GROUPS.toString());
    ConfigFileGroup mdg = (ConfigFileGroup) mdgs.get(groupName);
    return mdg.fullKey(new String[]{mdg.getFullName(),GroupName.MESSAGE_DEFINITIONS.toString(),name});
  }

  /**
   * Same lookup as createMessageFileName, but the key uses the COMPONENTS branch.
   */
  public static String createComponentFileName(NamedComponent nc)
  {
    String name = nc.getName().toString();
    Project p = nc.getProject();
    String groupName = nc.getGroupReference().toString();
    ConfigFileGroup mdgs = (ConfigFileGroup) p.getProjectGroup().getBranch(GroupName.MESSAGE_DEFINITION_GROUPS.toString());
    ConfigFileGroup mdg = (ConfigFileGroup) mdgs.get(groupName);
    return mdg.fullKey(new String[]{mdg.getFullName(),GroupName.COMPONENTS.toString(),name});
  }

  /**
   * The project is read before the name is built and set again afterwards. The new file is made
   * with the updater's writer, given the definition, and saved before it is returned.
   */
  public static ConfigFile createMessageFile(MessageDefinition md, ConfigUpdater updater) throws ConfigFileStructureException
  {
    Project p = md.getProject();
    String fileName = createMessageFileName(md);
    fileName = ConfigType.whatName(md, fileName);
    md.setProject(p);
    ConfigFile configFile = p.makeNewConfigFile(fileName, updater.getWriter());
    configFile.setObject(md, updater,true);
    configFile.save();
    return configFile;
  }

  public static ConfigFile createComponentFile(NamedComponent nc, ConfigUpdater updater) throws ConfigFileStructureException
  {
    Project p = nc.getProject();
    String fileName = createComponentFileName(nc);
    fileName = ConfigType.whatName(nc, fileName);
    nc.setProject(p);
    ConfigFile configFile = p.makeNewConfigFile(fileName, updater.getWriter());
    configFile.setObject(nc, updater,true);
    configFile.save();
    return configFile;
  }

  /**
   * Creates a definition whose content is one local element named body, typed as an empty sequence
   * complex type. Children can be appended to that sequence with addChild.
   */
  public static MessageDefinition createEmptyMessageDefinition(String name, String groupName, Project p)
  {
    MessageDefinition md = new MessageDefinition();
    md.setName(new Name(name),null);
    md.setProject(p);
    md.setGroupReference(groupName,null);
    MessageContent mc = new MessageContent();
    ComponentDefinition cd = new ComponentDefinition();
    cd.applyDefaults();
    cd.setName(new Name("body"),null);
    cd.setSchemaEquivalent(new SchemaEquivalent(SchemaEquivalent.ELEMENT),null);
    cd.setFormatSpecifications(new FormatSpecifications(),null);
    TypeSpecification ts = new TypeSpecification();
    TypeDefinition td = new TypeDefinition();
    ComplexContentType cct = new ComplexContentType();
    cct.setCompositor(new Compositor(Compositor.SEQUENCE),null);
    td.setComplexContent(cct,null);
    ts.setTypeDefinition(td,null);
    cd.setTypeSpecification(ts,null);
    mc.setLocalComponent(cd,null);
    md.setMessageContent(mc,null);
    return md;
  }


  public static ChildType createChild(String name)
  {
    ChildType ct = new ChildType();
    ct.applyDefaults();
      ComponentDefinition cd = new ComponentDefinition();
      cd.setFormatSpecifications(new FormatSpecifications(), null);
      String n;
      // An empty name becomes "Field", and a name starting with a digit gets a "Field" prefix, for
      // example "3rd" becomes "Field3rd". Any other name is kept unchanged.
      if (name.length() == 0)
      {
        n = "Field";
      }
      else if (StringUtils.isAllDigits(name.substring(0, 1)))
      {
        n = "Field" + name;
      }
      else
      {
        n = name;
      }
      cd.setName(new Name(n), null);
      cd.setSchemaEquivalent(new SchemaEquivalent(SchemaEquivalent.ELEMENT), null);
      cd.applyDefaults();
      TypeSpecification ts = new TypeSpecification();
      TypeDefinition td = new TypeDefinition();
      ComplexContentType cct = new ComplexContentType();
      cct.setCompositor(new Compositor(Compositor.SEQUENCE), null);
      td.setComplexContent(cct, null);
      ts.setTypeDefinition(td, null);
      cd.setTypeSpecification(ts, null);
      ct.setLocalComponent(cd, null);
    return ct;
  }

  /**
   * The child from createChild already has a sequence complex type. Its type definition then gets
   * the business-object type, minOccurs is set to zero when the field is optional, and the child
   * is appended to cct.
   */
  public static ChildType addChild(ComplexContentType cct, String childName, String botType, boolean optional)
  {
    ChildType ct = createChild(childName);
    ct.applyDefaults();
    if (optional)
    {
      ct.setMinOccurs(Occurrence.OCCURS_ZERO,null);
    }
    ComponentDefinition cd = ct.getLocalComponent();
    TypeDefinition td = cd.getTypeSpecification().getTypeDefinition();
    td.setBusinessObjectTypeReference(botType,null);
    cct.addChild(ct,null);
    return ct;
  }


  private static boolean tryDateOrTimeOrDateTime(String[] data, String format)
  {
    return tryDateOrTimeOrDateTime(data,DateTimeFormatter.ofPattern(format));
  }

  /**
   * True only if at least one value is non-blank and every non-blank value parses with the
   * formatter. Any parse failure returns false, and all-blank input also returns false.
   */
  private static boolean tryDateOrTimeOrDateTime(String[] data, DateTimeFormatter formatter)
  {
    boolean doneSomething = false;
    try
    {
      for (String str : data)
      {
        if (org.apache.commons.lang3.StringUtils.isNotBlank(str))
        {
          formatter.parse(str);
          doneSomething = true;
        }
      }
      return doneSomething;
    }
    catch (Exception e1)
    {
      return false;
    }
  }
}
