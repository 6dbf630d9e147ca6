/*
 * Parses a Crest subfield format string into pattern blocks and matches message text against the
 * result. The constructor runs the inherited construction and then splits the same string into
 * mandatory runs and bracketed look-ahead blocks. Digits start length elements handled by
 * constructValidPattern, and other characters become literals; the finished blocks go to
 * interpretPattern. identifyType and charsetToRegExp turn type letters and charset bits into masks
 * and regular expressions. matchPatternPart reads message content one character at a time,
 * counting accepted characters per line, and returns a status. Upper-case type letters set a flag
 * that converters read through shiftsToUpperCase.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.SwiftStyleFormat;
import com.zenvavio.transformer.tbeans.swift.FormatMatchStatus;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

public class CrestFormat extends SwiftStyleFormat
  {
  /**
   * Set to true by identifyType for the type letters Q, W, X and Y and never cleared, so a single
   * such element makes the whole format report upper-case shifting.
   */
  private boolean _shiftToUpperCase;

  /**
   * Used with allowsType in matchPatternPart for characters that any of the W, X or Y sets
   * accepts, following the bit layout given in the charsetToRegExp comment.
   */
  private static final int ANY_CREST_CHARSET = 7;
  /**
   * Regular-expression fragments with metacharacters escaped: W_X_Y holds characters common to all
   * three sets, X_Y those the X and Y sets add, and X_ONLY those only the X set adds;
   * charsetToRegExp concatenates them.
   */
  private static final String W_X_Y = "+\\-:?().'/";
  private static final String X_Y = "=!\"%&*<>;#$@\\\\_{";
  private static final String X_ONLY = "\\[\\]^`}~";

  public CrestFormat(String format)
    {
    super(format); 
    constructCrestFormat(format);
    }
/**
*  Splits the format into mandatory blocks and bracketed look-ahead blocks,
*  then interprets the resulting block list.
**/    
  private void constructCrestFormat(String format)
    {
    // Holds finished blocks; currentBlock collects parts until a '[' or ']' closes it through
    // delimitBlock.
    ArrayList<FormatMatch.Block> blockList = new ArrayList();
    FormatMatch.Block currentBlock = new FormatMatch.Block(false);
    // MANDATORY means outside brackets, STARTED means just after '[', N_SEEN means an N directly
    // followed '[', and FINISHED means the look-ahead for this bracket has been generated.
    LookAheadState state = LookAheadState.MANDATORY;
    try
      {
      StringRMC rmc = new StringRMC(format);
      while (!rmc.readExhausted())
        {
        char ch = rmc.readChar();
        // constructValidPattern consumes the length element from rmc; a false result abandons the
        // parse, so interpretPattern is never called.
        if (Character.isDigit(ch))  // Must be length element
          {
          if (!constructValidPattern(ch, rmc, currentBlock))
            return;                                  // Error, so don't add to pattern
          continue;
          }
        switch (ch)
          {
          case 'N':
            // An N directly after '[' is held back as N_SEEN, so a following ']' turns it into a
            // sign literal. For "[N]", '[' closes the current block, 'N' sets N_SEEN, and ']'
            // calls addSignLiteral and returns to MANDATORY.
            switch (state)
              {
              case MANDATORY:
              case FINISHED:
                break;
              case STARTED:
                state = LookAheadState.N_SEEN;
                continue;
              // A second N after a held one, as in "[NN", first generates the look-ahead for the
              // held state and then adds the N as a literal.
              default:
                generateLookAhead(currentBlock, state);
                state = LookAheadState.FINISHED;
                break;
              }
            currentBlock.add(new FormatMatch.Literal(ch)); 
            continue;

          case '[':
            // Outside brackets, '[' closes the current block with true and opens a look-ahead. The
            // default case has no break, so it generates the look-ahead and then also sets
            // FINISHED.
            switch (state)
              {
              case MANDATORY:
                currentBlock = delimitBlock(blockList, currentBlock, true);               
                state = LookAheadState.STARTED;
                continue;
              default:
                generateLookAhead(currentBlock, state);
              case STARTED:
                state = LookAheadState.FINISHED;
                break;
              case FINISHED:
                break;
              }
            currentBlock.add(new FormatMatch.Literal(ch));                                // Any [ inside lookahead block is literal
            continue;

          case ']':
            // A ']' with no open bracket is an ordinary literal.
            if (state == LookAheadState.MANDATORY)
              {
              currentBlock.add(new FormatMatch.Literal(ch)); 
              continue;
              }
            // A held N becomes a sign literal; otherwise generateLookAhead receives whatever the
            // state is. The block is then closed with false and the state reset.
            if (state == LookAheadState.N_SEEN)
              addSignLiteral(currentBlock, state);
            else
              generateLookAhead(currentBlock, state);
            currentBlock = delimitBlock(blockList, currentBlock, false);               
            state = LookAheadState.MANDATORY; // Default state
            continue;

          default:                            // Will always be literal in this context
            // The first ordinary character inside a bracket generates the look-ahead and marks the
            // bracket FINISHED; later characters are just literals.
            switch (state)
              {
              case MANDATORY:
              case FINISHED:
                break;
              default:
                generateLookAhead(currentBlock, state);
                state = LookAheadState.FINISHED;
                break;
              }
            currentBlock.add(new FormatMatch.Literal(ch));
            continue;
          }
        } 
      }
    catch (ReadableMessageContent.UnderflowException ex)
      {
      // Running out of format text in the middle of an element abandons the parse without
      // interpreting anything.
      return;
      }

    // An unclosed bracket, such as a format ending in "[N", leaves the state at N_SEEN, so nothing
    // is interpreted.
    if (state != LookAheadState.MANDATORY)   // Invalid state at end of pattern
      return;
    if (currentBlock.hasParts())             // Put the final block on the list
      {
      currentBlock.finalise();
      blockList.add(currentBlock);
      }
    // An empty format produces no blocks and is never interpreted.
    if (blockList.size() > 0)
      interpretPattern(blockList.toArray(new FormatMatch.Block[blockList.size()]));
    }


  /**
   * Maps a format type letter to an allowance mask. The numeric masks are used as given, and the
   * upper-case forms of q, w, x and y also set _shiftToUpperCase. Unknown letters return
   * UNRECOGNIZED_FORMAT_TYPE.
   */
  @Override
  protected int identifyType(char ch, StringRMC rmc)
    {
    switch (ch)
      {
      case 'd':
        return 33536;

      case 'n':
        return 33024;

      // For "an", the 'n' is consumed and ALLOW_DIGITS is added. For "a3", skipChars(-1) pushes
      // '3' back so the caller reads it next.
      case 'a':  // All possible, but may be followed by 'n'
          {
          int type = ALLOW_UPPER_CASE;
          if (!rmc.readExhausted())
            {
            try
              {
              char c = rmc.readChar();
              if (c == 'n')
                type |= ALLOW_DIGITS;
              else
                rmc.skipChars(-1);
              }
            catch (ReadableMessageContent.UnderflowException ex) {}
            }
          return type;
          }
      case 'q':
        return 481;

      case 'Q':
        _shiftToUpperCase = true; return 465;

      case 'w':
        return 353;

      case 'W':
        _shiftToUpperCase = true; return 337;

      case 'x':
        return 354;

      case 'X':
        _shiftToUpperCase = true; return 338;

      case 'y':
        return 356;       

      case 'Y':
        _shiftToUpperCase = true; return 340;

      case 'S':
        return 8512;

      default:
        return UNRECOGNIZED_FORMAT_TYPE;
      }
    }
