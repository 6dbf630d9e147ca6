/*
 * Resolves namespace prefixes and URIs through a stack of contexts, searching from the top down.
 * The bottom context always holds the inbuilt declarations and cannot be popped. Null pushes are
 * counted instead of stored, and they are folded into a NullContext marker once a real context is
 * pushed on top of them, so push and pop stay balanced. merge flattens every context above the
 * inbuilt one into a single NamespaceBindings.
 */
package com.zenvavio.transformer.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;

public class NamespaceContextStack implements NamespaceContext
{
	private final List<INamespaceContext> contexts = new ArrayList<INamespaceContext>();

	/**
	 * The number of null pushes made since the last real context; each of them is matched by a pop
	 * that returns null.
	 */
	private int trailingNullCount;
	
	public NamespaceContextStack()
	{
		contexts.add(InbuiltNamespaceContext.getInstance());
	}
	
	public String getNamespaceURI(final String prefix)
	{
        String namespaceURI = null;
		
		for (int i = contexts.size()-1; i >= 0; i--)
		{
			namespaceURI = contexts.get(i).getNamespaceURI(prefix);

			if (namespaceURI != null)
			{
				break;
			}
		}

		return namespaceURI;
	}

	public String getPrefix(String namespaceURI)
	{
		String prefix = null;

        for (int i = contexts.size()-1; i >= 0; i--)
        {
            INamespaceContext context = contexts.get(i);

            // The first inherited namespace found on the way down replaces a null URI and stays in
            // use for the lower contexts.
            if (namespaceURI == null)
            {
                namespaceURI = context.getInheritedNamespace();
            }

            prefix = context.getPrefix(namespaceURI);

            if (prefix != null)
            {
                break;
            }
        }

        return prefix;
	}

	public Iterator<String> getPrefixes(final String namespaceURI)
	{
        final String prefix = getPrefix(namespaceURI);

        return (prefix!=null) ? Collections.singletonList(prefix).iterator() : Collections.<String>emptyIterator();
	}

	/**
	 * For example, push(A), push(null), push(null), push(B) leaves [inbuilt, A, NullContext(2), B]
	 * with a count of 0.
	 */
	public void push(final INamespaceContext ctxt)
	{
		if (ctxt != null)
		{
			if (this.trailingNullCount>0)
			{
				contexts.add(new NullContext(this.trailingNullCount));
					
				this.trailingNullCount = 0;
			}
			
			contexts.add(ctxt);
		}
		else
		{
			this.trailingNullCount++;
		}
	}

	public INamespaceContext pop()
	{
		if (this.trailingNullCount>0)
		{
			this.trailingNullCount--;
			
			return null;
		}
		else
		{
			final int size = contexts.size();
			
			if (size<2)
			{
				throw new IllegalStateException("Cannot pop the inbuilt declarations");
			}

			final INamespaceContext last = contexts.remove(size-1);

			// Popping a context that sat on a marker restores that marker's count. Continuing the
			// push example, pop returns B and sets the count to 2, the next two pops return null,
			// and then A is returned.
			if (contexts.get(size-2) instanceof NullContext)
			{
				final NullContext nullContext = (NullContext) contexts.remove(size-2);
				
				this.trailingNullCount = nullContext.virtualSize;
			}

			return last;
		}
	}

	public INamespaceContext peek()
	{
		if (this.trailingNullCount>0)
		{
			return null;
		}
		else
		{
			final int size = contexts.size();
			final INamespaceContext last = contexts.get(size - 1);
			return (last instanceof NullContext) ? null : last;
		}
	}

	/**
	 * merges down namespace bindings to create a single flat context.
	 * More specific namespaces override less specific ones
	 *
	 * @return a new NamespaceContext
	 */
	public NamespaceBindings merge()
	{
		// Walks from the top down and skips index 0 and the markers. The topmost NamespaceBindings
		// is copied whole, and lower contexts only add prefixes not yet bound, so nearer
		// declarations win. The result is a new object even when the stack holds nothing.
		NamespaceBindings merged = null;

		for(int i = contexts.size()-1; i > 0 ; i--) //ignore the inbuilt namespace declarations
		{
			final INamespaceContext inc = contexts.get(i);

			if (inc instanceof NullContext)
			{
				continue;
			}

			//pick up inherited namespace only from topmost NamespaceBindings
			if (inc instanceof  NamespaceBindings)
			{
				final NamespaceBindings otherBindings = (NamespaceBindings) inc;
				if (merged==null)
				{
					merged = new NamespaceBindings(otherBindings);
					continue;

				}
				// The inherited namespace comes from the highest NamespaceBindings that has one.
				if (merged.getInheritedNamespace()==null)
				{
					merged.setInheritedNamespace(otherBindings.getInheritedNamespace());
				}
			}
			else if (merged==null)
			{
				merged = new NamespaceBindings();
			}

			for(String prefix : inc.getPrefixes())
			{
				//add to the bottom of the list to mimic normal nesting of declarations
				if (merged.getNamespaceURI(prefix)==null)
				{
					merged.add(prefix, inc.getNamespaceURI(prefix));
				}
			}
		}

		return merged==null ? new NamespaceBindings() : merged;
	}

	int getTrailingNullCount()
	{
		return trailingNullCount;
	}
	
	private static class NullContext implements INamespaceContext
	{
		final int virtualSize;
		
		NullContext(final int trailingNullCount)
		{
			this.virtualSize = trailingNullCount;
		}

        public List<String> getPrefixes()
        {
            return Collections.emptyList();
        }

        public String getNamespaceURI(final String prefix)
		{
			return null;
		}

		public String getPrefix(final String namespaceURI)
		{
			return null;
		}

		public Iterator<String> getPrefixes(final String namespaceURI)
		{
			return Collections.<String>emptyIterator();
		}

        public boolean isEmpty()
        {
            return true;
        }

        public String getInheritedNamespace()
        {
            return null;
        }
    }
}
