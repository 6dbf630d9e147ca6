/*
 * Reads and writes properties-style text in which each node is either a section header "[name]" or
 * a "name=value" line, chosen by the IsSection property. In section mode, parse scans forward to
 * the next '[' and requires the configured name and then ']' to follow. Otherwise it skips
 * newlines, carriage returns and spaces, requires the name and '=', and takes the rest of the line
 * as the value. Formatting mirrors this: formatBeforeChildren writes the header for section nodes
 * and format writes name=value for property nodes, each followed by a newline. An underflow during
 * parsing yields ABSENT rather than an error.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class PropertiesFileParser extends Parser {
    private static final String PROPERTY_NAME = "PropertyName";
    private static final String IS_SECTION = "IsSection";
    private static final char SECTION_START_CHAR = '[';
    private static final String SECTION_START_STR = "[";
    private static final String SECTION_END_STR = "]";
    private static final String EQUALS = "=";
    private String _propertyName;
    /**
     * False unless setProperties reads a true IsSection value.
     */
    private boolean _isSection = false;

    /**
     * @see com.zenvavio.transformer.tbeans.Parser#setProperties(ConfigObject, Map, TBeanConfiguration)
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // The name is used by parse and by both format methods in either mode.
        _propertyName = (String) properties.get(PROPERTY_NAME);
        Boolean isSection = (Boolean) properties.get(IS_SECTION);
        // A missing IsSection keeps the previous value, which is false on a fresh instance.
        if( isSection != null ) {
            _isSection = isSection.booleanValue();
        }
    }

    /**
     * @see com.zenvavio.transformer.tbeans.Parser#parse(DadNode, Map, MomNode, ReadableMessageContent, boolean)
     */
    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException {

        if( _isSection ) {
            boolean found = false;
            try {
                // Characters before the first '[' are read and discarded; the loop exits only when
                // a '[' is read or a read throws.
                while( !found ) {
                    char[] c = messageContent.readChars(1);
                    if( c[0] == SECTION_START_CHAR ) {
                        found = true;
                    }
                }
                if( !found ) {
                    return ABSENT;
                } else {
                    // Reads exactly as many characters as the name, e.g. name "db" on "[db]" reads
                    // "db" and then "]".
                    String section = messageContent.readString(_propertyName.length());
                    if (!section.equals(_propertyName)) {
                        return ABSENT;
                    } else {
                        String end = messageContent.readString(1);
                        if( !end.equals(SECTION_END_STR) ) {
                            return ABSENT;
                        } else {
                            // Only the start position, just after ']', is recorded for a section.
                            newNode.foundByParser(-1, messageContent.getPosition(), -1);
                            return PRESENT;
                        }
                    }
                }
            } catch (ReadableMessageContent.UnderflowException ue) {
                return ABSENT;
            }
        }
        else {
            boolean found = false;
            try {
                int pos = messageContent.getPosition();
                // Leading whitespace is consumed by moving the position forward one character at a
                // time.
                while( !found ) {
                    char c = messageContent.peekChar(pos);
                    // Once the content is used up, the loop ends with found still false and ABSENT
                    // is returned.
                    if( messageContent.readExhausted() ) {
                        break;
                    }
                    // Only newline, carriage return and space are skipped; any other character,
                    // including a tab, starts the name match.
                    if( c == '\n' || c == '\r' || c == ' ' ) {
                        pos ++;
                        messageContent.setPosition(pos);
                    }
                    else {
                        found = true;
                    }
                }
                if( found ) {
                    String section = messageContent.readString(_propertyName.length());
                    if( section.equals(_propertyName) ) {
                        String equals = messageContent.readString( 1 );
                        if( equals.equals(EQUALS) ) {
                            // The value starts just after '='.
                            final int start = messageContent.getPosition();
                            String str;
                            // Reads one character at a time until a newline, a carriage return or
                            // the end; the terminator is consumed. For "port=80\n", start is just
                            // after '=' and both end arguments are the position after '\n'.
                            do {
                                str = messageContent.readString(1);
                            }
                            while ((!"\n".equals(str)) &&
                                   (!"\r".equals(str)) &&
                                   (!messageContent.readExhausted()));
                            newNode.foundByParser(messageContent.getPosition(), start, messageContent.getPosition());
                            return PRESENT;
                        }
                    }
                }
                return ABSENT;
            } catch (ReadableMessageContent.UnderflowException ue) {
                return ABSENT;
            }

        }
    }


    /**
     * @see com.zenvavio.transformer.tbeans.Parser#formatBeforeChildren(DadNode, Map, ComplexNode, WritableMessageContent)
     */
    @Override
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
        // Section nodes write their header before their children; property nodes write nothing
        // here.
        if( _isSection ) {
            messageContent.append(SECTION_START_STR);
            messageContent.append(_propertyName);
            messageContent.append(SECTION_END_STR);
            messageContent.append("\n");
        }
    }

    /**
     * @see com.zenvavio.transformer.tbeans.Parser#format(DadNode, Map, SimpleNode, WritableMessageContent)
     */
    @Override
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
        // Section nodes write nothing here, since their header comes from formatBeforeChildren.
        if( !_isSection ) {
            messageContent.append(_propertyName);
            messageContent.append(EQUALS);
            messageContent.append(node.getStringValue());
            messageContent.append("\n");   
        }
    }
}
