package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Parser;

import java.math.BigInteger;
import java.util.Map;

/**
 * Peeking parser for a repeating group whose number of instances comes from the integer value of
 * the preceding sibling.
 */
public class RepeatingGroupParser extends Parser {

	// Use this for determining which element's default parser is of this type:
	//	If: 	1)	It's the second child of its parent
	//			2)	It's parent's first child has integer repeat count
	//			3)	It's maxOccurs is unbounded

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
			if ((cci.dgetChildCount() == 2) && (cci.dgetChild(1) == ownerNode)) {
				// second child, get prev child node.
				BusinessObjectType prevBOT = cci.dgetChild(0).dgetBOT();
				if ((prevBOT != null) && (prevBOT.getValueClass() == BigInteger.class)) {
					// The group must be unbounded so the count read at parse time can set its
					// repeats.
					if (ownerNode.getMaxOccurs().isUnbounded()) {
						return;
					}
				}
			}
		} else {
			if ((ownerNode instanceof NamedComponentType) || (ownerNode instanceof NamedComponent)) {
				return;
			}
		}

		configuration.setReferenceUnusable("Repeating Group must be Unlimited and must be second child of component where first child is an integer");
	}

	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException {
		// This is a peeker - when it's the first instance of its parent's second child,
		// take the repeat count from the parent's first child.
		ComplexNode parentNode = newNode.getParent();
		// The count is only read when this is the first instance of the second child; later
		// instances simply match.
		if (parentNode.getChild(1,0) == newNode) {
			SimpleNode repeatField = (SimpleNode)parentNode.getChild(0,0);
			if (repeatField == null) {
				return TYPE_ABSENT;
			}
			BigInteger big = (BigInteger)repeatField.getObjectValue();
			// A null value means the integer could not be built; its stored exception message, if
			// any, is reported.
			if (big == null) {
				MomNodeException e = repeatField.getBotException();
				String message;
				if (e == null) {
					message = "Unexpected problem with Integer value: " + repeatField.getStringValue();
				} else {
					message = e.getMessage();
				}
				throw new ParseException(message, null);
			}
			int repeatCount = big.intValue();
			// A zero or negative count means no group instances, so this parser does not match.
			if (repeatCount <= 0) return TYPE_ABSENT;
			// ensure max repeats and min repeats equals the value.
			parentNode.setMaxRepeats(1, new Occurrence(repeatCount));
			parentNode.setMinRepeats(1, repeatCount);

		}
		// Zero-width match that consumes nothing.
		newNode.foundByParser(-1, messageContent.getPosition(), -1);
		return PRESENT;
	}
}
