/*
 * Parses a CREST field whose integer value says how many times a sibling group repeats, then fixes
 * that group's repeat bounds to the count. On top of FieldParser's checks, validateConfiguration
 * requires that the owner's parent has exactly two children: a repeating group first and this
 * integer count second. parse lets FieldParser read the field, then applies the count to child 0
 * of the parent MOM node. A count outside the allowed range is recorded as an error on the parent.
 * For generated data, RepeatGenerator supplies the group's actual repeat count.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.mom.ChildNodeSet;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;

import java.math.BigInteger;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class RepeatCountParser extends FieldParser
{
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner, configuration);
        // A null DAD node means the parser is not attached to a component, as when it is picked as
        // a default parser.
        DadNode ownerNode = ComponentDefinition.getDadNode(owner);
        if (ownerNode == null)
        {
            configuration.setReferenceUnusable("Cannot be selected as a Default Parser");
            return;
        }
        DadNode ownersParentNode = ownerNode.getParentDadNode();
        if (ownersParentNode != null)
        {
            ComplexContentInterface cci = ownersParentNode.dgetComplexContent(DadNode.RUNTIME_TREE);
            // Accepted only when the owner is the second of exactly two children, the first child
            // can repeat and the owner's value class is BigInteger. These match parse's cast to
            // BigInteger and its use of child 0.
            if (cci.dgetChildCount() == 2
                            && cci.dgetChild(1) == ownerNode)
            {
                boolean groupRepeats = cci.dgetChild(0).getMaxOccurs().isRepeating();
                BusinessObjectType myBOT = cci.dgetChild(1).dgetBOT();
                if (groupRepeats && myBOT != null && myBOT.getValueClass() == BigInteger.class)
                {
                    return;
                }
            }
        }
        else if (ownerNode instanceof NamedComponentType || ownerNode instanceof NamedComponent)
        {
            // With no parent DAD node, only a named component or a named component type is
            // accepted.
            return;
        }
        // Every other case, including a parent of the wrong shape, ends with this error.
        configuration.setReferenceUnusable("Repeat Count must be second child of component and must be of type integer");
    }

    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
            throws MomNodeException, CharacterCodingException
    {
        // FieldParser finds the field and records it on the node; any result other than PRESENT is
        // passed back unchanged.
        short result = super.parse(owner, properties, newNode, messageContent, isOnlyValidPossibility);
        if (result != PRESENT)
            return result;
        SimpleNode repeatCount = (SimpleNode) newNode;
        BigInteger big = (BigInteger) repeatCount.getObjectValue();
        int expect;
        // If there is no value and building it failed, that failure is raised as a ParseException;
        // with no recorded failure, the count is taken as 0.
        if (big == null)
        {
            MomNodeException e = repeatCount.getBotException();
            if (e != null)
            {
                String message = e.getMessage();
                throw new ParseException(message,null);
            }
            else
            {
                expect = 0;
            }
        }
        else
        {
            // intValue keeps only the low 32 bits, so a count too large for an int does not keep
            // its value.
            expect = big.intValue();
        }

        ComplexNode parentNode = newNode.getParent();
        // These are the bounds of child 0, the repeating group. With max 5 and min 1, a count of 3
        // fixes the group at exactly 3 repeats. A count of 6 or 0 adds an error to the parent and
        // leaves the bounds as they were.
        Occurrence max = parentNode.getMaxRepeats(0);
        if (!max.isUnbounded() && expect > max.getValue())
        {
            parentNode.addException(new ParseException("Only " + parentNode.getMaxRepeats(0) +
                                                              " occurrences of " +
                                                              parentNode.taggedChildName(0) +
                                                              " are allowed - count of " +
                                                              expect +
                                                              " found",
                                                              null));
        }
        else if (expect < parentNode.getMinRepeats(0))
        {
            parentNode.addException(new ParseException("" + parentNode.getMinRepeats(0) +
                                                              " Occurences of " +
                                                              parentNode.taggedChildName(0) +
                                                              " are required - count of " +
                                                              expect +
                                                              " found",
                                                              null));
        }
        else
        {
            // Setting min and max to the same value fixes the group's repeat count at the parsed
            // count.
            parentNode.setMinRepeats(0, expect);
            parentNode.setMaxRepeats(0, new Occurrence(expect));
        }
        // PRESENT is returned even when a range error was recorded, so the count field itself
        // still counts as parsed.
        return PRESENT;
    }

    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
    {
        // Only the generator is overridden here; unlike in FieldParser, the TAG key gives null.
        if (key == FormatSpecificationTraitKey.GENERATOR)
        {
            return (T) new RepeatGenerator();
        }
        return null;
    }

    /**
     * Produces the count field's value when data is generated.
     */
    private class  RepeatGenerator implements Generator
    {

        @Override
        public String generate(GenerateDataProperties properties)
        {
            MomNode mn = properties.getMomNode();
            if (mn != null)
            {
                if (mn.getParent() != null)
                {
                    // Uses the actual repeat count of the parent's child 0 when the node sits in a
                    // tree with that child set. Otherwise it falls back to the number of repeats
                    // given in the properties.
                    ChildNodeSet cns = mn.getParent().getChildNodeSet(0);
                    if (cns != null)
                    {
                        return Integer.toString(cns.getRepeatCount());
                    }
                }
            }
            return Integer.toString(properties.getNumberOfRepeats());
        }

    }
}
