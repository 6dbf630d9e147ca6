package com.ellaria.translator.api.information;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;

import java.util.Optional;
import java.util.function.Function;

/**
 * This abstract class represents a definition of an action of the translator project.
 * Examples for these definitions are message definitions, mapping definitions and condition definitions.
 * This class allows to query the name of the action.
 */
public abstract class TranslatorDefinition<T extends ConfigObject> {

    /**
     * Subclasses read their keys from this backing object directly.
     */
    protected final T internalDefinition;

    private final Function<T, Name> nameAccessor;
    private final Function<T, Description> descriptionAccessor;

    /**
     * Package-private so only definitions in this package can be created; each subclass supplies
     * how to read its name and description.
     */
    TranslatorDefinition(final T internalDefinition,
                         final Function<T, Name> nameAccessor,
                         final Function<T, Description> descriptionAccessor) {
        this.internalDefinition = internalDefinition;
        this.nameAccessor = nameAccessor;
        this.descriptionAccessor = descriptionAccessor;
    }

    /**
     * This method returns the name of the action.
     *
     * @return The name of the action.
     */
    public String getName() {
        // Optional.of rejects a null backing definition, and a null name or description from the
        // accessor gives null instead of failing.
        return Optional.of(internalDefinition)
                .map(nameAccessor)
                .map(Name::toString)
                .orElse(null);
    }

    /**
     * This method returns the description of the action.
     *
     * @return The description of the action.
     */
    public String getDescription() {
        return Optional.of(internalDefinition)
                .map(descriptionAccessor)
                .map(Description::toString)
                .orElse(null);
    }

    /**
     * This method returns the path of the definition in the project.
     *
     * @return The path of the definition in the project.
     */
    public String getPathInProject() {
        // Definitions with no config file return null here rather than failing.
        return (internalDefinition.getConfigFile() != null ? internalDefinition.getConfigFile().getFullPath() : null);
    }

    /**
     * This method returns the backing DAD definition behind this API definition.
     *
     * @return The backing DAD definition for this API object.
     */
    public final T getInternalDefinition() {
        return internalDefinition;
    }
}
