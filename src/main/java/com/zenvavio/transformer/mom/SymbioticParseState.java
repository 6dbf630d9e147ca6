/*
 * Parse-side counterpart of the format state: its constructor requires a MomNode group, while
 * StateMaker accepts any EmulatesMomNode.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.tbeans.SymbioticGroupProcessor;

public abstract class SymbioticParseState<P extends SymbioticGroupProcessor> extends SymbioticGroupState<P>
        implements IParseState
{
   protected SymbioticParseState(MomNode groupNode, P processor)
   {
      super(groupNode, processor);
   }

   public static interface StateMaker
   {
      SymbioticParseState makeParseState(EmulatesMomNode groupNode, SymbioticGroupProcessor processor);
   }

}
