package com.zenvavio.transformer.preferences;

import com.zenvavio.interfaces.Finishable;
import com.zenvavio.preferences.TracePreferences;
import com.zenvavio.transformer.configfiles.Project;

import java.util.prefs.Preferences;

/**
 * TransformerPreferences is a preferences implementation which builds up beyond a PreferencesAdapter to encompass
 * more transformation-specific features
 */
public interface TransformerPreferences extends TracePreferences, Finishable
{
    /**
     * Tell the preferences implementation about its Project.
     * @param   project - the project to which the preferences belong
     */
    void setProject(Project project);

    /**
     * Access the underlying instance as a Preferences.
     * @param   prefType    - the type of preferences which is required
     * @return  the actual preferences set
     */
    Preferences getPreferences(Type prefType);
}
