package com.zenvavio.preferences;

import com.zenvavio.environment.TraceEnv;
import com.zenvavio.logging.IApplicationLogger;
import com.zenvavio.logging.LoggingLevel;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Base for TracePreferences that puts each typed get and set onto the Preferences node a subclass
 * supplies per scope. The unscoped overloads always go to Type.USER. Every set and remove made
 * through this class fires a property change named after the key.
 */
public abstract class TracePreferencesAdapter implements TracePreferences {

	/**
	 * The change support
	 */
	protected PropertyChangeSupport _changeSupport;

	/**
	 * Creates a new instance of TracePreferencesAdapter 
	 */
	protected TracePreferencesAdapter() {

		// The support object is built with this adapter as the source, so listeners see the
		// adapter and not a subclass delegate.
		_changeSupport = new PropertyChangeSupport(this);

	}

	/**
	 * Flushes and syncs the given preferences for this user
	 *
	 * @param prefType
	 *            the type of preferences
	 */
	public void flush(final Type prefType) {

		// Not supported

	}

	/**
	 * Flushes and syncs the user preferencess for this user
	 */
	public void flushAll() {

		// Not supported

	}

	/**
	 * Adds a PropertyChangeListener for all properties.
	 *
	 * @param listener
	 *            the PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(final PropertyChangeListener listener) {

		_changeSupport.addPropertyChangeListener(listener);

	}

	/**
	 * Adds a PropertyChangeListener for a specific property.
	 *
	 * @param property
	 *            the name of the property to be notified of
	 * @param listener
	 *            the PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(final String property, final PropertyChangeListener listener) {

		_changeSupport.addPropertyChangeListener(property, listener);

	}

	/**
	 * Removes a PropertyChangeListener.
	 *
	 * @param listener
	 *            the PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(final PropertyChangeListener listener) {

		_changeSupport.removePropertyChangeListener(listener);

	}

	/**
	 * Removes a PropertyChangeListener for a specific property.
	 *
	 * @param property
	 *            the name of the property
	 * @param listener
	 *            the PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(final String property, final PropertyChangeListener listener) {

		_changeSupport.removePropertyChangeListener(property, listener);

	}

	/**
	 * Returns the Preferences node for this user
	 *
	 * @param prefType
	 *            the type of preferences
	 * @param pathName
	 *            the path to the node
	 * @return the node
	 */
	public java.util.prefs.Preferences node(final Type prefType, final String pathName) {

		// The path is resolved against the root for the scope. Preferences.node creates the node
		// if it is absent, so nodeExists is the way to test without creating it.
		final java.util.prefs.Preferences impl = getPreferencesImplementation(prefType);
		return impl.node(pathName);

	}

	/**
	 * Returns true if the given node exists
	 *
	 * @param prefType
	 *            the type of preferences
	 * @param pathName
	 *            the path to the node
	 * @return true if the node exists
	 */
	public boolean nodeExists(final Type prefType, final String pathName) {

		// Unlike node, this lookup does not create the node.
		final java.util.prefs.Preferences impl = getPreferencesImplementation(prefType);

		try {

			return impl.nodeExists(pathName);

		} catch (BackingStoreException e) {

			// A backing store failure is logged at WARNING and then reported as not existing, so
			// callers cannot tell a missing node from a failed lookup.
			TraceEnv.get(IApplicationLogger.class).log("com.ellaria.APP.EXCEPTION", LoggingLevel.WARNING, "Problem accessing the preferences backing store", e);

		}

		return false;

	}

	/**
	 * Removes the given key, from the user s preferences
	 *
	 * @param key
	 *            the key to remove
	 */
	public void remove(final String key) {

		// Every unscoped overload below uses the USER scope.
		remove(Type.USER, key);

	}

	/**
	 * Sets the given key's preferences value
	 *
	 * @param key
	 *            the key to set
	 * @param value
	 *            the value to set
	 */
	public void setPref(final String key, final Object value) {

		setPref(Type.USER, key, value);

	}

