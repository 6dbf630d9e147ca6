package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Group parser that splits up its components based on recognizing tags. The
 * standard case for this parser is where the tags are preceded by a separator
 * but this is not required.
 * 
 */

public class GroupOfTaggedProcessor extends SeparatedGroupProcessor
{

    public static final String NAME_TAG_PREFIX = "TagPrefix";

    public static final String NAME_TAG_SUFFIX = "TagSuffix";

    /** Component Field Prefix. */
    private String _tagPrefix;

    /** Component Field Suffix. */
    private String _tagSuffix;

    /** For Speed. */
    private char[] _tagSuffixAsChar;

    
    /**
     * See superclass for documentation.
     */
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner, configuration);

        // When set, neither the prefix nor the suffix may be empty.
        final String msg = " mast have length > 0";
        String val = getStringFromConfig(configuration, NAME_TAG_PREFIX);
        // Null is allowed and later becomes an empty string. Only an explicit empty value is
        // rejected.
        if (val != null && val.length() == 0)
        {
            configuration.setPropertyUnusable(NAME_TAG_PREFIX, msg);
        }

        val = getStringFromConfig(configuration, NAME_TAG_SUFFIX);
        if (val != null && val.length() == 0)
        {
            configuration.setPropertyUnusable(NAME_TAG_SUFFIX, msg);
        }
    }

    /**
     * Obtain the group function for this instance and set it's properties as
     * described.
     * 
     * 
     * @param properties
     *            the properties will be a map of the property values indexexed
     *            by the names of the properties.
     * @param configuration
     *            details of the purpose this TBean is put to. This is available
     *            within a run to allow for context specific argument
     *            interpretation.
     */
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);
        _tagPrefix = getStringProperty(properties, NAME_TAG_PREFIX);
        if (_tagPrefix == null)
        {
            _tagPrefix = "";
        }
        _tagSuffix = getStringProperty(properties, NAME_TAG_SUFFIX);
        if (_tagSuffix == null)
        {
            _tagSuffix = "";
        }
        // The suffix is cached as a char array for indexOf in extractTag.
        _tagSuffixAsChar = _tagSuffix.toCharArray();
    }


    /**
     * @param rmc
     *            message content.
     * @param tag
     *            tag to process.
     */
    public boolean processTag(ReadableMessageContent rmc, String tag) throws CharacterCodingException
    {
        final StringBuilder sb = new StringBuilder();
        sb.append(_tagPrefix);
        sb.append(tag);
        sb.append(_tagSuffix);
        final String seekTag = sb.toString();
        // Reads exactly the length of prefix + tag + suffix, and the position stays advanced even
        // on a mismatch.
        final String found = rmc.readString(seekTag.length());
        return found.equals(seekTag);
    }

    /**
     * The format state from self object holds the tag prefix/suffix we need.
     * 
     * @param onBehalfOf
     *            the parser requesting the tag (identifier).
     * @param tag
     *            the tag to write.
     */

    public static GroupOfTaggedProcessor formatSeparatorAndTag(Parser onBehalfOf, MomNode node, String tag,
            WritableMessageContent wmc) throws WriteMessageContentException
    {
        // The processor comes from the effective format state, not from this instance, which is
        // why the method is static.
        SeparatedFormatState sfs = SeparatedGroupParser.getEffectiveFormatState(node, onBehalfOf);
        sfs.writeSeparationBefore(node, wmc);
        GroupOfTaggedProcessor processor = sfs.getTaggedProcessor();
        wmc.append(processor._tagPrefix);
        wmc.append(tag);
        wmc.append(processor._tagSuffix);
        return processor;
    }

    /**
     * do a linear search for the tag.
     * 
     * @param rmc
     *            provides the text read from the input stream.
     */
    public String extractTag(ReadableMessageContent rmc) throws CharacterCodingException
    {
        // without a suffix no tag can be found.
        if (_tagSuffix.length() == 0)
        {
            // An empty string means no tag. The position is then unchanged.
            return "";
        }

        int startPos = rmc.getPosition();
        int end;

        // the prefix can be the same as the suffix so we have to do a little
        // work here - we have already checked that the tag suffix is not zero
        // length.
        if (_tagPrefix.length() > 0)
        {
            String tmp = rmc.readString(_tagPrefix.length());
            if (!tmp.equals(_tagPrefix))
            {
                // On every failure path the position is restored to where it started.
                rmc.setPosition(startPos);
                return "";
            }
        }

        end = rmc.indexOf(_tagSuffixAsChar);
        if (end == -1)
        {
            rmc.setPosition(startPos);
            return "";
        }

        // The tag is the text between the prefix and the suffix. The position then moves past the
        // suffix.
        String tag = rmc.peekString(rmc.getPosition(), end);
        rmc.setPosition(end + _tagSuffix.length());

        return tag;
    }
}
