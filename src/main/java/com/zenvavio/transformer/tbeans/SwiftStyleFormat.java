package com.zenvavio.transformer.tbeans;

import com.zenvavio.transformer.mom.StringRMC;

import java.util.ArrayList;

/**
 * This class is intended to support the common framework for managing parsing and formatting
 * for Swift style formats. Just enough parsing code is provided to allow an understanding
 * of the format to be obtained, but the actual parsing is deferred to implementers of
 * this class.
 */
public abstract class SwiftStyleFormat extends FormatMatch {

  /**
   * Set once any Pattern is added; together with the optional-block flag it makes addSignLiteral
   * defer sign handling to a look-ahead.
   */
  protected boolean _formatHasPattern;
  protected boolean _formatHasOptionalBlocks;

  /**
   * Marker states for reading a signed number; generateLookAhead emits literals only for N_SEEN,
   * N_GT_SEEN, LT_SEEN, LT_N_SEEN and SIGN_SEEN.
   */
  protected enum LookAheadState {
    MANDATORY,
    STARTED,
    N_SEEN,
    N_GT_SEEN,
    LT_SEEN,
    LT_N_SEEN,
    FINISHED,
    SIGN_SEEN,
  };

  protected SwiftStyleFormat(String format) {
    super(format);
    // Lines in these formats are always separated by carriage return plus line feed.
    setLineSeparator("\r\n");
  }

  /**
   * Reads the length part after a leading digit, e.g. "3!" gives min=max=3, "1-4" gives min 1 max
   * 4, "4*35" gives 4 lines of up to 35; a plain "6" gives min 1 max 6 and "0" gives min 0.
   */
  protected boolean constructValidPattern(char numericCharacterJustUsed, StringRMC rmc, FormatMatch.Block currentBlock) {

    int min=0,max=0,lines=0;
    max = parseInt(numericCharacterJustUsed, rmc);
    min = (max==0)?0:1;
    char ch = rmc.readChar();
    switch (ch) {
      case '!':
        min = max;
        ch = rmc.readChar();
        break;
      case '-':
        min=max;
        max = parseInt(rmc.readChar(), rmc);
        ch = rmc.readChar();
        // A range whose lower bound exceeds its upper bound, such as "5-2", makes the whole
        // pattern invalid.
        if (min > max) {
          return false;
        }
        break;
      case '*':
        lines = max;
        max = parseInt(rmc.readChar(), rmc);
        min = (max==0)?0:1;
        ch = rmc.readChar();
        break;
    }

    // The character after the length selects the type; -1 rejects the pattern without adding
    // anything to the block.
    int type = identifyType(ch,rmc);
    if (type == UNRECOGNIZED_FORMAT_TYPE) {
      return false;
    }

    // a fixed-length type 4096 is filled with spaces
    if (type == ALLOW_SPACE && min == max) {
      for (int x=0;x < max;x++) {
        currentBlock.add(new Literal(' '));
      }
    } else {
      currentBlock.add(new Pattern(min, max, 0, lines, type));
      _formatHasPattern = true;
    }

    return true;
  }


  /**
   * Records that the format has optional blocks before the block is closed, but only for blocks
   * that actually hold parts.
   */
  protected FormatMatch.Block delimitBlock(ArrayList<FormatMatch.Block> list, FormatMatch.Block current,
                                       boolean optional)
  {
    if (current.hasParts() && current._optional)
    {
      _formatHasOptionalBlocks = true;
    }

		return super.delimitBlock(list, current, optional);
  }


  protected FormatMatch.Literal addSignLiteral(FormatMatch.Block currentBlock, LookAheadState state) {

    if (_formatHasOptionalBlocks || _formatHasPattern) {
      // optional blocks or patterns make it hard to predict how to read the number
      // so let's defer the decision
      generateLookAhead(currentBlock, state);
      return null;
    }

    FormatMatch.Literal l = new FormatMatch.Literal('N');
    currentBlock._partList.add(l);
    return l;
  }


  protected void generateLookAhead(FormatMatch.Block currentBlock, LookAheadState state) {

    // add the marker literals for the current look-ahead state
    switch (state) {
      case N_SEEN:  currentBlock._partList.add(new FormatMatch.Literal('N')); break;
      case N_GT_SEEN: currentBlock._partList.add(new FormatMatch.Literal('N'));
                 currentBlock._partList.add(new FormatMatch.Literal('>'));break;
      case LT_SEEN: currentBlock._partList.add(new FormatMatch.Literal('<')); break;
      case LT_N_SEEN: currentBlock._partList.add(new FormatMatch.Literal('<'));
                 currentBlock._partList.add(new FormatMatch.Literal('N'));break;
      case SIGN_SEEN: currentBlock._partList.add(new FormatMatch.Literal('s'));break;
    }
  }
}
