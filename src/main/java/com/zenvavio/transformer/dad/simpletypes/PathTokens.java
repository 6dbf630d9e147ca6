package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.util.OffsetCharSequence;

/**
 * Splits a predicate expression into operands, operator and trailing text
 */
public class PathTokens {

    /**
     * Indices of the operands
     */
    public static final int[] OPERAND_NUMS = {0, 1};

    static final short TOKEN_OPERAND_1 = 0;
    static final short TOKEN_OPERAND_2 = 1;
    static final short TOKEN_OPERATOR = 2;
    /**
     * Trailing text is everything after the second operand, taken verbatim.
     */
    static final short TOKEN_TRAILING = 3;   // Note that for this the valueString will contain the entire thing, not just stuff which is trimmed

    OffsetCharSequence _charSequence;
    public OffsetCharSequence [] _operand = new OffsetCharSequence[OPERAND_NUMS.length];
    boolean [] _quoted = new boolean[OPERAND_NUMS.length];
    char [] _quoteChar = new char[OPERAND_NUMS.length];
    OffsetCharSequence _operator;
    OffsetCharSequence _trailing;

    short _highestToken;
    short _currentToken;

    String _syntaxValidationMessage;

    PathTokens(CharSequence charSequence) {
        // Wrapping at offset 0 keeps adjusted offsets in error messages equal to positions in the
        // given text.
        _charSequence = charSequence instanceof OffsetCharSequence ? (OffsetCharSequence) charSequence : ((OffsetCharSequence.asAdjustedString(charSequence.toString(), 0)));
        parse();
    }

