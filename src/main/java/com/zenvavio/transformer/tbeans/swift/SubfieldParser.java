/*
 * Parses and formats one subfield of a SWIFT field through a shared FormatMatch. It handles an
 * optional newline before the subfield, a special termination (double slash, line break or a code
 * list) and a sign carried between two subfields. setProperties must run before parse or format,
 * because both read the format, flags and code list it stores. When parsing, a sign transmitter
 * records whether it saw the sign as a parse side effect, and a later receiver finds it among
 * earlier siblings or ancestors and prefixes its own payload with 'N'. When formatting, the
 * transmitter looks forward to the receiver's value to write the 'N', and the receiver drops it.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TableEntry;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.DefinedPosition;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * This class is a helper for field parser that deals with the subfields and the
 * trailing delimiter.
 */
public class SubfieldParser extends Parser
{
  // Declare the keys used for properties.
  private static final String NAME_SPECIAL_TERMINATION = "SpecialTermination";
  private static final String NAME_TABLE = "Codes";
  private static final String NAME_STRICT_MATCHING = "StrictMatching";

  /**
   * The option value is compared with equals, so it must include the surrounding quote characters
   * to match.
   */
  private static final String PROP_DOUBLE_SLASH = "\"//\"";
  private static final String PROP_LINE_BREAK = "\"\\r\\n\"";
  private static final String PROP_USE_CODES = "Use Codes";

  /**
   * parse locks on this object from parseMatch through the later calls such as magicSignSeen, so
   * those calls read the result of the same match.
   */
  protected FormatMatch _format;
  private boolean _followsNewline;
  private FormatMatch.SpecialDelimit _specialDelimit;
  /**
   * Stays null unless the termination is "Use Codes" and a Codes table is set; then it holds each
   * entry's input value in table order.
   */
  private String[] _codeList;
  private boolean _strictMatching = false;

  @Override
  public void validateConfiguration(ConfigObject owner,
    TBeanConfiguration configuration)
  {
    // Only the type is checked; an absent value passes and setProperties then treats it as false.
    Object o = configuration.getPropertyValue("FollowsNewline");

    if (o != null && !(o instanceof Boolean))
      configuration.setPropertyUnusable("FollowsNewline", "must be a boolean");
  }

  @Override
  public void setProperties(ConfigObject owner, Map properties,
    TBeanConfiguration configuration)
  {
    _format = (FormatMatch) properties.get("Format");

    Boolean followsNL = (Boolean) properties.get("FollowsNewline");
    // A missing or null value means no newline is expected.
    _followsNewline = followsNL != null && followsNL;

    // Parse the STRING special termination;
    _specialDelimit = FormatMatch.SpecialDelimit.NONE;
    // Reset on each call so an earlier code list does not survive a change of termination.
    _codeList = null;
    OptionPropertyValue tmp = (OptionPropertyValue)properties.get(NAME_SPECIAL_TERMINATION);
    if (tmp != null) {
        String term = tmp.value;
        if (term.equals(PROP_DOUBLE_SLASH))
        {
          _specialDelimit = FormatMatch.SpecialDelimit.DOUBLE_SLASH;
        }
        else if (term.equals(PROP_LINE_BREAK))
        {
          _specialDelimit = FormatMatch.SpecialDelimit.LINE_BREAK;
        }
        else if (term.equals(PROP_USE_CODES))
        {
          LookupTable lt = (LookupTable) properties.get(NAME_TABLE);
          if(lt != null)
          {
          // The array is sized to the entry count, and slot x gets the string form of entry x's
          // input value.
          _codeList = new String[lt.getTableEntryCount()];
          for(int x = 0; x < lt.getTableEntryCount(); x++)
            {
              TableEntry te = lt.getTableEntry(x);
              _codeList[x] = te.getIn().toString();
            }
          }
        }
    }

    Boolean strict = (Boolean) properties.get(NAME_STRICT_MATCHING);
    // Strict matching defaults to false when the property is absent.
    _strictMatching = strict != null && strict;
  }

  // Walk up parents to find the one which has a parser, or the root.
  private static ComplexNode getParentParserNode(MomNode node)
  {
    // The search starts at the parent, not the node itself, and stops at the first ancestor whose
    // format specifications have a parser, or at the root; it returns null only when the node has
    // no parent.
    for (ComplexNode parent = node.getParent(); parent != null; parent = parent.getParent())
    {
      FormatSpecifications fs = parent.getDadNode().dgetFormatSpecifications();
      if ((fs != null && fs.dgetParser() != null) || parent.getRoot() == parent)
        return parent;
    }
    return null;
  }

