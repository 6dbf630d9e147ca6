package com.zenvavio.transformer.mom;

/** <code>DataException</code> is thrown by ActionVerbs indicating
 * that data is not at an appropriate location for the function being performed.
 */
public class DataException  extends Exception {

    public DataException(String s) {
		super(s);
    }
    
}
