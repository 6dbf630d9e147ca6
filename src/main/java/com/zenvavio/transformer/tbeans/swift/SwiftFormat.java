package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.tbeans.DefinedPosition;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.SwiftStyleFormat;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

/**
* Superclass for Swift format patterns. This class defines methods for parsing Swift format strings,
* for validating Swift input and for formatting Swift output.
*
* @see FormatMatch
* see SwiftFormat2006
* see SwiftFormat2007
*/

// WARNING
// There is a mixture of ASCII and UNICODE in the parsing that follows, in keeping with the Swift specification.

public abstract class SwiftFormat extends SwiftStyleFormat
{
	// Decimal point can be either a comma or a full stop
	private char _decimalMark = ',';
	private int _underscoreAllowedBy;						// Type bits for which underscore is allowed, depending on Swift release
// --------------------------------------------------------------
//	C L A S S      V A R I A B L E S 
// --------------------------------------------------------------

		private static final int ANY_SWIFT_CHARSET  = 14;	// The x, y and z character set type bits combined
		private static final String ALL      = " +\\-:?(),.'/";						// Special characters allowed in x, y and z character sets.
		private static final String Y_Z   = "=!\"%&*<>;";								// Special characters allowed in y and z character sets.
		private static final String Z_ONLY    = "{@#\\n";						// Special characters allowed only in the z character set.
		
// --------------------------------------------------------------
//	C O N S T R U C T O R
// --------------------------------------------------------------
	/**
	 * Create a new Swift format type pattern.
	 * 
	 * @param format The Swift pattern specification.
	 * @param underscoreAllowed The type bits of the character sets in which the underscore character is allowed;
	 * 			zero means underscore is not allowed
	 */
	protected SwiftFormat( String format, int underscoreAllowed )
	{
		super( format );
		
		// Parse the pattern before the underscore rule is stored, so nothing reached from the
		// parse can use that rule; it only affects matching later.
		constructSwiftFormat(format );
		_underscoreAllowedBy = underscoreAllowed;
	}
	
	/* Provide the character that is to be used as the decimal point when outputting swift numerals.
	* @param mark Either a comma or full stop - ',' or '.'
	*/
	public void setDecimalMark( char mark )
	{
		_decimalMark = mark;
	}
	
