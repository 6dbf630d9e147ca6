package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.mom.BotConstructionException;

/**
 * This exception indicates that a construction error occurred in the
 * parsing of SWIFT data.
 */
public class SwiftBotConstructionException extends BotConstructionException 
  implements HasFormatException
{
   private FormatMatchStatus _id;

   public SwiftBotConstructionException(FormatMatchStatus id)
   {
      // The status supplies both the default message and, via getFormatException, the code set by
      // the annotator.
      super(id.getDefaultMessage());
      _id = id;
   }

   @Override
   public FormatMatchStatus getFormatException()
   {
      return _id;
   }
}
