/*
 * Reads and writes a CSV field that is preceded by a fixed tag, which may be wrapped in start and
 * end markers. It builds on CsvParser's field handling. setProperties loads the tag strings and
 * flags, and parse, the format methods and the display and trait accessors all read those fields.
 * Parsing consumes TagStart, Tag and TagEnd in that order before the inherited field parser takes
 * over. Formatting writes the same sequence before delegating.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;

public class TaggedCsvParser extends CsvParser
   {

   private final static String NAME_TAG_START = "TagStart";
   private final static String NAME_TAG_END = "TagEnd";
   private final static String NAME_TAG = "Tag";
   private final static String NAME_ALWAYS_OUTPUT_TAG = "AlwaysOutputTag";
   private final static String DISPLAY_TAG = "DisplayTag";

   private String _tagStart;
   private String _tagEnd;
   private String _tag;
   private boolean _alwaysOutputTag;
   private boolean _displayTag;
   /**
    * Defaults to false, also when the property holds a non-Boolean value. It only changes the code
    * parse returns for an empty field at the end of the content.
    */
   private boolean _allowSwiftLeadingNewline;
   
   @Override
   protected String separatorPropertyName()
      {
      return "FieldSeparator";
      }

   @Override
   public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
      {
      super.validateConfiguration(owner, configuration);
      String tag = getStringProperty(configuration, NAME_TAG);
      // Only an empty tag is rejected here; a null Tag passes this check.
      if (tag != null && tag.length() < 1)
         configuration.setPropertyUnusable(NAME_TAG, "must have non-zero length");
      }

   @Override
   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
      {
      super.setProperties(owner, properties, configuration);
      // TagStart and TagEnd are optional: parse, outputTag and getTagForDisplay skip them when the
      // stored value is null.
      _tagStart = StringUtils.interpEscapes((String) properties.get(NAME_TAG_START));
      _tagEnd = StringUtils.interpEscapes((String) properties.get(NAME_TAG_END));
      _tag = StringUtils.interpEscapes((String) properties.get(NAME_TAG));
      Boolean bool = (Boolean) properties.get(NAME_ALWAYS_OUTPUT_TAG);
      // A missing AlwaysOutputTag or DisplayTag entry counts as true.
      _alwaysOutputTag = bool == null ? true : bool.booleanValue();
      bool = (Boolean) properties.get(DISPLAY_TAG);
      _displayTag = bool == null ? true : bool.booleanValue();
      Object allowLeadingNewline = properties.get("AllowLeadingNewline");
      _allowSwiftLeadingNewline = (allowLeadingNewline instanceof Boolean) ? ((Boolean)allowLeadingNewline).booleanValue() : false;
      }

   @Override
   public short parse(DadNode owner, Map properties, MomNode newNode,
            ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException, CharacterCodingException
      {
      if (_tagStart != null)
         {
         // Each marker is read with exactly its own length and compared whole. With TagStart "<",
         // Tag "A" and TagEnd ">", the content must begin with "<A>", and the first mismatch
         // returns ABSENT.
         String found = messageContent.readString(_tagStart.length());
         if (!found.equals(_tagStart))
            return ABSENT;
         }
      String found = messageContent.readString(_tag.length());
      if (!found.equals(_tag))
         return ABSENT;
      if (_tagEnd != null)
         {
         found = messageContent.readString(_tagEnd.length());
         if (!found.equals(_tagEnd))
            return ABSENT;
         }
      // Content that ends right after the tag, with no last separator configured, leaves an empty
      // field, recorded as a zero-length span at the current position.
      if (messageContent.readExhausted() && !_outputLastSeparator)
         {
         int pos = messageContent.getPosition();
         newNode.foundByParser(pos, pos, pos);
         // With AllowLeadingNewline set, that empty field counts as PRESENT; otherwise
         // SKIP_EMPTY_PARCEL is returned.
         return _allowSwiftLeadingNewline ? PRESENT : SKIP_EMPTY_PARCEL;
         }
      return super.parseField(newNode, messageContent);
      }

   @Override
   public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats,
            DadNode dadNode, Map properties, WritableMessageContent messageContent)
            throws WriteMessageContentException
      {
      // When AlwaysOutputTag is false, an absent field writes nothing: neither the tag nor the
      // inherited absent output.
      if (_alwaysOutputTag)
         {
         outputTag(messageContent);
         super.formatAbsent(absentee, repetition, maxRepeats, dadNode, properties, messageContent);
         }
      }

   /**
    * Writes the markers in the same order that parse consumes them, for example "<A>".
    */
   private void outputTag(WritableMessageContent messageContent) throws WriteMessageContentException
      {
      if (_tagStart != null)
         messageContent.append(_tagStart);
      messageContent.append(_tag);
      if (_tagEnd != null)
         messageContent.append(_tagEnd);
      }

   @Override
   public void format(DadNode owner, Map properties, SimpleNode node,
            WritableMessageContent messageContent) throws WriteMessageContentException
      {
      outputTag(messageContent);
      super.format(owner, properties, node, messageContent);
      }

   @Override
   public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node,
            WritableMessageContent messageContent) throws WriteMessageContentException
      {
      // For a complex node only the tag is written here; no field value follows from this method.
      outputTag(messageContent);
      }

   @Override
   public String getTagForDisplay(FormatSpecifications fs)
      {
      // Returns null when DisplayTag is false. Otherwise it returns the full marker text, for
      // example "<A>".
      if (!_displayTag)
         return null;
      StringBuilder sb = new StringBuilder();
      if (_tagStart != null)
         sb.append(_tagStart);
      sb.append(_tag);
      if (_tagEnd != null)
         sb.append(_tagEnd);
      return sb.toString();
      }

   @Override
   public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
   {
      // Only the TAG key is answered, with the bare Tag value without TagStart or TagEnd. Every
      // other key yields null.
      if (key == FormatSpecificationTraitKey.TAG)
         return (T)_tag;
      return null;
   }

   @Override
   public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits()
   {
      // A new map is built on each call, holding the single TAG entry.
      Map map = new HashMap();
      map.put(FormatSpecificationTraitKey.TAG,_tag);
      return map;
   }
   }
