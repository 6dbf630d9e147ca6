package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.IParseState;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.SymbioticParseState;
import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;

/**
 * This class holds state information for AbstractSeparatedGroupParser. Used for keeping track of what separators go
 * where.
 */

public class SeparatedParseState
        extends SymbioticParseState<SeparatedGroupProcessor> {

    /**
     * Both fields are copied in copyConstruct; a new field must be added there as well, or copies
     * will lose it.
     */
    private MomNode _separatedMomNode = null;
    private String _separatorFound = null;

    /**
     * Create a SeparatedParseState object setting its context node and processor
     * @param groupNode
     * @param processor
     */
    private SeparatedParseState(MomNode groupNode, SeparatedGroupProcessor processor) {
        super(groupNode, processor);
    }

     /**
   	 * Returns a new instance of a ParseState with the same state as this instance.
   	 */
       public IParseState copyConstruct() {
           // The context node and processor are shared with the copy, not cloned.
           SeparatedParseState copy = new SeparatedParseState( (MomNode) _contextNode, _processor);
           copy._separatedMomNode = this._separatedMomNode;
           copy._separatorFound = this._separatorFound;
           return copy;
       }

       /**
        * Return the processor as a GroupOfTaggedProcessor
        * @return the GroupOfTaggedProcessor for this processor
        */
       public GroupOfTaggedProcessor getTaggedProcessor() {
           if (_processor instanceof GroupOfTaggedProcessor) {
               return (GroupOfTaggedProcessor) _processor;
           }
           else {
               throw new IllegalStateException("Expected Group of Tagged On Parse Stack");
           }
       }

       /**
        * Record the node that has been processed, and the separator found
        * @param node
        * @param sep
        */
       public void setSeparatorParsed(MomNode node, String sep) {
           // A later call overwrites the earlier record; only the last separator is kept.
           _separatedMomNode = node;
           _separatorFound = sep;
       }

       /**
        * Return the last parsed separator, or null if there is none
        * @return the last parsed separator
        */
       public String getLastSeparatorParsed() {
           return _separatorFound;
       }

       // -------------- STATE MAKER instance

      /**
       * An instance of the StateMaker interface that creates a SeparatedParseState.
       */
     public static final StateMaker STATE_MAKER = new StateMaker() {
          public SeparatedParseState makeParseState(EmulatesMomNode node, SymbioticGroupProcessor processor) {
              if (processor instanceof SeparatedGroupProcessor) {
                   return new SeparatedParseState( (MomNode) node, (SeparatedGroupProcessor) processor);
              }
              else {
                  throw new IllegalStateException("Attempt to create SeparatedParseState for other than SeparatedGroupProcessor");
              }
          }
       };

}