	/**
	 * Sets the given key's String preferences value
	 *
	 * @param key
	 *            the key to set
	 * @param value
	 *            the value to set
	 */
	public void setStringPref(final String key, final String value) {

		setStringPref(Type.USER, key, value);

	}

	/**
	 * Returns the String preference for the given key
	 *
	 * @param key
	 *            the key value to get
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preferences value
	 */
	public String getStringPref(final String key, final String def) {

		return getStringPref(Type.USER, key, def);

	}

	/**
	 * Sets the given key s boolean value for the user
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void setBooleanPref(final String key, final boolean value) {

		setBooleanPref(Type.USER, key, value);

	}

	/**
	 * Returns the boolean value for the given key
	 *
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	public boolean getBooleanPref(final String key, final boolean def) {

		return getBooleanPref(Type.USER, key, def);

	}

	/**
	 * Sets the given key s int value for the user
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void setIntPref(final String key, final int value) {

		setIntPref(Type.USER, key, value);

	}

	/**
	 * Returns the int value for the given key
	 *
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	public int getIntPref(final String key, final int def) {

		return getIntPref(Type.USER, key, def);

	}

	/**
	 * Sets the given key s float value for the user
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void setFloatPref(final String key, final float value) {

		setFloatPref(Type.USER, key, value);

	}

	/**
	 * Returns the float value for the given key
	 *
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	public float getFloatPref(final String key, final float def) {

		return getFloatPref(Type.USER, key, def);

	}

	/**
	 * Sets the given key s colour value for the user
	 *
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	public void setColourPref(final String key, final Color value) {

		setColourPref(Type.USER, key, value);

	}

	/**
	 * Returns the colour value for the given key
	 *
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	public Color getColourPref(final String key, final Color def) {

		return getColourPref(Type.USER, key, def);

	}

	/**
	 * Returns the keys for which this user has preference values
	 *
	 * @return the keys
	 */
	public String[] keys() {

		return keys(Type.USER);

	}

