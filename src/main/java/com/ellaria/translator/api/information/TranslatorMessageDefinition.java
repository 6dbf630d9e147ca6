package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.MessageDefinition;

/**
 * This class represents a definition of a message of the translator project.
 * It allows to query the key of this message definition.
 */
public class TranslatorMessageDefinition extends TranslatorDefinition<MessageDefinition> {

    public TranslatorMessageDefinition(final MessageDefinition messageDefinition) {
        // The message key is read separately from the name through getKey.
        super(messageDefinition, MessageDefinition::getName, MessageDefinition::getDescription);
    }

    /**
     * This method returns the key of this message.
     *
     * @return The message key.
     */
    public String getKey() {
        return internalDefinition.getMessageKey();
    }
}
