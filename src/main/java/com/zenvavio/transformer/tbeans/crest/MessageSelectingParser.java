/*
 * Decides whether a message is of the configured type by peeking at its opening fields without
 * consuming them. isPresent expects a ':79:/HSMT/' field holding the message ID, directly followed
 * by a ':79:/HVRN/' field holding the version. It reads both with findFieldData and restores the
 * read position on every return path. The message ID must match, and the version is compared only
 * if Version is configured.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.tbeans.IsPresentParser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class MessageSelectingParser extends IsPresentParser
{
    private static final String NAME_MESSAGEID = "MessageID";
    private static final String NAME_VERSION   = "Version";

    private static final char TAG_CHAR  = ':';
    private static final char QUAL_CHAR = '/';

    private static final String TAG = "79";

    private static final char[] NEXT_FIELD_START = { '\r', '\n', ':' };

    /**
     * Qualifiers of the two tag-79 fields that carry the message ID and the version, in that
     * order.
     */
    private static final String MSG_QUALIFIER = "HSMT";

    private static final String VER_QUALIFIER = "HVRN";

    private String _seekMessageID;
    private String _seekVersion;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        Object o = configuration.getPropertyValue(NAME_MESSAGEID);
        if (o == null)
        {
            configuration.setReferenceUnusable(NAME_MESSAGEID+" must be specified");
        }
        else
        {
            // The message ID is compared whole against the HSMT field's data, so it must be
            // exactly four characters.
            if (((String) o).length() != 4)
            {
                configuration.setPropertyUnusable(NAME_MESSAGEID,
                                                  NAME_MESSAGEID + " must be exactly 4 characters");

            }
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _seekMessageID = (String) properties.get(NAME_MESSAGEID);
        // Version is optional; null lets any version match.
        _seekVersion = (String) properties.get(NAME_VERSION);
    }

    /**
     * @see IsPresentParser#isPresent(DadNode,Map,ReadableMessageContent) IsPresentParser.isPresent
     */
    @Override
    public boolean isPresent(DadNode owner, Map properties, ReadableMessageContent messageContent)
    {
        String msgID;
        String msgVer;
        int parseStart = messageContent.getPosition();
        try
        {
            // For ':79:/HSMT/ABCD\r\n:79:/HVRN/01\r\n' this gives 'ABCD' and then '01'. A missing
            // or out-of-order field means the message does not match.
            msgID = findFieldData(messageContent, MSG_QUALIFIER);
            if (msgID == null)
            {
                messageContent.setPosition(parseStart);
                return false;
            }
            msgVer = findFieldData(messageContent, VER_QUALIFIER);
            if (msgVer == null)
            {
                messageContent.setPosition(parseStart);
                return false;
            }
        }
        catch (CharacterCodingException e)
        {
            // A decoding failure counts as not present rather than as an error.
            messageContent.setPosition(parseStart);
            return false;
        }
        // Restored before comparing, so isPresent leaves the content where it found it whatever
        // the outcome.
        messageContent.setPosition(parseStart);

        if (!msgID.equals(_seekMessageID))
            return false;
        else if (_seekVersion != null && !msgVer.equals(_seekVersion))
            return false;
        else
            return true;
    }

    /**
     * Works like FieldParser's reader. It returns the text between two delimiters and leaves the
     * position after the closing one. Otherwise it returns null, possibly after consuming the
     * opening character.
     */
    private String findDelimitedValue(ReadableMessageContent rmc, char delimiter)
        throws CharacterCodingException
    {
        if (rmc.readExhausted())
            return null;

        char lookahead = rmc.readChar();
        if (lookahead != delimiter)
        {
            return null;
        }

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
     * Reads one whole ':79:/qual/data' field and returns its data, leaving the position at the
     * start of the next field. It returns null if the tag is not 79 or the qualifier differs. The
     * data ends either at the next '\r\n:' or at the limit, less any trailing \r\n, as in
     * FieldParser.parse.
     */
    private String findFieldData(ReadableMessageContent rmc, String qual)
        throws CharacterCodingException
    {
        String value = findTag(rmc);
        if (value == null || !value.equals(TAG))
        {
            return null;
        }

        value = findQualifier(rmc);
        if (value == null || !value.equals(qual))
        {
            return null;
        }

        int startData = rmc.getPosition();
        int endData = rmc.indexOf(NEXT_FIELD_START);
        int endPos;
        if (endData == -1)
        {
            endPos = rmc.getLimit();
            endData = endPos - 2;
            String end = rmc.peekString(endData, endPos);
            if (!end.equals("\r\n"))
                endData = endPos;
        }
        else
            endPos = endData + 2;

        String data = rmc.readString(endData - startData);
        // Moving to endPos skips the field's \r\n, so the second call in isPresent starts at the
        // next field's ':'.
        rmc.setPosition(endPos);
        return data;
    }

}
