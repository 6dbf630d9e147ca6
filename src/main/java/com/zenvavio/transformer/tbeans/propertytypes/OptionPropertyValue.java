package com.zenvavio.transformer.tbeans.propertytypes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Class that holds the value of a String Property modelled as a drop-down list
 */
public class OptionPropertyValue implements Cloneable {
	/**
	 * value of the option
	 */
	public String value;

	/**
	 * list of other available options available to the Property
	 */
	public List<String> options;
	
	/**
	 *  if set, these options are used for retrieval but leaves pre-existing options for later reconciliation
	 */
	private List<String> newOptions;
	
	public OptionPropertyValue() {
		// does nothing
	}

	public OptionPropertyValue(OptionPropertyValue source) {
		value = source.value;

		if (source.options != null) {
			// Copies the lists so later edits on either object do not affect the other; the
			// strings themselves are shared.
			options = new ArrayList<>(source.options);
		}

		if (source.newOptions != null) {
			newOptions = new ArrayList<>(source.newOptions);
		}
	}

	/**
	 * Clone generator.
	 */
	@Deprecated
	public Object clone() {
		return new OptionPropertyValue(this);
	}
	
	/**
	 * Return the selected value for the Property
	 */
	public String getValue() {
		return value;
	}
	
	/**
	 * @return the options for the drop-down list including pre-existing and newly retrieved options
	 */
	public List<String> getOptions() {
		if (options == null && newOptions == null){
			return null;
		} else if (options != null && newOptions != null) {
			// Both lists present: pre-existing options come first, then new ones, in a fresh list.
			// For example [a,b] and [c] give [a,b,c].
			return Stream.of(options, newOptions)
		             .flatMap(Collection::stream)
		             .collect(Collectors.toList());
		} else if (options != null) {
			// A single list is returned directly, not copied, so caller changes affect this value.
			return options;
		} else {
			return newOptions;
		}
	}


	/**
	 * Replace all pre-existing options for the drop-down box with specified options
	 */
	public void setOptions(List<String> options) {
		// The list is stored by reference, not copied.
		this.options = options;
	}

	/**
	 * Set additional options without removing pre-existing options
	 */
	public void setNewOptions(List<String> options) {
		newOptions = options;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		// A null value prints as "null", so equals treats a null value and the string "null" as
		// the same.
		return value == null ? "null" : value;
	}

	@Override
	public boolean equals(Object obj) {
		// Values are compared first; options are compared only when both values match.
		if (obj instanceof OptionPropertyValue && this.toString().equals(obj.toString())) {
			List<String> otherOptions = ((OptionPropertyValue)obj).getOptions();
			return optionsAreConsideredEqual(getOptions(), otherOptions);
		} else
			return false;
	}
	
	private boolean optionsAreConsideredEqual(List<String> options, List<String> otherOptions) {
		// missing options on either side do not count as a difference
		if (options == null || otherOptions == null) {
			// Null options on either side count as equal, so equality is not transitive.
			return true;
		}
		
		if (options.size() != otherOptions.size())
			return false;
		
		for (int i = 0; i < options.size(); i++) {
			Object opO = options.get(i);
			Object otherOpO = otherOptions.get(i);
			if (opO == null) {
				if (otherOpO != null) {
					return false;
				}
			} else if (!opO.equals(otherOpO)) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes the value only, consistent with equals, where options can never make unequal
		// values equal.
		return toString().hashCode();
	}
}
