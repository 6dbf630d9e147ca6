package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.util.Map;

/**
 * Abstract Parser for fixed-length fields.
 */
public abstract class AbstractFixedLengthParser extends AbstractLengthBasedParser implements ITellDataSize {

    /**
     * The fixed-length output size is always the configured length, whatever the node holds;
     * callers summing child sizes rely on the formatter padding to exactly this width.
     */
    public int getOutputDataSize(MomNode node) {
        return _length;
    }

    /**
     * Read the config object properties to determine the justification and
     * padding of the parsed data.
     * @param owner
     * @param properties
     * @param configuration
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        // Built after super.setProperties so the length and other shared state are already read;
        // parseGivenLength and defaultPadOutputValue dereference _just, so it must be set here.
        _just = new JustificationParameters(owner, configuration);
    }

    /**
     * Formats the data value into the write buffer.
     * @param owner
     * @param properties
     * @param node
     * @param messageContent
     */
    public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
        boolean hasParseException = node.hasExceptions(ParseException.RevealParseExceptions);
        String value = node.getStringValue();
        // A value that failed parsing is written back unchanged, with no padding or truncation, so
        // its output width can differ from _length.
        if (hasParseException) {
            // TODO check this logic
            messageContent.append(value);
        } else {
            // With no fill character configured the value is written as is, so the field may be
            // shorter or longer than _length.
            messageContent.append(defaultPadOutputValue(value, _length));
        }
    }

}
