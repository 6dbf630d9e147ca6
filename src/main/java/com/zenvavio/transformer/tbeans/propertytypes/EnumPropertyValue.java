package com.zenvavio.transformer.tbeans.propertytypes;

/**
 * Holder for the value of a property that is derived from an Enum. The value is held as its string alias;
 * the Enum class used to resolve it to a constant is settable.
 */
public class EnumPropertyValue {

	private String _stringValue;
	private Class<? extends Enum> _enumClass;
	private Enum _enumValue;

	public EnumPropertyValue(String stringValue) {
		if (stringValue == null)
			throw new IllegalArgumentException("null value not supported");
		_stringValue = stringValue;
	}
	
	public Class<? extends Enum> getEnumClass() {
		return _enumClass;
	}
	
	public Enum getEnumValue() {
		return _enumValue;
	}
	
	public void setEnumClass(Class<? extends Enum> enumClass) {
		// Clearing the class also clears the resolved constant.
		_enumClass = enumClass;
		if (_enumClass == null)
			_enumValue = null;
		else {
			try {
				_enumValue = EnumAliaser.enumConstantForString(_enumClass,
						_stringValue);
			} catch (IllegalArgumentException e) {
				// the Enum class cannot be aliased; the enum value is left unchanged
			}
		}
	}
	
	public String toString() {
		return _stringValue;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof EnumPropertyValue) {
			EnumPropertyValue other = (EnumPropertyValue) obj;
			// A class missing on either side is ignored, so this relation is not transitive.
			return this.toString().equals(obj.toString()) 
					&& ((_enumClass == null || other._enumClass == null)
							|| _enumClass.equals(other._enumClass));
		}
		return false;
	}
	
	public int hashCode() {
		// Hashes the string only, which is consistent with equals ignoring the Enum class.
		return toString().hashCode();
	}
}
