package com.ellaria.translator.api.information;

import com.ellaria.translator.api.exceptions.UnsupportedIODefinitionException;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.NamedComponentDefinition;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.SqlQueryDefinition;

import java.util.Objects;

/**
 * This class represents a specification of an input or output definition of an action like
 * a condition, mapping,...
 * <p>As an example: This could be a message definition with label 'entry', which is thereby assigned a name and description.</p>
 */
public class TranslatorIOSpecification {

    /**
     * Every getter reads this backing definition live; nothing is cached.
     */
    private final InputOutputDefinition internalSpecification;

    public TranslatorIOSpecification(final InputOutputDefinition internalSpecification) {
        this.internalSpecification = internalSpecification;
    }

    /**
     * This method returns the internal input/output definition.
     *
     * @return The internal input/output definition.
     */
    public final InputOutputDefinition getInternalSpecification() {
        return internalSpecification;
    }

    /**
     * This method returns the name of the specification.
     *
     * @return The name of the specification.
     */
    public String getName() {
        // The name is returned as null, not the text "null", when it is absent.
        return Objects.toString(internalSpecification.getName(), null);
    }

    /**
     * This method returns the description of the specification.
     *
     * @return The description of the specification.
     */
    public String getDescription() {
        return Objects.toString(internalSpecification.getDescription(), null);
    }

    /**
     * This method returns the label of the specification.
     *
     * @return The label of the specification.
     */
    public String getLabel() {
        return internalSpecification.getLabel();
    }

    /**
     * This method returns a boolean flag, that indicates, whether this specification is optional or not.
     *
     * @return True if the specification is optional, false otherwise.
     */
    public boolean isOptional() {
        // Relies on the backing getter returning a value; a null there would fail on unboxing.
        return internalSpecification.getOptional();
    }

    /**
     * This method returns a boolean flag, that indicates, whether this specification is repeatable or not.
     *
     * @return True if the specification is repeatable, false otherwise.
     */
    public boolean isRepetitive() {
        return internalSpecification.getRepeating();
    }

    /**
     * This method returns a definition of the input or output, that this specification
     * represents by means of the backing MVT API definition.
     *
     * @return An MVT API definition object, representing the definition of the input/output.
     */
    public TranslatorDefinition getIODefinition() throws UnsupportedIODefinitionException {
        // The first non-null reference wins, in the order message, BOT, component, type, SQL
        // query, so a specification is read as only one kind.
        if (internalSpecification.getMessageReference() != null) {
            return new TranslatorMessageDefinition((MessageDefinition) internalSpecification.getMessageReference().getObject());
        } else if (internalSpecification.getBotReference() != null) {
            return new TranslatorBOTDefinition((BusinessObjectType) internalSpecification.getBotReference().getObject());
        } else if (internalSpecification.getComponentReference() != null) {
            return new TranslatorComponentDefinition((NamedComponentDefinition) internalSpecification.getComponentReference().getObject());
        } else if (internalSpecification.getTypeReference() != null) {
            return new TranslatorTypeDefinition((NamedComponentType) internalSpecification.getTypeReference().getObject());
        } else if (internalSpecification.getSqlQueryReference() != null) {
            return new TranslatorSqlQueryDefinition((SqlQueryDefinition) internalSpecification.getSqlQueryReference().getObject());
        }
        // Reached only when all five references are null.
        throw new UnsupportedIODefinitionException();
    }
}
