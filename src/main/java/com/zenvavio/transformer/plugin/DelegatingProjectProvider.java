/*
 * Routes project requests to the provider registered under the project key. A get with no
 * registered provider throws NoDelegateException. A release with no registered provider does
 * nothing.
 */
package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.NoSuchProjectException;
import com.zenvavio.transformer.configfiles.Project;

public class DelegatingProjectProvider extends DelegatingProvider<IProjectProvider> implements IProjectProvider
{
	@Override
	public Project getProject(String key, Object requestor) throws NoSuchProjectException, InvalidConfigFileException, InterruptedException
	{
		IProjectProvider delegate = getDelegate(key);
		if(delegate == null)
		{
			throw new NoDelegateException(key);
		}
		return delegate.getProject(key, requestor);
	}

	/**
	 * Extends NoSuchProjectException, so callers that catch that type also catch unknown keys.
	 */
	public static class NoDelegateException extends NoSuchProjectException {

		public NoDelegateException(String projectKey)
		{
			super("Unknown project: " + projectKey);
		}

	}

	@Override
	public void releaseProject(String projectKey, Object requestor)
	{
		IProjectProvider delegate = getDelegate(projectKey);
		if(delegate != null)
		{
			delegate.releaseProject(projectKey, requestor);
		}
	}
}
