/*
 * Path resolver with project access that also exposes its action step.
 */
package com.zenvavio.transformer.dad;

public interface ActionStepSpecificPathSpecificationResolver
        extends PathSpecificationResolver, HasProject {

    public ActionStep getActionStep();

}
