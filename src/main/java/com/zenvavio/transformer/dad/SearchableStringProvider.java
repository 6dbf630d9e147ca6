/*
 * Interface for objects that expose strings for searching. Its DEFAULT class offers a static
 * helper that wraps a ConfigObject's untruncated string in a single SearchableString, or returns
 * an empty list when that string is null or empty.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.util.TruncationUtils;

import java.util.ArrayList;
import java.util.List;

public interface SearchableStringProvider {
   
  List<SearchableString> getSearchableStrings();
  
  class DEFAULT implements SearchableStringProvider {
    public static List<SearchableString> getSearchableStrings(ConfigObject parent) {
      List<SearchableString> strings = new ArrayList<>();
      
      String untrunked = TruncationUtils.getUntruncatedString(parent);
      if(untrunked != null && !untrunked.isEmpty()) {
        strings.add(new SearchableString(parent, untrunked));
      }
      
      return strings;
    }

    // Should not be called, included to match SearchableStringProvider interface
    @Override
    public List<SearchableString> getSearchableStrings() {
      // DEFAULT is used only through its static method, so the instance method always throws.
      throw new IllegalStateException("Use static method instead");
    }
  }
}