	/* Find which character is being used as the decimal point when outputting swift numerals.
	*/
	public char getDecimalMark()
	{
		return _decimalMark;
	}
	
// --------------------------------------------------------------
//	I N S T A N C E   M E T H O D S 
// --------------------------------------------------------------
	/**
	 * Converts the swift format pattern to a <code>FieldFormat</code> pattern specification.
	 */
	private void constructSwiftFormat( String format )
	{
		// Blocks are collected in order and alternate between mandatory and optional ('[' ... ']')
		// parts. The state tracks whether we are inside an optional block and how far a sign
		// look-ahead such as [N], [N>] or [<N] has got.
		ArrayList<FormatMatch.Block> blockList = new ArrayList<FormatMatch.Block>();
		FormatMatch.Block currentBlock = new FormatMatch.Block( false );
		SwiftStyleFormat.LookAheadState state = SwiftStyleFormat.LookAheadState.MANDATORY;

		try
		{
			StringRMC rmc = new StringRMC( format );
			while ( !rmc.readExhausted() )
			{
				char ch = rmc.readChar();
				if ( !Character.isDigit( ch ) )
				{
					switch ( ch )
					{
					case '<':
						switch ( state )
						{
						// Outside a look-ahead '<' is a literal
						case MANDATORY:
						case FINISHED:
							break;
	
						case STARTED:
							state = SwiftStyleFormat.LookAheadState.LT_SEEN;
							// Keep '<' back for now: it may be the start of a "[<N]" sign
							// receiver, so it is not yet a literal.
							continue;
	
						default:
							// The look-ahead prefix was not a sign marker, so the characters held
							// back are written out as literals first, then this one.
							generateLookAhead( currentBlock, state );
							state = SwiftStyleFormat.LookAheadState.FINISHED;
						}
						currentBlock.add( new FormatMatch.Literal( ch ));
						continue;		// out of switch
	
					case '>':
						switch ( state )
						{
						case MANDATORY:
						case FINISHED:		// Treat '>' as a literal
							break;
	
						case N_SEEN:
							state = SwiftStyleFormat.LookAheadState.N_GT_SEEN;
							continue;
	
						default:
							generateLookAhead( currentBlock, state );
							state = SwiftStyleFormat.LookAheadState.FINISHED;
						}
						currentBlock.add( new FormatMatch.Literal( ch ));
						continue;		// out of switch
	
					case 'N':
						switch ( state )
						{
						case MANDATORY:			// Process 'N' as a literal
						case FINISHED:
							break;
						case STARTED:
							state = SwiftStyleFormat.LookAheadState.N_SEEN;
							continue;
						case LT_SEEN:
							state = SwiftStyleFormat.LookAheadState.LT_N_SEEN;
							continue;
						default:
							generateLookAhead( currentBlock, state );
							state = SwiftStyleFormat.LookAheadState.FINISHED;
						}
						currentBlock.add( new FormatMatch.Literal( ch ));
						continue;		// out of switch
	
					case '[':			// Start of an optional block
						switch ( state )
						{
						case MANDATORY:
							// The mandatory block closes here; everything up to the matching ']'
							// goes in a new optional block.
							currentBlock = delimitBlock( blockList, currentBlock, true );
							state = SwiftStyleFormat.LookAheadState.STARTED;
							continue;
	
						default:
							generateLookAhead( currentBlock, state );
							// Fallthrough...
						case STARTED:		// Nested '[' is a literal
							state = SwiftStyleFormat.LookAheadState.FINISHED;
						case FINISHED:		// Nested '[' is a literal
						}
						currentBlock.add( new FormatMatch.Literal( ch ));
						continue;		// out of switch
	
					case ']':			// End of an optional block
						switch ( state )
						{
						case MANDATORY:		// ']' outside an optional block is a literal
							currentBlock.add( new FormatMatch.Literal( ch ));
							continue;
						case N_SEEN:
							// A plain [N] is an ordinary optional sign literal, with no transmit
							// or receive role.
							addSignLiteral( currentBlock, state );
							break;
	
						case N_GT_SEEN:
						{
							FormatMatch.Literal l = addSignLiteral( currentBlock, state );
							if ( l != null )
							{
								// [N>] marks the sign this pattern sends out; getCoreString relies
								// on it being the first four characters of the pattern.
								_magicSign = l;
								currentBlock._containsMagicSign = true;
								_signTransmitter = true;
							}}
							break;
	
						case LT_N_SEEN:
						{
							FormatMatch.Literal l = addSignLiteral( currentBlock, state );
							if ( l != null )
								_signReceiver = true;
						}
						break;
	
						default:
							generateLookAhead( currentBlock, state );
						}
						// Any ']' that closes an optional block goes back to MANDATORY, including
						// one that ends a look-ahead.
						currentBlock = delimitBlock( blockList, currentBlock, false );
						state = SwiftStyleFormat.LookAheadState.MANDATORY;
						continue;		// out of switch
	
					default:			// Any other character
						switch ( state )
						{
						case MANDATORY:
						case FINISHED:	// Not looking ahead
							break;
						default:
							generateLookAhead( currentBlock, state );
							state = SwiftStyleFormat.LookAheadState.FINISHED;
						}
						currentBlock.add( new FormatMatch.Literal( ch ));
						continue;		// out of switch
	
					}		// checking allowed patterns
				}
				// First character of numeric is a digit
				if ( !constructValidPattern( ch, rmc, currentBlock ))	// Signal error if format exhausted early
					return;
			} // While more format
		}
		catch ( ReadableMessageContent.UnderflowException u )
		{
			return;		// format exhausted early
		}
		// An unclosed '[' at the end leaves the pattern uninterpreted, just as a format that ends
		// early does.
		if ( state != SwiftStyleFormat.LookAheadState.MANDATORY )
			return;		// bad pattern
		if ( currentBlock.hasParts() )
		{
			currentBlock.finalise();
			blockList.add( currentBlock );
		}
		if ( blockList.size() > 0 )
			interpretPattern( blockList.toArray( new FormatMatch.Block[ blockList.size()] ));
	}
	


// --------------------------------------------------------------
//	O V E R R I D E S
// --------------------------------------------------------------

