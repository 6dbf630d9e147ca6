/*
 * A parser whose only test is whether a node is present, and it leaves that test to the subclass's
 * isPresent.
 */
package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public abstract class IsPresentParser extends Parser {

	public abstract boolean isPresent(DadNode node, Map props, ReadableMessageContent rmc);

	@Override
	public short parse(DadNode rn, Map props, MomNode n, ReadableMessageContent rmc, boolean isOnlyValid)
			throws MomNodeException, CharacterCodingException {
		// The root node always counts as present. Any other node that fails isPresent returns
		// ABSENT before foundByParser is called. Present nodes pass the current read position,
		// with -1 as the other two arguments.
		if (n.getRoot() != n && !isPresent(rn, props, rmc)) {
			return ABSENT;
		}
		n.foundByParser(-1, rmc.getPosition(), -1);
		return PRESENT;
	}
}
