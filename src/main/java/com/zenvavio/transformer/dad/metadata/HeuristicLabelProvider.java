package com.zenvavio.transformer.dad.metadata;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.util.StringUtils;

import java.text.BreakIterator;

/**
 * <code>LabelProvider</code> that uses heuristics to decide if the DadNode's
 * description can be used as a label.
 * <ul>
 * <li>The content must not be empty</li>
 * <li>Only the first line of content is taken</li>
 * <li>Only the content up to the first period of that line is taken</li>
 * <li>If all words start with an uppercase letter, the sentence can be used
 * as is</li>
 * <li>We also allow some common prepositions in the sentence</li>
 * <li>If any of these criteria are not met, the DAD name is parsed to generate
 * a label.</li>
 * </ul>
 */
public class HeuristicLabelProvider implements LabelProvider
{

  private static final String[] ALLOWED_PREPOSITIONS = new String[] { "of",
      "and", "in", "for", "the" };

  private static final HeuristicLabelProvider INSTANCE = new HeuristicLabelProvider();

  public static HeuristicLabelProvider getInstance()
  {
    return INSTANCE;
  }

  /**
   * @see com.zenvavio.transformer.dad.metadata.LabelProvider#getLabel(com.zenvavio.transformer.dad.DadNode)
   * @return a label taken from the description or generated from the DAD name
   */
  @Override
  public String getLabel(DadNode dn)
  {
    String textToEvaluate = dn.dgetDescriptionString();
    if (textToEvaluate == null || textToEvaluate.equals(""))
    {
      return StringUtils.processCamelizedString(dn.getName().toString(),
          StringUtils.StringCase.TITLE, ' ');
    }

    // Get just the first line
    int lineIndex = textToEvaluate.indexOf("\n");
    if (lineIndex != -1)
    {
      // A description starting with a newline leaves an empty first line, so no word is seen and
      // the name-derived label is used.
      textToEvaluate = textToEvaluate.substring(0, lineIndex);
    }
    // If there is more than one sentence, return the first sentence - which
    // will be the content up to the first period
    int dotIndex = textToEvaluate.indexOf(".");
    if (dotIndex != -1)
    {
      textToEvaluate = textToEvaluate.substring(0, dotIndex);
    }

    BreakIterator boundary = BreakIterator.getWordInstance();
    boolean seenBadWord = false;
    boolean seenAnyWord = false;

    boundary.setText(textToEvaluate);
    int start = boundary.first();
    for (int end = boundary.next(); end != -1; start = end, end = boundary
        .next())
    {
      String word = textToEvaluate.substring(start, end);
      // BreakIterator also returns whitespace and punctuation segments; this flag stops text made
      // only of those being accepted as a label.
      seenAnyWord |= (word.trim().length() > 0);

      // Only the word's first character is tested; punctuation, digits and spaces are not
      // lowercase, so they never reject the sentence.
      if (Character.isLowerCase(word.charAt(0))
          && !isAllowedPreposition(word))
      {
        seenBadWord = true;
        break;
      }
    }

    if (seenAnyWord && !seenBadWord)
    {
      return textToEvaluate;
    }

    return StringUtils.processCamelizedString(dn.getName().toString(),
        StringUtils.StringCase.TITLE, ' ');
  }

  private boolean isAllowedPreposition(String word)
  {
    // Matching is case-sensitive, so "Of" is accepted because it is capitalised, not because it is
    // a preposition.
    for (int i = 0; i < ALLOWED_PREPOSITIONS.length; ++i)
    {
      if (ALLOWED_PREPOSITIONS[i].equals(word))
      {
        return true;
      }
    }
    return false;
  }
}