	/**
	 * Obtain the pattern without leading or trailing delimiter
	 */
	@Override
	public String getCoreString()
	{
		String delim = getLeadingDelimiter();
		int head = delim == null ? 0 : delim.length();
		if ( _magicSign != null && _signTransmitter )
			head += 4;		// [N>] - always at start of pattern
		delim = getTrailingDelimiter();
		String original = toString();
		int tail = delim == null
				 ? original.length()
				 : original.length() - delim.length();
		return original.substring( head, tail );
	}


	/**
	 * Identify the type of a Swift format pattern "element".
	 */
	@Override
	protected int identifyType( char ch, StringRMC rmc )
	{
		// The results are bit sets combined from the same bits that matchPatternPart tests: 2, 4
		// and 8 are the x, y and z character sets, 32 lower case, 64 upper case, 256 digits, 512
		// decimal mark, 1024 hex letters A-F, 2048 sign and 4096 space. For example 'c' = 64 | 256
		// = 320.
		switch ( ch )
		{
		case 'A':			// Upper and lower case letters
			return 96;
		case 'B':			// Alphanumeric
			return 352;
		case 'a':			// Upper case letters
			return 64;
		case 'c':			// Upper case letters and digits
			return 320;
		case 'd':			// Swift decimal amount
			return 33536;
		case 'e':			// Space
			return 4096;
		case 'h':			// Swift hexadecimal
			return 34048;
		case 'n':			// Swift digits
			return 33024;
		case 's':			// Sign
			return 2048;
		case 'x':
			return 354;
		case 'y':
			return 324;
		case 'z':
			return 360;
				
		default:
			return -1;
		}
	}

	/**
	 * Obtain the regular expression characters that define this character set.
	 */
	@Override
	protected String  charsetToRegExp( int type )
	{
		// The x test comes first, so a type that also has a y or z bit gets only the x characters.
		if ( ( type & 2 ) == 2 )
			return ALL;
		else if ( ( type & 4 ) == 4 )
			return ALL + Y_Z;
		else if ( ( type & 8 ) == 8 )
		{
			StringBuilder sb = new StringBuilder();
			sb.append( ALL );
			sb.append( Y_Z );
			sb.append( Z_ONLY );

			// Only the z set can get an underscore here. SwiftFormat2007 passes 8 for this;
			// SwiftFormat2006 passes 0, which never allows it.
			if ( allowUnderscore( type ))
				sb.append("_");

			return sb.toString();
		}
		else
			return "";
	}

	/**
	 * Check for properly formed numeric.
	 */
	@Override
	protected FormatMatch.ValidNumeric checkSingleNumericPattern( int seek )
	{
		return checkSingleNumericPattern( seek, true, FormatMatch.SignType.SWIFT );
	}

	/**
	 * Test whether the underscore character is allowed for the type.
	 */
	private boolean allowUnderscore( int type )
		{ return ( type & _underscoreAllowedBy ) != 0; }