  @Override
  public short parse(DadNode owner, Map properties,
    MomNode newNode,
    ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
    throws MomNodeException, CharacterCodingException
  {
    // A parse result that leaves the position at startPos means nothing was consumed and gives
    // ABSENT.
    int startPos = messageContent.getPosition();
    ComplexNode parentNode = newNode.getParent();
    // -1 is passed as the parent payload end when there is no parent.
    int parentPayloadEnd = (parentNode == null) ? -1 : parentNode.getPayloadEnd();
    boolean checkNewline = false;

    if (this._followsNewline)
    {
      ComplexNode parentParserNode = getParentParserNode(newNode);
      // A newline is expected only when the subfield does not open the enclosing parsed payload.
      // For example, a payload starting at 10 with the subfield at 10 gives no check, but a
      // subfield at 15 gives one.
      if (parentParserNode != null && startPos > parentParserNode.getPayloadStart())
        checkNewline = true;
    }
    synchronized (_format)
    {
      FormatMatchStatus status = _format.parseMatch(messageContent, checkNewline,
        DefinedPosition.effectiveDefinitionPosition(newNode),
        parentPayloadEnd,  isOnlyValidPossibility, _specialDelimit, _codeList, this._strictMatching);

      int endPos = messageContent.getPosition();

      // On a failed match that consumed something, the node is still recorded over the consumed
      // range and reported PRESENT.
      if (status != FormatMatchStatus.OK)
      {
        if (endPos == startPos)
          return ABSENT;

        // We have to foundByParser otherwise the rmc won't advance to the end.
        int startPayload = startPos + _format.headSkipToPayload();
        // The payload runs from after the head skip to endPos, so no tail skip is removed on this
        // path.
        newNode.foundByParser(endPos, startPayload, endPos);

        // We could throw different exceptions if we had a way to decide between
        // mismatch and an error for a single format.
        return PRESENT;
      }
      else
      {
        if (endPos == startPos)
        {
          return ABSENT;
        }
        // Figure out if we need to remove *a/*b from payload.
        int startPayload = startPos + _format.headSkipToPayload();
        int endPayload = endPos - _format.tailSkipToPayload();

        if (_format.isSignTransmitter())
        {
          Boolean signSeen;

          if (_format.magicSignSeen())
          {
            // The + 1 leaves the sign character out of the payload.
            newNode.foundByParser(endPos, startPayload + 1, endPayload);
            signSeen = Boolean.TRUE;
          }
          else
          {
            newNode.foundByParser(endPos, startPayload, endPayload);
            signSeen = Boolean.FALSE;
          }
          // A receiver parsed later reads this Boolean from the transmitter node.
          newNode.setParseSideEffect(signSeen);
        }
        else if (_format.isSignReceiver())
        {
          newNode.foundByParser(endPos, startPayload, endPayload);
          // We need to walk to previous siblings to find the transmitter.
          if (newNode instanceof SimpleNode)
          {
            // Only a receiver that is a SimpleNode is searched for, since only its payload can be
            // rewritten.
            MomNode transmitter = findTransmitter(newNode.getParent(), newNode);
            if (transmitter != null)
            {
              Object sideEffect = transmitter.getParseSideEffect();
              // The payload is rebuilt from the message content's range and prefixed with 'N',
              // replacing the value already set.
              if (sideEffect instanceof Boolean && ((Boolean) sideEffect))
              {
                // The problem with this parser is that the object didn't know what
                // the sign was until "later" so now we need to modify the value
                // which was set by RMC.
                ((SimpleNode) newNode).setPayloadDirectly('N' + messageContent.peekString(startPayload, endPayload));
              }
            }
          }
        }
        else
        {
          newNode.foundByParser(endPos, startPayload, endPayload);
          // An empty range, where only delimiters were present, leaves the node with an empty
          // string.
          if (startPayload == endPayload && newNode instanceof SimpleNode)
            // This will fix up the value if the field was present with only a
            // delimiter.
            ((SimpleNode) newNode).setPayloadDirectly("");
        }
      }
    }
    return PRESENT;
  }

  /**
   * Given the parent and starting point, walk backwards through the preceding
   * siblings and then up the ancestors to find the sign transmitter.
   *
   * @param parent
   * @param me
   */
  private MomNode findTransmitter(ComplexNode parent, MomNode me)
  {
    // Once the search has passed the root, it ends with null.
    if (parent == null)
      return null;

    // Indices below the node's own index are walked downward. Only direct children are checked,
    // not the contents of earlier complex siblings.
    int idx = parent.getChildIndexForName(me.getName());

    while (idx-- > 0)
    {
      // currentChild is nil while the mom is created so we need to
      // use the old way which starts searching at 0.
      MomNode look = parent.getChild(idx, 0);

      if (look != null)
      {
        DadNode d = look.getDadNode();
        FormatSpecifications fs = d.dgetFormatSpecifications();
        if (fs != null)
        {
          Map fp = fs.dgetPropertiesMap();
          SwiftFormat pat = (SwiftFormat) fp.get("Format");
          if (pat != null && pat.isSignTransmitter())
            return look;
        }
      }
    }
    // The search then repeats one level up, from the parent's position among its own siblings.
    return findTransmitter(parent.getParent(), parent);
  }

  /**
   * Scans the children after idx, up to the runtime child count of the parent's definition. It
   * descends into complex children from index -1, so all of their children are checked, and it
   * returns the first simple receiver found. It does not climb to ancestors.
   */
  private MomNode findReceiverBeyondIndex(ComplexNode parent, int idx)
  {
    if(parent == null)
      return null;
    MomNode found = null;

    DadNode d = parent.getDadNode();
    ComplexContentInterface cci = d.dgetComplexContent(DadNode.RUNTIME_TREE);
    int limit = cci.dgetChildCount();

    // The pre-increment starts the scan at idx + 1, so -1 starts it at 0.
    while(found == null && ++idx < limit)
    {
      MomNode look = parent.getChild(idx, 0);
      if(look instanceof ComplexNode)
      {
        found = findReceiverBeyondIndex((ComplexNode)look, -1);
        continue;
      }

      if(look instanceof SimpleNode)
      {
        d = look.getDadNode();
        FormatSpecifications fs = d.dgetFormatSpecifications();
        if(fs != null)
        {
          Map fp = fs.dgetPropertiesMap();
          SwiftFormat pat = (SwiftFormat) fp.get("Format");
          if (pat != null && pat.isSignReceiver())
            found = look;
        }
      }
    }
    return found;
  }

  private MomNode findReceiver(ComplexNode parent, MomNode me)
  {
    if(parent == null)
      return null;

    return findReceiverBeyondIndex(parent, parent.getChildIndexForName(me.getName()));
  }

  @Override
  public void format(DadNode owner, Map properties, SimpleNode node,
    WritableMessageContent messageContent)
    throws WriteMessageContentException
  {
    // The newline goes before the leading delimiter, and only when this node, or an ancestor
    // reached through parser-less parents, has earlier siblings.
    if (_followsNewline && nodeHasPrecedingSiblings(node))
      messageContent.append("\r\n");

    String value = _format.getLeadingDelimiter();
    if (value != null)
      messageContent.append(value);

    if (_format.isSignTransmitter())
    {
      // For example, a receiver value of "N123,45" makes the transmitter write 'N' after its
      // leading delimiter, and the receiver then writes "123,45".
      MomNode receiver = this.findReceiver(node.getParent(), node);
      if (receiver instanceof SimpleNode)
      {
        value = ((SimpleNode) receiver).getStringValue();
        if (value != null && value.length() > 0 && value.charAt(0) == 'N')
          messageContent.append(new char[]{'N'});
      }
    }

    value = node.getStringValue();
    if (value != null)
    {
      // The receiver drops the leading 'N' because the transmitter has already written it.
      if (_format.isSignReceiver() && value.length() > 0 && value.charAt(0) == 'N')
      {
          messageContent.append(value.substring(1));
      }
      else
      {
        messageContent.append(value);
      }
    }

    value = _format.getTrailingDelimiter();
    if (value != null)
      messageContent.append(value);
  }

  private static boolean nodeHasPrecedingSiblings(MomNode node)
  {
    if (node.hasPrecedingSiblings())
      return true;

    ComplexNode parent = node.getParent();
    // The climb continues only through parents without a parser and stops at the first one that
    // has a parser.
    if (parent != null && parent.getDadNode().dgetParser() == null)
      return nodeHasPrecedingSiblings(parent);

    return false;
  }

  @Override
  public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
  {
    // A new generator is returned on each call; any other key gives null.
    if (key == FormatSpecificationTraitKey.GENERATOR)
      return (T) new MessageNumberGenerator();

    return null;
  }

  /**
   * Generates only for a node named MessageType whose root is a message definition with a
   * non-blank ID, returning the ID's first three characters; otherwise it returns null.
   */
  private class MessageNumberGenerator implements Generator
  {
    @Override
    public String generate(GenerateDataProperties properties)
    {
      MomNode mn = properties.getMomNode();
      if ("MessageType".equals(mn.getName()))
      {
        MomNode root = mn.getRoot();
        DadNode dn = root.getDadNode();
        if (dn instanceof MessageDefinition)
        {
          MessageDefinition md = (MessageDefinition) dn;
          String id = md.getMessageID();
          if (StringUtils.isNotBlank(id))
            return id.substring(0, 3);
        }
      }
      return null;
    }
  }
}
