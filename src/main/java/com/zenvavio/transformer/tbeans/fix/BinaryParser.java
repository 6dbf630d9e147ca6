/*
 * Reads and writes a FIX field whose value is raw bytes. The number of bytes comes from the
 * sibling field just before it, and the value does not simply end at the first separator.
 * validateConfiguration accepts an owner that is the second of exactly two children whose first
 * child holds a BigInteger, or a named component with no parent. parse reads that first child's
 * value to learn how many bytes to skip, and format writes the tag, the bytes and the separator.
 */
package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class BinaryParser extends FieldParser {

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		DadNode ownerNode = ComponentDefinition.getDadNode(owner);
		if (ownerNode == null) {
			configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
			return;
		}
		DadNode ownersParentNode = ownerNode.getParentDadNode();

		if (ownersParentNode != null) {
			ComplexContentInterface cci = ownersParentNode.dgetComplexContent(DadNode.RUNTIME_TREE);
			// Both the child count and the identity check matter, because parse reads the length
			// from child 0 of the parent, so this field must sit directly after it.
			if ((cci.dgetChildCount() == 2) && (cci.dgetChild(1) == ownerNode)) {
				// second child, get prev child node.
				BusinessObjectType prevBOT = cci.dgetChild(0).dgetBOT();
				if ((prevBOT != null) && (prevBOT.getValueClass() == BigInteger.class)) {
					return;
				}
			}
		} else {
			// A top-level named component has no parent to check here, so it is accepted as it is.
			if ((ownerNode instanceof NamedComponentType) || (ownerNode instanceof NamedComponent)) {
				return;
			}
		}

		// Any other placement leaves the parser marked unusable, with this message for the user.
		configuration.setReferenceUnusable("FixBinary must be second child of component where first child is an integer");
	}

	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {
		int startPos = messageContent.getPosition();
		int endPos = messageContent.indexOf(TAG_DELIMITER);
		if (endPos == -1) {
			return TYPE_ABSENT;
		}
		int len = endPos - startPos;
		String foundTag = messageContent.readString(len);
		messageContent.skipChars(1);
		// The tag has already been read up to '=' and the '=' skipped, so on a match the position
		// is at the first byte of the value.
		if (_tagString.compareTo(foundTag) == 0) {
			// now get the length from the field before this
			ComplexNode parentNode = newNode.getParent();
			SimpleNode lengthField = (SimpleNode) parentNode.getChild(0, 0);
			if (lengthField == null) {
				String name = owner.getName().toString();
				throw new ParseException("Binary field parser called when length field does not exist. Field: " + name, null);
			}
			// The length is the value of the parent's first child, which must already be parsed. A
			// negative length gives TYPE_ABSENT.
			int binaryLen = ((BigInteger) lengthField.getObjectValue()).intValue();
			if (binaryLen < 0)
				return TYPE_ABSENT;
			startPos = messageContent.getPosition();
			// Counting bytes instead of searching for the separator lets the value itself contain
			// separator bytes. For example, with length 5 and content "96=" followed by five bytes
			// and SOH, the value spans positions 3 to 8, the separator is read at 8, and the next
			// field starts at 9.
			messageContent.skipBytes(binaryLen);
			endPos = messageContent.getPosition();
			// If fewer bytes were skipped than asked for, the content ended before the value did.
			if ((endPos - startPos) < binaryLen) {
				return TYPE_ABSENT;
			}
			char delim = messageContent.readChar();
			if (delim != FIELD_SEPARATOR) {
				return TYPE_ABSENT;
			}
			newNode.foundByParser(endPos + 1, startPos, endPos);
			return PRESENT;
		} else {
			return ABSENT;
		}
	}

	@Override
	public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
		messageContent.append(_tagString + TAG_DELIMITER);
		byte b[] = node.getByteValue();

		// A null byte value still writes the tag and the separator, giving an empty field.
		if (b != null) {
			messageContent.append(b);
		}
		messageContent.append(Character.toString(FIELD_SEPARATOR));
	}
}