	/**
	 * PRE-CONDITION: At least one character available. Current position is the first character to test.
	 * POST-CONDITION: position is after the last character that matched the field defined by the type.
	 * Returns the first cause of a failure, or OK if the field matched.
	 */
	@Override
	public FormatMatchStatus matchPatternPart( FormatMatch.Pattern p, ReadableMessageContent rmc, FormatMatch.SpecialDelimit delimit, String[] codes )
		throws CharacterCodingException
	{
		// seen counts the characters on the current line and goes back to 0 at each new line of a
		// multi-line field.
		int seen = 0;

		int line = 1;
		boolean decimalSeen = false;
		boolean looking = true;
		int startPos = rmc.getPosition();

		while ( looking  &&  !rmc.readExhausted() )
		{
			char ch = rmc.readChar();
			switch ( ch )
			{
			case '\r':
				if ( rmc.readExhausted() )
				{
					looking = false;
					break;
				}
				char look = rmc.readChar();
				if ( look == '\n' )
				{
					if ( delimit == FormatMatch.SpecialDelimit.LINE_BREAK )
					{
						// Push back only the '\n'; the '\r' is pushed back below once looking is
						// false, so the line break is left for the delimiter.
						rmc.skipChars( -1 );
						looking = false;
					}
					// can have 'NNNN\r\nNNNN'
					else if ( p.isSingleLine() )
					{
						if ( p.allowsType( 8 ))
						{
							// In a z field a CRLF counts as two characters toward the maximum
							// length.
							if ( seen + 2 <= p.maximumLength() )
								seen += 2;
							else
							{
								rmc.skipChars( -1 );
								looking = false;
							}
						}
						else
						{
							rmc.skipChars( -1 );
							looking = false;
						}
					}
					else if ( line < p.maxLines() )
					{
						++line;
						seen = 0;
					}
					else if ( rmc.readExhausted() )
					{
						rmc.skipChars( -1 );
						looking = false;
					}
					else
						return FormatMatchStatus.EXCESSIVE_SUBFIELD;
				}
				else
				{	// Check for cr(lf)
					rmc.skipChars( -1 );
					looking = false;
				}
				break;

			case ' ':
				// 4110 = space(4096) | x, y and z (14).
				if ( p.allowsType( 4110 ))
					++seen;
				else
					looking = false;
				break;

			case '=':
			case '!':
			case '"':
			case '%':
			case '&':
			case '*':
			case '<':
			case '>':
			case ';':
				if ( p.allowsType( 12 ))
					++seen;
				else
					looking = false;
				break;

			case '{':
			case '@':
			case '#':
				if ( p.allowsType( 8 ))
					++seen;
				else
					looking = false;
				break;

			case '\'':
			case '(':
			case ')':
			case ':':
			case '?':
				if ( p.allowsType( ANY_SWIFT_CHARSET ))
					++seen;
				else
					looking = false;
				break;

			case '+':
			case '-':
				// 2062 = sign(2048) | x, y and z (14).
				if ( p.allowsType( 2062 ))
					++seen;
				else
					looking = false;
				break;

			case ',':
			case '.':
				// If numerics always take ',' for a decimal point then a following ',' really is a delimiter
				if ( p.allowsType( 512 ) && _decimalMark == ch )
				{
					if ( seen == 0 )
						return FormatMatchStatus.BAD_AMOUNT;
					if ( decimalSeen )
						looking = false;
					else
					{
						decimalSeen = true;
						++seen;
					}
				}
				else if ( p.allowsType( ANY_SWIFT_CHARSET ))
					++seen;
				else
					looking = false;
				break;

			case '/':
				if ( p.allowsType( ANY_SWIFT_CHARSET ))
				{
					// When "//" ends a field, peek at the next character and push it back, so a
					// single '/' is still matched as data.
					if ( delimit == FormatMatch.SpecialDelimit.DOUBLE_SLASH && !rmc.readExhausted() )
					{
						char nextChar = rmc.readChar();
						rmc.skipChars( -1 );
						if ( nextChar == '/' )
							looking = false;
						else
							++seen;
					}
					else
						++seen;
				}
				else
					looking = false;
				break;

			case '_':
				if ( allowUnderscore( p._type ))
					++seen;
				else
					looking = false;
				break;

			case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
				// 1088 = upper case(64) | hex letters A-F(1024).
				if ( p.allowsType( 1088 ))
					++seen;
				else
					looking = false;
				break;

			case 'G': case 'H': case 'I': case 'J': case 'K': case 'L':
			case 'M': case 'N': case 'O': case 'P': case 'Q': case 'R':
			case 'S': case 'T': case 'U': case 'V': case 'W':
			case 'X': case 'Y': case 'Z':
				if ( p.allowsType( 64 ))
					++seen;
				else
					looking = false;
				break;

			case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
			case 'g': case 'h': case 'i': case 'j': case 'k': case 'l':
			case 'm': case 'n': case 'o': case 'p': case 'q': case 'r':
			case 's': case 't': case 'u': case 'v': case 'w':
			case 'x': case 'y': case 'z':
				if ( p.allowsType( 32 ))
					++seen;
				else
					looking = false;
				break;

			case '0': case '1': case '2': case '3': case '4':
			case '5': case '6': case '7': case '8': case '9':
				if ( p.allowsType( 256 ))
					++seen;
				else
					looking = false;
				break;

			default:
// Any other character terminates the field - it never matches anything in the pattern.
				looking = false;
				break;
			}
			if ( !looking )
				rmc.skipChars( -1 );	// push back the char which wasn't matched
			else if ( p.isSingleLine() )
			{
				if ( codes != null )
				{
					// With a code list, stop as soon as the text read so far can no longer start
					// any of the codes.
					String soFar = rmc.peekString( startPos, rmc.getPosition() );
					if ( !possibleEntry( soFar, codes ))
					{
						rmc.skipChars( -1 );			// code is no longer possible
						seen--;
						looking = false;
					}
				}
				if ( seen == p.maximumLength() )
					looking = false;

			}
			else if ( line == p.maxLines() )
			{
				if ( seen == p.maxLineLength() )
					looking = false;
			}
			else if ( seen > p.maxLineLength() )
			{	// If not on last line of multiLine then can't have extra characters
				rmc.skipChars( -1 );
				return FormatMatchStatus.SUBFIELD_TOO_LONG;
			}
		}
		// Done looking - check line completed with adequate length
		if ( line == 1 )
		{
			if ( seen < p.minimumLength() )
			{
				// Too short at the end of input means a short subfield. Otherwise the character
				// that stopped matching is reported: unexpected if nothing matched, a charset
				// error if some did.
				if ( rmc.readExhausted() )
					return FormatMatchStatus.SUBFIELD_TOO_SHORT;
				else if ( seen == 0 )
					return FormatMatchStatus.CHARACTER_UNEXPECTED;
				else
					return FormatMatchStatus.CHARSET_ERROR;
			}
		}
		else
		{	// Multi-line
			if ( seen == 0 )			// Line with no characters!
				return FormatMatchStatus.CHARACTER_UNEXPECTED;
			// Else last line may be any length - no need to check
		}
	
		// A decimal amount must contain a decimal mark
		if ( p.allowsType( 512 ) && !decimalSeen )
			return FormatMatchStatus.BAD_DECIMAL;

		return FormatMatchStatus.OK;
	}


	/**
	 * Match a qualifier at the current position.
	 * @return ok if this pattern is syntactically valid and matches the characters at the location in the sequence.
	 */
	public FormatMatchStatus parseQualifier( ReadableMessageContent rmc ) throws CharacterCodingException
	{
		// Qualifiers are matched to the end of the sequence with no special delimiter and no code
		// list.
		return parseMatch( rmc, false, DefinedPosition.END_OF_SEQUENCE, -1, true, FormatMatch.SpecialDelimit.NONE, null, false );
	}

	@Override
	protected String getFormatsValidationError()
		{ return "invalid SWIFT subfield pattern"; }
}
