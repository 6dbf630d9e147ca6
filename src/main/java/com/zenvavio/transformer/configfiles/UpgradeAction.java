/*
 * Answers an UpgradeDecisionMaker gives about upgrading a project or library.
 */
package com.zenvavio.transformer.configfiles;

public enum UpgradeAction { CANCEL, IGNORE, UPGRADE, TEMPORARY_UPGRADE, IGNORE_WITHOUT_WARNINGS }
