package com.zenvavio.transformer.tbeans.separated;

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
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A TaggedSeparatedGroupParser is responsible for parsing Branch nodes (Simple and Complex) of a Separated-type MOM Tree.
 */

public class TaggedSeparatedGroupParser
        extends SeparatedGroupParser {

    private String _tag;

    /**
     * Validate the configuration data of this group parser
     * @param owner          Configuration object representing the Format Specification to be processed
     * @param configuration           holds the configuration data processed by this TBean
     */
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // Group validation comes first; the tag is only checked if it passes.
        if (coreGroupValidationOK(owner, configuration)) {
            // a tag may be omitted, but if given it must not be empty
            String tag = getStringFromConfig(configuration, TaggedSeparatedComponentParser.NAME_TAG);
            // An omitted tag is accepted, but a configured empty tag is rejected.
            if ((tag != null) && (tag.length() < 1)) {
                 configuration.setPropertyUnusable(TaggedSeparatedComponentParser.NAME_TAG, "must be specified");
            }
        }
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        // This sets a field of its own, separate from the component parser's _tag, under the same
        // property name.
        _tag = getStringProperty(properties, TaggedSeparatedComponentParser.NAME_TAG);
    }

    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException, CharacterCodingException {
        SeparatedParseState state = SeparatedGroupParser.getEffectiveParseState(newNode, this);
        GroupOfTaggedProcessor groupProcessor = state.getTaggedProcessor();

        // make sure that the tag matches
         if (!groupProcessor.processTag(messageContent, _tag)) {
             return ABSENT;
         }

         // we simply process the following separator here rather than in a superclass
         groupProcessor.processFollowingSeparator(owner, state, newNode, messageContent);

         // Pushes the state for the children before returning 6, so the node is always attached.
         super.pushGroupParseState(newNode, messageContent);
         return PRESENT_NOT_LAZY;
    }

   /**
    * Format this Simple or Complex node, using the FormatSpecification, placing the result in the
    * WritableMessageContent
    * @param absentee          the unspecified Simple or Complex MOM node
    * @param repetition        which repetition is being formatted (0 for non-repeating nodes)
    * @param maxRepeats        the maximum number of repeats
    * @param dadNode           the particular DadNode that is 'standing in for' this absent node
    * @param properties        a set of name/value pairs that have been defined For this message production
    * @param messageContent    the returned (Writable) MessageContent
    * @throws com.zenvavio.transformer.mom.WriteMessageContentException
    *          if formatting fails (or is not possible)
    */
    public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent)
           throws WriteMessageContentException {
           //  for a tagged formatter we DON'T format absent things
       }

       /**
        * Some (eg XML) formats (or fields) require that something is written before the
        * fields are formatted.  The TBean is encouraged to do that here.
        *
        * @param owner          Configuration object representing the Format Specification to be processed
        * @param properties     runtime properties that may be needed by this TBean
        * @param node
        * @param messageContent
        * @throws com.zenvavio.transformer.mom.WriteMessageContentException
        *
        */
       public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
               throws WriteMessageContentException {
           // The tag and separator belong to the enclosing group's state; the new group state is
           // pushed only after them.
           GroupOfTaggedProcessor.formatSeparatorAndTag(this, node, _tag, messageContent);
           // The children start fresh with FIRST_IN_FIRST_ITERATION, so the first child gets the
           // initial separator.
           pushGroupFormatState(node, messageContent, SeparatedFormatState.InitialSeparatorState.FIRST_IN_FIRST_ITERATION);
       }

    public String getTagForDisplay(FormatSpecifications fs) {
        return _tag;
    }


   public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
       if (key == FormatSpecificationTraitKey.TAG) {
           // This cast is unchecked and relies on TAG being the only key answered.
           return (T) _tag;
       }
       else {
           return null;
       }
   }

   public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
       // Every call returns a new map, which may hold a null tag.
       Map map = new HashMap();
       map.put(FormatSpecificationTraitKey.TAG, _tag);
       return map;
   }
}
