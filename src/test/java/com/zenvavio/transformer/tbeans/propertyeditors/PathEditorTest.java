/*
 * Checks that PathEditor.getParentPathFromMetaProperties returns null when the property named by
 * the context meta property holds a literal rather than a path.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.PropertyEditorTypesBuilder;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertNull;

class PathEditorTest
{
    @Test
    void contextNodeSpecHoldingALiteralGivesNoEnclosingPath()
    {
        PropertyEditorTypesBuilder.registerEditors();
        PropertyDefinition pdef = PropertyDefinition.createOptionalDefinition("Target", "path", "Target field");
        // The meta property names Source as the invocation property that gives Target its context.
        pdef.addMetaProperty(Property.createStringValue(PathEditor.CONTEXT_NODESPEC_META_PROPERTY, "Source"), null);
        NodeSpec source = new NodeSpec();
        source.setLiteral(new Literal("ABC"), null);
        // The properties map of this invocation holds only Source, a NodeSpec carrying the literal
        // ABC, so the lookup finds no path to take a parent from.
        PropertyValueSet invocation = new PropertyValueSet()
        {
            @Override
            public Map dgetPropertiesMap()
            {
                return Map.of("Source", source);
            }
        };

        assertNull(PathEditor.getParentPathFromMetaProperties(pdef, invocation));
    }
}
