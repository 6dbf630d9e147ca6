package com.zenvavio.transformer.w3c.xmlschema.exporter;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamedComponent;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.util.Comparators;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * Utility class used to manage the sequence of ConfigFiles
 * for which the schema exporter still needs to write out
 * inline definitions.
 */
/* package */ class ConfigFileRequestQueue
{
	/**
	 * Groups named here sort ahead of all others in getSortedConfigFiles.
	 */
	private final Set<String> _explicitlyRequestedMDGNames;
	/**
	 * List of ConfigFiles that we've been sent to handle.
	 * This list may grow as the exporter walks through the component
	 * definitions extracted from the ConfigFiles, detects that we've
	 * been given one file that needs an inline definition from some
	 * other file that hadn't yet been mentioned as a requested ConfigFile.
	 * Once a ConfigFile is added to the list it can never be removed.
	 */
	private final List<ConfigFile> _list;
	/**
	 * Map keyed on ConfigFile, holding buffered output for that ConfigFile.
	 */
	private final TreeMap<ConfigFile, byte[]> _map;

	ConfigFileRequestQueue(Set<String> explicitlyRequestedMDGNames)
	{
		_explicitlyRequestedMDGNames = explicitlyRequestedMDGNames;
		_list = new ArrayList<>();
		// Membership is decided by the comparator, so two files the comparator ranks equal count
		// as one entry.
		_map = new TreeMap<>(new MyComparator());
	}

	int size() { return _list.size(); }

	/**
	 * Indexes follow insertion order, and callers may loop while the list grows.
	 */
	ConfigFile getConfigFile(int idx) { return _list.get(idx); }

	void addConfigFile(ConfigFile cf)
	{
		if (containsConfigFile(cf))
		{
			// Each file may be queued only once; a repeat is treated as a caller error.
			throw new IllegalStateException(cf.getName() + " is already in the queue");
		}
		_list.add(cf);
		// A null buffer marks a file that is queued but not yet written.
		_map.put(cf, null);
	}

	boolean containsConfigFile(ConfigFile cf)
	{
		return _map.containsKey(cf);
	}

	void setBuffer(ConfigFile cf, byte[] bytes)
	{
		if (!containsConfigFile(cf))
		{
			throw new IllegalStateException(cf.getName() + " is not in the queue");
		}
		_map.put(cf, bytes);
	}

	byte[] getBuffer(ConfigFile cf)
	{
		if (!containsConfigFile(cf))
		{
			throw new IllegalStateException(cf.getName() + " is not in the queue");
		}
		return _map.get(cf);
	}

	Iterable<ConfigFile> getSortedConfigFiles()
	{
		// Gives the comparator's order, not the insertion order held in _list.
		return _map.keySet();
	}

	private class MyComparator implements Comparator<ConfigFile>
	{
		@Override
		public int compare(ConfigFile cf1, ConfigFile cf2)
		{
			//Make explicitly requested MDGs always win
			String g1 = getGroupName(cf1);
			String g2 = getGroupName(cf2);
			// Files in different groups sort by group first. An explicitly requested group wins;
			// otherwise names sort by natural String order.
			if (!g1.equals(g2))
			{
				boolean explicitlyRequested1 = _explicitlyRequestedMDGNames.contains(g1);
				boolean explicitlyRequested2 = _explicitlyRequestedMDGNames.contains(g2);
				return explicitlyRequested1 && !explicitlyRequested2
					? - 1
					: explicitlyRequested2 && !explicitlyRequested1
					? 1
					: g1.compareTo(g2);
			}

			// The rankings are at most 2 apart, so this subtraction cannot overflow.
			int classDifference = getClassRanking(cf1) - getClassRanking(cf2);
			if (classDifference != 0) return classDifference;

			// Last tie-break, on relative name compared case-sensitively.
			return Comparators.CASE_SENSITIVE.compare(cf1.getRelativeName(), cf2.getRelativeName());
		}

		/**
		 * Return the name of the ConfigFileGroup containing
		 * the specified ConfigFile.
		 *
		 * @param cf the ConfigFile of interest
		 *
		 * @return the relative name of the containing MessageDefinitionGroup.
		 *
		 * @throws IllegalArgumentException if the ConfigFile doesn't have
		 * a containing MessageDefinitionGroup.
		 */
		private String getGroupName(ConfigFile cf)
		{
			ConfigFileGroup cfg = ConfigFileGroup.getAncestorWithPropertiesClass(cf, MessageDefinitionGroup.class);
			if (cfg == null)
			{
				// Any queued file outside an MDG makes the comparison throw, and so does the put
				// that queues it.
				throw new IllegalArgumentException("ConfigFile with no MDG " + cf.getName());
			}
			return cfg.getRelativeName();
		}

		/**
		 * Ranking of configClass for known configClasses,
		 * the ranking is such that:
		 *  - Message Definitions appear first, followed by
		 *    NamedComponents and then NamedComponentTypes.
		 *  - Within the same class, files are ordered by relative name.
		 *
		 * This ranking is an implementation detail and should not be
		 * exposed to the user as the "correct" ordering of the files.
		 *
		 * @param cf the ConfigFile of interest
		 *
		 * @return ranking based on its ConfigClass
		 *
		 * @throws IllegalArgumentException if the ConfigClass isn't one of these.
		 *
		 */
		private int getClassRanking(ConfigFile cf)
		{
			Class configClass = cf.getType().getConfigClass();
			if (MessageDefinition.class.equals(configClass)) return 0;
			if (NamedComponent.class.equals(configClass)) return 1;
			if (NamedComponentType.class.equals(configClass)) return 2;

			// Any other config type throws here during the comparison.
			throw new IllegalArgumentException("Unexpected configClass " + configClass.getName());
		}

	}
}
