/*
 * Gathers the constants shared by the Swift parsers and formatters: the line break and field
 * start, the head and tail tags, property names, fixed numeric formats and tag names. Its one
 * method writes a node's value to output, either directly or through a format pattern.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.FormatMatch;

/**
* Class containing Swift-specific constant values.
*/
public class SwiftStatic
{
	public static final String LINE_BREAK = "\r\n";

	public static final char TAG_SEPARATOR_CHAR = ':';
	/**
	 * Gives "\r\n:", so every field starts on a new line with the separator. TaggedSequenceParser
	 * appends this, then its tag, then ':' again, giving "\r\n:16R:" for the head tag.
	 */
	public static final String FIELD_START = LINE_BREAK + TAG_SEPARATOR_CHAR;
	public static final String FORMAT_OPTIONS_SPEC = "a";

	public static final String HEAD_TAG = "16R";
	public static final String TAIL_TAG = "16S";

	public static final String NAME_TAG = "Tag";
	public static final String NAME_QUALIFIER = "Qualifier";
	public static final String NAME_EXCLUSIONS = "Exclusions";
	public static final String NAME_FORMAT = "Format";
	
	public static final String NAME_OPTION = "FormatOption";
	public static final String NAME_FOLLOWS_NL = "FollowsNewline";
	public static final String NAME_LABEL = "BlockLabel";
	static final String SEQUENCE = "Sequence";
	public static final String NAME_CODES = "Codes";
	
	static final String NAME_FIN_ERROR = "FINerror";			// keyword

	public static final String FORMAT_4_DIGIT = "4!n";
	public static final String FORMAT_6_DIGIT = "6!n";
	public static final String FORMAT_8_DIGIT = "8!n";
	/**
	 * Joins the 8-digit date format and the 6-digit time format into 14 digits. That count matches
	 * the 14 letters of JAVA_DATE_FORM, so a value like 20240131235959 fits both.
	 */
	public static final String FORMAT_DATE_TIME = "8!n6!n";
	public static final char  NEGATIVE_PREFIX = 'N';
	public static final String JAVA_DATE_FORM = "yyyyMMddHHmmss";
	
	public static final String NO_CODE = "";
	public static final String T_UNKNOWN = "T??";		// Unknown sequence name is signalled by a delimiter with this tag
	public static final String T10 = "T10";
	public static final String T11 = "T11";
	public static final String T13 = "T13";
	public static final String T14 = "T14";
	public static final String T17 = "T17";
	public static final String T30 = "T30";
	public static final String T31 = "T31";
	public static final String T32 = "T32";
	public static final String T33 = "T33";
	public static final String T38 = "T38";
	public static final String T40 = "T40";
	public static final String T43 = "T43";
	public static final String T50 = "T50";
	public static final String T89 = "T89";
	
		
// --------------------------------------------------------------
//	C L A S S
// --------------------------------------------------------------
// Writes the node's value, through the format if one is given.
	static void formatSimpleValue( WritableMessageContent wmc, SimpleNode node, FormatMatch format ) throws WriteMessageContentException
	{
		// With no format, the node's string value is appended unchanged. A null value writes
		// nothing instead of failing.
		if ( format == null )
		{
			String value = node.getStringValue();
			if ( value != null )
				wmc.append( value );
		}
		else
			format.formatSimpleValue( wmc, node );
	}
}
