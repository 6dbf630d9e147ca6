/*
 * Holds an ordered set of XML namespace prefix-to-URI bindings. Lookups return the first match by
 * insertion position, in either direction. It also keeps an optional inherited namespace, which
 * getPrefix uses when asked about a null URI. The mutators add, put and remove change this object.
 * addAsOverride, complementURIs, removeBindingsDeclaredElsewhere, removeNSBinding and
 * removeDuplicates leave it untouched and hand back a copy. The last two return this same object
 * when nothing changes.
 */
package com.zenvavio.transformer.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import javax.xml.namespace.NamespaceContext;

public class NamespaceBindings implements INamespaceContext
{
	/**
	 * _prefixes and _uris are parallel lists, so index i pairs a prefix with its URI. Every
	 * mutator changes both lists at the same index to keep them aligned.
	 */
	private ArrayList<String> _prefixes;
	private ArrayList<String> _uris;
	private String _inheritedNamespace;

	public NamespaceBindings()
	{
		_prefixes = new ArrayList<String>();
		_uris = new ArrayList<String>();
	}

	public NamespaceBindings(final NamespaceBindings other)
	{
		_prefixes = new ArrayList<String>(other._prefixes);
		_uris = new ArrayList<String>(other._uris);
		_inheritedNamespace = other._inheritedNamespace;
	}

	public String getNamespaceURI(final String prefix)
	{
		return getFirstCorresponding(prefix, _prefixes, _uris);
	}

	/**
	 * A null URI is replaced by the inherited namespace. If that is also null, the lookup finds
	 * nothing, because the stored URIs are never null.
	 */
	public String getPrefix(String namespaceURI)
	{
		if (namespaceURI==null)
		{
			namespaceURI = _inheritedNamespace;
		}
		return getFirstCorresponding(namespaceURI, _uris, _prefixes);
	}

	public Iterator getPrefixes(final String namespaceURI)
	{
		return new PrefixIteratorForNamespace(namespaceURI);
	}

	public List<String> getPrefixes()
	{
		return Collections.unmodifiableList(_prefixes);
	}

	public Iterable<String> getPrefixesReverse()
	{
		return new ReversePrefixesIterable();
	}

	public boolean isEmpty()
	{
		return _prefixes.isEmpty();
	}

	public int size()
	{
		return _prefixes.size();
	}

	/**
	 * Unlike put, add refuses to rebind a prefix that is already present.
	 */
	public void add(final String prefix, final String nsURI)
	{
		nonNull(prefix, "prefix");
		nonNull(nsURI, "nsURI");

		if (_prefixes.contains(prefix))
		{
			throw new IllegalArgumentException("Prefix " + prefix + " is already bound");
		}

		_prefixes.add(prefix);
		_uris.add(nsURI);
	}

	public void put(final String prefix, final String nsURI)
	{
        nonNull(prefix, "prefix");
        nonNull(nsURI, "nsURI");

		// An existing prefix keeps its position and only its URI is swapped. A new prefix goes at
		// the end.
		int idx = _prefixes.indexOf(prefix);
		if (idx>-1)
		{
			_uris.remove(idx);
			_uris.add(idx, nsURI);
		}
		else
		{
			_prefixes.add(prefix);
			_uris.add(nsURI);
		}
	}

	public void remove(final String prefix, final String nsURI)
	{
        nonNull(prefix, "prefix");
        nonNull(nsURI, "nsURI");

		// Scanning from the end removes only the most recent pair that matches both prefix and
		// URI; a prefix bound to a different URI is left alone.
		for (int i = _prefixes.size()-1; i>=0 ; i--)
		{
			if (prefix.equals(_prefixes.get(i)))
			{
				if (nsURI.equals(_uris.get(i)))
				{
					_prefixes.remove(i);
					_uris.remove(i);
					break;
				}
			}
		}
	}

