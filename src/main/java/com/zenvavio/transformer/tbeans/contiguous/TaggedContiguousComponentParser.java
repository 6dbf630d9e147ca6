/*
 * Parses and formats one tagged item inside a contiguous tagged group, using the enclosing group's
 * processor for all tag framing. On parse it expects the group prefix, its own tag and the
 * optional suffix at the read position. Its payload then runs up to the next prefix followed by a
 * known tag, or to the end of the message when no such tag is found. On format it writes the same
 * framing, followed by the node's value for a simple node; for a complex node it writes only the
 * framing and leaves the content to the children. The tag comes from the mandatory "Tag" property.
 */
package com.zenvavio.transformer.tbeans.contiguous;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.SymbioticComponentParser;
import com.zenvavio.transformer.tbeans.SymbioticValidator;

import java.nio.charset.CharacterCodingException;
import java.util.HashMap;
import java.util.Map;

public class TaggedContiguousComponentParser
        extends SymbioticComponentParser {
    public static final String NAME_TAG = "Tag";

    public void validateConfiguration(ConfigObject currentConfig, TBeanConfiguration tBeanConfig) {
        // This validator rejects nesting a component parser inside another component parser.
        SymbioticValidator v = new TaggedContinuousComponentValidator();
        // The mandatory tag check runs only if the common validation says to continue.
        if (v.continueValidation(currentConfig, tBeanConfig)) {
            SymbioticValidator.validateMandatoryStringProperty(tBeanConfig, NAME_TAG);
        }
    }


    public void setProperties(ConfigObject currentConfig, Map properties, TBeanConfiguration tBeanConfig) {
        // TaggedContiguousProcessor.setProperties reads this value through getTag when it builds
        // its set of known codes, so it must be set before the group's processor is configured.
        _tag = (String) properties.get(NAME_TAG);
    }

    public String getTag() {
        return _tag;
    }

    public short parse(
            DadNode currentDefinition,
            Map properties,
            MomNode newNode,
            ReadableMessageContent messageContent,
            boolean isOnlyValidPossibility)
            throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {

        // Throws IllegalStateException if this node is not inside a contiguous tagged group.
        TaggedContiguousParseState state = GroupOfContiguousTaggedParser.getEffectiveParseState(newNode, this);
        TaggedContiguousProcessor proc = state.getProcessor();
        // parseCode reads the prefix, this tag and the suffix in turn; any mismatch yields ABSENT.
        if (!proc.parseCode(_tag, messageContent)) return ABSENT;

        // After a successful parseCode, the position sits just past the suffix, or just past the
        // tag when there is no suffix.
        int startPay = messageContent.getPosition();
        // For example, with prefix ":", no suffix and known tags "20" and "32", the content
        // ":20ABC:32X" gives the payload "ABC", because the parcel ends at the index of the second
        // ":".
        int parcelEnd = proc.locateNextTag(messageContent);
        if (parcelEnd == -1)
            parcelEnd = messageContent.getLimit(); // end of the message

        // Nothing trails the payload, so the payload end equals the parcel end.
        int endPay = parcelEnd;
        newNode.foundByParser(
                parcelEnd,
                startPay,
                endPay);

        // An empty payload, as in ":20:32X", sets an empty string directly on a simple node.
        if ((startPay == endPay) && (newNode instanceof SimpleNode)) {
            ((SimpleNode) newNode).setPayloadDirectly("");
        }

        return PRESENT;

    }

    public void format(DadNode currentDefinition, Map properties, SimpleNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {

        TaggedContiguousFormatState fs = GroupOfContiguousTaggedParser.getEffectiveFormatState(node, this);
        TaggedContiguousProcessor proc = fs.getProcessor();
        proc.formatCode(_tag, messageContent);
        // No terminator is written after the value; the next item's tag marks where it ends.
        messageContent.append(node.getStringValue());
    }

    public void formatBeforeChildren(DadNode currentDefinition, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        TaggedContiguousFormatState fs = GroupOfContiguousTaggedParser.getEffectiveFormatState(node, this);
        TaggedContiguousProcessor proc = fs.getProcessor();
        // For a complex node only the framed tag is written here; the children write the content.
        proc.formatCode(_tag, messageContent);
    }


    private String _tag;


    private class TaggedContinuousComponentValidator extends SymbioticComponentValidator {
        protected boolean isProhibitedChildParser(Parser p) {
            return (p instanceof TaggedContiguousComponentParser);

        }
    }

    public String getTagForDisplay(FormatSpecifications fs) {
        return _tag;
    }

    /**
     * Only the TAG key is answered, through an unchecked cast; every other key yields null.
     */
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        if (key == FormatSpecificationTraitKey.TAG) {
            return (T) _tag;
        }
        return null;
    }

    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        // A new single-entry map is built on each call.
        Map map = new HashMap();
        map.put(FormatSpecificationTraitKey.TAG, _tag);
        return map;
    }

}
