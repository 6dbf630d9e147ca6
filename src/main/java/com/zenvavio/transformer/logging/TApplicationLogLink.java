/*
 * Pairs a display name with the object it points to, such as a configuration file or object, a
 * file or a URL, so a log entry can show a label while consumers reach the target through
 * getTarget. The typed constructors derive the name from the target and reject a null target; the
 * generic one stores both as given, nulls included.
 */
package com.zenvavio.transformer.logging;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;

import java.io.File;
import java.net.URL;

public class TApplicationLogLink {

    private String _name;

    private Object _target;

    public TApplicationLogLink(String name, Object target) {
        _name = name;
        _target = target;
    }

    public TApplicationLogLink(ConfigFile cf) {
        if (cf == null) {
            throw new IllegalArgumentException("ConfigFile cannot be null");
        }
        _name = cf.getName();
        _target = cf;
    }

    public TApplicationLogLink(ConfigObject co) {
        if (co == null) {
            throw new IllegalArgumentException("ConfigFile cannot be null");
        }
        // The root object is labelled by its own name; any nested object is labelled by its
        // user-relevant path from the root.
        if (co.getRootObject() == co) {
            _name = co.getName().toString();
        } else {
            _name = co.getConfigPathToRoot().getUserRelevantPath();
        }
        _target = co;
    }

    public TApplicationLogLink(File f) {
        if (f == null) {
            throw new IllegalArgumentException("File cannot be null");
        }
        _name = f.getAbsolutePath();
        _target = f;
    }

    public TApplicationLogLink(URL url, String name) {
        if (url == null) {
            throw new IllegalArgumentException("url cannot be null");
        }
        // A null name falls back to the URL text, e.g. "file:/tmp/a.xml".
        _name = (name != null) ? name : url.toString();
        _target = url;
    }

    public Object getTarget() {
        return _target;
    }

    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        return getName();
    }

}
