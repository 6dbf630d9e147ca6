package com.zenvavio.transformer.util;

import com.zenvavio.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Generic routine to be able to walk a DOM tree.
 *
 * @explicit_statement Must call walkDom with a DOM tree.
 *
 */

public class DomWalk
{
  private static final Logger LOG = LoggerFactory.getLogger(DomWalk.class);
  private DomWalk()
  {
    // no instances
  }

  /**
   * All state is static, so concurrent walks interfere with each other, and so does a walk started
   * while another is still recursing.
   */
  private static boolean   _quiet = false;
  private static boolean   _wantSB = false;
  private static int    _level;
  private static StringBuffer  _domTree;

  /**
   * Walks a DOM tree.
   *
   * @param dom The DOM tree to be walked.
   */
  public static StringBuffer walkDom(Document dom)
  {
    _quiet = false;
    _wantSB = true;
    _domTree = new StringBuffer();

    _level = 0;
    try
    {
      walkieTalkie(dom);
    }
    catch (SAXException e)
    {
      LOG.error("Exception raised!",e);
    }
    return _domTree;
  }

  /**
   * Walks a DOM tree.
   *
   * @param dom The DOM tree to be walked.
   */
  public static void walkDom(Document dom, boolean quiet)
  {
    // Reuses whatever _level the last walk left. Output goes to stdout, never into a buffer.
    _quiet = quiet;
    _wantSB = false;

    try
    {
      walkieTalkie(dom);
    }
    catch (SAXException e)
    {
      LOG.error("Exception raised!",e);
    }
  }


  /**
   * Prints one line per node, indented two spaces per level. Nodes of any type not listed here are
   * silently skipped.
   */
  private static void walkieTalkie(Node node) throws SAXException
  {
    String  spac = StringUtils.replicate(" ", _level * 2);

    /* What kind of node? */
    if (node.getNodeType() == Node.TEXT_NODE)
    {
      if (!_quiet)
      {
        String textValue = node.getNodeValue();
        String s = spac + "[" + node.getNodeName() + "] " + textValue + "\n";
        if (_wantSB)
          _domTree.append(s);
        else
          System.out.print(s);
      }
    }
    else if (node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE)
    {
      if (!_quiet)
      {
        String s = spac + "PI" + "\n";
        if (_wantSB)
          _domTree.append(s);
        else
          System.out.print(s);
      }
    }
    else if (node.getNodeType() == Node.COMMENT_NODE)
    {
      if (!_quiet)
      {
        String s = spac + "Comment" + "\n";
        if (_wantSB)
          _domTree.append(s);
        else
          System.out.print(s);
      }
    }
    else if (node.getNodeType() == Node.DOCUMENT_NODE ||
             node.getNodeType() == Node.ELEMENT_NODE)
    {
      decodeDOrE(node);
    }
    else if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE)
    {
      if (!_quiet)
      {
        String s = spac + "Document Fragment" + "\n";
        if (_wantSB)
          _domTree.append(s);
        else
          System.out.print(s);
      }
    }
    else if (node.getNodeType() == Node.ENTITY_REFERENCE_NODE)
    {
      if (!_quiet)
      {
        String s = spac + "Entity Reference" + "\n";
        if (_wantSB)
          _domTree.append(s);
        else
          System.out.print(s);
      }
    }
    else if (node.getNodeType() == Node.CDATA_SECTION_NODE)
    {
      if (!_quiet)
      {
        String s = spac + "CData Section" + "\n";
        if (_wantSB)
          _domTree.append(s);
        else
          System.out.print(s);
      }
    }
  }


  private static void decodeDOrE(Node node) throws SAXException
  {
    Node child;
    Node n;
    String spac ="";
    int len;

    if (!_quiet)
    {
      spac = StringUtils.replicate(" ", _level * 2);

      String nam = String.valueOf(node.getNodeName());

      String s = spac  + "[" + nam + "]\n";
      if (_wantSB)
        _domTree.append(s);
      else
          System.out.print(s );
    }

    /* Print element name with optional attribute names and values */
    if(node.getNodeType()==Node.ELEMENT_NODE && node.hasAttributes())
    {
      NamedNodeMap nnm = node.getAttributes();
      len = nnm.getLength();
      for(int i=0;i<len;i++)
      {
        n = nnm.item(i);
        // Attribute children are visited only when not quiet; element children are visited in both
        // modes.
        if (!_quiet)
        {
          String s = spac + "  " + n.getNodeName() + "=\"" + n.getNodeValue() +
                             "\"\n";
          if (_wantSB)
            _domTree.append(s);
          else
            System.out.print(s);

          /* Next level for the attribute */
          _level++;

          /* Walk the tree fot the attribute */
          child = n.getFirstChild();
          while (child != null) {
            walkieTalkie(child);
            child = child.getNextSibling();
          }

          /* Back to the current level */
          _level--;
        }
      }
    }

    /* Visit the children */
    if(node.hasChildNodes())
    {
      child = node.getFirstChild();

      /* Next level for child nodes */
      _level++;

      /* Walk the tree fot the children */
      while (child != null) {
        walkieTalkie(child);
        child = child.getNextSibling();
      }

      /* Back to the current level */
      _level--;
    }
  }
}
