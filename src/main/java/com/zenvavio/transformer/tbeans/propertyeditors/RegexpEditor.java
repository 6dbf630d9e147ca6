/*
 * String editor that also checks a value compiles with TranslatorRegex.xmlRegex. It returns null
 * when it compiles, the exception message when it does not, and a fixed message for values that
 * are not Strings.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.ellaria.translator.regex.TranslatorRegex;
import com.ellaria.translator.regex.TranslatorRegexException;

public class RegexpEditor extends StringEditor {
    @Override
    public String getErrorMessage(Object o) {
        if (o instanceof String) {
            try {
                TranslatorRegex.xmlRegex((String) o);
                return null;
            } catch (TranslatorRegexException pe) {
                return pe.getMessage();
            }
        }
        return "Object is not a valid String";
    }

}
