/*
 * Accepts an output that is either an element wildcard or an attribute wildcard, and writes only
 * the local name of the destination's definition. The inherited implementation writes the whole
 * name instead.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.UndefinedDadNode;

/**
 * only to be used on UndefinedDadNodes
 */
public class SetLocalName extends SetXMLName {
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // Two allowed values are passed, so a destination matching either one passes validation,
        // and the message names both kinds.
        super.validateConfiguration(owner, configuration,
                " a " + SchemaEquivalent.stringForType(SchemaEquivalent.WILDCARD) + " or an " +
                SchemaEquivalent.stringForType(SchemaEquivalent.ATTRIBUTE_WILDCARD),
                SchemaEquivalent.WILDCARD, SchemaEquivalent.ATTRIBUTE_WILDCARD);
    }

    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException {
        // The cast to UndefinedDadNode relies on validation having limited the output to wildcard
        // definitions. The input is the string read by the inherited getValidObject and passed on
        // unchanged by doWork.
        DadNode dad = ((MomNode) destination).getDadNode();
        UndefinedDadNode wildDad = (UndefinedDadNode) dad;
        wildDad.setLocalName((String) input);
    }

}
