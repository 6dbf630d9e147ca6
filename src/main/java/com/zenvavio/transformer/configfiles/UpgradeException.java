/*
 * Exception carrying only a message, declared by UpgradeDecisionMaker.shouldUpgradeProject.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;

public class UpgradeException extends ForeseenRuntimeException {

  public UpgradeException(String msg) {
    super(msg);
  }
  
}