/**
* Convert character set type into regular expressions.
*     Bit 1 set: Crest W-type characters.
*     Bit 2 set: Crest X-type characters.
*     Bit 4 set: Crest Y-type characters.
*     All other combinations return the empty string.
**/  
  @Override
  protected String charsetToRegExp(int type)
    {
    // Only the first matching bit counts, checked in the order W, X, Y. Any type with the W bit
    // yields only W_X_Y, even if X is also set. X without W yields all three fragments, and Y
    // alone yields W_X_Y plus X_Y.
    StringBuilder sb = new StringBuilder();
    if ((type & ALLOW_CHARSET_W) == ALLOW_CHARSET_W)
      sb.append(W_X_Y);
    else if ((type & ALLOW_CHARSET_X) == ALLOW_CHARSET_X)
      {
      sb.append(W_X_Y);
      sb.append(X_Y);
      sb.append(X_ONLY);
      }
    else if ((type & ALLOW_CHARSET_Y) == ALLOW_CHARSET_Y)
      {
      sb.append(W_X_Y);
      sb.append(X_Y);      
      }
    else
      return "";         // Failure!

    return sb.toString();
    }
  
  @Override
  public boolean shiftsToUpperCase()
    {
    // CurrencyConverter reads this flag to upper-case values in both directions.
    return _shiftToUpperCase;
    }
  
  @Override
  protected FormatMatch.ValidNumeric checkSingleNumericPattern(int seek)
    {
    // Delegates to the inherited overload with the Crest sign type.
    return checkSingleNumericPattern(seek, true, FormatMatch.SignType.CREST);
    }
  
  /**
  *  Reads as many characters as the pattern part accepts and reports the
  *  outcome of the match.
  **/
  @Override
  public FormatMatchStatus matchPatternPart(FormatMatch.Pattern pattern, ReadableMessageContent rmc, FormatMatch.SpecialDelimit delimit, 
                                                               String[] codes) throws CharacterCodingException 
    {
    // seen counts accepted characters on the current line and is reset at each line break in
    // multi-line patterns; line counts from 1. The three flags feed the checks after the loop.
    int seen             = 0;
    int line             = 1;
    boolean decimalSeen  = false;
    boolean spaceSeen    = false;
    boolean nonSpaceSeen = false;
    boolean looking      = true;

    // Marks where the field starts, so the codes check can peek at the whole prefix read so far.
    int startPos         = rmc.getPosition();
    while (looking && !rmc.readExhausted())
      {
      char ch = rmc.readChar();
      // ASCII below 0x7F is judged by character class. Everything else, including 0x7F itself, is
      // accepted only in X-type fields through validXCharacter.
      if (ch < 0x7F)
        {
        switch (ch)
          {
          case '\r':
            // A CR at the very end of input stops the field; the common step below then unreads
            // the CR.
            if (rmc.readExhausted())
              looking = false;
            else
              {
              char look = rmc.readChar();
              if (look == '\n')
                {
                // In single-line X fields, CRLF counts as two characters if it fits. With seen 9
                // and maximum 10, 11 is over the limit: the LF is unread here and the CR below, so
                // the field ends before the CR.
                if (pattern.isSingleLine())
                  {
                  if (pattern.allowsType(ALLOW_CHARSET_X) && ((seen + 2) <= pattern.maximumLength()))
                    seen += 2;
                  else
                    {
                    rmc.skipChars(-1);
                    looking = false;
                    }
                  }
                else
                  {
                  // Each new line resets seen to 0. On the last allowed line, a CRLF at the very
                  // end of input is left unread, while a CRLF followed by more data is
                  // EXCESSIVE_SUBFIELD.
                  if (line < pattern.maxLines())   // More lines allowed
                    {
                    line++;
                    seen = 0;
                    }
                  else if (rmc.readExhausted())
                    {
                    rmc.skipChars(-1);
                    looking = false;
                    }
                  else
                    return FormatMatchStatus.EXCESSIVE_SUBFIELD;
                  }
                }
              else
                {
                // For a CR not followed by LF, the peeked character is unread here and the CR
                // below, so the field ends before the CR.
                rmc.skipChars(-1);   // only \r
                looking = false;
                }
              }
            break;
            
          case ' ':  
            if (pattern.allowsType(8199))
              seen++;
            else
              looking = false;
            break;

          case 'a': case 'b': case 'c': case 'd': case 'e': case 'f': case 'g':
          case 'h': case 'i': case 'j': case 'k': case 'l': case 'm': case 'n':
          case 'o': case 'p': case 'q': case 'r': case 's': case 't': case 'u':
          case 'v': case 'w': case 'x': case 'y': case 'z': 
            if (pattern.allowsType(48))
              seen++;
            else
              looking = false;
            break;

          case 'A': case 'B': case 'C': case 'D': case 'E': case 'F': case 'G':
          case 'H': case 'I': case 'J': case 'K': case 'L': case 'M': case 'N':
          case 'O': case 'P': case 'Q': case 'R': case 'S': case 'T': case 'U':
          case 'V': case 'W': case 'X': case 'Y': case 'Z': 
            if (pattern.allowsType(ALLOW_UPPER_CASE))
              seen++;
            else
              looking = false;
            break;

          case '0': case '1': case '2': case '3': case '4': 
          case '5': case '6': case '7': case '8': case '9':
            if (pattern.allowsType(ALLOW_DIGITS))
              seen++;
            else
              looking = false;
            break;
                      
          case ',':
            if (pattern.allowsType(ALLOW_DECIMAL))
              {
              // In decimal fields a leading comma is BAD_AMOUNT, and a second comma ends the field
              // unread. For "12,5,7", the field is "12,5".
              if (seen == 0)
                return FormatMatchStatus.BAD_AMOUNT;
              if (decimalSeen)   // No more after one decimal point
                looking = false;
              else
                {
                decimalSeen = true;
                seen++;
                }
              }
            else if (pattern.allowsType(ANY_CREST_CHARSET))
              seen++;
            else
              looking = false;
            break;
            
          case '/':
            if (pattern.allowsType(ANY_CREST_CHARSET))
              {
              // Q-check fields reject a leading slash. With DOUBLE_SLASH delimiting or Q-check,
              // the next character is peeked and pushed back; if it is also '/', the field ends
              // before the first slash, leaving "//" unread.
              if (pattern.allowsType(CHECK_CHARSET_Q) && (seen == 0))
                return FormatMatchStatus.SLASH_DELIMIT;
              
              if (((delimit == FormatMatch.SpecialDelimit.DOUBLE_SLASH) || pattern.allowsType(CHECK_CHARSET_Q)) && 
                  !rmc.readExhausted())
                {
                char look = rmc.readChar();
                rmc.skipChars(-1);
                if (look == '/')
                  {
                  looking = false;  // Single only, look out for double
                  break;
                  }
                }
              seen++;
              }
            else
              looking = false;
            break;
            
          case '=': case '!': case '"': case '%': case '&': case '*': 
          case '<': case '>': case ';': case '#': case '$': case '@': 
          case '\\': case '_': case '{':
            if (pattern.allowsType(6))
              seen++;
            else
              looking = false;
            break;

          case '[': case ']': case '^': case '`': case '}': case '~':
            if (pattern.allowsType(ALLOW_CHARSET_X))
              seen++;
            else
              looking = false;
            break;

          case '+': case '-': case ':': case '?': case '(': case ')': 
          case '.': case '\'':
            if (pattern.allowsType(ANY_CREST_CHARSET))
              seen++;
            else
              looking = false;
            break;

          default:
            looking = false;
            break;
          }
        }
      else if (!(pattern.allowsType(ALLOW_CHARSET_X) && validXCharacter(ch))) 
        looking = false;
      else 
        seen++;
      // A rejected character is unread here, so the position stays just after the last accepted
      // character.
      if (!looking)
        rmc.skipChars(-1);
      else
        {
        if (ch == ' ')
          spaceSeen = true;
        else
          nonSpaceSeen = true;
        if (pattern.isSingleLine())
          {
          // When possibleEntry rejects the text read so far, the last character is unread and
          // uncounted, which ends the field at the longest prefix it accepted.
          if (codes != null)
            {
            String soFar = rmc.peekString(startPos, rmc.getPosition());
            if (!possibleEntry(soFar, codes))
              {
              rmc.skipChars(-1);
              seen--;
              looking = false;
              }
            }
          // Reaching maximumLength ends the field without error.
          if (seen == pattern.maximumLength())
            looking = false;
          }
        else
          {
          if (line == pattern.maxLines())
            {
            if (seen == pattern.maxLineLength())
              looking = false;
            }
          else if (seen > pattern.maxLineLength())
            {
            rmc.skipChars(-1);
            return FormatMatchStatus.SUBFIELD_TOO_LONG;
            }
          }
        }
      }
    // A short first line is SUBFIELD_TOO_SHORT if input ran out, CHARACTER_UNEXPECTED if nothing
    // was accepted, and CHARSET_ERROR otherwise. A later line with nothing accepted is
    // CHARACTER_UNEXPECTED.
    if (line == 1)
      {
      if (seen < pattern.minimumLength())
        {
        if (rmc.readExhausted())
          return FormatMatchStatus.SUBFIELD_TOO_SHORT;
        if (seen == 0)
          return FormatMatchStatus.CHARACTER_UNEXPECTED;
        return FormatMatchStatus.CHARSET_ERROR;          
        }
      }
    else if (seen == 0)
      return FormatMatchStatus.CHARACTER_UNEXPECTED;
    
    // A field that allows decimals must contain exactly the one comma the loop accepts.
    if (pattern.allowsType(ALLOW_DECIMAL) && !decimalSeen)
      return FormatMatchStatus.BAD_DECIMAL;
    
    // Spaces must be all or nothing: a field mixing spaces and other characters is rejected, while
    // all-space or space-free fields pass.
    if (pattern.allowsType(ALLOW_ALL_SPACE) && spaceSeen && nonSpaceSeen)
       return FormatMatchStatus.EMBEDDED_SPACES;
    
    // Trailing slash is rejected; peekChar takes an absolute position, so the field's last
    // character is at the current position less one.
    if (pattern.allowsType(CHECK_CHARSET_Q) && (seen > 0) && (rmc.peekChar(rmc.getPosition() - 1) == '/'))
      return FormatMatchStatus.SLASH_DELIMIT;
        
    return FormatMatchStatus.OK;
    }
/**
*  Non-ASCII characters accepted in X-type fields.
**/
  private boolean validXCharacter(char ch)
    {
    // Accepts 0xA1 to 0xFF, which excludes 0xA0, plus a fixed list of other code points.
    if (ch > 0x00A0 && ch < 0x0100)
      return true;
    
    switch(ch)
      {                    
      case '\u201A': case '\u0192': case '\u201E':
      case '\u2026': case '\u2020': case '\u2021': case '\u02C6':
      case '\u2030': case '\u0160': case '\u2039': case '\u0152':
      case '\u2018': case '\u2019':
      case '\u2022': case '\u2013': case '\u2014':
      case '\u02DC': case '\u2122': case '\u0161': case '\u203A':
      case '\u0153': case '\u0178': 
        return true;                   
      default:
        return false;      
      }
    }
  
  @Override
  protected String getFormatsValidationError()
    {
    return "invalid Crest subfield pattern";
    }  
  }
