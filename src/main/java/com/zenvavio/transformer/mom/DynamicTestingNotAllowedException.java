/*
 * Exception with a fixed message that records the refused action type, readable through
 * getActionType.
 */
package com.zenvavio.transformer.mom;

public class DynamicTestingNotAllowedException extends ConfigurationRelatedActionException {
	private String _actionType;

	public DynamicTestingNotAllowedException(String actionType) {
		super("Dynamic Testing cannot be run for this type of Action");
		_actionType = actionType;
	}

	public String getActionType() {
		return _actionType;
	}
}