	/**
	 * Removes the given key, from the preferences
	 *
	 * @param prefType
	 *            the type of preferences
	 * @param key
	 *            the key to remove
	 */
	public void remove(final Type prefType, final String key) {

		final Preferences pref = getPreferencesImplementation(prefType);
		remove(pref, key);

		// Fires with both values null. PropertyChangeSupport only skips an event when old and new
		// are equal and non-null, so listeners are still told about the removal.
		firePropertyChange(key, null, null);

	}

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
	public void setPref(final Type prefType, final String key, final Object value) {

		// The instanceof order only matters for types that overlap. Only these five boxed types
		// are accepted, so a Long or Double is rejected and not narrowed.
		if (value instanceof String) {

			setStringPref(prefType, key, (String) value);

		} else if (value instanceof Boolean) {

			setBooleanPref(prefType, key, ((Boolean) value).booleanValue());

		} else if (value instanceof Float) {

			setFloatPref(prefType, key, ((Float) value).floatValue());

		} else if (value instanceof Integer) {

			setIntPref(prefType, key, ((Integer) value).intValue());

		} else if (value instanceof Color) {

			setColourPref(prefType, key, (Color) value);

		} else {

			// A null value reaches this branch and fails on getClass with a NullPointerException,
			// not this exception.
			throw new UnsupportedOperationException("Unsupported value type, '" + value.getClass().getName() + "'");

		}

	}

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
	public void setStringPref(final Type prefType, final String key, final String value) {

		final Preferences pref = getPreferencesImplementation(prefType);
		// Reading with a null default gives null when the key is absent, so the event's old value
		// is null for a first write.
		final String oldValue = pref.get(key, null);

		setPref(pref, key, value);

		firePropertyChange(key, oldValue, value);

	}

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
	public String getStringPref(final Type prefType, final String key, final String def) {

		final Preferences pref = getPreferencesImplementation(prefType);
		return getPref(pref, key, def);

	}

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
	public void setBooleanPref(final Type prefType, final String key, final boolean value) {

		final Preferences pref = getPreferencesImplementation(prefType);
		// Whether a boolean key exists is found by reading it twice with opposite defaults. With
		// true as the default, a result of true means either a stored true or no key at all.
		Boolean oldValue = Boolean.valueOf(pref.getBoolean(key, true));

		if (oldValue.booleanValue()) {

			// A second read with false as the default tells them apart. It still returns true only
			// when true is stored, and false means the key is missing, so the old value becomes
			// null.
			oldValue = Boolean.valueOf(pref.getBoolean(key, false));

			if (!oldValue.booleanValue()) {

				oldValue = null;

			}

		}

		setBooleanPref(pref, key, value);

		firePropertyChange(key, oldValue, Boolean.valueOf(value));

	}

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
	public boolean getBooleanPref(final Type prefType, final String key, final boolean def) {

		final Preferences pref = getPreferencesImplementation(prefType);
		return getBooleanPref(pref, key, def);

	}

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
	public void setIntPref(final Type prefType, final String key, final int value) {

		final Preferences pref = getPreferencesImplementation(prefType);
		// Same two-read test for ints. A result of 23 means either a stored 23 or no key, and the
		// read with 24 decides which. Only a key that is absent returns both defaults.
		Integer oldValue = Integer.valueOf(pref.getInt(key, 23));

		if (oldValue.intValue() == 23) {

			oldValue = Integer.valueOf(pref.getInt(key, 24));

			if (oldValue.intValue() == 24) {

				oldValue = null;

			}

		}

		setIntPref(pref, key, value);

		firePropertyChange(key, oldValue, Integer.valueOf(value));

	}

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
	public int getIntPref(final Type prefType, final String key, final int def) {

		final Preferences pref = getPreferencesImplementation(prefType);
		return getIntPref(pref, key, def);

	}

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
	public void setFloatPref(final Type prefType, final String key, final float value) {

		final Preferences pref = getPreferencesImplementation(prefType);
		// Same test for floats, with 23 and 24 as the two defaults. The comparison is exact, which
		// holds because the default is returned unchanged when the key is absent.
		Float oldValue = Float.valueOf(pref.getFloat(key, 23));

		if (oldValue.floatValue() == 23) {

			oldValue = Float.valueOf(pref.getFloat(key, 24));

			if (oldValue.floatValue() == 24) {

				oldValue = null;

			}

		}

		setFloatPref(pref, key, value);

		firePropertyChange(key, oldValue, Float.valueOf(value));

	}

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
	public float getFloatPref(final Type prefType, final String key, final float def) {

		final Preferences pref = getPreferencesImplementation(prefType);
		return getFloatPref(pref, key, def);

	}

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
	public void setColourPref(final Type prefType, final String key, final Color value) {

		final Preferences pref = getPreferencesImplementation(prefType);
		// The old colour is read with two opposite defaults, BLACK and WHITE, to tell a stored
		// colour from a missing key. The reads go through the scoped getColourPref, so the node is
		// looked up again for each one.
		Color oldValue = getColourPref(prefType, key, Color.BLACK);

		if (Color.BLACK.equals(oldValue)) {

			oldValue = getColourPref(prefType, key, Color.WHITE);

			if (Color.WHITE.equals(oldValue)) {

				oldValue = null;

			}

		}

		// The new colour is written to the node resolved above, for the same scope.
		setColourPref(pref, key, value);

		firePropertyChange(key, oldValue, value);

	}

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
	public Color getColourPref(final Type prefType, final String key, final Color def) {

		final Preferences pref = getPreferencesImplementation(prefType);
		return getColourPref(pref, key, def);

	}

