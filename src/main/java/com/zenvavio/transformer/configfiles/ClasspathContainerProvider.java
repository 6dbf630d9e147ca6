/*
 * Hands out classpath-backed openers: the class loader given at construction is passed, with the
 * library name, container id and required prolog, to each new ClasspathArchiveOpener.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.zenvavio.transformer.plugin.IRootContainerProvider;

public class ClasspathContainerProvider implements IRootContainerProvider {

    /**
     * Set only in the constructor, so every opener from this provider resolves resources through
     * the same loader.
     */
    private ClassLoader _classLoader;

    public ClasspathContainerProvider(ClassLoader classLoader) {
        _classLoader = classLoader;
    }
    
    /**
     * @see com.zenvavio.transformer.plugin.IRootContainerProvider#getRootContainerOpener(java.lang.String, java.lang.String, com.ellaria.translator.configfiles.prolog.model.LibraryProlog).
     */
    @Override
    public IRootContainerOpener getRootContainerOpener(String libraryName, String containerId, LibraryProlog requiredProlog) {
        return new ClasspathArchiveOpener(libraryName, containerId, _classLoader, requiredProlog);
    }

}
