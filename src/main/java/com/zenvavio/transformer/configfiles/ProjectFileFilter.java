package com.zenvavio.transformer.configfiles;

import com.zenvavio.util.StringUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is responsible for matching file names to be rejected by the Project.
 * <p>
 * Files that match anything in the reject list will not be considered by the Transformer Studio.
 * 
 */
public class ProjectFileFilter implements FilenameFilter {
    /**
     * Patterns come from entries with '*'; plain entries are matched by exact, case-sensitive
     * name.
     */
    private List<Pattern> _rejectExpressions = new ArrayList<Pattern>();
    private List<String> _rejectNames = new ArrayList<String>();

    /**
     * Constructor for filter
     * 
     * @param rejectionList
     *            File names to reject. Can contain globs (*)
     */
    public ProjectFileFilter(String rejectionList) {
        if (rejectionList != null) {
            // Entries are used as split, so spaces around commas become part of the name or
            // pattern.
            String[] listItems = StringUtils.split(rejectionList, ',');
            for (String listItem : listItems) {
                if (listItem.contains("*")) {
                    String patternString = StringUtils.replace(listItem, ".", "\\.");
                    // Each '*' must match at least one character, so "*.bak" rejects "a.bak" but
                    // not ".bak".
                    patternString = StringUtils.replace(patternString, "*", "(.)+");
                    _rejectExpressions.add(Pattern.compile(patternString));
                } else {
                    _rejectNames.add(listItem);
                }
            }
            // always reject .tpw files
            _rejectExpressions.add(Pattern.compile("(.)+\\.tpw"));
        }
    }

    @Override
    public boolean accept(File file, String fileName) {
        // Exact names are tried first; any match in either list rejects the file.
        for (String s : _rejectNames) {
            if (s.equals(fileName)) {
                return false;
            }
        }

        for (Pattern p : _rejectExpressions) {
            Matcher m = p.matcher(fileName);
            if (m.matches()) {
                return false;
            }
        }

        return true;
    }
}
