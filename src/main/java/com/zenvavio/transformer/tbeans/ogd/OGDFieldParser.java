/*
 * Parses and formats tagged fields of the form ":TAG:/QUAL/data" ended by CRLF. parse reads the
 * tag and the optional qualifier, compares them with _seekTag and _seekQualifier from FieldParser,
 * and records the data span up to the next field start. format writes the same layout back, and
 * complex nodes split it between formatBeforeChildren and formatAfterChildren.
 */
package com.zenvavio.transformer.tbeans.ogd;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.swift.FieldParser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class OGDFieldParser extends FieldParser {
    private static final String MSG_BAD_QUALIFIER = "Bad qualifier";
    private static final char QUAL_CHAR = '/';

    /**
     * Characters that mark the start of the next field, used by locateNextField.
     */
    protected static final char NEXT_FIELD_START[] = {'\r', '\n', ':'};

    public OGDFieldParser() {
        super();
    }

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // A tag is required, and a qualifier, if given, must be at least two characters long.
        Object o = configuration.getPropertyValue("Tag");
        if (o == null) {
            configuration.setReferenceUnusable("Field Parser requires a value for Tag");
        }
        o = configuration.getPropertyValue("Qualifier");
        if (o != null) {
            if (((String) o).length() < 2) {
                configuration.setPropertyUnusable("Qualifier", "Qualifier must be at least 2 characters");
            }
        }
    }

    /**
     * Reads a value enclosed in delimiter, such as "20" from ":20:", and leaves the position after
     * the closing delimiter. The first character is consumed even when it is not the delimiter.
     * Null is returned at end of content, on a wrong first character, or when no closing delimiter
     * follows.
     */
    private String findDelimitedValue(ReadableMessageContent rmc, char delimiter)
            throws CharacterCodingException {
        if (rmc.readExhausted()) return null;
        char lookahead = rmc.readChar();
        if (lookahead != delimiter) return null;
        int startPos = rmc.getPosition(); // after the delimiter
        int endPos = rmc.indexOf(delimiter);
        if (endPos == -1) return null;
        String foundValue = rmc.readString(endPos - startPos);
        rmc.skipChars(1);
        return foundValue;
    }


    protected String findTag(ReadableMessageContent rmc) throws
            CharacterCodingException {
        return findDelimitedValue(rmc, ':');
    }

    private String findQualifier(ReadableMessageContent rmc) throws
            CharacterCodingException {
        return findDelimitedValue(rmc, QUAL_CHAR);
    }

    protected int locateNextField(ReadableMessageContent rmc) throws
            CharacterCodingException {
        return rmc.indexOf(NEXT_FIELD_START);
    }

    public short parse(DadNode owner, Map properties, MomNode newNode,
                       ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException,
            CharacterCodingException {

        int parseStart = messageContent.getPosition();
        String tag = findTag(messageContent);
        if (tag == null) {
            // No tag at the current position means this is not a field at all, which is not the
            // same as a field with another tag.
            return TYPE_ABSENT;
        }
        if (!tag.equals(_seekTag)) {
            return ABSENT;
        }
        String qualifier = null;
        // A qualifier is read only when one is configured, so content qualifiers are left in the
        // data when none is sought.
        if (_seekQualifier != null) {
            qualifier = findQualifier(messageContent);
        }
        if (qualifier != null) {
            // we have a qualifier as part of the Field data
            if (!qualifier.equals(_seekQualifier)) {
                return ABSENT;
            }
        } else {
            // We have no qualifier in the Field data
            if (_seekQualifier != null) {
                // A missing qualifier where one is expected is recorded on the node as a
                // ParseException spanning from the start of the tag to the current position. The
                // field is still returned as PRESENT.
                ParseException pe = new ParseException(MSG_BAD_QUALIFIER, null);
                newNode.addException(pe);
                pe.setRmcOffset(parseStart);
                pe.setRmcLimit(messageContent.getPosition());
            }
        }
        int startData = messageContent.getPosition();
        int endData = locateNextField(messageContent);
        int endPos;
        // With no following field, the data runs to the content limit, minus a trailing CRLF if
        // there is one. For example, with a limit of 10 and "\r\n" at positions 8 and 9, endData
        // is 8 and endPos is 10.
        if (endData == -1) {
            endPos = messageContent.getLimit();
            endData = endPos - 2;
            String end = messageContent.peekString(endData, endPos);
            if (!end.equals("\r\n")) endData = endPos;
        } else {
            // The parse ends two characters past the data end, the length of the CRLF that format
            // writes after each field.
            endPos = endData + 2;
        }
        newNode.foundByParser(endPos, startData, endData);
        return PRESENT;
    }


    /**
     * Writes the tag, the qualifier if one is configured, the value and a closing CRLF, matching
     * the layout that parse expects.
     */
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        formatTagAndQual(messageContent);
        messageContent.append(node.getStringValue());
        messageContent.append("\r\n");
    }

    /**
     * A complex field gets its tag and qualifier before its children and its CRLF after them.
     */
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        formatTagAndQual(messageContent);
    }


    public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent)
            throws WriteMessageContentException {
        messageContent.append("\r\n");
    }

    private void formatTagAndQual(WritableMessageContent wmc) throws WriteMessageContentException {
        wmc.append(':' + _seekTag + ':');
        if (_seekQualifier != null) {
            wmc.append('/' + _seekQualifier + '/');
        }
    }


}