	/**
	 * Returns the keys for which this user has preference values
	 *
	 * @param prefType
	 *            the type of preferences
	 * @return the keys
	 */
	public String[] keys(final Type prefType) {

		final Preferences pref = getPreferencesImplementation(prefType);

		try {

			// Preferences.keys returns the keys of this node only, not those of its child nodes.
			return pref.keys();

		} catch (BackingStoreException e) {

			TraceEnv.get(IApplicationLogger.class).log("com.ellaria.APP.EXCEPTION", LoggingLevel.WARNING, "Problem accessing the preferences backing store", e);

		}

		// On a backing store failure an empty array is returned after logging, never null.
		return new String[] {};

	}

	/**
	 * Returns the implementation of Preferences of the given scope
	 *
	 * @param prefType
	 *            the type of preferences
	 * @return the implementation
	 */
	protected abstract Preferences getPreferencesImplementation(final Type prefType);

	/**
	 * Fires a change of the property with the given initial value and new value
	 *
	 * @param property
	 *            the property to change
	 * @param old
	 *            the old value
	 * @param now
	 *            the new value
	 */
	protected void firePropertyChange(final String property, final Object old, final Object now) {

		// PropertyChangeSupport drops the event when old and new are equal and non-null, so
		// writing the same value again notifies no one.
		_changeSupport.firePropertyChange(property, old, now);

	}

	/**
	 * Removes the given key, from the user s preferences
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key to remove
	 */
	private void remove(final Preferences pref, final String key) {

		pref.remove(key);

	}

	/**
	 * Sets the given key s String value for the user
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private void setPref(final Preferences pref, final String key, final String value) {

		// Preferences.put throws a NullPointerException for a null key or value, so a null string
		// value cannot be stored this way.
		pref.put(key, value);

	}

	/**
	 * Returns the String value stored for the given key against the user
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	private String getPref(final Preferences pref, final String key, final String def) {

		return pref.get(key, def);

	}

	/**
	 * Sets the given key s boolean value for the user
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private void setBooleanPref(final Preferences pref, final String key, final boolean value) {

		pref.putBoolean(key, value);

	}

	/**
	 * Returns the boolean value for the given key
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	private boolean getBooleanPref(final Preferences pref, final String key, final boolean def) {

		return pref.getBoolean(key, def);

	}

	/**
	 * Sets the given key s int value for the user
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private void setIntPref(final Preferences pref, final String key, final int value) {

		pref.putInt(key, value);

	}

	/**
	 * Returns the int value for the given key
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	private int getIntPref(final Preferences pref, final String key, final int def) {

		return pref.getInt(key, def);

	}

	/**
	 * Sets the given key s float value for the user
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private void setFloatPref(final Preferences pref, final String key, final float value) {

		pref.putFloat(key, value);

	}

	/**
	 * Returns the float value for the given key
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param def
	 *            the default value to return if no preference value exists
	 * @return the preference value
	 */
	private float getFloatPref(final Preferences pref, final String key, final float def) {

		return pref.getFloat(key, def);

	}

	/**
	 * Sets the given key s colour value for the user
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private void setColourPref(final Preferences pref, final String key, final Color value) {

		// Stored as one int in packed ARGB form from getRGB, so the alpha channel is kept in the
		// stored value.
		final int rgb = value.getRGB();
		pref.putInt(key, rgb);

	}

	/**
	 * Returns the colour value for the given key
	 *
	 * @param pref
	 *            the preferences implementation
	 * @param key
	 *            the key
	 * @param defaultColor
	 *            the default colour to return if no preference value exists
	 * @return the preference value
	 */
	private Color getColourPref(final Preferences pref, final String key, final Color defaultColor) {

		// -2 is used as the marker for a missing key. The ARGB colour 0xFFFFFFFE has the same int
		// value, so a stored colour of that value is read back as the default.
		final int rgb = pref.getInt(key, -2);

		if (rgb == -2) {

			return defaultColor;

		}

		// The one-argument Color constructor ignores the alpha byte, so a colour saved with
		// transparency comes back fully opaque.
		return new Color(rgb);

	}

}
