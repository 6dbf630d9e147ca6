/*
 * Builds application log entries whose message can carry placeholder values, including links to
 * configuration files and objects and multi-line error reports. Each addLink and addErrorReport
 * call appends one more value through the inherited addPlaceHolderValue, so the order of calls
 * sets the placeholder order; null arguments are ignored rather than added.
 */
package com.zenvavio.transformer.logging;

import com.zenvavio.logging.DefaultApplicationLogEntry;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;

import java.util.Arrays;

public class TApplicationLogEntry extends DefaultApplicationLogEntry {

    public TApplicationLogEntry() {
        this("");
    }

    public TApplicationLogEntry(String message) {
        super(message);
    }

    public TApplicationLogEntry(Throwable t) {
        super(t);
    }

    public TApplicationLogEntry(String message, Throwable t) {
        super(message, t);
    }

    /**
     * Copies each value into the placeholder list in the given order; a null or empty array leaves
     * the list untouched.
     */
    public TApplicationLogEntry(String message, Object... values) {
        super(message);
        if (values != null && values.length > 0) {
            _placeHolderValues.addAll(Arrays.asList(values));
        }
    }

    public void appendToMessage(String message) {
        _messageBuilder.append(message);
    }

    public void addLink(ConfigObject co) {
        if (co != null) {
            // The label is the object's user-relevant path from the configuration root, not its
            // own name.
            String linkText = co.getConfigPathToRoot().getUserRelevantPath();
            addPlaceHolderValue(new TApplicationLogLink(linkText, co));
        }
    }

    public void addLink(ConfigFile cf) {
        if (cf != null) {
            addLink(cf.getName(), cf);
        }
    }

    public void addLink(String key, ConfigFile cf) {
        if (cf != null) {
            addPlaceHolderValue(new TApplicationLogLink(key, cf));
        }
    }

    public void addErrorReport(String report) {
        if (report != null) {
            // The leading newline makes the report start on its own line after the rest of the
            // message.
            addPlaceHolderValue("\n" + report);
        }
    }
}
