/*
 * Opens a root container on first use and checks its library prolog against a required one.
 * Subclasses supply the container through makeContainer and the lookup for dependencies through
 * getDependencyProvider. open records the prolog when the container is an Archive. If the prolog
 * is missing or fails the version check, open marks the container unusable. The project getters
 * and addTransitiveDependencies then read that stored prolog, so they return null or add nothing
 * until open has run.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.model.ReferencedLibrary;
import com.zenvavio.transformer.plugin.IRootContainerProvider;

import java.util.List;

/**
 * A root container opener for archives.
 */
public abstract class PrologAwareRootContainerOpener implements IRootContainerOpener 
{
    private final String name;
    private final LibraryProlog requiredProlog;
    private MultiFileContainer rootContainer;
    private LibraryProlog libraryProlog;

    
    protected PrologAwareRootContainerOpener(String name, LibraryProlog requiredProlog)
    {
        this.name = name;
        this.requiredProlog = requiredProlog;
    }

    
    @Override
    public final void open()
    {
        if(rootContainer != null) return; // already opened

        rootContainer = makeContainer();
        rootContainer.setName(name);
        
        // Only an Archive carries a prolog here; for any other container, libraryProlog is not set
        // by this step.
        if(rootContainer instanceof Archive) libraryProlog = ((Archive)rootContainer).getProlog();

        // Verify that the library release is OK
        if(requiredProlog != null)
        {
            // When a required prolog is given, the container from makeContainer must also be a
            // RootContainer, or this cast throws ClassCastException.
            RootContainer asRoot = (RootContainer)rootContainer;

            // The check is skipped for a container that is already unusable, so its earlier reason
            // is kept and not overwritten.
            if(asRoot.isUsable())
            {
                if(libraryProlog == null)
                {
                    asRoot.setUnusable("library " + name + " has no Prolog when one is required");
                }
                else
                {
                    RootContainerKeyAndVersionDetails versionDetails = RootContainerKeyAndVersionDetails.fromRootContainerOpener(this, name);
                    versionDetails.checkDeployedVsExpected(requiredProlog);
                    String error = versionDetails.getErrorMessage();
                    
                    // A null message means the deployed prolog satisfied the required one, and the
                    // container stays usable.
                    if(error != null) asRoot.setUnusable(error);                    
                }
            }
        }
    }
    

    @Override
    public final void reopen()
    {
        // Clearing the field gets past the already-opened guard in open, so a fresh container is
        // built and checked.
        rootContainer = null;
        open();
    }


    @Override
    public String getProjectKey()
    {
        return libraryProlog == null ? null : libraryProlog.getProjectKey();
    }

    
    @Override
    public String getProjectVersion()
    {
        return libraryProlog == null ? null : libraryProlog.getLibraryVersion();
    }

    
    @Override
    public String getProjectStatus()
    {
        return libraryProlog == null ? null : libraryProlog.getProjectStatus();
    }

    
    @Override
    public LibraryProlog getProlog()
    {
        return libraryProlog;
    }


    @Override
    public RootContainerDefinition getRootContainerDefinition()
    {
        return null;
    }


    @Override
    public MultiFileContainer getContainer()
    {
        return rootContainer;
    }
    
    
    @Override
    public void addTransitiveDependencies(List<IRootContainerOpener> dependencyList)
    {
        // Without a prolog no dependencies are known, so the list is left unchanged.
        if(libraryProlog == null) return;
        
        // One opener is added for each dependency this prolog lists; the method does not recurse
        // into those dependencies itself.
        for(ReferencedLibrary dependency : libraryProlog.getDependencies())
        {
            IRootContainerOpener irco;
            
            // A dependency of the "Classpath" location type is opened directly from its name and
            // prefix; every other location type goes through the subclass's provider.
            if("Classpath".equals(dependency.getLocationType()))
            {
                irco = new ClasspathArchiveOpener(dependency.getName(), dependency.getPrefix());
            }
            else
            {
                IRootContainerProvider provider = getDependencyProvider();
                irco = provider.getRootContainerOpener(dependency.getName(), dependency.getPrefix(), dependency);
            }
            
            dependencyList.add(irco);
        }
    }

    
    public String getName()
    {
        return name;
    }

    
    protected abstract IRootContainerProvider getDependencyProvider();
    protected abstract MultiFileContainer makeContainer();
}
