/*
 * Declares what an action step variant supplies: exception scenarios, a base exception set,
 * immutability, return behaviour and breakpoint behaviour.
 */
package com.zenvavio.transformer.dad;

public interface ActionStepSpecialization extends SearchableStringProvider {

    public int[] getApplicableAERScenarios();

    public ActionExceptionSet getSpecificBaseAERSet();

    public boolean specificAERSetIsImmutable();

    public boolean endsWithReturn();

    public boolean shouldExecuteIfBreakpoint();

}
