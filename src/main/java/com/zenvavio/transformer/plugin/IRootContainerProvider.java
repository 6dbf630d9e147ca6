package com.zenvavio.transformer.plugin;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.zenvavio.transformer.configfiles.IRootContainerOpener;

/**
 * Implementations decide how a container ID maps to a file, path or resource, and must return only
 * one opener per ID.
 */
public interface IRootContainerProvider
{
    /**
     * Answers a {@link IRootContainerOpener} capable of resolving a root container of a particular type specified in
     * the parameters of this method. The particular kind of container is defined by the implementation of the
     * provider.<br>
     * <br>
     * It is the responsibility of the container provider to determine how the naming semantic of providing a container
     * ID and a dependency name map different kinds of things (such as a path, a resource name, or an archive name).<br>
     * <br>
     * Note that<b> containerIds may be whatever the implementing provider interprets them as, though best practice
     * prohibits them from having duplicate values within a single instance of a root container file.</b><br>
     * <br>
     * A container provider MUST only return one container opener per container ID.<br>
     * <br>
     * 
     * @param dependencyName
     *            the (human readable) name of the dependency that is to be opened.
     * @param containerId
     *            the dependency identifying value that the container provider uses to create a container opener.
     * @param requiredProlog
     *            the prolog that is expected to be contained within the resolvable root container.
     * @return a suitable root container opener.
     */
    IRootContainerOpener getRootContainerOpener(String dependencyName, String containerId, LibraryProlog requiredProlog);
}
