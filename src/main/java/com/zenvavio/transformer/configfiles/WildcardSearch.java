package com.zenvavio.transformer.configfiles;

import com.zenvavio.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WildcardSearch implements Searcher {
  
	/**
	 * Pattern string representations of wild cards.
	 */
  private static final String WILDCARD_MULTI = "(.*)";
  /**
   * A single wildcard becomes "(.?)", so it matches one character or none. For example, "a?c"
   * matches "ac".
   */
  private static final String WILDCARD_SINGLE = "(.?)";
  private static final String WILDCARD_SLASH = "\\";
  
  /**
   * Wild card characters used in search string.
   */
  private static final char REG_MULTI = '*';
  private static final char REG_SINGLE = '?';
  
  /**
   * Characters that need a escape character "\" inserted before them.
   */
  private static final String REG_EXPRESSIONS = "([{\\^-$|]})+.";
  
  /**
   * Flag indicating whether or not the search should match case sensitivity.
   */
  private boolean _matchCase = false;
  
  /**
   * Flag indicating whether or not the search word is valid, is set to true
   * unless no search word is given or invalid wild card patterns occur.
   */
  private boolean _searchWordValid = true;
  
  /**
   * The supplied search word.
   */
  private String _searchWord;
  
  /**
   * The switched pattern string.
   */
  private String _patternString;
  
  /**
   * The length of the search word.
   */
  private int _searchWordLength;
  
  /**
   * The error message generated if the search word is not valid, this string
   * is set to the empty string unless there is an error.
   */
  private String _errorMessage;
  
  /**
   * The pattern to search for.
   */
  private Pattern _pattern;
  
  /**
   * Count of the number of times the pattern has been found.
   */
  private int _matchesFound = 0;
  /**
   * Constructs a search object using a supplied search word and a boolean 
   * specifying whether or not to match case.
   * 
   * @param searchWord the search word.
   * @param matchCase true if the search is to be case sensitive.
   */
  public WildcardSearch(String searchWord, boolean matchCase) {
    _matchCase = matchCase;
    _errorMessage = "";
    _searchWord = searchWord;
    setSearchPattern();
  }
  
  /**
   * Returns the number of matches found.
   */
  public int getMatchesFound() {
    return _matchesFound;
  }
  
  /**
   * Returns true if the search pattern is valid.
   * @return boolean true if the pattern is valid.
   */
  public boolean searchIsValid() {
    return _searchWordValid;
  }
   
  /**
   * Returns true if the search string matches case.
   * 
   * @return boolean true if the search string is case sensitive.
   */
  public boolean matchCase() {
    return _matchCase;
  }
   
  /**
   * Returns the supplied search word.
   * @return String the search word specified in the call to the 
   *         constructor.
   */
  public String getSearchWord() {
    return _searchWord;
  }
   
  /**
   * Returns an error message describing an invalid searchword, empty
   * string if the word is valid.
   * @return String a message describing an invalid searchword or the
   *         empty String ("") if the search word is valid.
   */
  public String getErrorMessage() {
    return _errorMessage;
  }
   
  /**
   * Checks the search word and sets up the search pattern.  Wild card
   * patterns are validated and switched to an internal pattern string.
   */
  private void setSearchPattern() {
    
    // A null, empty or blank word leaves _pattern null, so found and matches always return false.
    if (_searchWord == null || _searchWord.length() <= 0 || StringUtils.isBlank(_searchWord)) {
      _searchWordValid = false;
      _errorMessage = "No search word provided";
      return;
    }
    
    _searchWordLength = _searchWord.length();
    boolean wildMultiUsed = false;
    boolean wildSingleUsed = false;
    
    StringBuilder tempPattern = new StringBuilder();
    char c;
    for (int i = 0; i < _searchWordLength; i++) {
      c = _searchWord.charAt(i);
      if (c == REG_MULTI) {
        // Two wildcards of the same kind in a row, such as "**" or "??", make the word invalid. A
        // plain character in between resets the check, so "a*b*" is accepted.
        if (wildMultiUsed) {
          _searchWordValid = false;
          _errorMessage = "Invalid wild card pattern " + _searchWord;
          return;
        }
        wildMultiUsed = true;
        tempPattern.append(WILDCARD_MULTI);
      }
      else if (c == REG_SINGLE) {
        if (wildSingleUsed) {
          _searchWordValid = false;
          _errorMessage = "Invalid wild card pattern " + _searchWord;
          return;
        }
        wildSingleUsed = true;
        tempPattern.append(WILDCARD_SINGLE);
      }
      else if (REG_EXPRESSIONS.indexOf(c) >= 0) {
        tempPattern.append(WILDCARD_SLASH).append(c);
      }
      else {
         wildMultiUsed = false;
         wildSingleUsed = false;
         tempPattern.append(c);
      }
    }
    
    _patternString = tempPattern.toString();
     
    // Without match case the compile uses CASE_INSENSITIVE, which by default folds US-ASCII
    // letters only.
    if (_matchCase) {
      _pattern = Pattern.compile(_patternString);
    }
    else {
      _pattern = Pattern.compile(_patternString, Pattern.CASE_INSENSITIVE); 
    }
  }
  
  /**
   * Returns true if the object supplied matches the search criteria.
   * 
   * @param text the String to compare against the search word
   * 
   * @return boolean true if the search criteria is in the string, false
   * 	     if no hit in the object.
   */
  public boolean found(String text) {
    if (_pattern == null || text == null) {
      return false;
    }
    Matcher m = _pattern.matcher(text);
    // find accepts the pattern anywhere in the text, so "ab" is found in "xaby". Only successful
    // finds add to the counter.
    boolean b = m.find();
    if (b) {
      _matchesFound++;
    }
    return b;
  }

  /**
   * Returns true if the object supplied matches the search criteria.
   * 
   * @param text the String to compare against the search word
   * 
   * @return boolean true if the search criteria matches the string, false
   *       if no match in the object.
   */
  public boolean matches(String text) {
    if (_pattern == null || text == null) {
      return false;
    }
    Matcher m = _pattern.matcher(text);
    // matches needs the whole text to fit the pattern, unlike found.
    return m.matches();
  }

}
