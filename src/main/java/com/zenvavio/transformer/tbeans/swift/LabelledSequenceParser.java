/*
 * Parses and writes a SWIFT sequence bounded by a ":16R:" field and a ":16S:" field that both
 * carry the configured block label. parse sets the tag to 16R and lets labelParse read the tag and
 * label at the current position. When both match, parse searches for the closing marker, CR LF
 * then ":16S:" and the label, to size the node. Formatting writes the opening field before the
 * children and the closing field after them, each preceded by CR LF. setProperties must run before
 * parsing or formatting, since the markers are built there.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.Map;

public class LabelledSequenceParser extends FieldParser
{
    private String _label;
    private String _endMarker;
    /**
     * The end marker followed by CR LF; searching for it keeps the label "ABC" from matching a
     * closing field labelled "ABCD".
     */
    private char[] _endMarkerAndDelimiter;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        Object o = configuration.getPropertyValue("BlockLabel");
        if (o == null)
        {
            configuration.setReferenceUnusable("Labelled Sequence parser requires a value for Label");
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _label = (String) properties.get("BlockLabel");
        StringBuilder sb = new StringBuilder();
        sb.append("\r\n:");
        sb.append("16S");
        sb.append(':');
        sb.append(_label);
        _endMarker = sb.toString();
        _endMarkerAndDelimiter = (_endMarker + "\r\n").toCharArray();
    }

    private int locateEndOfBlock(ReadableMessageContent rmc) throws CharacterCodingException
    {
        int idx = rmc.indexOf(_endMarkerAndDelimiter);
        if (idx != -1)
        {
            return idx;
        }
        // Without a following CR LF, the marker is accepted only when it ends the content exactly
        // and begins at or after the current position. For label "ABC" the marker has 10
        // characters, so with limit 100 it must occupy 90 to 99.
        int end = rmc.getLimit();
        int start = end - _endMarker.length();
        if (start >= rmc.getPosition() && _endMarker.equals(rmc.peekString(start, end)))
        {
            return start;
        }
        return -1;
    }

    private String findLabel(ReadableMessageContent rmc) throws CharacterCodingException
    {
        int startPos = rmc.getPosition();
        // The label runs to the next carriage return, or to the limit if there is none.
        int endPos = rmc.indexOf('\r');
        if (endPos == -1)
        {
            endPos = rmc.getLimit();
        }
        return rmc.readString(endPos - startPos);
    }

    private short labelParse(ReadableMessageContent messageContent) throws CharacterCodingException
    {
        String tag = findTag(messageContent);
        if (tag == null)
        {
            return TYPE_ABSENT;
        }
        String label = findLabel(messageContent);
        if (label == null)
        {
            return TYPE_ABSENT;
        }
        // A different tag yields TYPE_ABSENT, while the right tag with another label yields
        // ABSENT.
        if (!tag.equals(_seekTag))
        {
            return TYPE_ABSENT;
        }
        if (!label.equals(_label))
        {
            return ABSENT;
        }
        return PRESENT;
    }

    @Override
    public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent,
            boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException
    {
        // The sought tag is set on each parse before labelParse compares the found tag against
        // _seekTag.
        setTag("16R");
        short result = labelParse(messageContent);
        if (result == PRESENT)
        {
            int endPos = locateEndOfBlock(messageContent);
            if (endPos == -1)
            {
                // An opening field without a matching closing field is reported as ABSENT.
                return ABSENT;
            }
            // The node's content runs from the position labelParse left up to the end marker. The
            // first argument lies just past the marker, so the closing field is consumed with the
            // node.
            newNode.foundByParser(endPos + _endMarker.length(), messageContent.getPosition(), endPos);
            return PRESENT;
        }
        else
        {
            return result;
        }
    }

    @Override
    public void formatBeforeChildren(DadNode owner, Map properties, ComplexNode node,
            WritableMessageContent messageContent) throws WriteMessageContentException
    {
        formatField(messageContent, "16R");
    }

    @Override
    public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node,
            WritableMessageContent messageContent) throws WriteMessageContentException
    {
        formatField(messageContent, "16S");
    }

    private void formatField(WritableMessageContent wmc, String tag) throws WriteMessageContentException
    {
        wmc.append("\r\n:" + tag + ':' + _label);
    }

    @Override
    public String getTagForDisplay(FormatSpecifications fs)
    {
        // A missing specification falls back to an empty map, so the display tag is null unless
        // BlockLabel is a String.
        Map ph = fs == null ? Collections.EMPTY_MAP : fs.dgetPropertiesMap();
        Object prop = ph.get("BlockLabel");
        return prop instanceof String ? ":16R:" + prop : null;
    }

}
