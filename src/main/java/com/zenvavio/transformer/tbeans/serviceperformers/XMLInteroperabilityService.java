/*
 * Message-based service with a message-related definition type and no rule set support.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

public class XMLInteroperabilityService extends MessageBasedService {

    public DefinitionType getDefinitionType() {
        return DefinitionType.MESSAGE_RELATED;
    }

    public RuleSetSupport getRuleSetSupport() {
        return RuleSetSupport.NONE;
    }

}
