/*
 * Per-tree record of a running format. beginFormat stores one on the tree's MomRoot, creating that
 * root on demand, unless one is already present. endFormat clears it. Between these calls, callers
 * share its state stack and its active separator list.
 */
package com.zenvavio.transformer.mom;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds contextual information about an active Format operation. Only one FormatContext can be active for a
 * MomTree at any one time.
 */
public class FormatContext {
	private MomNode _formatOrigin;
	FormatStateStack _states;
	private List<String> _activeSeparators;

	private FormatContext(MomNode context) {
		_formatOrigin = context;
		_states = new FormatStateStack();
		_activeSeparators = new ArrayList<>();
		
	}

	static void beginFormat(MomNode n) {
		FormatContext fc = n.getFormatContext();
		// A nested beginFormat keeps the existing context and its original origin node.
		if (fc == null) {
			MomRoot root = n._root._momRoot;
			if (root == null) {
				root = new MomRoot();
				n._root._momRoot = root;
			}
			root._formatContext = new FormatContext(n);
		}
	}

	static void endFormat(MomNode n) {
		FormatContext fc = n.getFormatContext();
		if (fc != null) {
			// Only the node that began the format should end it; the assertion runs only when
			// assertions are enabled.
			assert fc._formatOrigin == n;
			n._root._momRoot._formatContext = null;
		}
	}
	
	

	public void addActiveSeparator(String activeSeparator) {
		_activeSeparators.add(activeSeparator);
	}

	public void removeActiveSeparator(String activeSeparator){
		// Removes one equal entry, so a separator added twice stays active until it is removed
		// twice.
		_activeSeparators.remove(activeSeparator);
	}

	public List<String> getActiveSeparatorList() {
		// Returns the live list, so callers see and change the context's own separators.
		return _activeSeparators;
	}
}
