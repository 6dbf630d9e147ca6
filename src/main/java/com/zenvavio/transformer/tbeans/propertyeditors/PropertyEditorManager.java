/*
 * Static registry that maps short type names to editor classes and lazily creates one cached
 * utility editor per name. registerEditorClass must run before getUtilityEditor can build an
 * editor for a name. buildStaticMetapropertyDefinitionsDesignTime creates every registered editor
 * and instantiates the references in its metaproperty definitions. The class cannot be
 * instantiated.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.util.Factory;

import java.util.HashMap;

public abstract class PropertyEditorManager {
    private static HashMap<String, Class<? extends PropertyEditor>> _classForNameTable = new HashMap<>();
    /**
     * A cache of created editors. It is filled only by getUtilityEditor, so each name gets one
     * shared instance.
     */
    private static HashMap<String, PropertyEditor> _utitilityEditorForName = new HashMap<>();

    private static final Class SUPER_CLASS = PropertyEditor.class;

    /**
     * Throws so that even reflective construction fails.
     */
    private PropertyEditorManager() {
        throw new IllegalStateException("Non-instantiable class");
    }

    public static synchronized void registerEditorClass(String shortName, Class<? extends PropertyEditor> editorClass) {
        _classForNameTable.put(shortName, editorClass);
    }

    public static synchronized PropertyEditor getUtilityEditor(String shortName) throws Factory.FactoryFailureException {
        PropertyEditor o = _utitilityEditorForName.get(shortName);
        // containsKey tells a name stored with a null editor apart from a name never requested, so
        // a stored null is not rebuilt. An unregistered name prints a warning and returns null
        // without being cached, so the warning repeats on each request.
        if (o == null && !_utitilityEditorForName.containsKey(shortName)) {
            Class editorClass = _classForNameTable.get(shortName);
            if (editorClass != null) {
                o = (PropertyEditor) Factory.createInstance(editorClass, SUPER_CLASS);
                _utitilityEditorForName.put(shortName, o);
            } else {
                TransformerEnv.printWarning("Request for unknown property type: " + shortName);
            }
        }
        return o;
    }

    public static void buildStaticMetapropertyDefinitionsDesignTime() {
        for (String s : _classForNameTable.keySet()) {
            try {
                PropertyEditor ed = getUtilityEditor(s);
                // A null editor throws NullPointerException, which the FactoryFailureException
                // catch does not handle, so it ends the whole loop. Factory failures only skip
                // that one editor.
                if (ed == null) {
                    throw new NullPointerException("Unable to initialise the property editor");
                }
                PropertyDefinition[] metaPDefs = ed.getMetaPropertyDefinitions();
                if (metaPDefs != null) {
                    for (PropertyDefinition pd : metaPDefs) {
                        pd.instantiateAllReferences();
                    }
                }
            } catch (Factory.FactoryFailureException e) {
                // editors that cannot be created are skipped
            }
        }
    }
}
