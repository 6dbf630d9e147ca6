package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.IParseState;
import com.zenvavio.transformer.mom.MomNode;

/**
 * Shadowing structure in which an ISO8583Parser records successful parses of
 * subfields. Implements IParseState.
 */
public class ISO8583ParseState implements IParseState
{
  // Parent node to add children to
  private MomNode _contextNode;
  /*
   * FPBM associated with this structure
   */
  private FieldPresenceBitMap _map;
  
  /**
   * Package-private: built by the parser with the node to fill and the bitmap read for it.
   */
  ISO8583ParseState(MomNode newNode, FieldPresenceBitMap map)
  {
    _contextNode = newNode;
    _map = map;
  }
  
  // IParseState required methods
  public IParseState copyConstruct()
  {
    // The copy shares the same node and map objects, so bitmap changes are seen by both.
    return new ISO8583ParseState(_contextNode, _map);
  }
    
  public EmulatesMomNode getContextNode()
  {
    return _contextNode;
  }
  
  // Our own specialist methods (for use by parser)
  public FieldPresenceBitMap getMap()
  {
    return _map;
  }
}
