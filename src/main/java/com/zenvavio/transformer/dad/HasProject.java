package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.Project;

/**
 * This interface represents an object that belongs to a project.
 */
public interface HasProject {

   /**
    * Returns the project this object belongs to.
    */
   public Project getProject();
}
