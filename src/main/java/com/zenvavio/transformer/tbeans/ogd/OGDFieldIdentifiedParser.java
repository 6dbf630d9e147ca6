/*
 * Field parser that accepts a field only when its tag and qualifier match and its value equals the
 * configured Identity. It can only be used on a simple node, and it needs the Identity property to
 * be set.
 */
package com.zenvavio.transformer.tbeans.ogd;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class OGDFieldIdentifiedParser extends OGDFieldParser {
    private String _identity = null;

    private static final String NAME_IDENTITY = "Identity";

    public OGDFieldIdentifiedParser() {
    }

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {

        // A null DadNode means the parser is being set as a default rather than on a specific
        // node, and that is rejected.
        DadNode dn = ComponentDefinition.getDadNode(owner);

        if(dn==null) {
            configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
            return;
        }

        // Any complex content in the runtime tree makes the node unsuitable, because the identity
        // check compares a simple string value.
        if (dn.dgetComplexContent(DadNode.RUNTIME_TREE) != null) {
            configuration.setReferenceUnusable("Parser can only be used on a Simple node");
            return;
        }

        super.validateConfiguration(owner, configuration);
        Object o = configuration.getPropertyValue(NAME_IDENTITY);
        if (o == null) {
            configuration.setReferenceUnusable("Parser requires a value for " + NAME_IDENTITY);
        }
    }

    public void setProperties(ConfigObject owner, Map properties,
                                 TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        // The value is cast to String without a check, so validateConfiguration is what guarantees
        // it is present.
        _identity = (String) properties.get(NAME_IDENTITY);
    }

    public short parse(DadNode owner, Map properties, MomNode newNode,
                       ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException,
            CharacterCodingException {
        // Only a PRESENT result on a SimpleNode is checked further. If its string value differs
        // from _identity, the field is reported ABSENT, and any other result passes through
        // unchanged.
        short result = super.parse(owner, properties, newNode, messageContent, isOnlyValidPossibility);
        if (result == PRESENT && (newNode instanceof SimpleNode)) {
            SimpleNode sn = (SimpleNode) newNode;
            String value = sn.getStringValue();
            if (!_identity.equals(value)) {
                return ABSENT;
            }
        }
        return result;
    }

}