    private void parse() {
        int len = _charSequence.length();
        _currentToken = TOKEN_OPERAND_1;
        int startOfPiece = 0;

        char quoteChar = 0;
        boolean consecutiveQuote = false;
        // Leading spaces before any token are skipped and do not count towards its start offset.
        boolean swallowWhiteSpace = true; // Means we are not yet in a "piece" which we want to record. Busy with initial spaces before it
        int squareBracketDepth = 0;
        int squareBracketOffset = -1;           // Offset of the outermost unmatched '['
        boolean bracketOpen = false;
        String pleaseSpecify = "- Please Specify -";
        int pleaseSpecifyLen = pleaseSpecify.length();
        char pleaseSpecifyStart = pleaseSpecify.charAt(0);
        StringBuilder sb = new StringBuilder();
        // Parsing stops at the first syntax error, leaving later fields unset.
        for (int offset = 0; offset < len && _syntaxValidationMessage == null; offset++) {
            char c = _charSequence.charAt(offset);
            if (swallowWhiteSpace && c == ' ')
                continue;
            boolean endOfPiece = false;
            // A token's start is fixed at the first non-skipped character read after the token
            // changes.
            if (_highestToken != _currentToken) {   // Means we have cycled from one token to the next
                startOfPiece = offset;                      // Update the offset of the start of each token
                _highestToken = _currentToken;
            }
            switch (_currentToken) {
                case TOKEN_OPERAND_1:
                    case TOKEN_OPERAND_2:
                    if (c == '\'' || c == '"') {
                        // A quote opens a quoted operand only as its first character; one
                        // appearing later is ordinary text.
                        if (quoteChar == 0 && sb.length() == 0) { // If we have a quote as first character it must be treated as a quote
                            quoteChar = c;
                            _quoteChar[_currentToken] = c;
                            _quoted[_currentToken] = true;
                            swallowWhiteSpace = false;
                            continue;
                        } else if (c == quoteChar) {    // If we have a quote when already busy in quotes I.e. the same quoteChar as the first one
                            if (consecutiveQuote) {     // Second quote of a doubled pair
                                consecutiveQuote = false;
                            } else if (offset < len - 1 && _charSequence.charAt(offset + 1) == c){
                                consecutiveQuote = true;
                                continue;                       // We then swallow the double quote, i.e. treat it as a single quote
                            } else {
                                endOfPiece = true;              // If we have a single quote, it needs to mean the end of a quoted section
                            }
                        }

                    } else if (c == ' ' && !_quoted[_currentToken] && squareBracketDepth == 0 && !bracketOpen) {
                        // Outside quotes and brackets a space ends the operand, so spaces inside
                        // [...] or (...) stay in it.
                        endOfPiece = true;          // Tokens can only contain spaces if they are quoted
                    } else if (isOperatorChar(c) && !_quoted[_currentToken] && squareBracketDepth == 0 && !bracketOpen) {
                        endOfPiece = true;
                        // For operators we don't want to swallow the operator character, so we force the offset back, so that it is read again as part of the operator token
                        if (_currentToken == TOKEN_OPERAND_1)
                            offset--;
                    } else if (!_quoted[_currentToken]) {
                        // Inside an open parenthesis, brackets and a nested '(' are rejected.
                        if (bracketOpen && (c == '[' || c == ']' || c == '(')) {
                            _syntaxValidationMessage = PathParsedStringStructure.combineMessageAndOffset("Unexpected " + c + " after ( ", _charSequence.getAdjustedOffset(offset));
                        } else if (c == '[') {
                            if (squareBracketDepth == 0)
                                squareBracketOffset = offset;
                            squareBracketDepth++;
                        } else if (c == ']') {
                            squareBracketDepth--;
                        } else if (c == '(') {
                            bracketOpen = true;
                        } else if (c == ')'){
                            if (bracketOpen)
                                bracketOpen = false;
                            else
                                _syntaxValidationMessage = PathParsedStringStructure.combineMessageAndOffset("Unexpected " + c + " after ( ", _charSequence.getAdjustedOffset(offset));

                        } else {// We next deal with "- Please Specify -" (which we want to treat as a single word).
                            // The placeholder "- Please Specify -" is kept as one word although it
                            // holds spaces and dashes; the bounds test stops the look-ahead from
                            // reading past the end.
                            if (offset + pleaseSpecifyLen <= len && c == pleaseSpecifyStart) {
                                boolean swallowPleaseSpecify = true;
                                for (int offset2 = 1; offset2 < pleaseSpecifyLen; offset2++) {
                                    char c1 = pleaseSpecify.charAt(offset2);
                                    char c2 = _charSequence.charAt(offset + offset2);
                                    if (c1 != c2) {
                                        swallowPleaseSpecify = false;
                                        break;
                                    }
                                }
                                if (swallowPleaseSpecify) {
                                    sb.append(pleaseSpecify);
                                    offset += (pleaseSpecifyLen - 1);
                                    endOfPiece = true;
                                }
                            }
                        }
                    }
                    if (endOfPiece) {
                        _operand[_currentToken] = createOffsetString(startOfPiece, sb);
                        sb = new StringBuilder();
                        // The first operand is followed by the operator; the second by trailing
                        // text.
                        _currentToken = _currentToken == TOKEN_OPERAND_1 ? TOKEN_OPERATOR : TOKEN_TRAILING;
                        swallowWhiteSpace = true;
                        // Only the quote character is reset; the quoted flag stays per operand and
                        // is used at end of input to report an unclosed quote.
                        quoteChar = 0; // Deal with situation where either operand might be a quoted expression
                    } else {
                        sb.append(c);
                        swallowWhiteSpace = false;
                    }
                    break;
                case TOKEN_OPERATOR:
                    swallowWhiteSpace = false;
                    if (c == ' ')
                        endOfPiece = true;
                    else {
                        sb.append(c);
                        // The following logic assumes that successive operators aren't valid. e.g. !<>
                        char nextChar = offset < len - 1 ? _charSequence.charAt(offset + 1) : 0;
                        // The operator ends at its last operator character, so "a!=b" yields "!="
                        // without needing spaces.
                        if (isOperatorChar(c) && !isOperatorChar(nextChar)) {
                            endOfPiece = true;
                        }
                    }
                    if (endOfPiece) {
                        _operator = createOffsetString(startOfPiece, sb);
                        sb = new StringBuilder();
                        _currentToken = TOKEN_OPERAND_2;
                        swallowWhiteSpace = true;
                    }
                    break;
                case TOKEN_TRAILING:
                    // Reaching trailing text ends parsing at once, so the end-of-input checks
                    // below are skipped.
                    _trailing = _charSequence.subSequence(offset);
                    return;
            }
        }
        if (_syntaxValidationMessage == null) {

            switch (_currentToken) {
                case TOKEN_OPERAND_1:
                case TOKEN_OPERAND_2:
                    _operand[_currentToken] = createOffsetString(startOfPiece, sb);
                    // An operand still being read at the end while quoted means its closing quote
                    // never came.
                    if (_quoted[_currentToken])
                        _syntaxValidationMessage = PathParsedStringStructure.combineMessageAndOffset("Unmatched quote", _charSequence.getAdjustedOffset(startOfPiece));
                    else if (squareBracketDepth > 0)
                        _syntaxValidationMessage = PathParsedStringStructure.combineMessageAndOffset("Unmatched [", _charSequence.getAdjustedOffset(squareBracketOffset));
                    break;
                case TOKEN_OPERATOR:
                    // An empty operator token is left null rather than stored as an empty string.
                    if (sb.length() > 0)
                        _operator = createOffsetString(startOfPiece, sb);
                    break;
            }
        }
    }

    private OffsetCharSequence createOffsetString(int startOfPiece, StringBuilder sb) {
        // The token keeps the adjusted offset of its start, so errors can point back into the
        // original text.
        return OffsetCharSequence.asAdjustedString(sb.toString(), _charSequence.getAdjustedOffset(startOfPiece));
    }

    private static boolean isOperatorChar(char c) {
        return c == '!' || c == '=' || c == '<' || c == '>';
    }


}
