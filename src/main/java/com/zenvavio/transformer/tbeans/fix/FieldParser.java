/*
 * Parses and writes one FIX field in the form tag, '=', value, SOH, taking the expected tag from
 * the Tag property stored by setProperties. parse reads the tag up to '=' and finds the end of the
 * value at the next separator. It reports the value's span to the new node only when the tag
 * matches. format writes the same layout back. The tag is also given out as a format trait and,
 * read from a FormatSpecifications' properties, as a display tag.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FieldParser extends Parser {

	// This class can be used as a default parser for an element whose content
	// consists of a tag followed by an equals, followed by the type for that
	// tag and terminated with a SOH.

	public static final char TAG_DELIMITER = '=';
	/**
	 * Ends every field, which is why converters in this package reject values that contain it.
	 */
	public static final char FIELD_SEPARATOR = '\001';
	public static final String TAG_NAME = "Tag";

	/**
	 * Set only by setProperties, and null if the Tag property is missing.
	 */
	protected String _tagString;

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		_tagString = (String) properties.get(TAG_NAME);
	}

	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
		int startPos = messageContent.getPosition();
		int endPos = messageContent.indexOf(TAG_DELIMITER);
		if (endPos == -1) {
			return TYPE_ABSENT;
		}
		// indexOf returns an absolute position, so the tag length is its distance from the current
		// position.
		int len = (endPos - startPos);
		String foundTag = messageContent.readString(len);
		messageContent.skipChars(1);

		startPos = messageContent.getPosition();

		// The separator is looked up before the tag is compared, so a field with no closing
		// separator gives TYPE_ABSENT even when its tag differs.
		endPos = messageContent.indexOf(FIELD_SEPARATOR);
		if (endPos == -1) {
			return TYPE_ABSENT;
		}
		if (_tagString.equals(foundTag)) {
			messageContent.skipChars(1);
			// For example, with content "35=D" followed by SOH at position 0, the tag is 35, the
			// value spans 3 to 4, and the next field starts at 5.
			newNode.foundByParser((endPos + 1), startPos, endPos);
			return PRESENT;
		} else {
			return ABSENT;
		}
	}

	@Override
	public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
		messageContent.append(_tagString + TAG_DELIMITER);
		String value = node.getStringValue();
		if (value != null) {
			messageContent.append(value);
		}
		messageContent.append(Character.toString(FIELD_SEPARATOR));
	}

	@Override
	public String getTagForDisplay(FormatSpecifications fs) {
		// A null FormatSpecifications is treated as having no properties; that, or a Tag property
		// that is not a String, gives null.
		Map tagProperties = (fs == null) ? Collections.EMPTY_MAP : fs.dgetPropertiesMap();
		Object prop = tagProperties.get(TAG_NAME);
		if (prop instanceof String) {
			return (String) prop;
		} else {
			return null;
		}
	}

	@Override
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
		// Only TAG is answered, with the configured tag; every other key gives null.
		if (key == FormatSpecificationTraitKey.TAG) {
			return (T) _tagString;
		} else {
			return null;
		}
	}

	@Override
	public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
		// A new map is built on each call and holds only the TAG entry, which may map to null.
		Map map = new HashMap<FormatSpecificationTraitKey, Object>();
		map.put(FormatSpecificationTraitKey.TAG, _tagString);
		return map;
	}

}
