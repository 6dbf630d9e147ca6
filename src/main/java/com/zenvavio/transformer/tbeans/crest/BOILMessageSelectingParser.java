/*
 * Decides whether the message content at its current position starts a BOIL line whose message ID
 * equals a configured value, and optionally its version too. validateConfiguration requires a
 * four-character MessageID, and setProperties pads the ID and version to the widths of the fixed
 * header columns. isPresent reads those columns, compares them with the padded values and restores
 * the read position before returning.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.tbeans.IsPresentParser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class BOILMessageSelectingParser extends IsPresentParser
{
    private static final String NAME_MESSAGEID = "MessageID";
    private static final String NAME_VERSION = "Version";
    private static final String EOL = "\r\n";
    private static final int ID_LEN = 5;
    private static final int VER_LEN = 3;

    private String _seekMessageID;
    private String _seekVersion;


    public BOILMessageSelectingParser()
    {
    }

    @Override
    public void validateConfiguration(
            final ConfigObject owner,
            final TBeanConfiguration configuration)
    {
        // A missing MessageID makes the whole reference unusable, while a wrong length marks only
        // that property as unusable; Version is not checked here.
        final Object val = configuration.getPropertyValue(NAME_MESSAGEID);
        if (val == null)
            configuration.setReferenceUnusable(
                    NAME_MESSAGEID + " must be specified");
        else if (((String)val).length() != 4)
            configuration.setPropertyUnusable(
                    NAME_MESSAGEID, NAME_MESSAGEID + " must be exactly 4 characters");
    }

    @Override
    public void setProperties(
            final ConfigObject owner,
            final Map properties,
            final TBeanConfiguration configuration)
    {
        _seekMessageID = (String)properties.get(NAME_MESSAGEID);
        // The ID column is five characters wide, so "AB12" becomes "AB12 ". The version column is
        // three digits wide, so "7" becomes "007". Either field stays null when its property is
        // absent.
        if (_seekMessageID != null) // pad out left justified to 5 characters
            while (_seekMessageID.length() < ID_LEN)
                _seekMessageID += " ";
        _seekVersion = (String)properties.get(NAME_VERSION);
        if (_seekVersion != null) { // pad out right justified to 3 characters
            while (_seekVersion.length() < VER_LEN)
                _seekVersion = "0" + _seekVersion;
        }
    }


    @Override
    public boolean isPresent(
            final DadNode owner,
            final Map properties,
            final ReadableMessageContent messageContent)
    {
        // check at the current position for a BOIL line with the right message ID

        int parseStart = messageContent.getPosition();
        String msgID, msgVer;

        try {
            // see if on EOL and skip if so
            final String tmp = messageContent.readString(EOL.length());
            // A leading CRLF is consumed and the start is moved past it, so the header is read
            // from the next line; otherwise the two characters are given back.
            if (EOL.equals(tmp))
                parseStart = messageContent.getPosition();
            else
                messageContent.setPosition(parseStart);

            // we are starting at column zero, so pull out headers

            msgID = messageContent.readString(ID_LEN);
            // A null read ends the check as not present, with the position restored first.
            if (msgID == null) {
                messageContent.setPosition(parseStart);
                return false;
            }
            msgVer = messageContent.readString(VER_LEN);
            if (msgVer == null) {
                messageContent.setPosition(parseStart);
                return false;
            }
        }

        catch (CharacterCodingException e) {
            messageContent.setPosition(parseStart);
            return false;
        }

        // The position is reset even on a match, so the caller reads the header itself; only a
        // leading CRLF stays consumed. An unset message ID never matches, because equals(null) is
        // false.
        messageContent.setPosition(parseStart);

        // don't care about BOIL status data since by definition we must be at start of a BOIL line
        return (msgID.equals(_seekMessageID) &&
                (_seekVersion == null || msgVer.equals(_seekVersion)));
    }
}
