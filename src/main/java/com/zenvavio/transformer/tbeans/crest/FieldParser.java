/*
 * Reads and writes one CREST field laid out as ':tag:', then an optional '/qualifier/', then the
 * field data and a \r\n. validateConfiguration checks the configuration, and setProperties copies
 * it into _seekTag and _seekQualifier. parse, the format methods and the trait lookups all read
 * those two fields, so setProperties must run first. When parsing, the tag and qualifier are read
 * off the content and compared, and the data span up to the next field is handed to the new node.
 * Formatting writes the same markers back in the same order.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The parser for a CREST tag. Supports an optional qualifier, as used with tag 79.
 */
public class FieldParser extends Parser
{
    /**
     * Property names read from the configuration; both values are cast to String wherever they are
     * used.
     */
    private static final String NAME_TAG       = "Tag";
    private static final String NAME_QUALIFIER = "Qualifier";

    private static final String MSG_BAD_QUALIFIER = "Bad qualifier";

    private static final char TAG_CHAR  = ':';
    private static final char QUAL_CHAR = '/';

    /**
     * Marks where a field's data ends: a line break followed by the ':' that opens the next tag.
     * parse treats the two characters before that ':' as the field's terminator.
     */
    private static final char[] NEXT_FIELD_START = { '\r', '\n', ':' };

    /**
     * Tag 79 carries qualified fields, so validateConfiguration rejects it when no qualifier is
     * configured.
     */
    private static final String QF_TAG = "79";

    protected String _seekTag;
    private String _seekQualifier;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        Object o = configuration.getPropertyValue(NAME_TAG);
        // A missing tag marks the whole reference unusable, but the qualifier is still checked
        // below; a null tag then never equals tag 79.
        if (o == null)
        {
            configuration.setReferenceUnusable("Field Parser requires a value for " + NAME_TAG);
        }
        String tag = (String) o;

        o = configuration.getPropertyValue(NAME_QUALIFIER);
        if (o == null)
        {
            if (QF_TAG.equals(tag))
            {
                configuration.setPropertyUnusable(NAME_TAG, "Tag 79 reserved for Qualified Field");
            }
        }
        else
        {
            // A configured qualifier must be four characters, the width written between the '/'
            // markers, e.g. '/ABCD/'.
            if (((String) o).length() != 4)
            {
                configuration.setPropertyUnusable(NAME_QUALIFIER,
                                                  "Qualifier must be exactly 4 characters");

            }
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _seekTag = (String) properties.get(NAME_TAG);
        _seekQualifier = (String) properties.get(NAME_QUALIFIER);
    }

    /**
     * Returns the text between an opening and a closing delimiter starting at the current
     * position, and leaves the position just past the closing one. For ':20:ABC' read from
     * position 0 it returns "20" and leaves the position at 4. It returns null when the content is
     * exhausted, when the next char is not the delimiter, or when no closing delimiter follows. In
     * the last two cases the opening character has already been read.
     */
    private String findDelimitedValue(ReadableMessageContent rmc, char delimiter)
        throws CharacterCodingException
    {
        if (rmc.readExhausted())
            return null;

        char lookahead = rmc.readChar();
        if (lookahead != delimiter)
            return null;
        int startPos = rmc.getPosition();
        int endPos = rmc.indexOf(delimiter);
        if (endPos == -1)
            return null;
        String foundValue = rmc.readString(endPos - startPos);
        rmc.skipChars(1); // read past delimiter
        return foundValue;
    }

    private String findTag(ReadableMessageContent rmc)
        throws CharacterCodingException
    {
        return findDelimitedValue(rmc, TAG_CHAR);
    }

    private String findQualifier(ReadableMessageContent rmc)
        throws CharacterCodingException
    {
        return findDelimitedValue(rmc, QUAL_CHAR);
    }

