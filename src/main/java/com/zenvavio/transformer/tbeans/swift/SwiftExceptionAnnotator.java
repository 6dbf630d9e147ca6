package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.mom.ExceptionAnnotator;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.StructureExceptionType;
import com.zenvavio.transformer.mom.UnrecognizedContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.HashSet;

/**
 * This class instances are invoked when a MOM node exception, such as a
 * StructureException, is created. This allows some abstraction to occur in the
 * generation of the exception where the exception can be added with information
 * but the filling out of the error details can be specific to the format.
 */
public class SwiftExceptionAnnotator implements ExceptionAnnotator
{

  @Override
  public void annotateException(MomNodeException e)
  {
    if (e instanceof HasFormatException)
    {
      FormatMatchStatus id = ((HasFormatException) e).getFormatException();
      e.setMessage(getFINErrorMsg(id));
      e.setErrorCode(id.getErrorCode());
    }
    else if (e instanceof StructureException)
    {
      StructureException se = (StructureException) e;
      StructureExceptionType id = se.getExceptionType();

      switch (id)
      {
        case TOO_MANY_CHILDREN:
          e.setErrorCode("T10");
          break;
        case TOO_FEW_CHILDREN:
          e.setErrorCode("T11");
          break;
        case MISSING_MANDATORY:
          e.setErrorCode("T13");
          break;
        case DUPLICATE_CHILD:
        case PROHIBITED:
          e.setErrorCode("T89");
          break;
        // Duplicate, prohibited and choice failures all share the same code.
        case NO_CHOICE_SELECTED:
          e.setErrorCode("T89");
          break;
        default:
          e.setErrorCode("T??");
          break;
      }
    }
    else if (e instanceof UnrecognizedContentException)
    {
      this.annotateUnrecognizedContent((UnrecognizedContentException) e);
    }
  }

  /**
   * Figure out what kind of parsing we're doing and set the error code
   * accordingly- we can't do "too much" here since our grammars may be corrupt
   * but we can certainly do something quickly.
   *
   * @param uce
   */
  private void annotateUnrecognizedContent(UnrecognizedContentException uce)
  {
    MomNode myMom = uce.getOwnerNode();
    Parser p = myMom.getDadNode().dgetParser();
    if (p != null)
    {
      if (p instanceof ChildIdentifiedSequenceParser)
      {
        uce.setErrorCode("T13");
      }
      else if (p instanceof FieldParser)
      {
        FieldParser fp = (FieldParser) p;
        String suspectTag = null;

        // Figure out if we made any progress at all in this mom.
        ReadableMessageContent momRmc = myMom.getRmc();
        try
        {
          // The unread range is examined only when it lies within the node's content and an offset
          // was recorded.
          if (momRmc != null &&
            uce.getRmcLimit() <= momRmc.getLimit() && uce.getRmcOffset() != -1)
          {
            // Get the unrecognized contents of the RMC and look for a tag there.
            String value = momRmc.peekString(uce.getRmcOffset(),
              uce.getRmcLimit());
            StringRMC rmc = new StringRMC(value);
            suspectTag = fp.findTag(rmc);
          }
        }
        catch (CharacterCodingException ignore)
        {
          suspectTag = null;
        }

        if (suspectTag != null)
        {
          // A sequence start tag found where a field was expected counts as a missing item.
          if ("16R".equals(suspectTag))
          {
            uce.setErrorCode("T13");
          }
          // Here, we have a normal message and we went looking for a tag that
          // wasn't
          // there so we can check the entire set of message tags.
          else
          {
            TagSet ts = new TagSet();
            NodeWalker.walk(myMom.getRoot().getDadNode(), ts,
              DadNode.COMPONENT_VIEW_TREE);
            // A tag defined elsewhere in the message is reported as misplaced (T89), an unknown
            // one as missing (T13).
            uce.setErrorCode(ts.definesTag(suspectTag) ? "T89" : "T13");
          }
        }
      }
      else
      {
        uce.setErrorCode("T13");
      }
    }
  }

  private String getFINErrorMsg(FormatMatchStatus id)
  {
    switch (id)
    {
      case UNDEFINED_ERROR:
        return "Unknown FIN Error";
      case ILLOGICAL_TIME:
        return "Time illogical";
      case YEAR_RANGE_ERROR:
        return "Year in range 61 - 79";
      default:
        return id.getDefaultMessage();
    }
  }

  /**
   * This class builds a set of the tags defined in a message definition.
   */
  private class TagSet extends NodeCallback
  {

    private HashSet<String> _tagSet = new HashSet<String>();
    private String _optionTag = null;

    TagSet()
    {
    }

    @Override
    public boolean processPreChildren(DadNode node, AncestorNodes ancestors)
    {
      extractTag(node);
      return true;
    }

    @Override
    public void processLeaf(DadNode node, AncestorNodes ancestors)
    {
      extractTag(node);
    }

    private void extractTag(DadNode node)
    {

      Parser p = node.dgetParser();

      if (p instanceof FormatOptionParser)
      {
        // A generic tag ending in "a" combined with each following option gives tags such as "32"
        // plus "A".
        if (_optionTag != null)
        {
          _tagSet.add(_optionTag +
            ((FormatOptionParser) p)._option);
        }
      }
      else if (p instanceof FieldParser)
      {

        String tag = ((FieldParser) p)._seekTag;
        if (tag != null)
        {
          if (tag.endsWith("a"))
          {
            int endIdx = tag.length() - "a".length();
            _optionTag = tag.substring(0, endIdx);
          }
          else
          {
            _tagSet.add(((FieldParser) p)._seekTag);
          }
        }
      }
    }

    public boolean definesTag(String tag)
    {
      return _tagSet.contains(tag);
    }
  }
}
