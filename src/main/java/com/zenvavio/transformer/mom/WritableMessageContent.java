package com.zenvavio.transformer.mom;

/**
 * This provides a write-only interface for binary content, for either storing
 * or outputting data.
 *
 */

public interface WritableMessageContent {
	
	/**
     * The size of the contents
     * 
	 */
	public int getSize();
	
	/**
     * appends the string to the end
     * 
	 */
	public void append(String s) throws WriteMessageContentException;
	
	/**
     * appends the chars to the end
     * 
	 */
	public void append(char[] chars) throws WriteMessageContentException;
	
	/**
     * appends the bytes to the end
     * 
	 */
	public void append(byte[] bytes) throws WriteMessageContentException;
	
	/**
     * Appends the data at the offsets.
     *
     */

	public void append(ReadableMessageContent rmc, int begin, int end)
		throws WriteMessageContentException;
	
	/**
     * This method is the writable analog of ReadableMessageContent.stringValue()
     * 
	 */
	@Override
	public String toString();
	
	/**
     * This method is the writable analog of ReadableMessageContent.getBytes()
     * 
	 */
	public byte[] toBytes() throws WriteMessageContentException;
	
	
	/**
     * In some cases, the Payload will prefer character data or binary data and this
     * method can indicate the preference.
     * 
	 */
	public boolean prefersBinary();
	
	/**
     * Simple method to indicate if the implementation supports strings being appended
     * to the data.
     * 
	 */
	public boolean supportsAppendString();
	
	/**
     * Simple method to indicate if the implementation supports bytes being appended
     * to the data.
     * 
	 */
	public boolean supportsAppendBytes();
	
	/**
     * Simple method to indicate if the implementation supports converting the data
     * to a string.
     * 
	 */
	public boolean supportsToString();
	
	/**
     * Simple method to indicate if the implementation supports converting the data
     * to bytes.
     * 
	 */
	public boolean supportsToBytes();
	
	/**
     * Returns true if implementation supports appending string or bytes from the
     * given RMC object.
     *
     * @param rmc The object that needs to pe appended.
	 */
	public boolean supportsAppendFromRmc(ReadableMessageContent rmc);
}
