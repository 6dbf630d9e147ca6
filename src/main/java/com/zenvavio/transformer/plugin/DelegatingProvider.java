package com.zenvavio.transformer.plugin;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic provider for key-based registration of delegates.
 * 
 * <p>
 * if you want to detect and handle a 'no delegate' condition, simply extend
 * this class, implement the interface as normal, and add a `getRegisteredDelegate(key)`
 * method that either throws your desired exception or returns a null-object in the
 * missing delegate condition.
 * 
 * <p><p>For example, for throwing exceptions:
 * <pre>
 *   public class PrologProvider extends DelegatingProvider&lt;ILibraryPrologProvider> 
 *   	implements ILibraryPrologProvider {
 *   	
 *   	public LibraryProlog getLibraryProlog(String libraryName, String namespace) {
 *   		ILibraryPrologProvider provider = getDelegate(namespace);
 *   		if(provider == null) throw new NoSuchPrologException();
 *   		return provider.getLibraryProlog(String libraryName, String namespace)
 *   	}
 *   }
 * </pre> 
 * 
 * <p><p>or to return an empty prolog on NULL
 * <pre>
 *   public class PrologProvider extends DelegatingProvider&lt;ILibraryPrologProvider> 
 *   	implements ILibraryPrologProvider {
 *   	private static final LibraryProlog EMPTY_PROLOG = new LibraryProlog();
 *   	
 *   	public LibraryProlog getLibraryProlog(String libraryName, String namespace) {
 *   		ILibraryPrologProvider provider = getDelegate(namespace);
 *   		if(provider == null) return EMPTY_PROLOG;
 *   		return provider.getLibraryProlog(String libraryName, String namespace)
 *   	}
 *   }
 * </pre>
 *
 * @param <T> the delegate type
 */
public class DelegatingProvider<T>
{
	private static final Logger LOGGER = LoggerFactory.getLogger(DelegatingProvider.class);
	/**
	 * Access goes only through the synchronized methods, so one instance can be shared across
	 * threads.
	 */
	private Map<String, T> _delegates = new HashMap<String, T>();


	/**
	 * Registers a delegate for the key; fails if the key is already registered.
	 */
	public synchronized void register(String key, T provider)
	{
		LOGGER.debug("Registering delegate for key {} ({})", key, provider);
		// A null provider stored under a key counts as unregistered, so a later register for that
		// key succeeds.
		T existing = _delegates.get(key);
		if(existing != null)
		{
			throw new IllegalArgumentException(
				"Key '"+key+"' is already registered to "+existing);
		}
		_delegates.put(key, provider);
	}

	/**
	 * Removes the key only if it is unregistered or holds this exact provider instance, compared
	 * by identity; otherwise it throws.
	 */
	public synchronized void unregister(String key, T provider)
	{
		LOGGER.debug("Unregistering delegate for key {} ({})", key, provider);
		T existing = _delegates.get(key);
		if(existing != null && existing != provider)
		{
			throw new IllegalArgumentException(
				"Key '"+key+"' is registered to "+existing);
		}
		// Also runs when nothing is registered, so unregistering twice does not fail.
		_delegates.remove(key);
	}

	/**
	 * Returns null for an unknown key; subclasses decide whether to throw or fall back.
	 */
	protected synchronized T getDelegate(String key)
	{
		return _delegates.get(key);
	}
}
