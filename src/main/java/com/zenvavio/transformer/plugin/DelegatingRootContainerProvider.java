/*
 * Routes root-container opener requests to the provider registered under the container id; the
 * lookup uses containerId alone. When no provider is registered, it returns a placeholder opener
 * instead of failing. The placeholder's metadata getters return null, and open, reopen and
 * addTransitiveDependencies do nothing. Its getContainer builds a MissingRootContainer that is
 * named after the library and whose message names the unknown id.
 */
package com.zenvavio.transformer.plugin;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.zenvavio.transformer.configfiles.IRootContainerOpener;
import com.zenvavio.transformer.configfiles.MissingRootContainer;
import com.zenvavio.transformer.configfiles.MultiFileContainer;
import com.zenvavio.transformer.configfiles.RootContainerDefinition;

import java.util.List;

public class DelegatingRootContainerProvider extends DelegatingProvider<IRootContainerProvider> implements IRootContainerProvider
{
	@Override
	public IRootContainerOpener getRootContainerOpener(String libraryName, String containerId, LibraryProlog requiredProlog)
	{
		IRootContainerProvider delegate = getDelegate(containerId);
		
		if(delegate == null)
		{
			return new MissingRootContainerOpener(libraryName, containerId);
		}
		
		return delegate.getRootContainerOpener(libraryName, containerId, requiredProlog);
	}
	
	private static class MissingRootContainerOpener implements IRootContainerOpener
	{

		private final String _libraryName;
		String _containerId;

		MissingRootContainerOpener(String libraryName, String containerId)
		{
			_libraryName = libraryName;
			_containerId = containerId;
		}

		@Override
		public String getContainerId()
		{
			return _containerId;
		}

		@Override
		public String getProjectKey()
		{
			return null;
		}

		@Override
		public String getProjectVersion()
		{
			return null;
		}

		@Override
		public String getProjectStatus()
		{
			return null;
		}

		@Override
		public LibraryProlog getProlog()
		{
			return null;
		}

		@Override
		public RootContainerDefinition getRootContainerDefinition()
		{
			return null;
		}

		@Override
		public void open()
		{
		}

		@Override
		public void reopen()
		{
		}

		@Override
		public MultiFileContainer getContainer()
		{
			// A new container is built on each call, so repeated calls return distinct objects.
			MissingRootContainer mrc = new MissingRootContainer(_containerId,"Unknown project or library: "+_containerId);
			mrc.setName(_libraryName);
			return mrc;
		}

		@Override
		public void addTransitiveDependencies(List<IRootContainerOpener> dependencyList)
		{
		}

	}
}
