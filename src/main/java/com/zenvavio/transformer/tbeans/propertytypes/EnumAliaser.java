package com.zenvavio.transformer.tbeans.propertytypes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

/**
 * Class to map between Enums and Strings in Transformer TBeans. Aliasers are cached per Enum class and
 * alias producer.
 *
 * The mappings depend on the Enum that defines a set of constants, and a method that converts an enum
 * constant to a String. The two ways currently defined to obtain this method are an annotation on the
 * method, and naming the method itself. An Enum must not be ambiguous using these rules, which is tested
 * for and an exception thrown.
 *
 */
public class EnumAliaser<E extends Enum> { 
	/**
	 * Cache of aliasers keyed by Enum class and alias producer. It is a plain HashMap with no
	 * synchronization, so concurrent first lookups may build duplicates or corrupt the map.
	 */
	private static Map<MapKey, EnumAliaser> _aliaserMap = new HashMap<MapKey, EnumAliaser>();
	
	private Map<String, E> _stringToEnumMap;
	private Map<E, String> _enumToStringMap;
	private Class<E> _enumClazz;
	int _longestAliasLength;
	private Method _method;

    /**
     * Returns the alias String for an Enum constant.
     * 
     * @param enumConstant the Enum value to convert into a String
     * @return the String returned by the method annotated with EnumUserLegend, or by toString()
     *          if no method is annotated.
     */
	public static <E extends Enum> String stringForEnumConstant(E enumConstant) {
		// getDeclaringClass() returns the declared Enum even when the constant has its own body, so
		// that class is the cache key.
		EnumAliaser<E> enumAliaser = getAliaserByAnnotation((Class<E>) enumConstant.getDeclaringClass(),
																EnumUserLegend.class);
		return enumAliaser.getAlias(enumConstant);
	}

    /**
     * Resolves an Enum value from its alias String.
     * 
     * @param enumClazz the Enum class to search for Enum constants
     * @param s the String from which to obtain an Enum constant.
     * 
     * @return the Enum constant value corresponding to the String, or null if there is none.
     */
	public static <E extends Enum> E enumConstantForString(Class<E> enumClazz, String s) {
		EnumAliaser<E> enumAliaser = getAliaserByAnnotation(enumClazz, EnumUserLegend.class);
		return enumAliaser.getEnumConstant(s);
	}
	
