package com.zenvavio.preferences;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.prefs.Preferences;

/**
 * Preference access split by scope, with unscoped methods that act on the user scope in the
 * adapter. Listeners registered here are told about every set and remove made through this
 * interface, keyed by the preference key.
 */
public interface TracePreferences {

	/**
	 * The scope a preference is read from or written to. Each scope resolves to its own
	 * Preferences tree, so a key set in one scope is not seen by a read in another.
	 */
	enum Type {

		/**
		 * System scope 
		 */
		SYSTEM,
		
		/**
		 * User scope 
		 */
		USER,
		
		/**
		 * Workspace scope 
		 */
		WORKSPACE,
		
		/**
		 * Has no comment of its own, yet it is a value like the others and gets the next ordinal
		 * after WORKSPACE.
		 */
		XERCES;
		
		/**
		 * Maps a stored short back to a Type by ordinal. SYSTEM is 0, USER 1, WORKSPACE 2 and
		 * XERCES 3, so reordering or inserting constants changes what values already stored
		 * resolve to.
		 */
		public static Type forShortValue(short val) {
			
			// Linear scan over the four constants. Any short that matches no ordinal, such as -1
			// or 4, reaches the throw below.
			for (final Type type : values()) {
				
				if ((short) type.ordinal() == val) {
					
					return type;
					
				}
				
			}
			
			// An unknown value is an error rather than a fallback scope, so a caller never
			// silently gets the wrong scope.
			throw new IllegalArgumentException("Could not resolve Type for value '" + val + "'");
			
		}

	}

	/**
	 * Flushes and syncs the given preferences for this user
	 * 
	 * @param prefType
	 *            the type of preferences
	 */
	void flush(final Type prefType);

	/**
	 * Flushes and syncs the user preferencess for this user
	 */
	void flushAll();

	/**
	 * Adds a PropertyChangeListener for all properties.
	 * 
	 * @param listener
	 *            the PropertyChangeListener to be added
	 */
	void addPropertyChangeListener(final PropertyChangeListener listener);

	/**
	 * Adds a PropertyChangeListener for a specific property.
	 * 
	 * @param property
	 *            the name of the property to be notified of
	 * @param listener
	 *            the PropertyChangeListener to be added
	 */
	void addPropertyChangeListener(final String property, final PropertyChangeListener listener);

	/**
	 * Removes a PropertyChangeListener.
	 * 
	 * @param listener
	 *            the PropertyChangeListener to be removed
	 */
	void removePropertyChangeListener(final PropertyChangeListener listener);

	/**
	 * Removes a PropertyChangeListener for a specific property.
	 * 
	 * @param property
	 *            the name of the property
	 * @param listener
	 *            the PropertyChangeListener to be removed
	 */
	void removePropertyChangeListener(final String property, final PropertyChangeListener listener);

	/**
	 * Returns the Preferences node for this user
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param pathName
	 *            the path to the node
	 * @return the node
	 */
	Preferences node(final Type prefType, final String pathName);

	/**
	 * Returns true if the given node exists
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param pathName
	 *            the path to the node
	 * @return true if the node exists
	 */
	boolean nodeExists(final Type prefType, final String pathName);

	/**
	 * Removes the given key, from the user s preferences
	 * 
	 * @param key
	 *            the key to remove
	 */
	void remove(final String key);

	/**
	 * Sets the given key's preferences value
	 * 
	 * @param key
	 *            the key to set
	 * @param value
	 *            the value to set
	 */
	void setPref(final String key, final Object value);

	/**
	 * Sets the given key's String preferences value
	 * 
	 * @param key
	 *            the key to set
	 * @param value
	 *            the value to set
	 */
	void setStringPref(final String key, final String value);

	/**
	 * Returns the String preference for the given key
	 * 
	 * @param key
	 *            the key value to get
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preferences value
	 */
	String getStringPref(final String key, final String def);

	/**
	 * Sets the given key s boolean value for the user
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void setBooleanPref(final String key, final boolean value);

	/**
	 * Returns the boolean value for the given key
	 * 
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	boolean getBooleanPref(final String key, final boolean def);

	/**
	 * Sets the given key s int value for the user
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void setIntPref(final String key, final int value);

	/**
	 * Returns the int value for the given key
	 * 
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	int getIntPref(final String key, final int def);

	/**
	 * Sets the given key s float value for the user
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void setFloatPref(final String key, final float value);

	/**
	 * Returns the float value for the given key
	 * 
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	float getFloatPref(final String key, final float def);

	/**
	 * Sets the given key s colour value for the user
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void setColourPref(final String key, final Color value);

	/**
	 * Returns the colour value for the given key
	 * 
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	Color getColourPref(final String key, final Color def);

	/**
	 * Returns the keys for which this user has preference values
	 * 
	 * @return the keys
	 */
	String[] keys();

	/**
	 * Removes the given key, from the preferences
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key to remove
	 */
	void remove(final Type prefType, final String key);

	/**
	 * Sets the given key's preferences value
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key to set
	 * @param value
	 *            the value to set
	 */
	void setPref(final Type prefType, final String key, final Object value);

	/**
	 * Sets the given key's String preferences value
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key to set
	 * @param value
	 *            the value to set
	 */
	void setStringPref(final Type prefType, final String key, final String value);

	/**
	 * Returns the String preference for the given key
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key value to get
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preferences value
	 */
	String getStringPref(final Type prefType, final String key, final String def);

	/**
	 * Sets the given key s boolean value for the user
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void setBooleanPref(final Type prefType, final String key, final boolean value);

	/**
	 * Returns the boolean value for the given key
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	boolean getBooleanPref(final Type prefType, final String key, final boolean def);

	/**
	 * Sets the given key s int value for the user
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void setIntPref(final Type prefType, final String key, final int value);

	/**
	 * Returns the int value for the given key
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	int getIntPref(final Type prefType, final String key, final int def);

	/**
	 * Sets the given key s float value for the user
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void setFloatPref(final Type prefType, final String key, final float value);

	/**
	 * Returns the float value for the given key
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	float getFloatPref(final Type prefType, final String key, final float def);

	/**
	 * Sets the given key s colour value for the user
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	void setColourPref(final Type prefType, final String key, final Color value);

	/**
	 * Returns the keys for which this user has preference values
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @return the keys
	 */
	String[] keys(final Type prefType);

	/**
	 * Returns the colour value for the given key
	 * 
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	Color getColourPref(final Type prefType, final String key, final Color def);

}
