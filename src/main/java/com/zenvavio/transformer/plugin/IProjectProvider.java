package com.zenvavio.transformer.plugin;

import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.NoSuchProjectException;
import com.zenvavio.transformer.configfiles.Project;

/**
 * Interface used to obtain and release projects. This allows clients to request a project and to signal when it is
 * no longer required.
 */
public interface IProjectProvider
{
    /**
     * Returns the specified project.
     * 
     * @param projectKey The project key of the required project.
     * @param requestor The requestor.
     * @return The required project
     * @throws NoSuchProjectException If no such project exists.
     * @throws InvalidConfigFileException If the config file is invalid.
     * @throws InterruptedException If the request is interrupted.
     */
    
    public Project getProject(String projectKey, Object requestor)
        throws NoSuchProjectException, InvalidConfigFileException, InterruptedException;
    
    /**
     * Releases the project to the system.
     * @param projKey The Project Key.
     * @param requestor The requestor that obtained the project.
     */
    public void releaseProject(String projKey, Object requestor);
    
}