	/**
	 * Private constructor that receives method to use to obtain alias. Checks that there are no ambiguities in
	 * the Enum mapping based on the alias method
	 * 
	 * @param enumClazz
	 * @param aliasProducer
	 */
	private EnumAliaser(Class<E> enumClazz, AliasProducer<E> aliasProducer) {
		_enumClazz = enumClazz;
		// Runs the producer's lookup; a null method becomes an IllegalArgumentException before any
		// constant is read.
		_method = Optional.ofNullable(aliasProducer.getMethod()).orElseThrow(() ->
                    new IllegalArgumentException("method not found"));
		if (!_method.getReturnType().equals(String.class)) {
		    throw new IllegalArgumentException("method " + _method.getName() + " does not return String");
		}
		
		if (_method.getParameterTypes().length > 0) {
		    throw new IllegalArgumentException("method " + _method.getName() + " requires parameters");
		}
				
		// getEnumConstants returns null when the class is not an Enum.
		E[] constants = Optional.ofNullable(enumClazz.getEnumConstants()).orElseThrow(() ->
		            new IllegalStateException("Enum class has no constants"));
		int size = constants.length;
		
		_stringToEnumMap = new HashMap<String, E>(size);
		_enumToStringMap = new HashMap<E, String>(size);
		_longestAliasLength = 0;
		
		for (E constant : constants) {
			String s;
			try {
				// Any reflective failure, including an exception thrown by the alias method, is
				// rethrown unchecked.
				s = (String) _method.invoke(constant);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			
			// Two constants with the same alias would make the reverse lookup ambiguous, so this
			// fails. A null alias is stored as a key, and its length() call throws
			// NullPointerException.
			if (_stringToEnumMap.containsKey(s)) {
				throw new AmbiguousAliasException(enumClazz, aliasProducer.getAliasMethodType(), constant, s);
			}
			
			_stringToEnumMap.put(s, constant);
			_enumToStringMap.put(constant, s);
			int stringLength = s.length();
			// Tracks the widest alias, for example aliases "A", "Lower", "Up" give 5.
			if (stringLength > _longestAliasLength) {
				_longestAliasLength = stringLength;
			}
		}
	}
	
	public String getAlias(E enumConstant) {
		return enumConstant == null ? null : _enumToStringMap.get(enumConstant);
	}
	
	public E getEnumConstant(String alias) {
		return alias == null ? null : _stringToEnumMap.get(alias);
	}
	
	public int getLongestAliasLength() {
		return _longestAliasLength;
	}
	
	/**
	 * Equal when the class, alias method and longest length match; the maps themselves are not
	 * compared.
	 */
	public boolean equals(Object other) {
		if (other instanceof EnumAliaser) {
			EnumAliaser otherAliaser = (EnumAliaser) other;
			return otherAliaser._enumClazz.equals(_enumClazz)
					&& otherAliaser._method.equals(_method)
					&& otherAliaser._longestAliasLength == _longestAliasLength;
		}
		return false;
	}
	
	public int hashCode() {
		return _enumClazz.hashCode() + _method.hashCode() + _longestAliasLength;
	}
	
	/**
	 * Factory method to return an EnumAliaser instance.
	 */
	public static <E extends Enum> EnumAliaser<E> getAliaser(Class<E> enumClazz, AliasProducer<E> aliasProducer) {
		if (enumClazz == null)
			throw new IllegalArgumentException("enumClazz cannot be null");
		MapKey mk = new MapKey(enumClazz, aliasProducer);
		EnumAliaser<E> aliaser = _aliaserMap.get(mk);
		// Check-then-put is not atomic; concurrent callers may each build an aliaser, and the last
		// put wins.
		if (aliaser == null) {
			aliaser = new EnumAliaser<E>(enumClazz, aliasProducer);
			_aliaserMap.put(mk, aliaser);
		}
		return aliaser;
	}
	
	/**
	 * Factory method to return an EnumAliaser instance using an annotation to get the
	 * alias for each Enum constant.
	 */
	public static <E extends Enum> EnumAliaser<E> getAliaserByAnnotation(Class<E> enumClazz,
					Class<? extends Annotation> annotationClass) {
		AliasProducer<E> apFull = new AliasProducerByAnnotation(enumClazz,
																annotationClass);
		return getAliaser(enumClazz, apFull);
	}
	
	/**
	 * Factory method to return an EnumAliaser instance using the public no-argument method
	 * with the given name.
	 */
	public static <E extends Enum> EnumAliaser<E> getAliaserByMethod(Class<E> enumClazz, String methodName)
				throws NoSuchMethodException {
		Method method = enumClazz.getMethod(methodName);
		AliasProducer<E> apFull = new AliasProducerByMethod(method);
		return getAliaser(enumClazz, apFull);
	}

	/**
	 * Generic interface to return a method to provide an alias for an Enum constant.
	 */
	interface AliasProducer<E extends Enum> {
		String getAliasMethodType();
		Method getMethod();
	}

	public static class AliasProducerByAnnotation<E extends Enum> implements AliasProducer<E> {
		private Class<E> _enumClass;
		private Class<? extends Annotation> _annotationClass;
		private Method _method;

		public AliasProducerByAnnotation(Class<E> enumClass,
										Class<? extends Annotation> annotationClass) {
			_enumClass = enumClass;
			_annotationClass = annotationClass;
		}

		public String getAliasMethodType() {
			return "@" + _annotationClass.getName();
		}

		public Method getMethod() {
			if (_method == null) {
				// getMethods covers public methods only, including inherited ones such as
				// toString.
				Method[] methods = _enumClass.getMethods();
				// an annotated method wins; otherwise toString() is used
				for (Method method : methods) {
					Annotation an = method.getAnnotation(_annotationClass);
					// The first annotated method wins and stops the search. A toString found
					// earlier is replaced, and one found later is skipped after the break.
					if (an != null) {
						_method = method;
						break;
					} else if ("toString".equals(method.getName())) {
						_method = method;
					}
				}
			}
			return _method;
		}

		/**
		 * Only the annotation class is compared, so MapKey also needs the Enum class to tell
		 * cached entries apart.
		 */
		public boolean equals(Object other) {
			if (other instanceof AliasProducerByAnnotation) {
				AliasProducerByAnnotation apOther = (AliasProducerByAnnotation) other;
				return _annotationClass.equals(apOther._annotationClass);
			} else
				return false;
		}

		public int hashCode() {
			return _annotationClass.hashCode();
		}
	}

	public static class AliasProducerByMethod<E extends Enum> implements AliasProducer<E> {
		private Method _method;

		public AliasProducerByMethod(Method method) {
			_method = method;
		}

		public String getAliasMethodType() {
			return _method.getName() + "()";
		}

		public Method getMethod() {
			return _method;
		}

		public boolean equals(Object other) {
			if (other instanceof AliasProducerByMethod) {
				AliasProducerByMethod otherAP = (AliasProducerByMethod) other;
				return otherAP._method.equals(_method);
			} else
				return false;
		}

		public int hashCode() {
			return _method.hashCode();
		}
	}
	
	private static final class MapKey {
		private Class _enumClazz;
		private AliasProducer _producer;
		
		MapKey(Class enumClazz, AliasProducer producer) {
			_enumClazz = enumClazz;
			_producer = producer;
			if (_enumClazz == null)
				throw new IllegalArgumentException("enumClazz cannot be null");
			if (_producer == null)
				throw new IllegalArgumentException("producer cannot be null");
		}
		
		public boolean equals(Object other) {
			if (other instanceof MapKey) {
				MapKey otherMK = (MapKey) other;
				// The key combines Enum class and producer, so one Enum can have several aliasers.
				return otherMK._enumClazz.equals(_enumClazz)
						&& otherMK._producer.equals(_producer);
			}
			return false;
		}
		
		public int hashCode() {
			return _enumClazz.hashCode() + _producer.hashCode();
		}
	}
	
	public static class AmbiguousAliasException extends IllegalArgumentException {
		AmbiguousAliasException(Class enumClass, String aliasMethodType,
								Enum duplicateEnum, String duplicateValue) {
			super(aliasMethodType + " alias '" + duplicateValue + "' for "
					+ duplicateEnum.name() + " in " + enumClass + " is ambiguous");
		}
	}
}
