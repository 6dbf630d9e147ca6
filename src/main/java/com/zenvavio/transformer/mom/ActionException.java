package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.ActionStep;

import java.util.List;
import java.util.Map;

/**
 * <code>ActionException</code> is an general interpreter <code>Exception</code> raised by the executing ActionNodes..
 * 
 */
public class ActionException extends Exception {
    
	/**
	 * Protected, so only subclasses create instances.
	 */
	protected ActionException (String s) { super(s); }
	protected ActionException (String s, Throwable cause) { super(s, cause); }

	/** @return a List of the location of the DadNode which caused this exception. */
	public List<ActionStep> getDefinitionLocation() {return definitionLocation; }
	
	public List<Map<String, Integer>> getRepeatCounterValues() { return repeatCounterValues; }
	
	/** If called, it must be called only once.*/
	public void fillInDetails(List<ActionStep> location, List<Map<String, Integer>> repeatCounterValues, 
			String executionPointDetails) {
		if (definitionLocation != null)
			throw new IllegalStateException("definition location already set");
		if (location == null)
			throw new IllegalArgumentException("location cannot be null");
		if (executionPointDetails == null)
			throw new IllegalArgumentException("executionPointDetails cannot be null");
		definitionLocation = location;
		this.repeatCounterValues = repeatCounterValues;
		this.executionPointDetails = executionPointDetails;
	}
	
	/** @return the execution point details supplied to fillInDetails, identifying the
	 * execution point at which this exception occurred.*/
	public String getExecutionPointDetails() { return executionPointDetails; }
    
    /**
     * @return Shows the error message and the execution point details. 
     */
    public String getFullReport() {
        // Before fillInDetails runs there are no details, so only the plain message is shown.
        if (executionPointDetails == null) return getShortMessage();
        return getShortMessage() +  "\nExecution point details:" + executionPointDetails;
    }
    
    /**
     * Underlying method used by overriding subtypes.  
     * Allows them to get at the local version of the message (while the non-overridden getMessage uses getFullReport.)
     */
    public String getShortMessage() {
        return super.getMessage();
    }
    
    /**
     * getMessage returns the full report, so subclasses that change text must override
     * getShortMessage instead of getMessage, or the details line is lost.
     */
    public String getMessage() { return getFullReport(); }
    

	/**
	 * Transient, so a serialized copy loses the location and getDefinitionLocation then returns
	 * null.
	 */
	transient private List<ActionStep> definitionLocation; 
	private List<Map<String, Integer>> repeatCounterValues;
	private String executionPointDetails;
}
