/*
 * Finds where the next field begins in multi-line content by searching for NEXT_FIELD_START and
 * accepting only hits that are followed by a well-formed tag ending in ':'.
 */
package com.zenvavio.transformer.tbeans.ogd;

import com.zenvavio.transformer.mom.ReadableMessageContent;

import java.nio.charset.CharacterCodingException;

public class OGDMultiLineFieldParser extends OGDFieldParser {

    @Override
    protected int locateNextField(ReadableMessageContent rmc) throws CharacterCodingException {
        int startPos = rmc.getPosition();
        int idx = rmc.indexOf(NEXT_FIELD_START);
        boolean looking = (idx != -1);
        while (looking) {
            rmc.setPosition(idx + NEXT_FIELD_START.length);
            if (validTagFollows(rmc)) looking = false;
            else {
                idx = rmc.indexOf(NEXT_FIELD_START);
                looking = (idx != -1);
            }
        }
        rmc.setPosition(startPos);
        return idx;
    }

    /**
     * Accepts two digits or 'TF', then an optional letter or digit, then an optional digit, then
     * ':'. A 'TF' tag needs both optional parts. So '12:', '12A:' and 'TF12:' pass, while 'TF1:'
     * fails, as does running out of input.
     */
    private boolean validTagFollows(ReadableMessageContent rmc) throws CharacterCodingException {
        boolean succeeded  = false, failed = true, mandatory = false;
        try {
            char ch = rmc.readChar();
            if (ch == 'T') {
                ch = rmc.readChar();
                failed = (ch != 'F');
                mandatory = true;
            } else if (Character.isDigit(ch)) {
                ch = rmc.readChar();
                failed = !Character.isDigit(ch);
            }
            if (!failed) {
                ch = rmc.readChar();
                if (!Character.isLetterOrDigit(ch)) failed = mandatory;
                else {
                    ch = rmc.readChar();
                    if (!Character.isDigit(ch)) failed = mandatory;
                    else {
                        ch = rmc.readChar();
                    }
                }
                if (!failed) succeeded = (ch == ':');
            }
            return succeeded;
        } catch (ReadableMessageContent.UnderflowException e) {
            return false;
        }
    }
}