	public void putXsiBinding()
	{
		put("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

	public void removeXsiBinding()
	{
		remove("xsi", "http://www.w3.org/2001/XMLSchema-instance");
	}

    public String getInheritedNamespace()
    {
        return _inheritedNamespace;
    }

	/**
	 * The prefix that pointed at the old inherited namespace is moved to the new one. For example,
	 * with "p" bound to A and A inherited, setting B rebinds "p" to B. On the first call nothing
	 * is rebound, because no prefix matches a null inherited namespace.
	 */
	public void setInheritedNamespace(final String inheritedNamespace)
    {
        final String prefix = getPrefix(_inheritedNamespace);

        if (prefix!=null)
        {
            put(prefix, inheritedNamespace);
        }

        _inheritedNamespace = inheritedNamespace;
    }

    public NamespaceBindings addAsOverride(final NamespaceBindings overrides)
	{
		// Working on a copy leaves this object unchanged. Prefixes from overrides replace
		// same-named ones here, and the override's inherited namespace wins only when it is
		// non-null.
		NamespaceBindings merged = new NamespaceBindings(this);

		for (String prefix : overrides.getPrefixes())
		{
			merged.put(prefix, overrides.getNamespaceURI(prefix));
		}

        if (overrides.getInheritedNamespace()!=null)
        {
        	merged.setInheritedNamespace(overrides.getInheritedNamespace());
        }

		return merged;
	}

	/**
	 * removes all namespaces present in the target bindings
	 *
	 * @param other the other Bindings
	 * @return new complements, or null if no complements
	 */
	public NamespaceBindings complementURIs(final NamespaceBindings other)
	{
		// Keeps one entry for each URI that is absent from other, and prefers a non-empty prefix
		// over an empty one. For example, this = {"" -> A, "a" -> A} and an empty other give {"a"
		// -> A}.
		NamespaceBindings complement = new NamespaceBindings();

		for (int i=0; i<_uris.size(); i++)
		{
			String uri = _uris.get(i);
			if (!other._uris.contains(uri))
			{
				String prefix = _prefixes.get(i);

				int idxInComplement = complement._uris.indexOf(uri);
				if (idxInComplement==-1)
				{
					complement._prefixes.add(prefix);
					complement._uris.add(uri);
				}
				else if (!"".equals(prefix))
				{
					complement._prefixes.remove(idxInComplement);
					complement._prefixes.add(idxInComplement, prefix);
				}
			}
		}

		return complement.isEmpty() ? null : complement;
	}

	/**
	 * Remove namespace bindings which have been declared elsewhere
	 *
	 * @param elsewhere the context to check the bindings against
	 * @return the modified namespace context
	 */
	public NamespaceBindings removeBindingsDeclaredElsewhere(final NamespaceContext elsewhere)
	{
		// The copy is made lazily, only at the first removal, so the caller gets this same object
		// back when nothing is removed.
		NamespaceBindings nb = this;

		for (int i = _uris.size()-1; i >= 0; i--)
		{
			final String nsURI = _uris.get(i);
			final String elsewherePrefix = elsewhere.getPrefix(nsURI);

			if (elsewherePrefix!=null)
			{
				String elsewhereNSURI = getNamespaceURI(elsewherePrefix);

				// A binding is dropped when elsewhere already has a prefix for its URI and that
				// prefix is unbound here or maps to the same URI here.
				if (elsewhereNSURI == null || elsewhereNSURI.equals(nsURI))
				{
					// duplicate, need to remove
					if (nb==this)
					{
						nb = new NamespaceBindings(this);
					}

					nb._prefixes.remove(i);
					nb._uris.remove(i);
				}
			}
		}

		return nb;
	}

	public NamespaceBindings removeNSBinding(final String prefix, final String ns)
	{
		NamespaceBindings dedup = new NamespaceBindings(this);

		dedup.remove(prefix, ns);

		return dedup;
	}

	/**
	 * Among entries that share a URI, keeps one and prefers a non-empty prefix. For example, [("",
	 * A), ("p", A)] and [("p", A), ("", A)] both reduce to [("p", A)].
	 */
	public NamespaceBindings removeDuplicates()
	{
		NamespaceBindings dedup = this;

		for (int i = dedup._uris.size()-1; i >= 0; i--)
		{
			final String uri = dedup._uris.get(i);
			final String prefix = dedup._prefixes.get(i);

			for (int j = i - 1; j >= 0; j--)
			{
				if (dedup._uris.get(j).equals(uri))
				{
					// duplicate, need to remove
					if (dedup==this)
					{
						dedup = new NamespaceBindings(this);
					}

					// An empty-prefix entry at i yields to the earlier entry and ends the inner
					// scan. Otherwise the earlier entry j is removed, and i is decremented so it
					// still points at the same entry.
					if ("".equals(prefix))
					{
						dedup._prefixes.remove(i);
						dedup._uris.remove(i);
						break;
					}

					dedup._prefixes.remove(j);
					dedup._uris.remove(j);
					i--;
				}
			}
		}

		return dedup;
	}

	private static void nonNull(final Object o, final String moniker)
	{
		if (o==null)
		{
			throw new IllegalArgumentException(moniker + " must be non-null");
		}
	}

	private static String getFirstCorresponding(final String target, final List<String> list1, final List<String> list2)
	{
		int idx = list1.indexOf(target);

		if (idx==-1)
		{
			return null;
		}
		else
		{
			return list2.get(idx);
		}
	}

	private class ReversePrefixesIterable implements Iterable<String>
	{
		public Iterator<String> iterator()
		{
			return new ReversePrefixesIterator();
		}
	}

	/**
	 * The start index is captured when the iterator is made, but it reads the live list, so it
	 * walks the prefixes from newest to oldest.
	 */
	private class ReversePrefixesIterator implements Iterator<String>
	{
		int _idx = _prefixes.size();

		public boolean hasNext()
		{
			return _idx>0;
		}

		public String next()
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}

			return _prefixes.get(--_idx);
		}

		public void remove()
		{
			throw new UnsupportedOperationException("remove");
		}
	}

	/**
	 * Starts at the first index bound to the URI. next then moves _next forward to the following
	 * index with the same URI, or past the end.
	 */
	private class PrefixIteratorForNamespace implements Iterator<String>
	{
		private final String _namespaceURI;

		int _next;

		PrefixIteratorForNamespace(final String namespaceURI)
		{
			_namespaceURI = namespaceURI;
			_next = _uris.indexOf(namespaceURI);
		}

		public boolean hasNext()
		{
			return _next >=0 && _next < _uris.size();
		}

		public String next()
		{
			if (!hasNext())
			{
				throw new NoSuchElementException();
			}

			String prefix = _prefixes.get(_next);

			do
			{
				_next++;
			}
			while (_next < _uris.size() && !_uris.get(_next).equals(_namespaceURI));

			return prefix;
		}

		public void remove()
		{
			throw new UnsupportedOperationException("remove");
		}
	}
}
