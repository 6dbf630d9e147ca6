package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;

import java.util.List;

/**
 * The interface describing an RootContainer opener. An RootContainer opener is
 * responsible for opening a root container
 */
public interface IRootContainerOpener
{

  /**
   * @return The container identifier for the opened container
   */
  public String getContainerId();

  /**
   * @return The version for the root container
   */
  public String getProjectVersion();
  
  /**
   * @return The key for the root container
   */
  public String getProjectKey();

  /**
   * @return The status for the root container
   */
  public String getProjectStatus();

  /**
   * @return The prolog for the root container
   */
  public LibraryProlog getProlog();

  /**
   * @return The definition for the root container
   */
  public RootContainerDefinition getRootContainerDefinition();

  /**
   * Opens the root container
   */
  public void open();


  /**
   * Force a reopen the root container
   */
  public void reopen();

  /**
   * @return The opened container or null if it has not been opened
   */
  public MultiFileContainer getContainer();

  /**
   * Adds any transitive dependencies to the supplied list
   * 
   * @param dependencies A list of dependencies that have been found whilst
   *          resolving the root container. The list must
   *          not contain any duplicate root containers
   *          (according to the equals () method on
   *          IRootContainerOpener)
   */
  public void addTransitiveDependencies(
      List<IRootContainerOpener> dependencies);
}