    /**
     * @see Parser#parse(DadNode,Map,MomNode,ReadableMessageContent,boolean) Parser.parse
     */
    @Override
    public short parse(DadNode owner,
                       Map properties,
                       MomNode newNode,
                       ReadableMessageContent messageContent,
                       boolean isOnlyValidPossibility)
        throws MomNodeException, CharacterCodingException
    {
        // Kept so that a bad-qualifier exception can cover the span from the field's start to
        // where qualifier reading stopped.
        int parseStart = messageContent.getPosition();
        String tag = findTag(messageContent);
        // A tag that cannot be read gives TYPE_ABSENT, while a readable tag that differs from
        // _seekTag gives ABSENT.
        if (tag == null) // must have terminated early
            return TYPE_ABSENT;
        if (!tag.equals(_seekTag))
            return ABSENT;
        String qualifier = null;
        // The qualifier is read only when one is configured, so an unqualified parser never
        // consumes a '/'.
        if (_seekQualifier != null)
            qualifier = findQualifier(messageContent);
        if (qualifier != null)
        {
            if (!qualifier.equals(_seekQualifier))
                return ABSENT;
        }
        else if (_seekQualifier != null)
        {
            // A qualifier was expected but could not be read. The error is recorded on the node
            // instead of being thrown, and the data is still parsed.
            ParseException pe = new ParseException(MSG_BAD_QUALIFIER, null);
            newNode.addException(pe);
            pe.setRmcOffset(parseStart);
            pe.setRmcLimit(messageContent.getPosition());
        }

        // The data starts right after the tag and qualifier. For ':20:ABC\r\n:21:X' this is 4,
        // endData is 7 where '\r\n:' begins, and endPos is 9, the next ':'.
        int startData = messageContent.getPosition();
        int endData = messageContent.indexOf(NEXT_FIELD_START);
        int endPos;
        if (endData == -1)
        {
            /*
             * Either this is the last field or message is truncated. If the former, there could/should
             * be a trailing \r\n
             */
            endPos = messageContent.getLimit();
            // With no next field, the data ends at the limit, less two if the content ends with
            // \r\n. With limit 10 and a trailing \r\n, endData is 8 and endPos is 10.
            endData = endPos - 2;
            String end = messageContent.peekString(endData, endPos);
            if (!end.equals("\r\n"))
                endData = endPos;
        }
        else
        {
            endPos = endData + 2;
        }
        // Passes the end of the whole field (endPos) and the bounds of its data, [startData,
        // endData), to the node.
        newNode.foundByParser(endPos, startData, endData);
        return PRESENT;
    }

    /**
     * @see Parser#format(DadNode,Map,SimpleNode,WritableMessageContent) Parser.format
     */
    @Override
    public void format(DadNode owner,
                       Map properties,
                       SimpleNode node,
                       WritableMessageContent messageContent)
        throws WriteMessageContentException
    {
        // Simple fields are written as ':tag:', an optional '/qual/', the value and \r\n, the
        // layout that parse reads.
        formatTagAndQual(messageContent);
        messageContent.append(node.getStringValue());
        messageContent.append("\r\n");
    }

    /**
     * @see Parser#formatBeforeChildren(DadNode,Map,ComplexNode,WritableMessageContent)
     *      Parser.formatBeforeChildren
     */
    @Override
    public void formatBeforeChildren(DadNode owner,
                                     Map properties,
                                     ComplexNode node,
                                     WritableMessageContent messageContent)
        throws WriteMessageContentException
    {
        // For a complex node only the markers are written here; the children's output follows, and
        // formatAfterChildren closes the field with \r\n.
        formatTagAndQual(messageContent);
    }

    /**
     * @see Parser#formatAfterChildren(DadNode,Map,ComplexNode,WritableMessageContent)
     *      Parser.formatAfterChildren
     */
    @Override
    public void formatAfterChildren(DadNode owner,
                                    Map properties,
                                    ComplexNode node,
                                    WritableMessageContent messageContent)
        throws WriteMessageContentException
    {
        messageContent.append("\r\n");
    }

    private void formatTagAndQual(WritableMessageContent wmc)
        throws WriteMessageContentException
    {
        // Uses the configured values, not the node, so every node formatted by this parser gets
        // the same tag and qualifier.
        wmc.append(TAG_CHAR + _seekTag + TAG_CHAR);
        if (_seekQualifier != null)
        {
            wmc.append(QUAL_CHAR + _seekQualifier + QUAL_CHAR);
        }
    }

    @Override
    public String getTagForDisplay(FormatSpecifications fs)
    {
        // Reads from the given format specification's properties instead of the configured fields.
        // A null specification, or a missing or non-String tag, gives null. Tag 20 with qualifier
        // ABCD displays as ':20:/ABCD/'.
        Map propertiesMap = fs == null ? Collections.EMPTY_MAP : fs.dgetPropertiesMap();
        Object prop = propertiesMap.get(NAME_TAG);
        Object qual = propertiesMap.get(NAME_QUALIFIER);
        if (prop instanceof String)
        {
            StringBuilder sb = new StringBuilder();
            sb.append(TAG_CHAR);
            sb.append(prop);
            sb.append(TAG_CHAR);
            if (qual instanceof String)
            {
                sb.append(QUAL_CHAR);
                sb.append(qual);
                sb.append(QUAL_CHAR);
            }
            return sb.toString();
        }

        return null;
    }

    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
    {
        // Only TAG and GENERATOR are answered, and any other key gives null. The generator is
        // built with the configured qualifier, which may be null.
        if (key == FormatSpecificationTraitKey.TAG)
        {
            return (T) _seekTag;
        }
        else if (key == FormatSpecificationTraitKey.GENERATOR)
        {
            return (T) new CrestGenerator(_seekQualifier);
        }

        return null;
    }

    @Override
    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits()
    {
        // Only the TAG trait is listed, although getFormatSpecificationTrait also answers
        // GENERATOR.
        Map<FormatSpecificationTraitKey, Object> map = new HashMap<>();
        map.put(FormatSpecificationTraitKey.TAG, _seekTag);
        return map;
    }

}
