/*
 * Parses a free-form value as every character from the current position up to the next CR LF colon
 * sequence that starts the following field, or up to the content limit when none follows, and
 * writes it back by appending the node's string value as it stands.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class FreeFormValueParser extends Parser
{
    /**
     * Delimiter searched for: CR LF followed by a colon, the start of the next tagged field.
     */
    private static final char[] FIELD_START_AS_ARRAY = "\r\n:".toCharArray();
    
    @Override
    public short parse(DadNode owner,
                       Map properties,
                       MomNode newNode,
                       ReadableMessageContent messageContent,
                       boolean isOnlyValidPossibility)
            throws MomNodeException, CharacterCodingException
    {
        int startPos = messageContent.getPosition();
        int endPos = messageContent.indexOf(FIELD_START_AS_ARRAY);
        if (endPos == -1)
        {
            endPos = messageContent.getLimit();
        }
        // endPos is passed both as the value's end and as the first argument, so the delimiter is
        // left for the next field's parser to read.
        newNode.foundByParser(endPos, startPos, endPos);
        return PRESENT;
    }

    @Override
    public void format(DadNode owner,
                       Map properties,
                       SimpleNode node,
                       WritableMessageContent messageContent)
            throws WriteMessageContentException
    {
        String value = node.getStringValue();
        messageContent.append(value);
    }

}
