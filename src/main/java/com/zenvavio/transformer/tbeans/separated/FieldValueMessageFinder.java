package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ChildType;
import com.zenvavio.transformer.dad.ComplexContentType;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.factories.DadFactory;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.UnrecognizedChildException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.messagetypeidentifiers.DefaultMessageTypeIdentifier;

import java.util.Map;

/**
 * A Message Type Identifier which looks for the value in a Message Content that
 * determines the Message Type to be parsed.
 * 
 */
public class FieldValueMessageFinder extends DefaultMessageTypeIdentifier
{

    private static final String NAME_FIELD_NUMBER = "FieldNumber";

    private MessageDefinition _mtiDef;

    private int _fieldNumber;

    /**
     * This does not guarantee validation success as checks about the position
     * of the ignore field cannot be made.
     * 
     * @param owner
     *            The proposed owner of self TBean.
     * @param configuration
     *            The configuration required to invoke this TBean.
     */
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        // fieldNumber. This must be > 0. The order (number) of the field whose
        // value we hold.
        Integer fieldNumber = (Integer) configuration.getPropertyValue(NAME_FIELD_NUMBER);
        // A missing FieldNumber or one below 1 is rejected. Field numbers are 1-based, and
        // doGetMessage subtracts 1.
        if (fieldNumber == null)
        {
            configuration.setPropertyUnusable(NAME_FIELD_NUMBER, "not defined");
        }
        else if (fieldNumber.intValue() < 1)
        {
            configuration.setPropertyUnusable(NAME_FIELD_NUMBER, " must be greater then zero");
        }
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);
        // The root object of the owner is the message definition group.

        ConfigObject co = owner.getRootObject();
        MessageDefinitionGroup mdg = (MessageDefinitionGroup) co;

        // Unboxes without a null check, so it relies on validateConfiguration having rejected a
        // missing value.
        _fieldNumber = (Integer) properties.get(NAME_FIELD_NUMBER);

        // this creates us in scope of the message definition group.
        _mtiDef = createMDX(mdg, _fieldNumber);
        _mtiDef.setProject(mdg.getProject());
        _mtiDef.instantiateAllReferences();

    }

    protected final ConfigFile doGetMessage(MessageDefinitionGroup owner, ReadableMessageContent content)
            throws UnrecognizedMessageException
    {

        // The returned text must match one of the Message Definition
        // names.
        // build an MOM from the managed MDX that finds us up to and including
        // field fieldNumber - but no further.
        ComplexNode mom = null;
        try
        {
            mom = (ComplexNode) MomNode.makeMom(_mtiDef, content);
            // The child index is 0-based. For example FieldNumber 3 reads child index 2.
            SimpleNode child = (SimpleNode) mom.getChild(0, _fieldNumber - 1);
            String msgType = child.getStringValue();
            return getMessageDef(owner, msgType);
        }
        catch (ParseException pe)
        {
            throw new IllegalStateException("Mom node has encountered exception in parsing");
        }
        catch (UnrecognizedChildException uce)
        {
            // Reports how many repeats were actually found, for example 2 when field 3 was asked
            // for.
            throw new UnrecognizedMessageException("Cannot find field " + _fieldNumber + ". Last field is "
                    + mom.getCurrentRepeats(0));
        }
    }

    /**
     * Build the 'pruned' message definition needed by the mom node.
     * 
     * @param mdg
     *            the message registry from which we are taking the required
     *            single field.
     * @param fieldNo
     *            the number of the field required - must exists in all
     *            registered messages.
     * @return the Message definition we have created.
     */

    private MessageDefinition createMDX(MessageDefinitionGroup mdg, int fieldNo)
    {
        MessageDefinition md = DadFactory.makeMessageDefinitionForSequence("M", mdg.getName().getLocalName());
        ComplexContentType cc = md.getLocalComponent().getTypeSpecification().getTypeDefinition().getComplexContent();
        // and it's first (in fact only child) is a string.
        ChildType ct = DadFactory.makeChildTypeForBOT("S", "String");
        // The string child may occur up to fieldNo times, so fieldNo repeats cover fields 1 to
        // fieldNo.
        ct.setMaxOccurs(new Occurrence(fieldNo), null);
        cc.addChild(ct, null);

        return md;
    }

}
