/*
 * Opens a root container described by a RootContainerDefinition and names it by the given name, or
 * else by the locator's filename. The one-argument constructor reads that filename, so it needs a
 * definition with a local locator. The container is built in library mode. Resolving transitive
 * dependencies is not available here.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.plugin.IRootContainerProvider;

public class RootContainerDefinitionOpener extends PrologAwareRootContainerOpener {
   private final RootContainerDefinition _rootContainerDefinition;
   
   public RootContainerDefinitionOpener(String name, RootContainerDefinition rcd) {
      super(name, null);
      _rootContainerDefinition = rcd;
   }

   
   public RootContainerDefinitionOpener(RootContainerDefinition container) {
      this(container.getLocalConfigServerDefinition().getFilename(), container);
   }

   
   // --- implementation of the interface IRootContainerOpener ---
   @Override
   public String getContainerId() {
      return getName();
   }


   // --- get/set ---
   @Override
   public RootContainerDefinition getRootContainerDefinition() { return _rootContainerDefinition; }

   
   // --- implementation of the abstract method declared in the parent class PrologAwareRootContainerOpener ---
   @Override
   protected MultiFileContainer makeContainer() {
      // Library mode accepts a plain archive file as well as a directory; the result is cast to
      // MultiFileContainer.
      return (MultiFileContainer) _rootContainerDefinition.makeRootContainer(true);
   }
   

   @Override
   protected IRootContainerProvider getDependencyProvider() {
      throw new IllegalStateException("Transitive dependency resolution not implemented from RootContainerDefinitions"); 
   }
}
